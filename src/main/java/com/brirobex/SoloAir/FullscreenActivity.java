/*
 * Hosts the main paged UI: a single-row GridViewPager over the PagerAdapterMain pages, together
 * with the page-index dots that mark the current column. It registers itself with WearIO, sets
 * Consts.IS_ROUND from the window insets, and keeps the screen on while resumed. Each attached
 * fragment is held by a weak reference, so chord names and the disconnected state can be passed to
 * whichever FragmentMain is visible.
 */
package com.brirobex.SoloAir;

import android.app.Activity;
import android.app.Fragment;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.wearable.view.DismissOverlayView;
import android.support.wearable.view.GridViewPager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.GridLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class FullscreenActivity
    extends
        Activity
{
    DismissOverlayView mDismissOverlayView;
    GridViewPager mGridViewPager;
    PageIndexView mPageIndexView;

    @Override protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate(savedInstanceState);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        setContentView( R.layout.fullscreen_layout );

        WearIO wio = WearIO.INSTANCE;
        // Gives WearIO a handle to this activity, which it can use to reach methods such as
        // setSelectedChord and showDisconnectedIcon.
        wio.setActivity( this);

        mDismissOverlayView = (DismissOverlayView) findViewById(R.id.dismiss);
        final GridLayout pageIndex = (GridLayout) findViewById( R.id.page_index);
        mPageIndexView = new PageIndexView( this, pageIndex);
        final Resources res = getResources();
        final GridViewPager pager = (GridViewPager) findViewById( R.id.pager);
        pager.setAdapter( new PagerAdapterMain( getFragmentManager()));
        // Keeps as many pages around as there are columns, so all four fragments stay created
        // while the user pages.
        pager.setOffscreenPageCount( PagerAdapterMain.COL_MAX);
        pager.setOnApplyWindowInsetsListener( new View.OnApplyWindowInsetsListener()
        {
            @Override public WindowInsets onApplyWindowInsets( View v, WindowInsets windowInsets )
            {
                // If the device is round, we need to supply extra margin while paging to the left and right
                Consts.IS_ROUND = windowInsets.isRound();
                int rowMargin = res.getDimensionPixelOffset(R.dimen.page_row_margin);
                int colMargin = res.getDimensionPixelOffset(windowInsets.isRound() ? R.dimen.page_column_margin_round : R.dimen.page_column_margin);
                pager.setPageMargins( rowMargin, colMargin);
                return windowInsets;
            }
        });

        pager.setOnPageChangeListener(new GridViewPager.OnPageChangeListener()
        {
            @Override public void onPageScrolled( int row, int col, float rowOffset, float colOffset, int rowOffsetPixels, int colOffsetPixels ) { }
            @Override public void onPageScrollStateChanged( int state ) { }
            // The index dots follow the column. Only one row exists, so the row is ignored.
            @Override public void onPageSelected( int row, int col ) { mPageIndexView.setPage( col); }
        });
        Log.d("FullscreenActivity", "onCreate called");
        // Stored only after setup finishes, because onResume uses it to post the hide task.
        mGridViewPager = pager;
    }

    @Override public void onPause()
    {
        Log.d("FullscreenActivity", "onPause called");
        super.onPause();
    }

    @Override public void onResume()
    {
        super.onResume();
        Log.d("FullscreenActivity", "onResume called");

        // Turn the screen on and keep it on
        Window window = getWindow();
        int flags = WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        // Both flags stay set for the life of the window; nothing here clears them.
        window.addFlags( flags);

        // Hides the dots one second after each resume, cutting short any fade animation in
        // progress.
        mGridViewPager.postDelayed( new Runnable()
        {
            @Override public void run()
            {
                mPageIndexView.hide();
            }
        }, 1000);
    }

    /**
     * Weak references do not keep detached fragments alive. Cleared entries are skipped by the
     * loops below.
     */
    private final List<WeakReference<Fragment>> mFragmentsList = new ArrayList<>();
    @Override public void onAttachFragment( Fragment fragment )
    {
        WeakReference<Fragment> reference = new WeakReference<>(fragment);
        mFragmentsList.add( reference);
    }

    // Iterate over all fragments and find ones that are still active (visible to user)
    public List<Fragment> getActiveFragments()
    {
        List<Fragment> fragmentList = new ArrayList<>();

        for( WeakReference<Fragment> reference : mFragmentsList)
        {
            Fragment fragment = reference.get();
            // A fragment counts only if it is still reachable and currently visible.
            if( fragment != null && fragment.isVisible())
                fragmentList.add( fragment);
        }

        return fragmentList;
    }

    public void setSelectedChord( String chordName)
    {
        for( WeakReference<Fragment> reference : mFragmentsList)
        {
            Fragment fragment = reference.get();
            // Only the first visible FragmentMain receives the chord; the loop stops there.
            if( fragment != null && fragment.isVisible() && fragment instanceof FragmentMain)
            {
                FragmentMain fragmentMain = (FragmentMain) fragment;
                fragmentMain.setChord( chordName);
                break;
            }
        }
    }

    /**
     * Uses the same lookup as setSelectedChord: the first visible FragmentMain is updated and no
     * others.
     */
    public void showDisconnectedIcon( boolean visible)
    {
        for( WeakReference<Fragment> reference : mFragmentsList)
        {
            Fragment fragment = reference.get();
            if( fragment != null && fragment.isVisible() && fragment instanceof FragmentMain)
            {
                FragmentMain fragmentMain = (FragmentMain) fragment;
                fragmentMain.showDisconnected( visible);
                break;
            }
        }
    }
}
