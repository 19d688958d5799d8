/*
 * Listens to the accelerometer and strums the current chord through AppState when the phone's
 * total acceleration passes a threshold set by the shake sensitivity. init must run first: it
 * looks up the sensor that setStrumEnabled registers, and records in the preferences whether one
 * exists.
 */
package com.brirobex.SoloAir;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.preference.PreferenceManager;

/**
 * Strums the current chord when the phone is shaken.
 */
public class AudioController implements SensorEventListener {
	public static final AudioController instance = new AudioController();
	private static final int SHAKE_SLOP_TIME_MS = 150;

	private SensorManager sensorManager;
	private Sensor sensor;
	private long shakeTimestamp;

	public void init(Context context) {
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// AppSettings reads the flag back through its preference listener
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putBoolean("StrumOnAccelerometerAvailable", sensor != null).apply();
	}

	/**
	 * Unregisters before registering, so repeated calls with true never add the listener twice;
	 * without an accelerometer, or before init, it does nothing.
	 */
	public void setStrumEnabled(boolean enabled) {
		if (sensor == null) {
			return;
		}
		sensorManager.unregisterListener(this);
		if (enabled) {
			sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// Dividing by standard gravity gives each axis in g, so a phone at rest reads a magnitude
		// near 1.
		float x = event.values[0] / SensorManager.GRAVITY_EARTH;
		float y = event.values[1] / SensorManager.GRAVITY_EARTH;
		float z = event.values[2] / SensorManager.GRAVITY_EARTH;
		// Sensitivity 0..100 (default 50) lowers the threshold from 2.3 g to 1.3 g
		float threshold = 2.3f - SettingsActivity.AppSettings.instance.shakeSensitivity / 100f;
		// With sensitivity 50 the threshold is 1.8 g, so a reading of magnitude 2.0 g strums.
		if (Math.sqrt(x * x + y * y + z * z) > threshold) {
			long now = System.currentTimeMillis();
			// ignore shake events too close to each other
			if (shakeTimestamp + SHAKE_SLOP_TIME_MS > now) {
				return;
			}
			// Only an accepted strum moves the timestamp, so steady shaking strums at most once
			// every 150 ms.
			shakeTimestamp = now;
			AppState.instance.strum();
		}
	}
}
