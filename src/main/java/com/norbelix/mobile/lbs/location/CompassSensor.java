/*
 * Turns device sensor readings into a smoothed compass heading in degrees and hands it to a single
 * CompassListener. start() registers this object either with the platform orientation sensor, when
 * the device lists one, or with the accelerometer and magnetometer. The latest accelerometer and
 * magnetometer readings are kept in two arrays and combined into a rotation matrix. Each
 * orientation reading, and each accelerometer or magnetometer reading that yields a matrix, goes
 * through updateHeading. updateHeading blends the reading into lastHeading and calls the listener
 * only after a large enough change. stop() clears the listener and unregisters, and the registered
 * flag stops start() from registering twice until stop() has run.
 */
package com.norbelix.mobile.lbs.location;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

import com.norbelix.mobile.lbs.util.QHSensorTool;
import com.norbelix.mobile.lbs.util.QHUtil;

import java.util.List;

final class CompassSensor implements SensorEventListener {
    /**
     * Null means stopped: updateHeading drops readings while it is null, and stop() does nothing.
     */
    private CompassListener listener = null;
    private SensorManager sensorManager;
    private Sensor accelerometer;
    private Sensor magnetometer;
    /**
     * Latest accelerometer and magnetometer samples. Each event overwrites only its own array, and
     * the heading is recomputed from both arrays, so the other array may hold an older sample, or
     * zeros before its first event.
     */
    private float[] accelerometerValues = new float[3];
    private float[] magneticValues = new float[3];
    /**
     * Sixteen entries, so getRotationMatrix fills it as a 4x4 matrix; getOrientation accepts that
     * size.
     */
    private float[] rotationMatrix = new float[16];
    private float[] remappedMatrix = null;
    private float[] orientationAngles = new float[3];
    /**
     * Share of the wrapped difference applied per reading. With 0.3 and the 3-degree threshold, a
     * reading must differ from lastHeading by at least 10 degrees before the listener hears
     * anything, since 0.3 × 10 = 3.
     */
    private float smoothingFactor = 0.3F;
    /**
     * Last heading sent to the listener, kept in [0, 360); the next reading is blended from this
     * value, not from the previous raw reading.
     */
    private float lastHeading = 0.0F;
    /**
     * Passed to registerListener as the sampling period in microseconds, so one second. It is read
     * only inside start(), so change it before calling start().
     */
    public int sensorDelay = 1000000;
    private boolean registered = false;
    private Sensor orientationSensor;

    public CompassSensor(Context context) {
        this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    /**
     * Replaces the listener even when already registered, so a second start() swaps the receiver
     * without registering the sensors again.
     */
    public final void start(CompassListener compassListener) {
        this.listener = compassListener;
        if (!this.registered) {
            try {
                if (QHUtil.sDebug) {
                    // Debug-only dump of every sensor.
                    for (Sensor sensor : this.sensorManager.getSensorList(Sensor.TYPE_ALL)) {
                        String deviceInfoStr = "\n  设备名称：" + sensor.getName() + "\n  设备版本：" + sensor.getVersion() + "\n  供应商：" + sensor.getVendor() + "\n";
                        switch (sensor.getType()) {
                            case Sensor.TYPE_ACCELEROMETER:
                                Log.d("qhLocation", sensor.getType() + " 加速度传感器accelerometer" + deviceInfoStr);
                                break;
                            case Sensor.TYPE_MAGNETIC_FIELD:
                                Log.d("qhLocation", sensor.getType() + " 电磁场传感器magnetic field" + deviceInfoStr);
                                break;
                            case Sensor.TYPE_ORIENTATION:
                                Log.d("qhLocation", sensor.getType() + " 方向传感器orientation" + deviceInfoStr);
                                break;
                            case Sensor.TYPE_GYROSCOPE:
                                Log.d("qhLocation", sensor.getType() + " 陀螺仪传感器gyroscope" + deviceInfoStr);
                                break;
                            case Sensor.TYPE_LIGHT:
                                Log.d("qhLocation", sensor.getType() + " 环境光线传感器light" + deviceInfoStr);
                                break;
                            case Sensor.TYPE_PRESSURE:
                                Log.d("qhLocation", sensor.getType() + " 压力传感器pressure" + deviceInfoStr);
                                break;
                            case Sensor.TYPE_TEMPERATURE:
                                Log.d("qhLocation", sensor.getType() + " 温度传感器temperature" + deviceInfoStr);
                                break;
                            case Sensor.TYPE_PROXIMITY:
                                Log.d("qhLocation", sensor.getType() + " 距离传感器proximity" + deviceInfoStr);
                                break;
                            case Sensor.TYPE_GRAVITY:
                                Log.d("qhLocation", sensor.getType() + " 重力传感器gravity" + deviceInfoStr);
                                break;
                            case Sensor.TYPE_LINEAR_ACCELERATION:
                                Log.d("qhLocation", sensor.getType() + " 线性加速度传感器linear_accelerometer" + deviceInfoStr);
                                break;
                            case Sensor.TYPE_ROTATION_VECTOR:
                                Log.d("qhLocation", sensor.getType() + " 旋转矢量传感器rotation_vector" + deviceInfoStr);
                                break;
                            case Sensor.TYPE_RELATIVE_HUMIDITY:
                                Log.d("qhLocation", sensor.getType() + " 湿度传感器relative_humidity" + deviceInfoStr);
                                break;
                            case Sensor.TYPE_AMBIENT_TEMPERATURE:
                                Log.d("qhLocation", sensor.getType() + " 温度传感器temperature" + deviceInfoStr);
                                break;
                            default:
                                Log.d("qhLocation", sensor.getType() + " 未知传感器" + deviceInfoStr);
                        }
                    }
                }

                // When the device lists an orientation sensor, only that sensor is registered.
                // Otherwise the accelerometer and magnetometer are registered, and their events
                // are combined in onSensorChanged.
                List<Sensor> list = this.sensorManager.getSensorList(Sensor.TYPE_ORIENTATION);
                if (list == null || list.size() <= 0) {
                    this.accelerometer = this.sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
                    this.magnetometer = this.sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
                    this.sensorManager.registerListener(this, this.accelerometer, this.sensorDelay);
                    this.sensorManager.registerListener(this, this.magnetometer, this.sensorDelay);
                } else {
                    this.orientationSensor = this.sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
                    this.sensorManager.registerListener(this, this.orientationSensor, this.sensorDelay);
                }
                // Set only after registration succeeds. If any call throws, the exception is
                // printed, the flag stays false, and the next start() tries again.
                this.registered = true;
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    public final void stop() {
        if (this.listener != null) {
            try {
                // Cleared before unregistering, so updateHeading ignores any reading from here on.
                this.listener = null;
                // Only the sensors that start() looked up are non-null, so only those are
                // unregistered.
                if (this.accelerometer != null) {
                    this.sensorManager.unregisterListener(this, this.accelerometer);
                }

                if (this.magnetometer != null) {
                    this.sensorManager.unregisterListener(this, this.magnetometer);
                }

                if (this.orientationSensor != null) {
                    this.sensorManager.unregisterListener(this, this.orientationSensor);
                }

                this.registered = false;
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    public final void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    // Smooths the heading and notifies the listener only when the smoothed value moves by at least 3 degrees.
    private void updateHeading(float heading) {
        if (this.listener != null) {
            float lastHeading = this.lastHeading;
            // Wraps the raw difference into [-180, 180] so the blend takes the short way round.
            // For example, lastHeading 350 and reading 10 give -340, which becomes +20.
            float headingDiff = heading - lastHeading;
            if (headingDiff > 180.0F) {
                headingDiff -= 360.0F;
            } else if (headingDiff < -180.0F) {
                headingDiff += 360.0F;
            }

            // Continuing the example: 350 + 0.3 × 20 = 356. The modulo and the +360 keep the
            // result in [0, 360), so 362 becomes 2 and -4 becomes 356.
            float smoothHeading = lastHeading + this.smoothingFactor * headingDiff;
            float newHeading = smoothHeading % 360.0F;
            if (newHeading < 0.0F) {
                newHeading += 360.0F;
            }

            // Measures the move from the last heading actually sent, wrapped the same way; in the
            // example 356 - 350 = 6.
            float diff = newHeading - this.lastHeading;
            if (diff > 180.0F) {
                diff -= 360.0F;
            } else if (diff < -180.0F) {
                diff += 360.0F;
            }

            // Moves under 3 degrees are dropped without touching lastHeading. For example,
            // lastHeading 0 and a steady reading of 5 give 1.5 each time, so nothing is ever sent.
            if (!(Math.abs(diff) < 3.0F)) {
                this.lastHeading = newHeading;
                this.listener.onCompassDirectionChanged(newHeading);
            }
        }
    }

    public final void onSensorChanged(SensorEvent event) {
        int sensorType = event.sensor.getType();
        // The orientation sensor already reports azimuth in degrees in values[0], so it skips the
        // matrix step.
        if (sensorType == Sensor.TYPE_ORIENTATION) {
            this.updateHeading(event.values[0]);
        } else {
            switch (sensorType) {
                case Sensor.TYPE_ACCELEROMETER:
                    this.accelerometerValues[0] = event.values[0];
                    this.accelerometerValues[1] = event.values[1];
                    this.accelerometerValues[2] = event.values[2];
                    break;
                case Sensor.TYPE_MAGNETIC_FIELD:
                    this.magneticValues[0] = event.values[0];
                    this.magneticValues[1] = event.values[1];
                    this.magneticValues[2] = event.values[2];
                    break;
                // Other sensor types are ignored and trigger no recompute.
                default:
                    return;
            }

            if (this.accelerometerValues != null && this.magneticValues != null) {
                // getRotationMatrix returns false when it cannot build a matrix from the two
                // vectors, and that event then produces no heading.
                if (SensorManager.getRotationMatrix(this.rotationMatrix, null, this.accelerometerValues, this.magneticValues)) {
                    SensorManager.getOrientation(this.rotationMatrix, this.orientationAngles);
                    // getOrientation puts the azimuth in radians in orientationAngles[0]. It goes
                    // through QHSensorTool.normalizeAngle and is converted to degrees before
                    // smoothing.
                    this.updateHeading((float) Math.toDegrees(QHSensorTool.normalizeAngle(this.orientationAngles[0])));
                }
            }
        }
    }
}
