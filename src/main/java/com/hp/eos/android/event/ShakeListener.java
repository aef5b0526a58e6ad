/*
 * Registers itself for accelerometer readings at game rate as soon as it is built. It keeps a
 * sample at most every UPDATE_INTERVAL ms and turns the change since the previous kept sample into
 * a speed. The last readings and the timestamp live in fields shared across calls, so one instance
 * tracks one stream.
 */
package com.hp.eos.android.event;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Tells its listener when the accelerometer reports a shake: a change in acceleration above
 * SPEED_THRESHOLD within UPDATE_INTERVAL milliseconds.
 */
public class ShakeListener implements SensorEventListener {
    static final int SPEED_THRESHOLD = 3000;
    static final int UPDATE_INTERVAL = 70;

    private final Context context;
    private SensorManager sensorManager;
    private OnShakeListener onShakeListener;
    private float lastX;
    private float lastY;
    private float lastZ;
    private long lastUpdateTime;

    /** Told of each shake. */
    public interface OnShakeListener {
        void onShake();
    }

    public ShakeListener(Context context) {
        this.context = context;
        // Listening starts here, so readings may arrive before setOnShakeListener; until then the
        // null check ignores shakes.
        start();
    }

    public void setOnShakeListener(OnShakeListener listener) {
        this.onShakeListener = listener;
    }

    public void start() {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // With no sensor service or no accelerometer, nothing is registered and no shake is ever
        // reported.
        Sensor sensor = sensorManager == null ? null : sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (sensor != null) {
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    public void stop() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        long now = System.currentTimeMillis();
        long interval = now - lastUpdateTime;
        // Readings that come sooner than UPDATE_INTERVAL after the last kept one are dropped
        // without updating the stored values.
        if (interval < UPDATE_INTERVAL) {
            return;
        }
        lastUpdateTime = now;
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];
        float dx = x - lastX;
        float dy = y - lastY;
        float dz = z - lastZ;
        lastX = x;
        lastY = y;
        lastZ = z;
        // Example: a change of 3 m/s² over 100 ms gives 3 / 100 * 10000 = 300, below 3000. The
        // first kept reading compares with zeros over an interval counted from time 0, so its
        // speed is near zero.
        double speed = Math.sqrt(dx * dx + dy * dy + dz * dz) / interval * 10000;
        if (speed >= SPEED_THRESHOLD && onShakeListener != null) {
            onShakeListener.onShake();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
