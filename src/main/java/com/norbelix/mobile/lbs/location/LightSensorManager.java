/*
 * Chooses a day or night display style from ambient light and from whether the sun is up at the
 * last known position, and tells a LightSensorListener when the choice changes. start registers
 * for light readings and schedules a timer that every five minutes waits for a LocationStrategy
 * position, computes sun times and calls switchLightSensor; by night the sensor is unregistered
 * and the night style forced. By day each reading maps to style 1 or 2 with a dead band, and a
 * change applies only after a 5 second StyleModeTask that a contrary reading cancels. The paths
 * changing pendingStyleTask, styleMode and dayTime run under this object's lock.
 */
package com.norbelix.mobile.lbs.location;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Arrays;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class LightSensorManager implements SensorEventListener {
    /**
     * 300000 ms, five minutes, between sun checks; the first check runs at once.
     */
    private static final long INTERVAL_GET_TIME = 300000;
    /**
     * 5000 ms that a light-driven style change waits before StyleModeTask applies it.
     */
    private static final long INTERVAL_STYLE_MODE = 5000;
    private Handler handler;
    private Sensor lightSensor;
    private LightSensorListener listener;
    private StyleModeTask pendingStyleTask;
    private SensorManager sensorManager;
    private Timer timer;
    private TimerTask timerTask;
    /**
     * 0 until a style is set, then 1 for day and 2 for night; setStyleMode reports night when it
     * is 2.
     */
    private int styleMode = 0;
    /**
     * Starts true so start can register the sensor before the first sun check has run.
     */
    private boolean dayTime = true;
    private boolean started = false;
    public boolean ignoreLightSensor = false;
    public boolean debug = false;
    /**
     * Passed to registerListener as a sampling period in microseconds, asking for a reading about
     * every 10 seconds.
     */
    private int sensorDelay = 10000000;

    /**
     * A style change deferred by INTERVAL_STYLE_MODE; it applies its mode only if not cancelled
     * and still daytime, both checked under the manager's lock.
     */
    final class StyleModeTask implements Runnable {
        private boolean cancelled;
        private int mode;

        public StyleModeTask(int mode) {
            this.cancelled = false;
            this.mode = mode;
        }

        public final int getMode() {
            return this.mode;
        }

        @Override // java.lang.Runnable
        public final void run() {
            try {
                synchronized (LightSensorManager.this) {
                    if (!this.cancelled && LightSensorManager.this.dayTime) {
                        LightSensorManager.this.setStyleMode(this.mode);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // A newer task posted after this one was cancelled stays pending.
            synchronized (LightSensorManager.this) {
                if (LightSensorManager.this.pendingStyleTask == this) {
                    LightSensorManager.this.pendingStyleTask = null;
                }
            }
        }

        public final void cancel() {
            this.cancelled = true;
        }
    }

    public LightSensorManager(Context context, LightSensorListener listener) {
        this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // Handler() binds to the constructing thread's Looper, so that thread must have one;
        // listener notices and delayed style tasks run on it.
        this.handler = new Handler();
        this.listener = listener;
    }

    public LightSensorManager(Context context, LightSensorListener listener, Looper looper) {
        this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        this.handler = new Handler(looper);
        this.listener = listener;
    }

    public void setListener(LightSensorListener listener) {
        this.listener = listener;
    }

    private void startLightSensor() {
        // The sensor is not started by night or when it is ignored. switchLightSensor restarts it
        // at daybreak if start was called.
        if (this.ignoreLightSensor || !this.dayTime) {
            return;
        }
        try {
            // Devices without a light sensor get null and receive no readings.
            this.lightSensor = this.sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
            if (this.lightSensor != null) {
                this.sensorManager.registerListener(this, this.lightSensor, this.sensorDelay);
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                if (this.lightSensor != null) {
                    this.sensorManager.unregisterListener(this, this.lightSensor);
                    this.lightSensor = null;
                }
            } catch (Exception e2) {
            }
        }
    }

    public void start() {
        startLightSensor();
        this.started = true;
        startTimer();
    }

    private void startTimer() {
        if (this.timer == null) {
            this.timer = new Timer();
        }
        // Cancelling the old task keeps a repeated start from running two schedules on the same
        // timer.
        if (this.timerTask != null) {
            this.timerTask.cancel();
        }
        this.timerTask = new TimerTask() {
            @Override // java.util.TimerTask, java.lang.Runnable
            public final void run() {
                LightSensorManager.this.getTimeByLocation();
            }
        };
        try {
            this.timer.scheduleAtFixedRate(this.timerTask, 0, INTERVAL_GET_TIME);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void stopLightSensor() {
        try {
            if (this.lightSensor != null) {
                this.sensorManager.unregisterListener(this, this.lightSensor);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void stop() {
        this.started = false;
        try {
            if (this.timerTask != null) {
                this.timerTask.cancel();
                this.timerTask = null;
            }
            // Ends the timer's thread; startTimer makes a new timer on the next start.
            if (this.timer != null) {
                this.timer.cancel();
                this.timer = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        stopLightSensor();
    }

    private void getTimeByLocation() {
        int n = 0;
        // Wait up to about 20 seconds for a first known position
        while (LocationStrategy.lastLatitude == 0.0d && LocationStrategy.lastLongitude == 0.0d) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (n <= 20) {
                n++;
            } else {
                break;
            }
        }
        // If the position is still unknown nothing changes and the next timer tick tries again.
        if (!(LocationStrategy.lastLatitude == 0.0d && LocationStrategy.lastLongitude == 0.0d)) {
            SunTimes sunTimes = new SunTimes(LocationStrategy.lastLatitude, LocationStrategy.lastLongitude, new Date(), 0.0d);
            if (sunTimes.getRiseDate() != null && sunTimes.getSetDate() != null) {
                sunTimes.widenWindow();
            }
            Log.d("SunriseSunset", "adjust Sunrise:" + sunTimes.getRiseDate() + ",Sunset:" + sunTimes.getSetDate());
            switchLightSensor(sunTimes.isSunUp());
        }
    }

    /**
     * Going to night cancels any pending light change, stops the sensor if it was day and forces
     * style 2; going to day restarts the sensor only if start was called and leaves the style to
     * light readings. With ignoreLightSensor set, dayTime is not updated and the style follows the
     * sun alone: 1 by day, 2 by night.
     */
    private synchronized void switchLightSensor(boolean dayTimeNow) {
        if (!(this.pendingStyleTask == null || dayTimeNow)) {
            this.pendingStyleTask.cancel();
            this.pendingStyleTask = null;
        }
        if (!this.ignoreLightSensor) {
            boolean dayTimeOld = this.dayTime;
            this.dayTime = dayTimeNow;
            if (this.dayTime != dayTimeOld) {
                if (!this.dayTime) {
                    stopLightSensor();
                } else if (this.started) {
                    startLightSensor();
                }
            }
        }
        if (!dayTimeNow || this.ignoreLightSensor) {
            setStyleMode(dayTimeNow ? 1 : 2);
        }
    }

    public interface LightSensorListener {
        void onLightChanged(boolean night);

        void onLightSensorChanged(float light);
    }

    @Override // android.hardware.SensorEventListener
    public void onSensorChanged(SensorEvent event) {
        switch (event.sensor.getType()) {
            case Sensor.TYPE_LIGHT:
                try {
                    onLightChanged(event.values);
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
            default:
                return;
        }
    }

    @Override // android.hardware.SensorEventListener
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Does nothing when the mode is unchanged, so the listener hears only transitions; the call is
     * posted to the handler so it runs on the handler's thread, outside the caller's lock.
     */
    private void setStyleMode(int mode) {
        if (this.styleMode != mode) {
            this.styleMode = mode;
            final boolean night = this.styleMode == 2;
            if (this.listener != null) {
                this.handler.post(new Runnable() {
                    @Override // java.lang.Runnable
                    public final void run() {
                        try {
                            LightSensorManager.this.listener.onLightChanged(night);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }
    }

    // Between 20 and 25 the current mode is kept, unless no mode is set yet
    private int getDarkType(float light) {
        // Worked values: 30 gives 1 and 10 gives 2; 23 keeps the current mode, or gives 1 when
        // none is set since it is above 22.5, while 21 with no mode gives 2.
        int mode = this.styleMode;
        if (light > 25.0f) {
            return 1;
        }
        if (light < 20.0f) {
            return 2;
        }
        if (this.styleMode != 0) {
            return mode;
        }
        if (light > 22.5f) {
            return 1;
        }
        return 2;
    }

    /**
     * Every reading, including -1, goes straight to onLightSensorChanged, unlike style changes,
     * which go through the handler; -1 is then skipped for style decisions.
     */
    private synchronized void onLightChanged(float[] values) {
        if (values != null && values.length > 0) {
            float light = values[0];
            try {
                this.listener.onLightSensorChanged(light);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (light != -1.0f) {
                if (this.debug) {
                    Log.i("mapView", "light:" + Arrays.toString(values) + ",filter:" + light);
                }
                // Debounce: with style 1 and no task, a reading of 15 posts a task for 2; another
                // 15 within 5 seconds leaves it in place and it then applies 2, while a 30 first
                // cancels it and the style stays 1.
                int mode = getDarkType(light);
                if (this.pendingStyleTask == null) {
                    if (this.styleMode == mode) {
                        return;
                    }
                    this.pendingStyleTask = new StyleModeTask(mode);
                    this.handler.postDelayed(this.pendingStyleTask, INTERVAL_STYLE_MODE);
                } else if (this.pendingStyleTask.getMode() != mode) {
                    this.pendingStyleTask.cancel();
                    // After a cancel no task is pending, so the next reading that differs from
                    // styleMode starts a fresh 5 second wait.
                    this.pendingStyleTask = null;
                }
            }
        }
    }
}
