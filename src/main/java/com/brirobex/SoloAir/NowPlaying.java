/*
 * Shows the title of the selected background track and opens a media controller when touched. init
 * must run first, since it creates the player and controller that the other methods use. setSource
 * loads a track, publishes the player to AppRuntime.player once it is prepared, shows the title or
 * hides the bar, and registers a listener that follows the "MusicVolume" preference. finalize
 * undoes that publication and registration and releases the player.
 */
package com.brirobex.SoloAir;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.TextView;

public class NowPlaying extends TextView {
    private Context appContext;
    private MediaController controller;
    private ControllablePlayer player;
    VolumeChangeListener prefListener;
    
    public NowPlaying(Context context) {
        super(context);
    }

    public NowPlaying(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public NowPlaying(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The application context is kept for preference access, so the view does not hold the
     * activity through it.
     */
    public void init(Context context) {
        appContext = context.getApplicationContext();
        player = new ControllablePlayer();
        controller = new MediaController(context);
        controller.setAnchorView(NowPlaying.this);
        controller.setMediaPlayer(player);
        try {
            // Hides the sixth child of the controller's second row if it exists; if the
            // controller's views are laid out differently, a cast or null exception is ignored and
            // nothing is hidden.
            ViewGroup controllerRoot = (ViewGroup)controller.getChildAt(0);
            ViewGroup row1 = (ViewGroup)controllerRoot.getChildAt(1);
            View fullScreen = row1.getChildAt(5);
            if (fullScreen != null) {
                fullScreen.setVisibility(View.GONE);
            }
        }
        catch (Exception e) { }
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returns true so the touch is consumed and every touch shows the controller.
                controller.show();
                return true;
            }
        });
    }
    
    public void setAnchorView(View view) {
        controller.setAnchorView(view);
    }
    
    @Override
    public void finalize() throws Throwable {
        // Clears the shared reference only when it still points at this player, so a player set by
        // another instance is left alone.
        if (AppRuntime.player.mediaPlayer == player) {
            AppRuntime.player.mediaPlayer = null;
        }
        player.release();
        if (this.appContext != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
            prefs.unregisterOnSharedPreferenceChangeListener(this.prefListener);
        }
        super.finalize();
    }
    
    public void pause() {
        MediaPlayer mp = player;
        if (mp.isPlaying()) {
            mp.pause();
        }
    }

    /** Set the player source to the provided Uri */
    public void setSource(Uri sourceUri, Activity containingActivity) {
        Cursor cursor = null;
        try {
            MediaPlayer mp = player;
            // The listener is created and registered only once, on the first call, however often
            // the source changes.
            if (this.prefListener == null) {
                this.prefListener = new VolumeChangeListener();
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(appContext);
                pref.registerOnSharedPreferenceChangeListener(this.prefListener);
            }
            // Only a loaded track is the background track that AppRuntime.player resumes.
            AppRuntime.player.mediaPlayer = null;
            // reset returns the player to its idle state so a new data source can be set even
            // after earlier playback.
            mp.reset();
            mp.setDataSource(containingActivity, sourceUri);
            mp.prepare();
            AppRuntime.player.mediaPlayer = mp;
            
            String trackTitle = containingActivity.getString(R.string.np_no_music_selected);

            cursor = containingActivity.getContentResolver().query(sourceUri, null, null, null, null);
            // If the query returns null, moveToFirst throws and the catch below skips the title
            // update, leaving the player already prepared.
            if (cursor.moveToFirst()) {
                // extract the display name of the track to give user some feedback
                trackTitle = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.TITLE));
                setVisibility(View.VISIBLE);
            }
            else {
                // hide the now playing bar
                setVisibility(View.GONE);
            }

            setText(trackTitle);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Closing sits outside the try so the cursor is closed whether the load failed or not.
        if (cursor != null) { 
            try { cursor.close(); } catch (Exception ex) { }
        }
    }
    
    class VolumeChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {
        @Override
        public void onSharedPreferenceChanged(android.content.SharedPreferences sharedPreferences, String key) {
            if (key.equals("MusicVolume")) {
                // Falls back to 0.75 when the value is missing, and applies it to both channels.
                final float vol = sharedPreferences.getFloat("MusicVolume", 0.75f);
                player.setVolume(vol, vol);
            }
        }
    }
    
    /**
     * MediaPlayer already supplies start, pause, isPlaying, getDuration, getCurrentPosition and
     * seekTo, so only these fixed capability answers are added.
     */
    private class ControllablePlayer extends MediaPlayer implements MediaController.MediaPlayerControl {
        @Override
        public int getBufferPercentage() { return 100; }
        @Override
        public boolean canPause() { return true; }
        @Override
        public boolean canSeekBackward() { return true; }
        @Override
        public boolean canSeekForward() { return true; }
    }
}
