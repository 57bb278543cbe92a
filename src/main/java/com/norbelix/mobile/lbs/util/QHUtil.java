/*
 * Writes debug messages to per-tag text files, and optionally to logcat, but only while sDebug is
 * true and a log directory is set; it also offers small string and clock helpers. log stamps each
 * message with the current time and passes it to dump. dump opens <logPath>/<tag>.txt in append
 * mode on first use and reuses that stream until close shuts every cached stream. Methods that
 * touch the shared Date, formatter or stream map are synchronized on the class.
 */
package com.norbelix.mobile.lbs.util;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class QHUtil {
    public static boolean sDebug = false;

    public static final String Tag = "qhLocation";
    private static String logPath;
    private static Date logTime = new Date();
    public final static SimpleDateFormat formatter = new SimpleDateFormat ("yy-MM-dd HH:mm:ss.SSS");
    /**
     * Keyed by file name rather than tag; a stream stays open until close runs or a write failure
     * removes it.
     */
    private static HashMap<String, PrintStream> streams = new HashMap<String, PrintStream>();

    public static void setLogPath(String path) {
        logPath = path;
    }

    public synchronized static void log(String tag, String msg, boolean toLogcat) {
        if(!sDebug || logPath == null)
            return;
        // The single shared Date is reused on every call, so this must stay under the class lock.
        logTime.setTime(System.currentTimeMillis());
        String timestr = formatter.format(logTime);
        dump(tag, timestr + "\t" + msg, toLogcat);
    }

    public static void log(String tag, String msg) {
        log(tag, msg, true);
    }

    public synchronized static void dump(String tag, String msg) {
        dump(tag, msg, true);
    }

    public synchronized static void dump(String tag, String msg, boolean toLogcat) {
        if(!sDebug || logPath == null || logPath.length()==0)
            return;
        PrintStream fp = null;
        String name = tag + ".txt";
        try {
            if(streams.containsKey(name)==false) {
                // Opened with append set to true, so later runs add to the existing file instead
                // of truncating it.
                fp = new PrintStream(new FileOutputStream(new File(logPath, name), true));
                streams.put(name, fp);
            } else
                fp = streams.get(name);
            fp.println("   " + msg);
            fp.flush();
        } catch (Exception e) {
            e.printStackTrace();
            // Dropping the broken stream makes the next dump for this tag try to open the file
            // again.
            if(fp != null) {
                fp.close();
                streams.remove(name);
            }
        } 
        if(toLogcat) {
            Log.d(tag, msg);
        }
    }

    public static synchronized void close() {
        for(Map.Entry<String, PrintStream> pair : streams.entrySet())
            pair.getValue().close();
        streams.clear();
    }

    public static String getVersion() {
        return "1.3.0";
    }

    public static boolean isEmpty(String str) {
        return (str == null || str.length() == 0);
    }

    @SuppressLint("NewApi")
    public static long elapsedRealtimeNanos() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            return SystemClock.elapsedRealtimeNanos();
        // Older devices fall back to millisecond precision; for example, 1500 ms becomes
        // 1,500,000,000 ns.
        return SystemClock.elapsedRealtime() * MILLI_TO_NANO;
    }

    public static long MILLI_TO_NANO = 1000000;
}
