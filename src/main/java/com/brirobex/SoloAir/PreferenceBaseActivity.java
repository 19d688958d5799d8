package com.brirobex.SoloAir;

import android.preference.PreferenceActivity;

/**
 * PreferenceActivity base of the settings screen.
 */
public class PreferenceBaseActivity extends PreferenceActivity {
}
