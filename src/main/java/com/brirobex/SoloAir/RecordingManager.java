package com.brirobex.SoloAir;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Records what the guitar sounds like through the microphone, plays the take back and saves it
 * (saving is the paid product "solo.air.save_recordings"). Its controls sit in the recording panel
 * of the play screens: a record and a play StartStopButton and a save button.
 */
public class RecordingManager {
	public static final RecordingManager instance = new RecordingManager();

	private Activity activity;
	private View panel;
	private StartStopButton recordButton, playButton;
	private View saveButton;
	private MediaRecorder recorder;
	private MediaPlayer player;
	private File take;
	private boolean enabled = true;

	/** Puts the controls into the screen's recording panel, shown unless HideRecordingPane is set. */
	public void attach(Activity activity, View recordingPanel) {
		this.activity = activity;
		panel = recordingPanel;
		// Every take overwrites the same cache file. Only save keeps a copy.
		take = new File(activity.getCacheDir(), "recording.m4a");
		// Controls are inflated only into an empty panel. Attaching again on a later screen start
		// therefore reuses them instead of adding a second set.
		if (((ViewGroup) panel).getChildCount() == 0) {
			LayoutInflater.from(activity).inflate(R.layout.recording_panel_content, (ViewGroup) panel, true);
		}
		recordButton = (StartStopButton) panel.findViewById(R.id.recording_record);
		playButton = (StartStopButton) panel.findViewById(R.id.recording_play);
		saveButton = panel.findViewById(R.id.recording_save);
		recordButton.setOnStartStopListener(new StartStopButton.StartStopListener() {
			@Override public void onStart() { startRecording(); }
			@Override public void onStop() { stopRecording(); }
		});
		playButton.setOnStartStopListener(new StartStopButton.StartStopListener() {
			@Override public void onStart() { play(); }
			@Override public void onStop() { stopPlayback(); }
		});
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) { save(); }
		});
		panel.setVisibility(SettingsActivity.AppSettings.instance.hideRecordingPane ? View.GONE : View.VISIBLE);
		// A new attach re-enables controls that an earlier screen disabled.
		enabled = true;
		update();
	}

	/** Shows or hides the recording panel (menu). */
	public void toggle() {
		if (panel != null) {
			panel.setVisibility(panel.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
		}
	}

	/** Disabled controls record and play nothing. */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
		if (!enabled) {
			stop();
		}
		update();
	}

	/** Ends the recording and stops playback. */
	public void stop() {
		stopRecording();
		stopPlayback();
	}

	/** Ends the recording; playback halts and goes on from there when play is pressed again. */
	public void pause() {
		stopRecording();
		// The player is kept, not released, so the next play resumes from this point.
		if (player != null && player.isPlaying()) {
			player.pause();
		}
		update();
	}

	/** The highest fret of the neck; a sound recording does not depend on it. */
	public void setFretCount(int lastFret) {
	}

	void startRecording() {
		// The player is released first, so recording and playback never overlap.
		stopPlayback();
		// From API 23 the microphone needs a runtime grant. Without it only the request goes out,
		// nothing is recorded, and update leaves the record button unchecked.
		if (AndroidVersion.isApiLevelAtLeast(23) && activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
			activity.requestPermissions(new String[] { Manifest.permission.RECORD_AUDIO }, 0);
			update();
			return;
		}
		recorder = new MediaRecorder();
		try {
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			recorder.setOutputFile(take.getPath());
			recorder.prepare();
			recorder.start();
		} catch (Exception e) {
			e.printStackTrace();
			recorder.release();
			recorder = null;
			Toast.makeText(activity, R.string.recording_failed, Toast.LENGTH_SHORT).show();
		}
		update();
	}

	void stopRecording() {
		if (recorder != null) {
			try {
				recorder.stop();
			} catch (RuntimeException e) {
				// Stopped right after the start: nothing was recorded
				take.delete();
			}
			// The recorder is released whether stop worked or not. With the field null, a later
			// stop or pause does nothing more.
			recorder.release();
			recorder = null;
		}
		update();
	}

	void play() {
		// An existing player holds a paused take. start resumes it without preparing it again.
		if (player == null) {
			player = new MediaPlayer();
			try {
				player.setDataSource(take.getPath());
				player.prepare();
			} catch (Exception e) {
				e.printStackTrace();
				// The failed player is released, so the next press builds a new one.
				stopPlayback();
				Toast.makeText(activity, R.string.recording_failed, Toast.LENGTH_SHORT).show();
				return;
			}
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				// At the end the player is released, so the next play starts from the beginning.
				@Override public void onCompletion(MediaPlayer mp) { stopPlayback(); }
			});
		}
		player.start();
		update();
	}

	void stopPlayback() {
		if (player != null) {
			player.release();
			player = null;
		}
		update();
	}

	/** Copies the take to Solo/Recordings on the external storage once the product is owned. */
	void save() {
		PremiumFeatures premium = PremiumFeatures.instance;
		// isUnlocked is true while the product is not owned.
		if (premium.isUnlocked("solo.air.save_recordings")) {
			premium.promptUpgrade(activity, "solo.air.save_recordings");
			return;
		}
		File dir = new File(Environment.getExternalStorageDirectory(), "Solo/Recordings");
		// Locale.US keeps ASCII digits whatever the device language. Names go to the second, so
		// two saves in the same second share a name and the second one overwrites the first.
		String name = new SimpleDateFormat("'Recording' yyyy-MM-dd HH-mm-ss'.m4a'", Locale.US).format(new Date());
		File copy = new File(dir, name);
		try {
			dir.mkdirs();
			InputStream in = new FileInputStream(take);
			OutputStream out = new FileOutputStream(copy);
			byte[] buf = new byte[8192];
			int len;
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
			out.close();
			in.close();
			Toast.makeText(activity, activity.getString(R.string.recording_saved) + " " + copy.getPath(), Toast.LENGTH_LONG).show();
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(activity, R.string.recording_failed, Toast.LENGTH_SHORT).show();
		}
	}

	/** Buttons follow the state: a take exists once something was recorded. */
	private void update() {
		// Before attach there are no controls to update.
		if (recordButton == null) {
			return;
		}
		boolean recording = recorder != null;
		// A take counts only while nothing is recording, because the file is still being written.
		// File.length gives 0 for a missing file too, so no take also means no play or save.
		boolean hasTake = !recording && take.length() > 0;
		recordButton.setChecked(recording);
		recordButton.setEnabled(enabled);
		playButton.setChecked(player != null && player.isPlaying());
		playButton.setEnabled(enabled && hasTake);
		saveButton.setEnabled(enabled && hasTake);
	}
}
