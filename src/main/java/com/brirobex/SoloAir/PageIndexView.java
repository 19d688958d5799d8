/*
 * Drives a row of circle ImageViews inside a GridLayout as a page indicator. setPage colours the
 * chosen circle, briefly scales it up, and replays mFadeIn on the whole grid. The grid is visible
 * only while that animation runs and becomes invisible when it ends. hide makes the grid invisible
 * at once.
 */
package com.brirobex.SoloAir;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.GridLayout;
import android.widget.ImageView;

// XML grid view control handling the poking and prodding to make smooth animated circle selection view
public class PageIndexView
{
    private final GridLayout mGridLayout;
    private final int mCount;
    private final int mFadedCircleColor;
    private final int mActiveCircleColor;
    private final Animation mFadeIn;
    private final Animation mScaleUp;

    PageIndexView( Context context, GridLayout gridView )
    {
        mGridLayout = gridView;
        // Every column is expected to hold an ImageView whose drawable is a GradientDrawable, with
        // child i acting as the dot for page i.
        mCount = gridView.getColumnCount();
        mFadedCircleColor = context.getResources().getColor( R.color.wl_default);
        mActiveCircleColor = context.getResources().getColor( R.color.wl_selected);

        // Initialize first circel as the active one
        ImageView circleView = (ImageView) mGridLayout.getChildAt( 0);
        ((GradientDrawable) circleView.getDrawable().mutate()).setColor( mActiveCircleColor);

        final int aniDuration = 750;
        // Despite the name, its listener shows the grid at the start and hides it at the end. Each
        // page change therefore fades the dots in over 750 ms and then removes them.
        mFadeIn = new AlphaAnimation( 0, 1);
        mFadeIn.setDuration( aniDuration);
        mFadeIn.setInterpolator( new DecelerateInterpolator( 2));
        mFadeIn.setAnimationListener( new Animation.AnimationListener()
        {
            @Override public void onAnimationStart( Animation animation )
            {
                mGridLayout.setVisibility( View.VISIBLE);
            }

            @Override public void onAnimationEnd( Animation animation )
            {
                mGridLayout.setVisibility( View.INVISIBLE);
            }

            @Override public void onAnimationRepeat( Animation animation ) { }
        } );

        // Grows the circle from 1x to 1.4x around its own centre. No fill-after is set, so the
        // view returns to its normal size when the animation ends.
        mScaleUp = new ScaleAnimation(1, 1.4f, 1, 1.4f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        mScaleUp.setDuration( aniDuration);
        mScaleUp.setInterpolator( new DecelerateInterpolator( 4));
    }

    public void setPage( int index)
    {
        // mutate gives each circle its own drawable state, so recolouring one dot does not change
        // others that share the same resource. An index outside 0..mCount-1 fades every dot and
        // animates none.
        for( int i = 0; i < mCount; i++)
        {
            // Find the selected circle and highlight it
            ImageView circleView = (ImageView) mGridLayout.getChildAt( i);
            ((GradientDrawable) circleView.getDrawable().mutate()).setColor( i == index ? mActiveCircleColor: mFadedCircleColor);
            circleView.clearAnimation();
            if( i == index)
                circleView.startAnimation( mScaleUp);
        }

        // Make indicator visible and temporarily have it fade out
        mGridLayout.clearAnimation();
        // Clearing first restarts the fade when pages change quickly, instead of letting an
        // earlier run hide the grid part way through.
        mGridLayout.startAnimation( mFadeIn);
    }

    public void hide()
    {
        mGridLayout.setVisibility( View.INVISIBLE);
    }
}
