/*
 * Chooses directories for app data across the default external storage and a fixed set of
 * /mnt/sdcard mount points. findSuitableTagPath first looks for a root that already holds the tag
 * directory; failing that it takes the root with the most free space from getAvailableStorage,
 * then the app's private directory, then "/", and creates the result. getCachePath and
 * getStoragePath each try external storage while it is mounted, then internal storage, then the
 * external root.
 */
package com.norbelix.mobile.lbs.appfactory;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Vector;

public class QHStorageUtil {
	
	private static String libPath = "";
	public static void setLibPath(String path){
		libPath = path;
	}
	
	public static String getLibPath(){
		return libPath;
	}
	
	/**
	 * Returns true when the path is, or becomes, a directory; a plain file at the path, or a
	 * failed mkdirs, gives false.
	 */
	public static boolean ensureExistsDir(String path) {
		File f = new File(path);
		if (!f.exists()) {
			return f.mkdirs();
		} else if (f.isDirectory() == true) {
			return true;
		} else {
			return false;
		}
	}

	public static String findSuitableTagPath(Context context, String tagPath, long preSize) {
		//first find the path which contain the tagPath dir.
		Vector<String> allPaths = getAllPossibleStorage(context);
		File f;
		String storageRoot = "";
		// Roots are tried in getAllPossibleStorage order, so if both default external storage and
		// /mnt/sdcard hold tagPath, the first wins; e.g. tagPath "maps" found there gives
		// "/mnt/sdcard/maps/".
		for (String spot : allPaths) {
			String path = spot + "/" + tagPath;
			f = new File(path);
			if (f.exists()) {
				storageRoot = spot;
				break;
			}
		}
		// then find the biggest space
		if (storageRoot.length() == 0) {
			storageRoot = getAvailableStorage(context,preSize);
		}
		// we should at least return a default value.
		if (storageRoot == null || storageRoot.length() == 0) {
			storageRoot = "/";
		}
		String finalPath = storageRoot + "/" + tagPath + "/";
		f = new File(finalPath);
		if (!f.exists()) {
			f.mkdirs();
		}
		return finalPath;
	}
	
	/**
	 * Default external storage comes first; each later candidate is added only if it exists and
	 * its exact string is not already listed, so the list holds at most five paths and may be
	 * empty.
	 */
	private static Vector<String> getAllPossibleStorage(Context context) {
		Vector<String> allPaths = new Vector<String>();
		String storagePath = null;
		File storage;
		// 1. try Default External
		storagePath = Environment.getExternalStorageDirectory().getPath();
		storage = new File(storagePath);
		if (storage.exists()) {
			allPaths.add(storagePath);
		}
		// 2.try "/mnt/sdcard"
		storagePath = "/mnt/sdcard";
		storage = new File(storagePath);
		if (storage.exists() && !allPaths.contains(storagePath)) {
			allPaths.add(storagePath);
		}
		// 3.try "/mnt/sdcard0"
		storagePath = "/mnt/sdcard0";
		storage = new File(storagePath);
		if (storage.exists() && !allPaths.contains(storagePath)) {
			allPaths.add(storagePath);
		}
		// 4.try "/mnt/sdcard1"
		storagePath = "/mnt/sdcard1";
		storage = new File(storagePath);
		if (storage.exists() && !allPaths.contains(storagePath)) {
			allPaths.add(storagePath);
		}
		// 5.try "/mnt/sdcard2"
		storagePath = "/mnt/sdcard2";
		storage = new File(storagePath);
		if (storage.exists() && !allPaths.contains(storagePath)) {
			allPaths.add(storagePath);
		}
		return allPaths;
	}
	
	@SuppressLint("NewApi")
	private static long getAvailablePathSize(String storagePath){
		long size = 0;
		try {
			File f = new File(storagePath);
			StatFs stat = new StatFs(f.getPath());
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2){
				// getAvailableBytes is called by reflection on API 18 and above.
				Method method = StatFs.class.getDeclaredMethod("getAvailableBytes");
				size = (Long) method.invoke(stat);
			}
			else{
				// Casting to long before multiplying keeps large volumes from overflowing int,
				// e.g. 4096 × 1,000,000 = 4,096,000,000.
				size = (long) stat.getBlockSize() * stat.getAvailableBlocks();
			}
		} catch (Exception e) {
			// On failure size stays 0, and such a root never beats getAvailableStorage's starting
			// maximum of 0.
			e.printStackTrace();
		}
		return size;
	}
	
	public static String getAvailableStorage(Context context, long preSize) {
		Vector<String> allPaths = getAllPossibleStorage(context);
		long maxSpace = 0;
		String maxStoragePath = "";
		for (String spot : allPaths) {
			long spotSpace = getAvailablePathSize(spot);
			// Strict comparison keeps the earlier root on a tie and never picks one with zero free
			// bytes.
			if (spotSpace > maxSpace) {
				maxSpace = spotSpace;
				maxStoragePath = spot;
			}
		}
		if(maxStoragePath.length() == 0){
			// Null is returned only when no root had free space and there is no context to fall
			// back on; findSuitableTagPath turns that into "/".
			if(context==null){
				// we need at least one context.
				return null;
			}
			File privateDir = context.getDir("mobilelbs", Context.MODE_PRIVATE);
			if(privateDir!=null){
				maxStoragePath = privateDir.getAbsolutePath();
			}
		}
		return maxStoragePath;

	}
	
	@SuppressLint("NewApi")
	public static String getCachePath(Context context) {
		String cacheDir = null;
		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			// getExternalCacheDir can return null even when storage is mounted, which falls
			// through to the internal cache.
			File cacheDirFile = context.getExternalCacheDir();
			if (cacheDirFile != null) {
				cacheDir = cacheDirFile.getPath();
			}
		}
		if (cacheDir == null) {
			File cacheDirFile = context.getCacheDir();
			if (cacheDirFile != null) {
				cacheDir = cacheDirFile.getPath();
			}
		}
		if (cacheDir == null) {
			cacheDir = Environment.getExternalStorageDirectory().getPath();
		}
		return cacheDir;
	}

	@SuppressLint("NewApi")
	public static String getStoragePath(Context context) {
		String storageDir = null;
		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			File fileDir = context.getExternalFilesDir(null);
			if (fileDir != null) {
				storageDir = fileDir.getPath();
			}
		}
		if (storageDir == null) {
			File internalDir = context.getFilesDir();
			if (internalDir != null) {
				storageDir = internalDir.getPath();
			}
		}
		if (storageDir == null) {
			storageDir = Environment.getExternalStorageDirectory()
					.getPath();
		}
		return storageDir;
	}

	public static String getTempPath(Context context) {
		return getCachePath(context);
	}
}
