/*
 * Chooses a storage root for a module's data directory: it lists candidate external storage paths,
 * prefers one already holding the tag directory, else the one with most free space, and falls back
 * to the app's private "mobilelbs" directory or "/". It also keeps a library path string set by
 * callers.
 */
package com.norbelix.mobile.lbs.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Vector;

public class QHStorageUtil {
	// 动态加载so文件地址，由android modules 设置，或者让其随便找
	private static String libPath = "";

	public static void setLibPath(String path) {
		libPath = path;
	}

	public static String getLibPath() {
		return libPath;
	}

	/**
	 * True if the directory was created or already exists as one; false if mkdirs fails or the
	 * path is a plain file.
	 */
	public static boolean ensureExistsDir(String path) {
		File folder = new File(path);

		// 确保模块的数据存储位置存在
		if (!folder.exists()) {
			return folder.mkdirs();
		} else if (folder.isDirectory()) {
			return true;
		}

		return false;
	}

	public static String FindSuitableTagPath(Context context, String tagPath, long minSize){
		return findSuitableTagPath(context,tagPath,minSize);
	}
	// 为了加速查找和遍历目录大小是很累人的，先暂时这样吧
	public static String findSuitableTagPath(Context context, String tagPath,
			long minSize) {
		// 先获取可能的存储设备列表
		Vector<String> storage = getAllPossibleStorage(context);

		String dir = "";
		for (final String path : storage) {
			String abPath = path + "/" + tagPath;
			File file = new File(abPath);
			// 如果目录存在
			if (file.exists()) {
				dir = path;
				break;
			}
		}

		if (dir.length() == 0) {
			dir = getAvailableStorage(context, minSize);
		}

		// getAvailableStorage gives null only without a context, and empty when no candidate
		// reports free space and no private directory is found.
		if (dir == null || dir.length() == 0) {
			// 不允许返回null或者空
			dir = "/";
		}

		// 在该路径下创建相关tag 目录
		dir = dir + "/" + tagPath + "/";
		File file = new File(dir);
		if (!file.exists()) {
			file.mkdirs();
		}
		return dir;
	}

	private static Vector<String> getAllPossibleStorage(Context context) {
		Vector<String> storage = new Vector<String>();

		String sdcard = Environment.getExternalStorageDirectory().getPath();
		File f = new File(sdcard);
		// 如果目录存在,添加路径，让下面排除有没有
		if (f.exists()) {
			storage.add(sdcard);
		}

		String prefix = "/mnt/sdcard";
		File file = new File(prefix);
		// Candidates also include /mnt/sdcard0 to /mnt/sdcard2, each added only when present and
		// not already listed by the same path string.
		if (file.exists() && (!storage.contains(file.getPath()))) {
			storage.add(file.getPath());
		}

		for (int i = 0; i < 3; ++i) {
			String path = prefix + String.valueOf(i);
			File numberedFile = new File(path);
			if (numberedFile.exists() && (!storage.contains(numberedFile.getPath()))) {
				storage.add(numberedFile.getPath());
			}
		}

		return storage;
	}
	
	@SuppressLint("NewApi")
	private static long getAvailablePathSize(String path) {
		long ret = 0;
		try {
			File folder = new File(path);
			StatFs statFs = new StatFs(folder.getPath());
			// On API 18 and later getAvailableBytes is called by reflection; older levels multiply
			// block size by free blocks, widened to long first so the product does not overflow
			// int. Any failure yields 0.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
				Method method = StatFs.class
						.getDeclaredMethod("getAvailableBytes");
				ret = (Long) method.invoke(statFs);
			} else {
				ret = (long) statFs.getBlockSize()
						* statFs.getAvailableBlocks();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return ret;
	}

	public static String getAvailableStorage(Context context, long minSize) {
		// 先获取可能的存储设备列表/mnt/
		Vector<String> storage = getAllPossibleStorage(context);

		long max = 0;
		String dir = "";
		for (final String path : storage) {

			long availableSize = getAvailablePathSize(path);
			// 找个空闲最多的哪个
			if (availableSize > max) {
				max = availableSize;
				dir = path;
			}
		}

		if (dir.length() == 0) {

			if (context == null) {
				return null;
			}
			// 确保模块的数据存储位置存在
			File privateDir = context.getDir("mobilelbs", Context.MODE_PRIVATE);
			if (privateDir != null) {
				dir = privateDir.getAbsolutePath();
			}
			
		}
		return dir;
	}
}
