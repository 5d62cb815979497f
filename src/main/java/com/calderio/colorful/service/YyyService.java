/*
 * Bound service that detects shakes from the accelerometer while it exists. onCreate creates and
 * starts a ShakeSensorListener, and onDestroy stops it. The listener takes a reading at most every
 * 100 ms, turns the change since the last reading into a speed, and judges the average of every
 * five readings. When that average reaches 1800, it vibrates for 100 ms and calls the
 * OnShakeListener set by a bound client, if one is set.
 */
package com.calderio.colorful.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.calderio.colorful.utils.VibratorHelper;

public class YyyService extends Service {
    private static final String TAG = "YyyService";

    private ShakeSensorListener shakeListener;
    private OnShakeListener onShakeListener;

    public YyyService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new YyyBinder();
    }

    public class YyyBinder extends Binder {
        public YyyService getService() {
            return YyyService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        shakeListener = new ShakeSensorListener(this);
        shakeListener.start();
    }

    @Override
    public void onDestroy() {
        // Unregisters from the sensor before the reference is dropped.
        shakeListener.stop();
        shakeListener = null;
        super.onDestroy();
    }

    public interface OnShakeListener {
        void onShake();
    }

    public void setOnShakeListener(OnShakeListener listener) {
        this.onShakeListener = listener;
    }

    public class ShakeSensorListener implements SensorEventListener {
        private SensorManager sensorManager;
        private Sensor sensor;
        /**
         * Minimum gap in milliseconds between readings that are used; events arriving sooner are
         * dropped.
         */
        private static final int UPTATE_INTERVAL_TIME = 100; // 传感器感应时间间隔
        private static final int SPEED_SHRESHOLD = 90; // 速度大小阀值
        /**
         * Starts at zero, so the first reading's delta is the whole reading.
         */
        private float lastX = 0.0f;
        private float lastY = 0.0f;
        private float lastZ = 0.0f;
        /**
         * Starts at zero, so the first event always passes the interval check.
         */
        private long lastUpdateTime = 0;

        private int times = 0;
        private float total = 0;
        private Context mContext;


        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }

        public ShakeSensorListener(Context context) {
            mContext = context;
        }

        /**
         * Speed is the length of the change vector divided by the elapsed ms, times 10000; a
         * change of length 18 over 100 ms gives 1800.
         */
        @Override
        public void onSensorChanged(SensorEvent event) {
            // 现在检测时间
            long currentUpdateTime = System.currentTimeMillis();
            // 两次检测的时间间隔
            long timeInterval = currentUpdateTime - lastUpdateTime;
            // 判断是否达到了检测时间间隔
            if (timeInterval < UPTATE_INTERVAL_TIME)
                return;
            // 现在才赋值
            lastUpdateTime = currentUpdateTime;

            // 获得x,y,z坐标
            float x = event.values[0];
            float y = event.values[1];
            float z = event.values[2];

            // 获得x,y,z的变化值
            float deltaX = x - lastX;
            float deltaY = y - lastY;
            float deltaZ = z - lastZ;

            // 赋值
            lastX = x;
            lastY = y;
            lastZ = z;

            // 计算
            double speed = Math.sqrt(deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ)
                    / timeInterval * 10000;
            // Accumulates speeds until five readings are collected.
            total += speed;
            times++;

            // 达到速度阀值，发出提示
            if (times >= 5) {
                Log.v(TAG, "time=" + timeInterval + ", speed=" + speed + ", avg=" + total / times);
                // Threshold is 90 * 20 = 1800, compared with the mean of the five speeds; for
                // example, speeds summing to 9000 average 1800 and trigger.
                if (total / times >= SPEED_SHRESHOLD * 20) {
                    // Vibrates for 100 ms, then notifies the listener, which may be null.
                    VibratorHelper.Vibrate(mContext, 100);
                    if (onShakeListener != null)
                        onShakeListener.onShake();
                }
                // 结束本次计时
                total = 0;
                // Resets the window whether or not a shake fired, so each judgement uses five new
                // readings.
                times = 0;
            }
        }

        /**
         * Registers only when both the sensor manager and an accelerometer are available;
         * otherwise no events ever arrive.
         */
        public void start() {
            // 获得传感器管理器
            sensorManager = (SensorManager) mContext
                    .getSystemService(Context.SENSOR_SERVICE);
            if (sensorManager != null) {
                // 获得加速度传感器
                sensor = sensorManager
                        .getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            }
            // 注册
            if (sensor != null) {
                // SENSOR_DELAY_UI sets the delivery rate; the 100 ms check above thins it further.
                sensorManager
                        .registerListener(this, sensor,
                                SensorManager.SENSOR_DELAY_UI);
            }
        }

        public void stop() {
            // 如果取消的话,必须要空的
            mContext = null;
            // After this call no more events reach onSensorChanged, which uses mContext.
            sensorManager.unregisterListener(this);
        }

    }

}
