/*
 * Thread that prepares its own Looper, runs the onStart hook on itself, then processes messages in
 * Looper.loop until that Looper quits.
 */
package com.norbelix.mobile.lbs.location;

import android.os.Handler;
import android.os.Looper;

public class InnLooperThread extends Thread {
    public void quit() {
    }

    protected void onStart() {
    }

    public static native boolean nativeProjectWgs84ToGcj02(double[] coords);

    @Override // java.lang.Thread, java.lang.Runnable
    public void run() {
        super.run();
        Looper.prepare();
        new Handler(Looper.myLooper());
        onStart();
        Looper.loop();
    }
}
