/*
 * Base for the app's activities: it owns a main-thread Handler, a toast helper and a progress
 * dialog, and turns network callbacks into handler messages. onCreate builds the handler and the
 * toast helper, then calls the subclass's init, and onDestroy calls clearData. mCallback maps each
 * response to a message code: a success posts the request type itself, while failures post codes
 * 14 to 18 or go through handleErrorCode. The handler consumes 14 to 18 and passes every other
 * code to baseHandleMessage. onResume and onPause also forward page and session events to
 * MobclickAgent.
 */
package com.mx.elvovel;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.mx.elvovel.listener.MCallback;
import com.mx.elvovel.logic.MainLogic;
import com.mx.elvovel.util.StringUtil;
import com.mx.elvovel.widget.MToastUtils;
import com.mx.elvovel.widget.ProgressDialogBuilder;
import com.umeng.analytics.MobclickAgent;

public abstract class BaseActivity extends FragmentActivity implements View.OnClickListener, MCallback
{
	/**
	 * Null until onCreate; the send helpers skip sending while it is null.
	 */
	public Handler handler;
	private MToastUtils mToast;
	private ProgressDialogBuilder progressDialog;

	public abstract void baseHandleMessage(Message msg);

	public abstract void init();

	public abstract void clearData();

	/**
	 * Posts through the handler, so the UI work in handleMessage runs on the thread that created
	 * the handler.
	 */
	public void sendHandlerMessage(int what, Object object)
	{
		if (handler != null)
		{
			Message msg = handler.obtainMessage(what, object);
			handler.sendMessage(msg);
		}
	}

	public void sendHandlerMessageDelayed(int what, long delayMillis)
	{
		if (handler != null)
		{
			handler.sendEmptyMessageDelayed(what, delayMillis);
		}
	}

	public void sendHandlerMessageDelayed(int what, long delayMillis, Object object)
	{
		if (handler != null)
		{
			Message msg = handler.obtainMessage(what, object);
			handler.sendMessageDelayed(msg, delayMillis);
		}
	}
	/**
	 * 14 dismisses the progress dialog. 15 and 17 toast msg.obj or a default text, 16 toasts only
	 * when there is text, and 18 toasts the network error text.
	 */
	@SuppressLint("HandlerLeak")
	private void initHandler()
	{
		handler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				switch (msg.what)
				{
					case 14:
					{
						dismissProgress();
						break;
					}
					case 15:
					{
						dismissProgress();
						if(msg.obj != null)
						{
							showMToast(""+msg.obj);
						}
						else
						{
							showMToast(getString(R.string.op_tip_2));
						}
						break;
					}
					case 16:
					{
						dismissProgress();
						if(msg.obj != null)
						{
							showMToast(""+msg.obj);
						}
						break;
					}
					case 17:
					{
						dismissProgress();
						if(msg.obj != null)
						{
							showMToast(""+msg.obj);
						}
						else
						{
							showMToast(getString(R.string.op_tip_3));
						}
						break;
					}
					case 18:
					{
						dismissProgress();
						showMToast(getString(R.string.op_tip_net_errot));
						break;
					}
					default:
						baseHandleMessage(msg);
						break;
				}
			}
		};
	}

	/**
	 * Order matters: init may send messages or show toasts, so the handler and the toast helper
	 * are built first.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		initHandler();
		mToast = new MToastUtils(this, 1);
		init();
	}
	/**
	 * rspType 0 posts reqType as the message code, so a subclass sees its own request type in
	 * baseHandleMessage. rspType 2 with code 701 posts 15. Any other rspType 2, and any unknown
	 * rspType, goes to handleErrorCode. -2 posts 17, 3 posts 18 and 4 posts 14.
	 */
	@Override
	public void mCallback(int rspType, int reqType, int code, Object msg)
	{
		if (rspType == 0)
		{
			sendHandlerMessage(reqType, msg);
		}
		else if (rspType == 2)
		{
			if(code == 701)
			{
				sendHandlerMessage(15, null);
			}
			else
			{
				//错误码
				handleErrorCode(reqType, code);
			}
		}
		else if (rspType == -2)
		{
			sendHandlerMessage(17, null);
		}
		else if (rspType == 3)
		{
			sendHandlerMessage(18, null);
		}
		else if(rspType == 4)
		{
			sendHandlerMessage(14, null);
		}
		else
		{
			handleErrorCode(reqType, code);
		}
	}

	/**
	 * Each known code becomes a message posted as 16, and 309 also finishes the activity. An
	 * unknown code shows the SMS-code text directly when reqType is 1008; otherwise it posts 14,
	 * which only dismisses the progress dialog.
	 */
	public void handleErrorCode(int reqType, int code)
	{
		String mMsg = "";

		if(code == 5)
		{
			mMsg = getString(R.string.rsp_code_5);
		}
		else if(code == 104)
		{
			mMsg = getString(R.string.rsp_code_104);
		}
		else if (code == 105)
		{
			mMsg = getString(R.string.rsp_code_105);
		}
		else if (code == 107)
		{
			mMsg = getString(R.string.rsp_code_107);
		}
		else if (code == 108)
		{
			mMsg = getString(R.string.rsp_code_108);
		}
		else if (code == 109)
		{
			mMsg = getString(R.string.rsp_code_109);
		}
		else if(code == 110)
		{
			mMsg = getString(R.string.rsp_code_110);
		}
		else if(code == 111)
		{
			mMsg = getString(R.string.rsp_code_111);
		}
		else if (code == 307)
		{
			mMsg = getString(R.string.rsp_code_307);
		}
		else if(code == 309)
		{
			mMsg = getString(R.string.rsp_code_309);
			finish();
		}
		else if(code == 315)
		{
			mMsg = getString(R.string.rsp_code_315);
		}
		else if(code == 316)
		{
			mMsg = getString(R.string.rsp_code_316);
		}
		
		if (StringUtil.isStringEmpty(mMsg))
		{
			if(reqType == 1008)
			{
				showMToast(getString(R.string.rsp_code_smscode));
			}
			else
			{
				sendHandlerMessage(14, null);
			}
		}
		else
		{
			sendHandlerMessage(16, mMsg);
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Every page except MainActivity clears the application's isGoBack flag on resume.
		if(!(this instanceof MainActivity))
		{
			AppApplication.getIns().isGoBack = false;
		}
		MobclickAgent.onPageStart(getClass().getSimpleName());
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		MobclickAgent.onPageEnd(getClass().getSimpleName());
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		clearData();
	}

	/**
	 * Default back finishes with the zoom-out animation; subclasses such as AlarmActivity override
	 * it.
	 */
	@Override
	public void onBackPressed()
	{
		actZoomOut();
	}

	public void actExitToB()
	{
		finish();
		overridePendingTransition(R.anim.push_bottom_in, R.anim.push_bottom_out);
	}

	public void actZoomOut()
	{
		finish();
		overridePendingTransition(0, R.anim.zoomout);
	}

	public void actZoomIn()
	{
		overridePendingTransition(R.anim.zoomin, 0);
	}

	/**
	 * Reuses a dialog that is already showing and only updates its text. Otherwise it makes a new
	 * dialog that back can cancel but an outside touch cannot. Errors are printed, not thrown.
	 */
	public void showProgressDialog(String msg)
	{
		try
		{
			if (progressDialog != null && progressDialog.isShowing())
			{
				progressDialog.updateMsg(msg);
			}
			else
			{
				progressDialog = new ProgressDialogBuilder(this, 0);
				progressDialog.show(this, msg);
				progressDialog.setCancelable(true);
				progressDialog.setCanceledOnTouchOutside(false);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public void showProgressDialog(int msg)
	{
		try
		{
			if (progressDialog != null && progressDialog.isShowing())
			{
				progressDialog.updateMsg(msg);
			}
			else
			{
				progressDialog = new ProgressDialogBuilder(this, 0);
				progressDialog.show(this, msg);
				progressDialog.setCancelable(true);
				progressDialog.setCanceledOnTouchOutside(false);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Does nothing when no dialog is showing, so every handler case can call it without checking
	 * first.
	 */
	public void dismissProgress()
	{
		try
		{
			if (progressDialog != null && progressDialog.isShowing())
			{
				progressDialog.dismiss();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public void showMToast(String msg)
	{
		mToast.toast(msg);
	}
	
	// Shows a toast and closes the page when no device info is present
	public boolean handleDeletedError()
	{
		// Returns true once the page is finishing, so the caller can stop its own work.
		if(MainLogic.getIns().getDeviceInfo() == null)
		{
			showMToast("\u7481\u60e7\ue62c\u5bee\u509a\u7236");
			finish();
			return true;
		}
		return false;
	}
	
	
}
