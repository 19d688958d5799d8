/*
 * Supplies the wearable pager with a fixed 1x4 grid: the main page followed by three settings
 * pages. Each page is created once as a field and returned for its column, and any other column
 * yields null. Column 0 uses a radial fade background and every other column uses the settings
 * image.
 */
package com.brirobex.SoloAir;

import android.app.Fragment;
import android.app.FragmentManager;
import android.support.wearable.view.FragmentGridPagerAdapter;
import android.support.wearable.view.ImageReference;

public class PagerAdapterMain
    extends
        FragmentGridPagerAdapter
{
    PagerAdapterMain( FragmentManager fm )
    {
        super( fm);
    }

    /**
     * Each adapter instance creates these once, so getFragment returns the same object every time
     * for a given column.
     */
    public Fragment mMain = new FragmentMain();
    public Fragment mSettings = new FragmentSettingsList();
    public Fragment mActionPage = new FragmentSettingsPage();
    public Fragment mHelpPage = new FragmentSettingsHelp();

    // A grid of contained fragment objects, 1 row by 4 columns
    static final int COL_MAIN = 0;
    static final int COL_SETTINGS = 1;
    static final int COL_ACTION = 2;
    static final int COL_HELP = 3;
    /**
     * Counts the columns and is also used as the pager's offscreen page count.
     */
    static final int COL_MAX = COL_HELP + 1;

    // Obtain the Fragment at a particular row and column
    @Override
    public Fragment getFragment(int row, int column)
    {
        Fragment fragment;
        switch( column)
        {
            case COL_MAIN:
                fragment = mMain;
                break;

            case COL_SETTINGS:
                fragment = mSettings;
                break;

            case COL_ACTION:
                fragment = mActionPage;
                break;

            case COL_HELP:
                fragment = mHelpPage;
                break;

            // Columns outside 0..3 return null. getColumnCount keeps the pager inside that range.
            default:
                fragment = null;
                break;
        }

        return fragment;
    }

    // Obtain the number of rows.
    @Override
    public int getRowCount() {
        return 1;
    }

    // Obtain the number of columns for a particular row.
    @Override
    public int getColumnCount( int row )
    {
        return COL_MAX;
    }

    @Override
    public ImageReference getBackground( int row, int column )
    {
        ImageReference imageRef = null;
        switch( column)
        {
            case COL_MAIN:
                imageRef = ImageReference.forDrawable( R.drawable.radial_fade);
                break;

            // Every column except the main page shares the settings background.
            default:
                imageRef = ImageReference.forDrawable( R.drawable.wear_settings);
                break;
        }

        return imageRef;
    }
}
