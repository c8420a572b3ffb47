/*
 * File helpers that work under a storage root taken from ConfigApp.getSDCardPath(). They copy a
 * stream into a named file, find and decode an image by exact file name in a directory relative to
 * that root, delete single files, and clear the head-image directory at most once every 30 days.
 * findSDCardPath separately probes the StorageManager's volume paths by reflection and returns the
 * first one it can list. Read and delete failures come back as null results or are swallowed,
 * while saveToSdcard passes its exceptions to the caller.
 */
package com.mx.elvovel.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.storage.StorageManager;

import com.mx.elvovel.logic.ConfigApp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

@SuppressLint("NewApi")
public class FileUtils {
	
	public static final String FILE_NAME = "elvovel_temp.mx";
	
	public static final String DIR = "/dm/";
	
	// 图片保存路径		// /dm/image/
	public static final String FILES_DIR = DIR + "image/";
		
	// 联系人头像存放路径		// /dm/head/
	public static final String FILES_DIR_HEAD = DIR + "head/";
	
	/**
	 * 保存文件到SD卡
	 * @param is			文件流
	 * @param savePath	
	 * @param fileName
	 * @throws Exception  
	 */
	public static void saveToSdcard(InputStream is, String savePath,
			String fileName) throws Exception {
		LogUtil.d("saveToSdcard() savePath="+savePath);					
		File file = new File(savePath );
		// Missing parent directories are created; the mkdirs result is only logged, so a failure
		// shows up as an exception from FileOutputStream below.
		if (!file.exists()) {
		    boolean b = file.mkdirs();    	
			LogUtil.d("saveToSdcard() mkdir="+b);			
		}
		
		// An existing file with this name is overwritten. Both streams are closed, also when the
		// copy fails.
		File file2 = new File(savePath, fileName);
		FileOutputStream fos = new FileOutputStream(file2);

		try {
			byte[] buf = new byte[1024];
			int numread = 0;
			// Copies in 1024-byte chunks until read returns -1 at the end of the stream.
			while ((numread = is.read(buf)) > 0) {
				fos.write(buf, 0, numread);
			}
			
			LogUtil.d("saveToSdcard() down ok!");
			fos.flush();
		} finally {
			fos.close();
			is.close();
		}
	}



	
	/**
	 * 从图片目录读取图片
	 * @param context
	 * @param fileName
	 * @return Bitmap
	 */
	public static Bitmap getBitmapFromSdcard(Context context,String fileName) {					
		LogUtil.d("getBitmapFromFile() fileName=" + fileName);
		String path = getSDCardPath();
		
		File dir = new File(path + FILES_DIR);
		// listFiles returns null when the directory is missing or cannot be read, and that leads
		// to the null return.
		File[] savedImages = dir.listFiles();
		int i = 0;
		if (savedImages != null) {
			for (i = 0; i < savedImages.length; i++) {
				String name = savedImages[i].getName();
				if (fileName.equals(name)) {
					break;
				}
				
			}
			
			// i stays below the length only when the loop broke on an exact, case-sensitive name
			// match; a full pass leaves i equal to the length.
			if (i < savedImages.length) {
				// decodeFile itself returns null for a file it cannot decode.
				return BitmapFactory.decodeFile(path + FILES_DIR +"/"+ fileName);
			}
			
		}
		return null;
	}
	
	/**
	 * 从指定目录读取图片
	 * @param context
	 * @param fileName
	 * @param dir
	 * @return Bitmap
	 */
	public static Bitmap getBitmapFromSdcard(Context context,String fileName,String dir) {					
		LogUtil.d("getBitmapFromFile() fileName=" + fileName);
		String path = FileUtils.getSDCardPath();	
		
		// Same lookup as the overload above, except that dir is given relative to the storage root
		// instead of being FILES_DIR.
		File files = new File(path + dir);
		File[] savedImages = files.listFiles();
		int i = 0;
		if (savedImages != null) {
			for (i = 0; i < savedImages.length; i++) {
				String name = savedImages[i].getName();
				if (fileName.equals(name)) {
					break;
				}
				
			}
			
			if (i < savedImages.length) {
				return BitmapFactory.decodeFile(path + dir +"/"+ fileName);
			}
			
		}
		return null;
	}
	
	/**
	 * 获取外置SD卡路径
	 *
	 * @return 第一个可读取的存储路径，没有则为null
	 */
	@SuppressLint("InlinedApi")
	public static String findSDCardPath(Context context) {
		if (context == null) {
			return null;
		}
		
		StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
		
		try {
			// getVolumePaths is reached by reflection; any failure there, including a missing
			// method, is printed and leads to null.
			String[] paths = (String[]) storageManager.getClass()
					.getMethod("getVolumePaths", null)
					.invoke(storageManager, null);
			for (String path : paths) {
				File sdCard = new File(path);
				// 能列出文件的才算可用
				if (sdCard.listFiles() != null) {
					return path;
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}
	
	public static String getSDCardPath(){
		return ConfigApp.getSDCardPath();
	}	

	public static void deleteFile(String path, String fileName){
		try {
    		File file = new File(path);
    		if (file.exists()) {
    			// The file is removed only when the directory path exists; the result of delete
    			// and any exception are ignored.
    			File photoFile = new File(path + "/" + fileName);	
    			if (photoFile != null) {
    				photoFile.delete();
    			}
    		}    		    		
    	} catch (Exception e) {
    		
    	}
	}
	
	/**
	 * 根据更新头像头像时间（photoUpdateTime），删除该时间之前的头像
	 */
	public static void deletePhotoFile(){
		String path = getSDCardPath() + FileUtils.FILES_DIR_HEAD;
    	// The head directory is cleared only when 30 days, 2,592,000,000 ms, have passed since
    	// this stored time; that value is beyond int range, hence the long literal below.
    	long last = ConfigApp.getPhotoUpdateTime();
    	long now = System.currentTimeMillis();
    	
    	// 30天
    	if (now-last >= 30L * 24 * 3600 * 1000) {
    		// The timestamp is saved before deleting, so the next clear waits another 30 days even
    		// if deletion fails.
    		ConfigApp.setPhotoUpdateTime(now);
    		try {
    			File file = new File(path);
    			if (file.exists()) {
    				File[] files = file.listFiles();
    				for (int i = 0; i < files.length; i++) {
    					// Deletes each direct entry; a subdirectory with contents stays, because
    					// File.delete does not remove non-empty directories.
    					files[i].delete();
    				}      			
    			}   			
    		} catch (Exception e) {
    			
    		}
    	}    	    	
	}

}
