/*
 * Java side of the native "qhappfactory" library, built around one static QHAppFactory instance
 * that holds the context, storage paths, key, device id, version and certificate fingerprint. init
 * fills those fields and binds a Handler to the main looper, but the native handle is created
 * lazily by getSingletonInstance from whatever the fields hold at that moment. So init must run
 * first for its values to reach native code. Most native calls are skipped or return null or false
 * while the handle is 0. Native code hands work back to the UI thread through notifyMainThread,
 * whose posted task calls runOnMainThread with the same handle. Helpers copy the bundled "app"
 * asset tree to disk and compute a colon-separated SHA-1 fingerprint of the signing certificate.
 */
package com.norbelix.mobile.lbs.appfactory;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class QHAppFactory {
	static {
		// This block runs before the static field initializers below it, so debug is still false
		// here and loadLibrary logs nothing during class setup.
		loadLibrary("qhappfactory");
	}
    
    public static boolean debug = false;
    private static String logTag = QHAppFactory.class.getSimpleName();	

	/**
	 * Prefers lib<name>.so under QHStorageUtil.getLibPath() when that path is non-empty and the
	 * file exists; for example, "/x" and "foo" give "/x/libfoo.so". Otherwise it falls back to
	 * System.loadLibrary.
	 */
	public static void loadLibrary(String name){
		try {
    		String path = null;
    	    if(QHStorageUtil.getLibPath().length()>0){
	    		path = QHStorageUtil.getLibPath()+"/lib"+name+".so";
    	    }
    		if(path!=null && new File(path).exists()==true){
    			System.load(path);//优先加载lib路径下的so
				if(debug)Log.d(logTag,"=======>"+path);    			
    		}else{
    			System.loadLibrary(name);//默认从系统lib目录
    			if(debug)Log.d(logTag,"=======>"+name);
    		} 
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * notifyMainThread posts a task per call, so each post runs with its own handle.
	 */
	private static final class MainThreadTask implements Runnable {
		/**
		 * Opaque value received from native code and handed back unchanged to runOnMainThread.
		 */
		long handle;

		public final void run() {
			// Checked when the task runs, not when it is posted. A task that runs after
			// releaseSingletonInstance is dropped.
			if (instance.nativeInstance != 0)
				QHAppFactory.runOnMainThread(instance.nativeInstance, handle);
		}
	}

	protected static void notifyMainThread(long handle) {
		// mainHandler is null until init runs, so a handle posted earlier is silently discarded.
		if (instance.mainHandler == null)
			return;
		MainThreadTask task = new MainThreadTask();
		task.handle = handle;
		instance.mainHandler.post(task);
	}

	public static Context getContext() {
		// Null until init has run.
		return instance.context;
	}

	private static boolean isMainThread() {
		Looper looper;

		// Looper.myLooper() is null on plain threads, and the short-circuit then avoids touching
		// context. On a looper thread, context must already be set by init.
		if ((looper = Looper.myLooper()) != null
				&& looper == instance.context.getMainLooper())
			return true;
		else
			return false;
	}

	private static void assertMainThread() {
		if (!QHAppFactory.isMainThread())
			throw new IllegalStateException("must main thread");
	}

	/**
	 * Synchronized on the class, so concurrent callers create at most one native instance. The
	 * fields are read at creation time: before init, the defaults below are passed. Later changes
	 * do not reach native code until a release and re-create. A 0 result means creation failed,
	 * and the next call tries again.
	 */
	public static synchronized long getSingletonInstance() {
		if (instance.nativeInstance == 0) {
			instance.nativeInstance = QHAppFactory.nativeCreateInstance(
					instance.context, instance.resPath, instance.custPath, instance.cacheDataPath,instance.tempPath,
					instance.userId, instance.appKey,instance.appSecret,instance.certFingerprint,instance.appVersion);
			if (QHAppFactory.debug)
				Log.d(QHAppFactory.logTag, "createInstance="
						+ instance.nativeInstance);
		}
		return instance.nativeInstance;
	}

	public static synchronized void releaseSingletonInstance() {
		// Resetting to 0 makes guarded calls no-ops and lets the next getSingletonInstance create
		// a fresh instance.
		if (instance.nativeInstance != 0) {
			QHAppFactory.nativeReleaseInstance(instance.nativeInstance);
			instance.nativeInstance = 0;
		}
	}

	public static String getDataPath() {
		return instance.dataPath;
	}
	public static String getCacheDataPath() {
		return instance.cacheDataPath;
	}
	public static String getResPath() {
		return instance.resPath;
	}
	public static String getCustPath() {
		return instance.custPath;
	}
	
	public static String getTempPath() {
		return instance.tempPath;
	}

	public static String getAppKey() {
		return instance.appKey;
	}
	public static String getUserId() {
		return instance.userId;
	}
	public static void setLogger(String folder) {
		// Creates the native instance if needed. If creation fails, the call does nothing.
		long handle = QHAppFactory.getSingletonInstance(); // ensure init
		if (handle == 0)
			return;
		QHAppFactory.nativeSetLogger(instance.nativeInstance, folder);
	}

	public static void setDebugMode(boolean enable) {
		// The Java flag is set even when the native instance cannot be created.
		debug = enable;
		long handle = QHAppFactory.getSingletonInstance(); // ensure init
		if (handle == 0)
			return;
		QHAppFactory.nativeSetDebugMode(instance.nativeInstance, enable);
	}

	/**
	 * Reports the native debug flag rather than the Java debug field, and false when no native
	 * instance exists.
	 */
	public static boolean isDebugMode() {
		long handle = QHAppFactory.getSingletonInstance(); // ensure init
		if (handle == 0)
			return false;
		return QHAppFactory.nativeIsDebugMode(instance.nativeInstance);
	}

	
	
	//////////////////////////////////////////////////////
	private static boolean deleteDir(File dir) {  
        // Deletes depth-first and stops at the first failed child, leaving the remaining entries
        // in place. A missing path counts as deleted.
        if(debug)Log.d("AppFactory","******delete contnet:"+dir.getAbsolutePath());
        if(!dir.exists())return true;
        if (dir.isDirectory()) {  
            String[] children = dir.list();  
            //递归删除目录中的子目录下  
            for (int i=0; i<children.length; i++) {  
                boolean success = deleteDir(new File(dir, children[i]));  
                if (!success) {  
                    return false;  
                }  
            }  
        }  
        // 目录此时为空，可以删除  
        return dir.delete();
    } 	
	/**
	 * Copies the asset folder "app" into path, so files land under path/app, and then puts a
	 * .nomedia marker in path itself.
	 */
	private static boolean copyAssets(Context context,String path) {
		if(debug)Log.d("AppFactory","******copy contnet from assets:"+path);
		int err = 0;
		AssetManager am = context.getAssets();
		if(!copyAssetFileOrDir(am,"app", path)){//需要拷贝的目录
			err++;
			Log.e(QHAppFactory.logTag, "assets copy fail:#####app");
		}
		createNomediaFile(path);
		return err==0;
	}
	/**
	 * Writes an empty marker file only if it is absent. IO errors are only printed.
	 */
	private static void createNomediaFile(String path) {
		File f= new File(path,".nomedia");
		if(!f.exists())
		try {
			f.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	private static boolean copyAssetFileOrDir(AssetManager am,String fileName, String outPath) {
		try {
			if(debug)Log.d("AppFactory","==>copy res to:"+outPath+File.separator+fileName);
			String[] list = am.list(fileName);
			// AssetManager.list gives an empty array for a plain file, so an empty listing is
			// treated as a file to copy.
			if(list.length == 0) {
				// fileName为文件
				copyAssetFile(am,fileName, outPath);
			} else {
				// fileName为目录
				String newFileName = fileName;
				// An empty fileName is the asset root and gets no separator. For example, "app"
				// with entry "a.png" becomes "app/a.png", copied to outPath/app/a.png.
				if(!fileName.equals("")) {
					newFileName += File.separator;
				}
				// 递归遍历fileName目录中每一项
				for(int i = 0; i < list.length; i++) {
					copyAssetFileOrDir(am,newFileName + list[i], outPath);
				}
				// Every copied directory also receives its own .nomedia marker.
				createNomediaFile(outPath+File.separator+fileName);
			}
		} catch (Exception e) {
			Log.e("AppFactory",e.getMessage());
			return false;
		}
		return true;
	}
	
	public static void copyAssetFile(AssetManager am,String fileName, String outPath) {
		try {
			InputStream open = am.open(fileName);
			// Keeps the asset's relative path under outPath, creating parent directories first.
			// Data is streamed in 1 KB chunks.
			File target = new File(outPath, fileName);
			target.getParentFile().mkdirs();
			OutputStream os = new FileOutputStream(target);
			byte[] buffer = new byte[1024];
			int len = 0;
			while((len = open.read(buffer)) != -1) {
				os.write(buffer, 0, len);
			}
			open.close();
			os.flush();
			os.close();
		} catch (Exception e) {
			// Errors are logged and not rethrown.
			Log.e("AppFactory",e.getMessage());
		}
	}    
	
    /**
     * 使用manifest中的meta-data key初始化
     * @param context
     * @return
     */
	public static boolean init(Context context) {
    	try {
    		String key = null;
    		try {
				// GET_META_DATA is needed for metaData to be filled in; without it, metaData is
				// null.
				ApplicationInfo appInfo = context
						.getPackageManager()
						.getApplicationInfo(
								context.getPackageName(),
								PackageManager.GET_META_DATA);//必须显示指定反射flag来找到meta属性里的可用数据
				if(appInfo.metaData!=null)
	    			key = appInfo.metaData.getString("com.qihoo.lbs.KEY");
    		} catch (Exception e1) {//属性没有找到
    			e1.printStackTrace();
    		}
    		// A missing key becomes "" so the three-argument init always receives a non-null key.
    		// appTag is passed as "".
    		if(key==null)key="";
    		
			return init(context,"",key);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
    }
    
	/**
	 * appFactory的初始化方法
	 * 
	 * @param context
	 * @param appTag 
	 * @param appKey
	 * @return
	 */
	public static boolean init(Context context,String appTag, String appKey) {
		// The key is stored as both appKey and appSecret, and resPath and cacheDataPath get the
		// same cache directory. No native instance is created here.
		instance.userId = DeviceUtils.getVerifyId(context);
		instance.appKey = appKey;
		instance.appSecret = appKey;
		instance.context = context;
		instance.appTag = appTag;
		
		instance.resPath = QHStorageUtil.getCachePath(context);
		instance.custPath = QHStorageUtil.getStoragePath(context);
		instance.cacheDataPath = QHStorageUtil.getCachePath(context);
		instance.tempPath = QHStorageUtil.getTempPath(context);
		
		PackageManager pm = context.getPackageManager();
		String packageName = context.getPackageName();
		try {
			// If either lookup throws, the fields not yet assigned keep their defaults, such as
			// appVersion "1.0.0".
			instance.appVersion = pm.getPackageInfo(packageName, 0).versionName;
			instance.certFingerprint = QHAppFactory.getCertificateSHA1Fingerprint(context);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if(debug)Log.d(logTag,
				"appfactory init:"+
				",tag:"+instance.appTag+
				",datapath:"+instance.dataPath+
				",package:"+instance.certFingerprint+
				",version:"+instance.appVersion+
				",userId:"+instance.userId				
				);		
		
		// Bound to the main Looper, so posted tasks run on the main thread whichever thread calls
		// init.
		instance.mainHandler = new Handler(context.getMainLooper());
		// Any failure in the helper, Errors included, is swallowed, so init still returns true.
		try{
			QHSDKHelper.helperInit(context);
		}catch(Throwable e){
		}
		return true;
	}
	
	public static String getSdkVersion() {
		// Fixed version string of this Java layer, independent of the native library.
		return "1.0.3";
	}
	
	
	//尚未实现
	private static void requestDataToOtherPeer(String identifier,byte[] data){
		if(instance ==null)return;
	}
	private static void onCallbackRequestDataFromThisPeer(String identifier,byte[] identifierForCallback,byte[] binary){
		if(instance ==null)return;//尚未实现
	}
	
	public static void requestDataFromThisPeer(String identifier,byte[] binary){
		// Without a native instance, the request is dropped without notice.
		if(instance.nativeInstance!=0)
			nativeRequestData(instance.nativeInstance,identifier,binary);
	}
	public static void onCallbackRequestDataToOtherPeer(String identifier,byte[] identifierForCallback,byte[] binary){
		// Same guard as requestDataFromThisPeer: without a native instance, the reply is dropped.
		if(instance.nativeInstance!=0)
			nativeOnCallbaclRequestData(instance.nativeInstance,identifier,identifierForCallback,binary);		
	}
	
	/**
	 * pInfo is passed through to native code unchanged, and cache is passed as the native modify
	 * argument. The method returns null and logs an error when no native instance exists.
	 */
	public static byte[] readEntireBinary(int[] pInfo,String name,boolean cache){
		if(instance.nativeInstance!=0){
			return nativeReadEntireBinary(instance.nativeInstance,pInfo,name,cache);
		}else{
			Log.e(logTag, "AppFactory not init");
			return null;
		}
	}

	// native interface
	native static long nativeCreateInstance(Context context, String resPath, String custPath,
			String cacheDataPath,String tempPath,String userId, String appkey,String appSecret,String certFingerprint,String appVersion);

	native static void nativeReleaseInstance(long handle);

	native static void runOnMainThread(long handle, long task);

	native static void nativeRequestData(long instance,String identifier,byte[] binary);
	native static void nativeOnCallbaclRequestData(long instance,String identifier,byte[] identifierForCallback,byte[] binary);
	
	native static byte[] nativeReadEntireBinary(long instance,int[]pInfo, String name, boolean modify);

	native static void nativeSetLogger(long handle, String folder);

	native static void nativeSetDebugMode(long handle, boolean enable);

	native static boolean nativeIsDebugMode(long handle);
	
	
	//////////////////
	private static String getCertificateSHA1Fingerprint(Context context) {
	    PackageManager pm = context.getPackageManager();
	    String packageName = context.getPackageName();
	    PackageInfo packageInfo = null;
	    try {
	        packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
	    } catch (PackageManager.NameNotFoundException e) {
	        e.printStackTrace();
	    }
	    Signature[] signatures = packageInfo.signatures;
	    byte[] cert = signatures[0].toByteArray();
	    InputStream input = new ByteArrayInputStream(cert);
	    CertificateFactory cf = null;
	    try {
	        cf = CertificateFactory.getInstance("X509");
	    } catch (CertificateException e) {
	        e.printStackTrace();
	    }
	    X509Certificate c = null;
	    try {
	        c = (X509Certificate) cf.generateCertificate(input);
	    } catch (CertificateException e) {
	        e.printStackTrace();
	    }
	    String hexString = null;
	    try {
	        MessageDigest md = MessageDigest.getInstance("SHA1");
	        byte[] digest = md.digest(c.getEncoded());
	        hexString = byte2HexFormatted(digest);
	    } catch (NoSuchAlgorithmException e1) {
	        e1.printStackTrace();
	    } catch (CertificateEncodingException e) {
	        e.printStackTrace();
	    }
	    return hexString;
	}

	private static String byte2HexFormatted(byte[] arr) {
	    StringBuilder str = new StringBuilder(arr.length * 2);
	    for (int i = 0; i < arr.length; i++) {
	        // toHexString sees the sign-extended int. For example, byte -1 gives "ffffffff", so
	        // the last two digits "ff" are kept, and byte 10 gives "a", padded to "0a". Output is
	        // uppercase with colons between bytes, so {10, -1} yields "0A:FF".
	        String h = Integer.toHexString(arr[i]);
	        int l = h.length();
	        if (l == 1) h = "0" + h;
	        if (l > 2) h = h.substring(l - 2, l);
	        str.append(h.toUpperCase());
	        if (i < (arr.length - 1)) str.append(':');
	    }
	    return str.toString();
	}
	
	
	
	/**
	 * Assigned in the static block after the library load, and shared by every static method.
	 */
	private static final QHAppFactory instance;
	private Handler mainHandler;
	private Context context;

	/**
	 * These defaults reach native code when getSingletonInstance runs before init.
	 */
	private String appTag = "360map";
	private String dataPath = "";
	private String resPath = "/";
	private String custPath = "/";
	private String cacheDataPath = "/";
	private String tempPath = "/"; // 用来存放临时文件
	private String userId = "qihoo_lbs";
	private String appKey = "";

	private String appSecret = "";
	private String certFingerprint = "360lbs";
	private String appVersion = "1.0.0";//client version


	// other
	private long nativeInstance;
	private IWareDataListener wareDataListener = null;
	static {
		instance = new QHAppFactory();
	}

	/**
	 * Private, so the static block makes the only instance.
	 */
	private QHAppFactory() {
		nativeInstance = 0;
		wareDataListener = null;
	}
}
