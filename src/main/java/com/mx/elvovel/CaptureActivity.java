/*
 * Reads a QR code either from the live camera preview or from a picture picked in the gallery,
 * then acts on the decoded text. The camera opens once the preview surface exists, through
 * CameraManager and a CaptureActivityHandler that is built on resume and quit on pause. A gallery
 * picture is decoded on a worker thread, which posts PARSE_BARCODE_SUC or PARSE_BARCODE_FAIL back.
 * handleDecode stores the text in scanResult and routes it by marker: screen=, screen_multi= and
 * key= each send a request whose reply arrives in baseHandleMessage, and any other text opens
 * NetConnectActivity.
 */
package com.mx.elvovel;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.mx.elvovel.logic.ConfigApp;
import com.mx.elvovel.logic.MainLogic;
import com.mx.elvovel.network.MRequestUtil;
import com.mx.elvovel.util.CompressImageUtil;
import com.mx.elvovel.util.LayoutUtil;
import com.mx.elvovel.util.LogUtil;
import com.mx.elvovel.zxing.camera.CameraManager;
import com.mx.elvovel.zxing.decoding.CaptureActivityHandler;
import com.mx.elvovel.zxing.decoding.InactivityTimer;
import com.mx.elvovel.zxing.decoding.RGBLuminanceSource;
import com.mx.elvovel.zxing.view.ViewfinderView;
import com.yanzhenjie.permission.AndPermission;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * 条码/二维码扫描的主界面
 * 
 */
public class CaptureActivity extends BaseActivity implements SurfaceHolder.Callback 
{
	/**
	 * Request code that ties the gallery chooser started in onClick to onActivityResult.
	 */
	public static final int REQUEST_CODE = 100;
	/**
	 * Message codes for the gallery decode result; they differ from the reply codes handled in the
	 * same switch.
	 */
	public static final int PARSE_BARCODE_SUC = -501;
	public static final int PARSE_BARCODE_FAIL = -502;
	private CaptureActivityHandler mHandler;

	/**
	 * True between surfaceCreated and surfaceDestroyed. It decides whether resume opens the camera
	 * at once or waits for the callback.
	 */
	private boolean hasSurface;
	private Vector<BarcodeFormat> decodeFormats;
	private String characterSet;
	private InactivityTimer inactivityTimer;
	private boolean vibrate;
	private ViewfinderView viewfinderView;

	private ImageView img;
	private RelativeLayout hRlayout;
	private EditText hEdit;
    /**
     * Full-size picture last picked from the gallery, passed on to handleDecode.
     */
    private Bitmap scanBitmap;
	/**
	 * Text of the last decode; the projection replies read the screen id from it again.
	 */
	private String scanResult;

	@Override
	public void init() 
	{
		setContentView(R.layout.capture_layout);
		initData();
		initComp();
	}

	private void initCameraPermission()
	{
		// The runtime camera permission is only requested on API 23 and later.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			AndPermission.with(this).requestCode(111).permission(Manifest.permission.CAMERA).send();
		}
	}

	@Override
	public void baseHandleMessage(Message msg) 
	{
		switch (msg.what) 
		{
			case 1700://投影
				dismissProgress();
				// Everything after the first screen= becomes the id; text ending in screen=42
				// gives 42.
				String screenId = scanResult.substring(scanResult.indexOf("screen=") + "screen=".length());
				ConfigApp.setScreenId(screenId);
				Intent intent = new Intent(CaptureActivity.this, TouYingActivity.class);
				intent.putExtra("screen_id", screenId);
				MainLogic.getIns().setMulti(false);
				startActivity(intent);
				this.finish();
				break;
			case 1705://投影
				dismissProgress();
				String screenId1 = scanResult.substring(scanResult.indexOf("screen_multi=") + "screen_multi=".length());
				ConfigApp.setScreenId(screenId1);
				Intent intent2 = new Intent(CaptureActivity.this, TouYingActivity.class);
				intent2.putExtra("screen_id", screenId1);
				// Same steps as the single case, but marks projection as multi and reads the id
				// after screen_multi=.
				MainLogic.getIns().setMulti(true);
				startActivity(intent2);
				this.finish();
				break;

			case 1026://添加分享的设备
				dismissProgress();
				// A non-null obj is an error code parsed from its string form. Codes 315, 316 and
				// 307 each show their own message and other codes show none, but every error
				// closes the screen with add-to-main type 0. A null obj means the share was added,
				// which sets type 62.
				if (msg.obj != null) 
				{
					if (Integer.valueOf("" + msg.obj) == 315) 
					{
						showMToast(getString(R.string.fenxiangmaguoqi));
					} 
					else if (Integer.valueOf("" + msg.obj) == 316) 
					{
						showMToast(getString(R.string.wushebeifangwenquanxian));
					} 
					else if (Integer.valueOf("" + msg.obj) == 307) 
					{
						showMToast(getString(R.string.yonghuyishiguanliyuan));
					}
					actZoomOut();
					MainLogic.getIns().setAddToMainType(0);
				} 
				else 
				{
					showMToast(getString(R.string.tianjiachenggong));
					actZoomOut();
					MainLogic.getIns().setAddToMainType(62);
				}
				break;
			case PARSE_BARCODE_SUC: 
				if (msg.obj == null) 
				{
					showMToast(getString(R.string.result_code_error));
				} 
				else 
				{
					handleDecode((Result)msg.obj, scanBitmap);
				}
				break;
			case PARSE_BARCODE_FAIL: 
				dismissProgress();
				showMToast(getString(R.string.result_code_error));
				break;
		}
	}
	private void initData() 
	{
	}

	private void initComp() 
	{
		this.img = (ImageView)this.findViewById(R.id.right_img);
		((TextView)this.findViewById(R.id.title)).setText(R.string.saoyisao);
		this.findViewById(R.id.back_id).setOnClickListener(this);
		this.img.setOnClickListener(this);
		
		CameraManager.init(AppApplication.getIns());
		viewfinderView = (ViewfinderView) findViewById(R.id.viewfinder_view);
		hasSurface = false;
		inactivityTimer = new InactivityTimer(this);
		hRlayout = (RelativeLayout) this.findViewById(R.id.rlayout2);
		hRlayout.setOnClickListener(this);
		hEdit = (EditText) this.findViewById(R.id.h_edit);
		this.findViewById(R.id.h_back_id).setOnClickListener(this);
		this.findViewById(R.id.h_ok_id).setOnClickListener(this);
		this.findViewById(R.id.h_btn).setOnClickListener(this);
	}

	@Override
	public void onResume() 
	{
		super.onResume();
		this.mOnResume();
	}
	
	@Override
	public void onPause() 
	{
		super.onPause();
		this.mOnPause();
	}

	@Override
	public void clearData() 
	{
		this.mOnDestroy();		
		if (decodeFormats != null) 
		{
			decodeFormats.clear();
			decodeFormats = null;
		}
	}

	/**
	 * 扫描二维码图片的方法
	 */
	private Result scanningImage2(Uri uri) 
	{
		// Returns null for a missing uri or on any failure while reading or decoding.
		if(uri == null) 
		{
			return null;
		}
		ContentResolver cr = this.getContentResolver(); 
		Hashtable<DecodeHintType, String> hints = new Hashtable<DecodeHintType, String>();
		hints.put(DecodeHintType.CHARACTER_SET, "UTF8");  //设置二维码内容的编码
		try
		{
			InputStream in = cr.openInputStream(uri);
			// The full bitmap is kept in scanBitmap, while a reduced copy from CompressImageUtil
			// is what gets decoded.
			scanBitmap = BitmapFactory.decodeStream(in);
			in.close();
			RGBLuminanceSource source = new RGBLuminanceSource(CompressImageUtil.getSmallBitmap(scanBitmap, 0, this));
			// HybridBinarizer turns the luminance data into black and white before QRCodeReader
			// searches it for a code.
			BinaryBitmap bitmap1 = new BinaryBitmap(new HybridBinarizer(source));
			QRCodeReader reader = new QRCodeReader();
			return reader.decode(bitmap1, hints);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public void onClick(View v) 
	{
		switch(v.getId())
		{
			case R.id.back_id:
				doBack();
				break;
			case R.id.h_btn:
				hRlayout.setVisibility(View.VISIBLE);
				break;
			case R.id.h_back_id:
				LayoutUtil.hideSoftInputBoard(this, hEdit);
				hRlayout.setVisibility(View.GONE);
				break;
			case R.id.h_ok_id:
				LayoutUtil.hideSoftInputBoard(this, hEdit);
				break;
			case R.id.right_img:
				/** 打开手机中的相册 */
				Intent innerIntent = new Intent("android.intent.action.GET_CONTENT");
				innerIntent.setType("image/*");
				Intent wrapperIntent = Intent.createChooser(innerIntent, getString(R.string.xuanzeerweimatupian));
				this.startActivityForResult(wrapperIntent, REQUEST_CODE);
				break;
		}
	}
	
	private void mOnPause() 
	{
		// The decode handler is stopped and dropped before the camera driver closes, so the next
		// resume builds a fresh one.
		if (mHandler != null) {
			mHandler.quitSynchronously();
			mHandler = null;
		}
		CameraManager.get().closeDriver();
	}

	private void mOnResume() 
	{
		SurfaceView surfaceView = (SurfaceView) findViewById(R.id.preview_view);
		surfaceView.setZOrderOnTop(false);
		SurfaceHolder surfaceHolder = surfaceView.getHolder();
		// If the surface survived the pause, the camera opens at once; otherwise opening waits for
		// surfaceCreated.
		if (hasSurface) 
		{
			initCamera(surfaceHolder);
		} 
		else 
		{
			surfaceHolder.addCallback(this);
			surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}
		// Reset on each resume, so the handler receives null formats and a null character set.
		decodeFormats = null;
		characterSet = null;
		vibrate = true;
	}
	
	private void mOnDestroy() 
	{
		inactivityTimer.shutdown();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) 
	{
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) 
	{
		// The guard keeps a repeated callback from opening the camera a second time.
		if (!hasSurface) 
		{
			hasSurface = true;
			initCamera(holder);
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) 
	{
		hasSurface = false;
	}

	private void initCamera(SurfaceHolder surfaceHolder) 
	{
		try 
		{
			// If the driver fails to open, no handler is made and nothing is decoded until the
			// next resume.
			CameraManager.get().openDriver(surfaceHolder);
		} 
		catch (IOException ioe) 
		{
			return;
		} 
		catch (RuntimeException e) 
		{
			return;
		}
		// Only one handler exists at a time; mOnPause sets it back to null.
		if (mHandler == null) 
		{
			mHandler = new CaptureActivityHandler(CaptureActivity.this,
					decodeFormats, characterSet);
		}
	}
	
	private void playBeepSoundAndVibrate() 
	{
		// vibrate is set true on every resume, so each decode vibrates for 200 ms.
		if (vibrate) 
		{
			Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE); 
			vibrator.vibrate(200);  //设置震动
		}
	}

	private boolean doBack() 
	{
		// Back first closes the manual-input panel; only with it hidden does the screen leave,
		// resetting the add-to-main type to 0.
		if (hRlayout.getVisibility() == View.VISIBLE) 
		{
			hRlayout.setVisibility(View.GONE);
		} 
		else 
		{
			actZoomOut();
			MainLogic.getIns().setAddToMainType(0);
		}
		return false;
	}
   
	/** 处理选择的图片 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled picker delivers no data, so nothing is scanned.
		if (data == null) 
		{
			return;
		}
		switch (requestCode) 
		{
			case REQUEST_CODE:
				showProgressDialog(getString(R.string.zhengzaisaomiao));
				// Decoding runs off the UI thread, and the result comes back through
				// sendHandlerMessage to baseHandleMessage.
				new Thread(new Runnable() 
				{
					@Override
					public void run() 
					{
						Result result = scanningImage2(data.getData());
						if (result == null) 
						{
							sendHandlerMessage(PARSE_BARCODE_FAIL, null);
						} 
						else 
						{
							sendHandlerMessage(PARSE_BARCODE_SUC, result);
						}
					}
				}).start();
				break;
		}
	}

	public ViewfinderView getViewfinderView() 
	{
		return viewfinderView;
	}

	public void drawViewfinder() 
	{
		viewfinderView.drawViewfinder();
	}

	public void handleDecode(Result obj, Bitmap barcode) 
	{
		playBeepSoundAndVibrate();
		String result = obj.getText();
		scanResult = obj.getText();
		
		LogUtil.d("handleDecode result=" + obj.getText());
		//投影
		if(obj.getText().contains("screen="))
		{
			String screenCode = scanResult.substring(scanResult.indexOf("screen=") + "screen=".length());
			MRequestUtil.reqTouYingScanNotify(this, screenCode);
		}
		else if(obj.getText().contains("screen_multi="))
		{
			String screenCode = scanResult.substring(scanResult.indexOf("screen_multi=") + "screen_multi=".length());
			MRequestUtil.reqTouYingMultiScanNotify(this, screenCode);
		}
		else if(obj.getText().contains("key="))
		{
			String key = result.substring(result.indexOf("key=") + "key=".length());
			MRequestUtil.reqDeviceShareAdd(key, this);
			showProgressDialog(null);
		}
		else
		{
			//跳转
			Intent intent = new Intent(this, NetConnectActivity.class);
			// Text with none of the markers is handed to NetConnectActivity as the result extra,
			// and this screen closes.
			intent.putExtra("result", obj.getText());
			startActivity(intent);
			this.finish();
			actZoomIn();
		}
	}
	
	/**
	 * Returns null while paused or when the camera failed to open.
	 */
	public Handler getHandler() 
	{
		return mHandler;
	}

	@Override
	public void onBackPressed() 
	{
		// Same steps as doBack.
		if (hRlayout.getVisibility() == View.VISIBLE) 
		{
			hRlayout.setVisibility(View.GONE);
		}
		else 
		{
			actZoomOut();
			MainLogic.getIns().setAddToMainType(0);
		}
	}

}
