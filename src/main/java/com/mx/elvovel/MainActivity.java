/*
 * Hosts a three-pane sliding menu (main content plus left and right fragments) and drives it from
 * handler messages that report network request results. On create it builds the menu and fragments
 * and then at once opens the login screen under request 1005. Only a non-exit login result starts
 * the device-list request, the timer and the update check. onResume acts on a one-shot action code
 * held in MainLogic and then resets it to 0. Logout paths clear the stored password and MainLogic,
 * stop the timer and reopen login under 1005.
 */
package com.mx.elvovel;

import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.widget.RelativeLayout;

import com.igexin.sdk.PushManager;
import com.mx.elvovel.logic.ConfigApp;
import com.mx.elvovel.logic.MainLogic;
import com.mx.elvovel.network.MRequestUtil;
import com.mx.elvovel.network.TimerManager;
import com.mx.elvovel.receiver.MPushReceiver;
import com.mx.elvovel.slidemenu.OLeftFragment;
import com.mx.elvovel.slidemenu.OMainFragment;
import com.mx.elvovel.slidemenu.ORightFragment;
import com.mx.elvovel.slidemenu.SlidingMenu;
import com.mx.elvovel.util.FileUtils;
import com.mx.elvovel.util.LogUtil;
import com.mx.elvovel.util.MyAnimationUtil;
import com.mx.elvovel.util.StringUtil;
import com.mx.elvovel.view.MoreView;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

public class MainActivity extends BaseActivity implements SlidingMenu.OnOpenedListener {

	/** 侧滑菜单 */
	private SlidingMenu menu;
	/**
	 * Created in initSlideMenu; several later calls use these without null checks, so they must
	 * exist before any message or resume arrives.
	 */
	private OLeftFragment leftFragment;
	private OMainFragment mainFragment;
	private ORightFragment rightFragment;
	
	/**
	 * Created on first register and registered for the "com.mx.elvovel.update_devices" action;
	 * unregistered in clearData.
	 */
	private MPushReceiver mPushReceiver;
	
	/** 点击后退的时间   */
	private long backClickTimeMills = 0;
	
	/** 底部选择弹框 */
	private MoreView moreView;
	/** 客服更多 */
	private RelativeLayout csRlayout;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			// Blocks the main thread for 800 ms before any layout is set; an interrupt only prints
			// the trace and creation continues.
			Thread.sleep(800);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		setContentView(R.layout.o_main);
		
		// The menu and fragments are built before initData launches login, because the 1005 result
		// path uses menu and rightFragment.
		initSlideMenu();
		initData();
		initComp();
	}
	
	private void initData() {
		ConfigApp.setSDCardPath(FileUtils.findSDCardPath(this));
		
		Intent intent = new Intent(this, LoginActivity.class);
		// Request code 1005 routes the login result to the login branch of onActivityResult.
		startActivityForResult(intent, 1005);
		
		actZoomIn();
		
		register();
		
		MRequestUtil.reqTouYingGetBindDevice(this);
	}
	
	private void initComp() {
		moreView = (MoreView) findViewById(R.id.moreview_id);
		
		csRlayout = (RelativeLayout) findViewById(R.id.cs_root);
		csRlayout.findViewById(R.id.cs_text_2).setOnClickListener(this);
		csRlayout.findViewById(R.id.cs_text_3).setOnClickListener(this);
		csRlayout.setOnClickListener(this);
	}
	
	/**
	 * 初始化侧滑界面数据展示
	 */
	private void initSlideMenu() {
		/** 初始化 侧边栏 */
		menu = new SlidingMenu(this);
		menu.setOnOpenedListener(this);
		menu.setTouchModeAbove(1);
		menu.setShadowWidthRes(R.dimen.slidingmenu_shadow_width);
		menu.setShadowDrawable(R.drawable.smenu_shadow);
		menu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		menu.setFadeDegree(0.35f);
		menu.attachToActivity(this, 1);
		menu.setMode(2);
		menu.setContent(R.layout.smenu_content_layout);
		menu.setMenu(R.layout.smenu_left_frame_layout);
		menu.setSecondaryMenu(R.layout.smenu_right_frame_layout);
		menu.setSecondaryShadowDrawable(R.drawable.smenu_right_shadow);
		
		menu.setBehindCanvasTransformer(new SlidingMenu.CanvasTransformer() {
			@Override
			public void transformCanvas(Canvas canvas, float percentOpen) {
				// Scales the behind view with the square of the open fraction, about the canvas
				// centre: 0 gives 0.7, 0.5 gives 0.7 + 0.3 × 0.25 = 0.775, 1 gives full size.
				float scale = 0.7f + 0.3f * percentOpen * percentOpen;
				canvas.scale(scale, scale, canvas.getWidth() / 2,canvas.getHeight() / 2);
			}
		});
		
		/** 初始化 主 页面  */
		mainFragment = new OMainFragment();
		mainFragment.setMenu(menu);
		// The main and left fragments receive the menu so they can drive it; the right fragment
		// gets none.
		getSupportFragmentManager().beginTransaction().replace(R.id.slidingmenu_content, mainFragment).commit();
		/** 初始化侧边栏 */
		leftFragment = new OLeftFragment();
		leftFragment.setMenu(menu);
		getSupportFragmentManager().beginTransaction().replace(R.id.slidingmenu_menu_left, leftFragment).commit();
		
		rightFragment = new ORightFragment();
		getSupportFragmentManager().beginTransaction().replace(R.id.slidingmenu_menu_right, rightFragment).commit();
	}
	
	/**
	 * Refreshes the main fragment in mode 1 and the left fragment, skipping either if it was never
	 * created.
	 */
	private void updateView() {
		if (mainFragment != null) {
			mainFragment.updateView(1);
		}
		
		if (leftFragment != null) {
			leftFragment.updateView();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// isGoBack is set in onUserLeaveHint; on return the device list and bound device are
		// requested again, and clearing the flag keeps this to once per trip.
		if (AppApplication.getIns().isGoBack) {
			// 回到前台
			MRequestUtil.reqDeviceList(this);
			MRequestUtil.reqTouYingGetBindDevice(this);
			AppApplication.getIns().isGoBack = false;
		}
		
		leftFragment.updateTouYing();
		
		if (rightFragment != null) {
			rightFragment.updateView(1);
		}
		
		// Each value is handled once here, since onResume ends by setting it back to 0.
		if (MainLogic.getIns().getAddToMainType() != 0) {
			if (MainLogic.getIns().getAddToMainType() == 60) {
				// Codes 60 and 63 both start a check on the stored device and product ids and
				// reload the list; 63 also closes the menu.
				mainFragment.toCheck(MainLogic.getIns().getDeviceId(), MainLogic.getIns().getProductId());
				MRequestUtil.reqDeviceList(this);
			} else if (MainLogic.getIns().getAddToMainType() == 65) {
				showProgressDialog(null);
				MRequestUtil.reqDeviceList(this);
			} else if (MainLogic.getIns().getAddToMainType() == 62) {
				showProgressDialog(null);
				MRequestUtil.reqDeviceList(this);
			} else if (MainLogic.getIns().getAddToMainType() == 63) {
				mainFragment.toCheck(MainLogic.getIns().getDeviceId(), MainLogic.getIns().getProductId());
				MRequestUtil.reqDeviceList(this);
				menu.showContent();
			} else if (MainLogic.getIns().getAddToMainType() == 64) {
				// Code 64 logs out like exitLogin but also resets the right and main fragments,
				// and leaves the push alias bound.
				ConfigApp.setPassword("");
				menu.showContent();
				MainLogic.getIns().onlyClear();
				TimerManager.destory();
				
				rightFragment.resetView();
				mainFragment.resetView();
				
				Intent intent = new Intent(this, LoginActivity.class);
				startActivityForResult(intent, 1005);
			}else if (MainLogic.getIns().getAddToMainType() == 70) {
				MRequestUtil.reqTouYingGetBindDevice(this);
			}
		}
		
		updateView();
		
		MainLogic.getIns().setAddToMainType(0);
	}
	
	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		// 程序切换成后台,或者回收了
	    AppApplication.getIns().isGoBack = true;
	}

	@Override
	public void onBackPressed() {
		// Back closes layers in order: service panel, more view, open menu. Then a double press
		// exits; last press at 0 and a press at 10000 ms shows the tip, and a press at 12000 ms
		// (2000 ≤ 3000) zooms out.
		if (csRlayout.getVisibility() == View.VISIBLE) {
			hideCsView();
		} else if (moreView.getVisibility() == View.VISIBLE) {
			moreView.setVisibility(View.GONE);
		} else if (menu.isMenuShowing()) {
			menu.showContent();
		} else if (System.currentTimeMillis() - backClickTimeMills > 3000L) {
			showMToast(getString(R.string.exit_tip));
			backClickTimeMills = System.currentTimeMillis();
		} else {
			actZoomOut();
		}
	}

	private void hideCsView() {
		// The panel slides out over 150 ms by this dimension and is hidden only when the animation
		// ends, so it stays visible while moving.
		int height = (int) this.getResources().getDimension(
				R.dimen.login_item_w);

		MyAnimationUtil.animationBottomOut(
				csRlayout.findViewById(R.id.cs_layout), 150, height,
				new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						csRlayout.setVisibility(View.GONE);
					}
				});
	}

	@Override
	public void baseHandleMessage(Message msg) {
		// Each message code maps to a fragment refresh, a progress change or a follow-up request.
		switch (msg.what) {
			case 1032:
				showProgressDialog(null);
				MRequestUtil.reqDeviceList(this);
				break;
				
			case 71:
				MRequestUtil.reqCommentsUnreadCount(this);
				break;
				
			case 1154:
				rightFragment.updateView(4);
				break;
				
			case 1033:
				dismissProgress();
				mainFragment.updateView(1);
				break;
				
			case 1037:
				dismissProgress();
				// With no bound device the user gets a toast and the views refresh, and nothing
				// opens.
				if (MainLogic.getIns().getBindDevice() == null) {
					showMToast(getString(R.string.bind_error_tip));
					updateView();
					return;
				}
				Intent intent = new Intent();
				// The product type decides which control screen opens. Its result returns as
				// request 1000. Other types have no control screen, so nothing opens.
				if ("purifier".equals(MainLogic.getIns().getBindDevice().getProductType())) {
					intent.setClass(this, DeviceApActivity.class);
				} else if ("new_air".equals(
						MainLogic.getIns().getBindDevice().getProductType())) {
					intent.setClass(this, DeviceXfActivity.class);
				} else {
					break;
				}
				intent.putExtra("deviceInfo", MainLogic.getIns().getBindDevice());
				startActivityForResult(intent, 1000);
				this.overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
				break;
				
			case 1703:
				leftFragment.updateTouYing();
				break;
				
			case 1020:
				dismissProgress();
				if (leftFragment != null) {
					leftFragment.updateView();
				}
				if (mainFragment != null) {
					mainFragment.updateView(1);
				}
				// After refreshing both fragments, the device status is requested next.
				MRequestUtil.reqDeviceStatus(this);
				break;
				
			case 1024:
				dismissProgress();
				MRequestUtil.reqDeviceList(this);
				break;
				
			case 1002:
				dismissProgress();
				rightFragment.updateView(3);
				break;
				
			case 1003:
				Log.i("XX", "xxxxxx");
				dismissProgress();
				rightFragment.updateView(2);
				mainFragment.updateView(2);
				break;
				
			case 1030:
				mainFragment.updateView(1);
				break;
				
			case 1071:
				mainFragment.checkUpdate(4);
				break;
				
			case 1070:
				dismissProgress();
				mainFragment.checkStart();
				break;
				
			case 1031:
				dismissProgress();
				break;
				
			case 72:
				exitLogin();
				break;
				
			case 54:
				MRequestUtil.reqDeviceStatus(this);
				break;
				
			case 53:
				MRequestUtil.reqDeviceStatus(this);
				// Code 53 cancels the running check without the flag set, then refreshes and hides
				// the check view.
				mainFragment.cancelCheck(false);
				mainFragment.updateView(1);
				mainFragment.hideInView();
				break;
				
			case 56:
				mainFragment.checkUpdate(3);
				break;
				
			case 57:
				showMToast(getResources().getString(R.string.jiancewancheng));
				mainFragment.checkOk();
				break;
			case 52:
				MRequestUtil.reqDeviceList(this);
				break;
				
				/** 更多 */
			case 50:
				// Code 50 shows the more view with its gray overlay hidden, animates it in, then
				// fills it.
				moreView.hideGrayView();
				moreView.setVisibility(View.VISIBLE);
				MyAnimationUtil.showMoreView(moreView);
				moreView.updateView();
				break;
				
			case 81:
				MRequestUtil.reqDeviceList(this);
				break;
				
			case 91:
				menu.showContent();
				break;
				
			case -88:
				// The service panel stays transparent during the 300 ms slide-in and gets a
				// translucent black backdrop only when the animation ends.
				csRlayout.setVisibility(View.VISIBLE);
				csRlayout.setBackgroundColor(Color.parseColor("#00000000"));
				int height = (int) this.getResources().getDimension(
						R.dimen.login_item_w);
				MyAnimationUtil.animationBottomIn(
						csRlayout.findViewById(R.id.cs_layout), 300,
						new Animation.AnimationListener() {
							@Override
							public void onAnimationStart(Animation animation) {
							}

							@Override
							public void onAnimationRepeat(Animation animation) {
							}

							@Override
							public void onAnimationEnd(Animation animation) {
								csRlayout
										.setBackgroundColor(Color
												.parseColor("#33000000"));
							}
						}, height);
				break;
				
			default:
				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		LogUtil.d("onActivityResult() arg1=" + resultCode + " arg0=" + requestCode);
		super.onActivityResult(requestCode, resultCode, data);
		// PersonalActivity (110) hands back a photo picked for the avatar under its own request code.
		if (requestCode == 110 && (resultCode == ORightFragment.CAMERA_WITH_DATA || resultCode == ORightFragment.PHOTO_PICKED_WITH_DATA)) {
			// After remapping, a photo from request 110 takes the same path as a direct camera or
			// gallery result.
			requestCode = resultCode;
		}
		// The camera and gallery codes belong to the right fragment.
		if (requestCode == ORightFragment.CAMERA_WITH_DATA || requestCode == ORightFragment.PHOTO_PICKED_WITH_DATA) {
			rightFragment.onActivityResult(requestCode, resultCode, data);
		} else if (requestCode == 1000) {
			if (data != null) {
				// Missing extras give power 0 and null strings, and these still pass to MainLogic.
				int power = data.getIntExtra("power", 0);
				String pId = data.getStringExtra("pId");
				String dId = data.getStringExtra("dId");
				String nick = data.getStringExtra("nick");
				
				MainLogic.getIns().updateStatusByCtl(power, nick, pId, dId);
			}
		} else if (requestCode == 1005) {
			// Null data counts as not exiting. Otherwise the menu closes, message 52 is posted
			// after 50 ms to request the device list, the timer starts on this handler and the
			// update check runs.
			boolean isExit = false;
			if (data != null) {
				isExit = data.getBooleanExtra("is_exit", false);
			}
			LogUtil.d("isExit=" + isExit);
			if (isExit) {
				finish();
			} else {
				menu.showContent();
				sendHandlerMessageDelayed(52, 50);
				TimerManager.getInstance().startTimer(handler);
				rightFragment.initData();
				checkUpdate();
			}
		}
	}

	@Override
	public void onOpened() {
		// Opening the right menu asks for the unread count via message 71 after 500 ms; opening
		// the left one requests the bound device.
		if (menu.isMenuShowingR()) {
			// 请求未读消息
			sendHandlerMessageDelayed(71, 500);
		} else if (menu.isMenuShowingL()) {
			MRequestUtil.reqTouYingGetBindDevice(this);
		}
	}

	@Override
	public void init() {
	}

	/**
	 * Reopens login under 1005 so a new login restarts the timer; the push alias for the current
	 * uid is unbound and push is turned off.
	 */
	private void exitLogin() {
		ConfigApp.setPassword("");
		Intent intent = new Intent(this, LoginActivity.class);
		startActivityForResult(intent, 1005);
		MainLogic.getIns().onlyClear();
		TimerManager.destory();
		mainFragment.updateView(1);
		
		PushManager.getInstance().unBindAlias(this, ConfigApp.getUid());
		PushManager.getInstance().turnOffPush(this);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.cs_text_2:
				// Dials the number in the cs_tip_2 string resource and hides the panel at once,
				// with no slide-out as used by the cancel option.
				Uri telUri = Uri.parse("tel://"+getString(R.string.cs_tip_2));
				Intent intentDial = new Intent(Intent.ACTION_CALL, telUri);
				startActivity(intentDial);
				csRlayout.setVisibility(View.GONE);
				break;
			case R.id.cs_text_3:
				hideCsView();
				break;
		}
	}
	
	@Override
	public void clearData() {
		// Stops the timer, tears down the left fragment and MainLogic, and unregisters the update
		// receiver.
		TimerManager.destory();
		leftFragment.destroy();
		MainLogic.destroy();
		unregister();
		dismissProgress();
	}
	
	private void register(){
		try {
			// An existing receiver instance is reused; any registration error is only logged.
			if(mPushReceiver == null){
				mPushReceiver = new MPushReceiver();
			}
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.mx.elvovel.update_devices");
			registerReceiver(mPushReceiver, filter);
		} catch (Exception e) {
			LogUtil.e("register() e=" + e.toString());
		}
	}
	
	private void unregister(){
		try {
			if(mPushReceiver != null){
				unregisterReceiver(mPushReceiver);
			}
		} catch (Exception e) {
			LogUtil.e("unregister() e=" + e.toString());
		}
	}

	private void checkUpdate() {
		// No update check runs without a stored telephone; otherwise a forced check pops up
		// automatically and status 0 shows the update dialog.
		if(StringUtil.isStringEmpty(ConfigApp.getTelephone())){
			return;
		}
		UmengUpdateAgent.setUpdateAutoPopup(true);
		UmengUpdateAgent.forceUpdate(this);
		UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
		    @Override
		    public void onUpdateReturned(int updateStatus,UpdateResponse updateInfo) {
		        switch (updateStatus) {
		        case 0:
		            UmengUpdateAgent.showUpdateDialog(MainActivity.this, updateInfo);
		            break;
		        default:
		            break;
		        }
		    }
		});
    }
	
}
