/*
 * Detects shakes from the accelerometer and sends each one as a strum event through WearIO. The
 * shared instance must get init first, which finds the accelerometer and loads the stored
 * sensitivity. setEnabled then registers or unregisters it as the listener. Before init, or when
 * no accelerometer exists, setEnabled does nothing.
 */
package com.brirobex.SoloAir;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.List;

public class Sensors implements SensorEventListener {
	
	public static Sensors INSTANCE = new Sensors();
	private static final float SHAKE_THRESHOLD_GRAVITY = 1.3f;
	private static final int SHAKE_SLOP_TIME_MS = 150;
	
	
	private long mShakeTimestamp;
	private SensorManager mSensorManager;
    private Sensor mSensor;
    private float mSensitivity;
	public boolean mActive;

	public void init(Context context) {
		setSensorSensitivity(WearPrefs.INSTANCE.getSensitivity());
		mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		List<Sensor> deviceSensors = mSensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
		if(deviceSensors.size() > 0)
		{
			mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		}
		else
		{
			mSensor = null;
		}
	}
	
	public void setSensorSensitivity(float sensitivity) {
		// Turns sensitivity into an extra margin in g: a sensitivity of 3 gives 1-0.3 = 0.7, so a
		// shake must pass 1.3+0.7 = 2.0 g. Higher sensitivity lowers the threshold.
		mSensitivity = 1-sensitivity/10f;
	}
	
	public void setEnabled(boolean enabled) {
		if(mSensor == null || mSensorManager == null)
			return;
		// The listener is registered only when enabled, active and the tap action is not tap to strum; any
		// other combination unregisters it.
		if(!enabled || !mActive || WearPrefs.INSTANCE.getTapAction()==Consts.TAP_STRUM)
		{
			mSensorManager.unregisterListener(this);
		}
		else
		{
			mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_GAME);
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) { }

	@Override
	public void onSensorChanged(SensorEvent se) {
	    float x = se.values[0] / SensorManager.GRAVITY_EARTH;
	    float y = se.values[1] / SensorManager.GRAVITY_EARTH;
	    float z = se.values[2] / SensorManager.GRAVITY_EARTH;
	    // Each axis is divided by standard gravity, so gForce is in g and reads about 1 at rest.
	    float gForce = (float) Math.sqrt(x*x + y*y + z*z);

	    if (gForce > SHAKE_THRESHOLD_GRAVITY + mSensitivity) {
	      final long now = System.currentTimeMillis();
	      // ignore shake events too close to each other
	      if (mShakeTimestamp + SHAKE_SLOP_TIME_MS > now) {
	        return;
	      }
	      // Only accepted shakes move the timestamp, so a long shake strums at most once per 150
	      // ms.
	      mShakeTimestamp = now;
	      WearIO.INSTANCE.sendStrumEvent();
	    }
	  }

}
