/*
 * Singleton over the default shared preferences that stores the watch settings, with defaults
 * taken from Consts. Some setters also push the change to where it takes effect: sensitivity to
 * the sensors, play speed to the handheld, and tap action to whether the sensors are enabled. init
 * must run before any getter or setter, because mPrefs and mContext stay null until then.
 */
package com.brirobex.SoloAir;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Toast;

public class WearPrefs {

    public static final WearPrefs INSTANCE = new WearPrefs();

    public static final String PREF_PLAY_SPEED = "prefPlaySpeed";
    public static final String PREF_SENSITIVITY = "prefSensitivity";
    public static final String PREF_TAP_ACTION = "prefTapAction";
    public static final String PREF_SHOW_CHORD = "prefShowChord";
    public static final String PREF_SHOW_TIME = "prefShowTime";
    public static final String PREF_VIBRATION = "prefVibration";

    private SharedPreferences mPrefs;
    /**
     * Used only to build the Toast in setTapAction; WearApp passes the Application here.
     */
    private Context mContext;

    public void init(Context context) {
        mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        mContext = context;
    }

    public SharedPreferences getPrefs() {
        return mPrefs;
    }

    public int getSensitivity() {
        return mPrefs.getInt(PREF_SENSITIVITY, Consts.DEFAULT_SENSITIVITY);
    }

    public void setSensitivity(int sensitivity) {
        // apply writes to disk asynchronously, while the new sensitivity reaches the sensors at
        // once.
        mPrefs.edit().putInt(PREF_SENSITIVITY, sensitivity).apply();
        Sensors.INSTANCE.setSensorSensitivity(sensitivity);
    }

    public int getPlaySpeed() {
        return mPrefs.getInt(PREF_PLAY_SPEED, Consts.DEFAULT_PLAY_SPEED);
    }

    public void setPlaySpeed(int playSpeed) {
        mPrefs.edit().putInt(PREF_PLAY_SPEED, playSpeed).apply();
        // Sent as decimal text, so 120 goes out as the bytes of "120"; with no connected node the
        // send is skipped and the value is only stored until an /App/Sync request resends it.
        WearIO.INSTANCE.sendMessage("/Set/PlaySpeed", String.valueOf(playSpeed).getBytes());
    }

    public int getTapAction() {
        return mPrefs.getInt(PREF_TAP_ACTION, Consts.DEFAULT_TAP_ACTION);
    }

    public void setTapAction(int tapAction) {
        mPrefs.edit().putInt(PREF_TAP_ACTION, tapAction).apply();
        // Tap to strum turns the sensors off and shows a notice; any other value turns them back
        // on.
        Sensors.INSTANCE.setEnabled(tapAction != Consts.TAP_STRUM);
        if (tapAction == Consts.TAP_STRUM)
            Toast.makeText(mContext, mContext.getString(R.string.tap_to_strum_mode), Toast.LENGTH_LONG).show();
    }

    public boolean getDisplayChord() {
        return mPrefs.getBoolean(PREF_SHOW_CHORD, Consts.DEFAULT_DISPLAY_CHORD);
    }

    public void setDisplayChord(boolean show) {
        mPrefs.edit().putBoolean(PREF_SHOW_CHORD, show).apply();
    }

    public boolean getDisplayTime() {
        return mPrefs.getBoolean(PREF_SHOW_TIME, Consts.DEFAULT_DISPLAY_TIME);
    }

    public void setDisplayTime(boolean show) {
        mPrefs.edit().putBoolean(PREF_SHOW_TIME, show).apply();
    }

    public boolean getVibration() {
        return mPrefs.getBoolean(PREF_VIBRATION, Consts.DEFAULT_VIBRATION);
    }

    public void setVibration(boolean vibration) {
        mPrefs.edit().putBoolean(PREF_VIBRATION, vibration).apply();
    }

}
