/*
 * Shows an image by name. It first tries to decode a saved copy from storage and hands it to the
 * callback at once. Otherwise it downloads the URL on a background thread, saves the stream under
 * the storage root plus savePath, and then calls the callback through a Handler. The first variant
 * starts a new Thread, and the other two run on the executor from MRequest. After a download the
 * callback receives a null bitmap in every variant, because the message carries no object.
 */
package com.mx.elvovel.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import com.mx.elvovel.listener.ImageCallBack;
import com.mx.elvovel.network.MRequest;
import com.mx.elvovel.widget.RoundImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageDownloadUtil {

	/**
	 * Same directory as FileUtils.FILES_DIR; the two downLoad variants look for saved copies only
	 * here, whatever savePath is.
	 */
	public static final String FILES_DIR = "/dm/image/";
	
	public static void downLoad(final String urlStr, final String name, final ImageCallBack imageCallBack,
			final ImageView imageView, Context context, final String savePath) {
		Bitmap bm = FileUtils.getBitmapFromSdcard(context,name,FILES_DIR);
		if(bm != null){			
			imageCallBack.imageLoad(imageView, name, bm);			
		}else{
			// The no-argument Handler binds to the calling thread's Looper, so downLoad must be
			// called from a thread that has one, such as the main thread, and the callback runs
			// there.
			final Handler handler = new Handler() {
				public void handleMessage(Message message) {
					Bitmap bitmap = null;
					imageCallBack.imageLoad(imageView, name, bitmap);					
				}
			};
			
			new Thread(new Runnable() {
				public void run() {
					try {
						LogUtil.d("download image id="+name);													
						URL url = new URL(urlStr);
						HttpURLConnection con = (HttpURLConnection) url.openConnection();
						con.setDoInput(true);															
						con.connect();												
						InputStream is = con.getInputStream();
						// 保存文件到手机卡				
						String path = FileUtils.getSDCardPath() + savePath;
						// saveToSdcard closes the input stream; on any network or file error the
						// exception is logged and the callback is not called.
						FileUtils.saveToSdcard(is, path,name);						
						Message message = handler.obtainMessage(0, null);
						handler.sendMessage(message);
					} catch (Exception e) {
						LogUtil.e("download() e="+e.toString());
					}					

				}
			}).start();		
		}			
	}
	
	public static void downLoad(final String urlStr, final String name, final ImageCallBack imageCallBack,
			final RoundImageView imageView, Context context, final String savePath) {
		// Same flow as the ImageView variant, except that the download runs on the shared
		// executor.
		Bitmap bm = FileUtils.getBitmapFromSdcard(context,name,FILES_DIR);
		if(bm != null){			
			imageCallBack.imageLoad(imageView, name, bm);			
		}else{				
			final Handler handler = new Handler() {
				public void handleMessage(Message message) {
					Bitmap bitmap = null;
					imageCallBack.imageLoad(imageView, name, bitmap);					
				}
			};
			
			MRequest.getInstance().getExecutor().execute(new Runnable() {								
				@Override
				public void run() {					
					try {		
						LogUtil.d("downLoad image id="+name);						
						URL url = new URL(urlStr);
						HttpURLConnection con = (HttpURLConnection) url.openConnection();
						con.setDoInput(true);	// 返回的内容可以作为输入										
						con.connect();
						InputStream is = con.getInputStream();
						// 保存文件到手机卡				
						String path = FileUtils.getSDCardPath() + savePath;
						FileUtils.saveToSdcard(is, path,name);

						Message message = handler.obtainMessage(0, null);
						handler.sendMessage(message);

					} catch (Exception e) {
						LogUtil.e("download() e="+e.toString());												
					}					
				}
			});						
		}					
	}

	public static void downLoadImg(final String urlStr, final String name, final ImageCallBack imageCallBack,
			final RoundImageView imageView, Context context,final String savePath) {
		// Unlike the two downLoad methods, the saved copy is looked up under savePath, the same
		// directory the download is written to.
		Bitmap bm = FileUtils.getBitmapFromSdcard(context,name,savePath);
		if(bm != null){
			imageCallBack.imageLoad(imageView, name, bm);
		}else{
			final Handler handler = new Handler() {
				public void handleMessage(Message message) {
					// message.obj is null, because the message below is created with a null
					// object.
					Bitmap bitmap = (Bitmap) message.obj;
					imageCallBack.imageLoad(imageView, name, bitmap);
				}
			};

			MRequest.getInstance().getExecutor().execute(new Runnable() {
				@Override
				public void run() {
					// Failures here are swallowed without logging, so on error the callback is
					// never invoked.
					try {
						LogUtil.d("download image urlStr="+urlStr);
						URL url = new URL(urlStr);
						HttpURLConnection con = (HttpURLConnection) url.openConnection();
						con.setDoInput(true);	// 返回的内容可以作为输入
						con.connect();
						InputStream is = con.getInputStream();
						// 保存文件到手机卡
						String path = FileUtils.getSDCardPath() + savePath;
						FileUtils.saveToSdcard(is, path,name);

						Message message = handler.obtainMessage(0, null);
						handler.sendMessage(message);

					} catch (Exception e) {
					}
				}
			});
		}


	}


}
