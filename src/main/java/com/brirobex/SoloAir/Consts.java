/*
 * Gathers the app's shared constants: message path strings, setting indices, tap-action and
 * display-option codes, and default preference values. It also holds one mutable flag, IS_ROUND,
 * which fragments read when choosing text and layout. The setting and display codes double as list
 * positions, so their numbers must stay in step with the lists that show them.
 */
package com.brirobex.SoloAir;

public class Consts {

    // State
    public static boolean IS_ROUND = false; // whether the device is round shaped

    // messages
    public static final String MSG_HANDSHAKE = "/Do/Handshake";
    public static final String MSG_CHORD_SELECTED = "/App/ChordSelected";
    public static final String MSG_POKE = "/App/Poke";
    public static final String MSG_APP_CONNECTED = "/App/Connected";
    public static final String MSG_APP_DISCONNECTED = "/App/Disconnected";
    public static final String MSG_REQUEST_CONNECTION = "/App/RequestConnection";
    public static final String MSG_SET_PLAY_SPEED = "/Set/PlaySpeed";
    public static final String MSG_SYNC_SETTINGS = "/App/Sync";
    public static final String MSG_STRUM = "/Strum";
    public static final String MSG_SET_ACTIVE = "/Set/Active";
    public static final String MSG_START_WEAR_APP = "/Start/WearStrumActivity";
    public static final String MSG_CHANGE_CHORD = "/ChangeChord";

    /**
     * These start at 1 because position 0 of the settings list is its header. FragmentSettingsList
     * uses them as list positions, and FragmentSettingsPage uses them to pick the page shown.
     */
    public static final int SETTING_SENSITIVITY = 1;
    public static final int SETTING_PLAY_SPEED  = 2;
    public static final int SETTING_TAP_ACTION  = 3;
    public static final int SETTING_DISPLAY_OPT = 4;
    public static final int SETTING_VIBRATION   = 5;

    /**
     * FragmentMain.onTap only handles the change-chord and strum codes, so TAP_DO_NOTHING falls
     * through its switch and no message is sent.
     */
    public static final int TAP_DO_NOTHING  = 1;
    public static final int TAP_CHANGE_CHORD = 2;
    public static final int TAP_STRUM = 3;

    /**
     * These are row positions in FragmentDisplayOptions' list, where row 0 is the header.
     * Renumbering them breaks which preference a row reads and saves.
     */
    public static final int DISPLAY_CHORD = 1;
    public static final int DISPLAY_TIME = 2;

    public static final boolean DEFAULT_VIBRATION = true;
    public static final boolean DEFAULT_DISPLAY_CHORD = true;
    public static final boolean DEFAULT_DISPLAY_TIME = false;
    public static final int DEFAULT_PLAY_SPEED = 9;
    public static final int DEFAULT_TAP_ACTION = TAP_DO_NOTHING;
    public static final int DEFAULT_SENSITIVITY = 7;

}
