package com.brirobex.SoloAir;

import android.support.v4.app.FragmentActivity;

/**
 * Support FragmentActivity base of the phone screens.
 */
public class BaseActivity extends FragmentActivity {
}
