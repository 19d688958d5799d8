package com.brirobex.SoloAir;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.SoundPool;
import android.os.Build;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Audio facilitates core audio services for the application
 * including:
 * sample loading, caching and release, native decoder bindings and some
 * simple audio playback
 */
public class GuitarAudio {
    /**
     * Single shared outer instance; every engine and track below is an inner class and is created
     * through it.
     */
    public final static GuitarAudio INSTANCE = new GuitarAudio();
    private static boolean nativeLoaded = false;

    /** check to determine the appropriate engine type */
    public static int getEngineType() {
        int sdk = Build.VERSION.SDK_INT;
        // Returns 2 when the native decoder loaded on API 15, or on any device whose manufacturer
        // matches "SAMSUNG", even if the decoder did not load; otherwise 1.
        return (nativeLoaded && sdk == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) 
                || AndroidVersion.isManufacturer("SAMSUNG") ?
                2 : 1;
    }

    /** Match an instance of Audio to a specific AudioEngine */
    public static AudioEngine createEngine(Context context) {
        int type = SettingsActivity.AppSettings.instance.audioEngine;

        // fall back when the native decoder is not available
        if (type == 2 && !nativeLoaded) {
            // Engine 2 needs oggDecode, so without the native library engine 3 is used instead.
            type = 3;
        }

        Log.v("SOLO", "Using Audio Engine " + type);
        switch (type) {
            case 1: return INSTANCE.new SoundPoolEngine(context, false);
            case 2: return INSTANCE.new AudioTrackEngine(context);
            case 3: return INSTANCE.new ThreadedSoundPoolEngine(context, true);
            // Any unknown setting value also gets the threaded SoundPool engine.
            default: return INSTANCE.new ThreadedSoundPoolEngine(context, true);
        }
    }

    static {
        try {
            // nativeLoaded stays false unless loadLibrary returns normally.
            if (AndroidVersion.canLoadNativeLibrary()) {
                System.loadLibrary("oggDecoder");
                nativeLoaded = true;
            } else {
                nativeLoaded = false;
            }
        } catch (Exception | UnsatisfiedLinkError e) {
            nativeLoaded = false; 
        }
    }

    /** decode OGG data into PCM */
    public static native byte[] oggDecode(byte[] oggData);

    interface AudioEngine {
        PlaybackTrack createTrack();
        Object getSound(String path);
        void preload(ArrayList<String> paths);
        void release2();
    }

    /**
     * PlaybackTrack defines the required audio processing features
     * required to support various audio playback modes.
     */
    class PlaybackTrack {
        public int repeatCount;
        public int lastVersion;
        public boolean isReady = false;
        public boolean isPlaying = false;
        public int pendingId = -1;

        /** set the sound for this track */
        public void setSource(Object source, int version) { }

        /** play the current track with the specified volume */
        public void play(float volume) { }
    }

    /** Related to AudioTrack implementations **/
    class AudioTrackEngine implements AudioEngine {
        final Context context;
        final HashMap<String, SampleData> cache; 
        final ArrayList<AudioTrackPlayer> tracks;
        /**
         * AudioTracks handed over by recycleTrack wait here and are released on a background
         * thread, so the playing thread does not call release.
         */
        final LinkedBlockingQueue<AudioTrack> releaseQueue = new LinkedBlockingQueue<AudioTrack>();
        boolean released = false;
        final Thread releaseThread;

        public Object getSound(String path) { return loadSample(path); }

        public AudioTrackEngine(Context ctx) {
            context = ctx;
            cache = new HashMap<String, SampleData>();
            tracks = new ArrayList<AudioTrackPlayer>(6);

            // start a dedicated release thread for AudioTracks
            releaseThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // release2 interrupts a take that waits on an empty queue.
                        while (!released) {
                            // take blocks until a track is queued; an interrupt ends the thread.
                            AudioTrack track = releaseQueue.take();
                            
                            // wait a short period before releasing the track
                            Thread.sleep(10);
                            track.release();
                        }
                    } catch (InterruptedException ex) {
                        // we are being exited
                    }
                }
            });
            releaseThread.start();
        }

        @Override
        public void preload(ArrayList<String> paths) {
            // load the samples of every listed chord into cache
            // if a sound fails, just try the next one
            // we add empty chord to the list so there is always at least one
            paths.add("000000");

            HashMap<String, SampleData> cache = this.cache;
            for (String current : paths) {
                for (int string = 0; string < 6; string++) {
                    int fret = AppState.getFret(current, string);
                    // -1 marks a string that is not played in this chord.
                    if (fret == -1) continue;

                    // The note is looked up with 6 - string, so string index 0 maps to note
                    // argument 6 and index 5 maps to 1.
                    String path = AppState.getSampleName(AppState.getNote(
                            6 - string, fret));
                    if (cache.get(path) == null) {
                        SampleData sample = loadSample(path);
                        if (sample != null) {
                            cache.put(path, sample);
                        }
                    }
                }
            }
        }

        /**
         * Returns the cached sample, or reads and decodes the whole .ogg asset and caches it;
         * returns null if anything throws, and a failed path is retried on the next call.
         */
        public SampleData loadSample(String path) {
            SampleData sample = null;
            if ((sample = cache.get(path)) == null) {
                try {
                    AssetManager assets = context.getAssets();
                    InputStream in = assets.open(path + ".ogg");
                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();

                    // read in all the data from the stream
                    byte[] chunk = new byte[0x4000];
                    int length;
                    while ((length = in.read(chunk, 0, chunk.length)) != -1) {
                        buffer.write(chunk, 0, length);
                    }

                    buffer.flush();
                    // The stream is closed only on success; if a read throws, it is left open.
                    in.close();

                    // decode ogg into PCM
                    byte[] oggDecodedBuffer = GuitarAudio.oggDecode(buffer.toByteArray());

                    // create a sample container for this data
                    sample = new SampleData(oggDecodedBuffer);
                    // loadSample caches the sample itself, so the put in preload adds nothing new.
                    cache.put(path, sample);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return sample;
        }

        @Override
        public PlaybackTrack createTrack() {
            AudioTrackPlayer player = new AudioTrackPlayer(this);
            tracks.add(player);
            return player;
        }

        @Override
        public void release2() {
            // Stops the release thread and releases the tracks still in its queue.
            released = true;
            releaseThread.interrupt();
            for (AudioTrack queued : releaseQueue) queued.release();
            releaseQueue.clear();

            cache.clear();
            for (AudioTrackPlayer track : tracks) {
                track.reset();
            }
            tracks.clear();
        }

        private void recycleTrack(AudioTrack track) {
            // A playing track is muted and paused first so it makes no sound while it waits for
            // release.
            if (track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                track.setStereoVolume(0, 0);
                track.pause();
            }
            releaseQueue.add(track);
        }

        class SampleData {
            public final byte[] data;

            SampleData(byte[] data) {
                this.data = data;
            }
        }
    }

    public class AudioTrackPlayer extends PlaybackTrack {
        final AudioTrackEngine engine;
        byte[] pcmData;
        int sampleCount;

        /**
         * Tracks take turns so a new note can start on a fresh track while the previous one is
         * stopped.
         */
        final int trackCount = 3; // number of static tracks played in turn

        final AudioTrack[] tracks = new AudioTrack[trackCount];
        final int[] trackVersions = new int[tracks.length];
        int currentIndex = 0;
        int lastPlayedIndex = -1;
        int currentVersion = -1;

        AudioTrackPlayer(AudioTrackEngine engine) {
            this.engine = engine;
        }

        @Override     
        public synchronized void setSource(Object source, int version) {
            // Calling again with the same version does nothing, so callers must change the version
            // to switch samples.
            if (version == currentVersion) return;
            pcmData = ((AudioTrackEngine.SampleData)source).data;
            // 16-bit mono PCM is 2 bytes per sample, so for example 32000 bytes give 16000
            // samples, one second at 16000 Hz.
            sampleCount = pcmData.length / 2;
            currentVersion = version;

            // reload every track except the one that was played last
            for (int i = 0; i < trackCount; i++) {
                // The track that is sounding now keeps its old sample; play reloads it when its
                // turn comes again.
                if (i == lastPlayedIndex) continue;
                loadTrack(i, version, pcmData);
            }
        }

        public void loadTrack(int index, int version, byte[] pcmData) {
            // cleanup previous track
            {
                AudioTrack oldTrack = tracks[index]; 
                if (oldTrack != null) {
                    this.engine.recycleTrack(oldTrack);
                }
            }

            // Static track with a buffer the exact size of the decoded sample, played at 16000 Hz
            // mono 16-bit.
            AudioTrack track = new AudioTrack(
                AudioManager.STREAM_MUSIC,
                16000,
                AudioFormat.CHANNEL_OUT_MONO, 
                AudioFormat.ENCODING_PCM_16BIT,
                pcmData.length,
                AudioTrack.MODE_STATIC);

            // set up our static sample
            track.write(pcmData, 0, pcmData.length);
            tracks[index] = track;
            trackVersions[index] = version;
        }

        @Override
        public synchronized void play(float volume) {
            try {
                // reload the current track if it holds an older sample
                if (trackVersions[currentIndex] != currentVersion) {
                    loadTrack(currentIndex, currentVersion, pcmData);
                }

                final AudioTrack track = tracks[currentIndex];
                // The head position is read before pause and stop, so it tells whether the sample
                // reached its end.
                int playPosition = track.getPlaybackHeadPosition();

                // mute and pause the current track
                // and move on to the next one
                {
                    track.setStereoVolume(0, 0);
                    track.pause();
                    // Index goes 0, 1, 2, 0 with three tracks.
                    currentIndex = (currentIndex + 1) % tracks.length;
                }

                // play the next track from the start
                {
                    AudioTrack lastTrack = tracks[currentIndex];
                    // Volume never drops below 0.1, so a soft strum can still be heard.
                    volume = Math.max(volume, 0.1f);
                    lastTrack.setStereoVolume(volume, volume);
                    // Restarts the static buffer from the first sample.
                    lastTrack.setPlaybackHeadPosition(0);
                    lastTrack.play();
                    // mark this as the last tracked played
                    lastPlayedIndex = currentIndex;
                }

                // stop the previous track and reload its data
                // if it played to the end
                {
                    track.stop();
                    // A static track that played to the end needs reloadStaticData before it can
                    // play again.
                    if (playPosition >= sampleCount) {
                        track.reloadStaticData();
                    }
                }
            } catch (Exception e) {
                try {
                    Log.e("SOLO", "Error playing audio track, resetting it! ");
                    // Rebuilds the slot currentIndex points to now, which may already be the next
                    // one if the error came after the increment.
                    loadTrack(currentIndex, currentVersion, pcmData);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        /**
         * Releases tracks right away instead of queuing them, and is not synchronized with play or
         * setSource.
         */
        public void reset() {
            pcmData = null;
            currentVersion = -1;
            currentIndex = 0;
            lastPlayedIndex = -1;

            AudioTrack[] tracks = this.tracks;
            for (int i = 0; i < trackCount; i++) {
                if (tracks[i] != null) {
                    tracks[i].release();
                    tracks[i] = null;
                }
            }
        }

        @Override
        protected void finalize() throws Throwable {
            reset();
            super.finalize();
        }
    }

    /** Related to SoundPool implementations **/
    class SoundPoolEngine extends SoundPool implements AudioEngine {
        final Context context;
        final HashMap<String, Integer> soundIds;
        final LinkedBlockingQueue<Integer> stopQueue = new LinkedBlockingQueue<Integer>();
        boolean released = false;
        Thread stopThread;

        public Object getSound(String path) { return loadSound(path); }

        /** constructor */
        public SoundPoolEngine(Context ctx, boolean useStopQueue) {
            // Up to 24 streams at once on the music stream.
            super(24, AudioManager.STREAM_MUSIC, 0);
            context = ctx;
            soundIds = new HashMap<String, Integer>();

            if (useStopQueue) {
                stopThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            while (!released) {
                                Integer streamId = stopQueue.take();
                                // wait a short period before stopping the stream
                                Thread.sleep(10);
                                stop(streamId);
                            }
                        } catch (InterruptedException ex) {
                            // we are being exited
                        }
                    }
                });
                stopThread.start();
            }
        }

        @Override
        public void preload(ArrayList<String> paths) {
            // load the samples of every listed chord into cache
            // if a sound fails, just try the next one
            // we add empty chord to the list so there is always at least one
            paths.add("000000");

            HashMap<String, Integer> soundIds = this.soundIds;
            for (String current : paths) {
                // These two entries are not chord fret strings and are skipped.
                if (current.equals(ChordBoxManager.DOWN_STRUM) || current.equals(ChordBoxManager.UP_STRUM))
                    continue;
                for (int string = 0; string < 6; string++) {
                    int fret = AppState.getFret(current, string);
                    if (fret == -1) continue;

                    String path = AppState.getSampleName(AppState.getNote(
                            6 - string, fret));
                    if (soundIds.get(path) == null) {
                        Integer soundId = loadSound(path);
                        if (soundId != null) {
                            soundIds.put(path, soundId);
                        }
                    }
                }
            }
        }

        public Integer loadSound(String path) {
            Integer soundId = null;
            if ((soundId = soundIds.get(path)) == null) {
                try {
                    AssetManager assets = context.getAssets();
                    AssetFileDescriptor fd = assets.openFd(path + ".ogg");

                    // load is asynchronous; the returned id can be played only after the pool
                    // finishes decoding it.
                    soundId = load(fd, 0);
                    soundIds.put(path, soundId);
                    // The pool keeps its own copy of the descriptor.
                    fd.close();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return soundId;
        }

        public void release2() {
            released = true;
            if (stopThread != null) stopThread.interrupt();
            stopQueue.clear();
            // Releases the pool, after which no sound id is valid.
            release();
        }

        @Override
        public PlaybackTrack createTrack() {
            return new SoundPoolTrack(this);
        }

        @Override
        protected void finalize() {
            release2();
            super.finalize();
        }
    }

    public class SoundPoolTrack extends PlaybackTrack {
        final SoundPoolEngine pool;
        int soundId;
        int streamId;

        SoundPoolTrack(SoundPoolEngine pool) {
            this.pool = pool;
        }

        @Override
        public synchronized void setSource(Object source, int version) {
            soundId = (Integer)source;
        }

        @Override
        public synchronized void play(float volume) {
            try {
                // A stream id of 0 means nothing has played yet.
                if (streamId != 0) {
                    pool.setVolume(streamId, 0, 0);
                    pool.pause(streamId);
                }
                if (soundId != 0) {
                    volume = Math.max(volume, 0.1f);
                    // Priority 10 keeps the new note over lower-priority streams when all 24 are
                    // in use. The old stream is stopped only after the new one starts, so there is
                    // no gap.
                    int lastStreamId = pool.play(soundId, volume, volume, 10, 0, 1f);
                    pool.stop(streamId);
                    streamId = lastStreamId;
                }
            } catch (Exception e) {
                Log.e("Bang", "Error playing track");
                e.printStackTrace();
            }
        }
    }

    class ThreadedSoundPoolEngine extends SoundPoolEngine {
        /**
         * Tracks waiting to start; the play thread takes them one at a time in order.
         */
        private final LinkedBlockingQueue<PooledSoundTrack> pendingQueue = new LinkedBlockingQueue<PooledSoundTrack>();
        private final Thread playThread;

        public ThreadedSoundPoolEngine(Context ctx, boolean useStopQueue) {
            super(ctx, useStopQueue);

            playThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        while (!released) {
                            PooledSoundTrack track = pendingQueue.take();
                            // Plays with the volume field read now, so a later play call before
                            // this runs changes the volume used.
                            track.startPlayback(track.volume);
                        }
                    } catch (InterruptedException ex) {
                        // we are being exited
                    }
                }
            });

            // Top priority keeps the delay between a tap and its sound short.
            playThread.setPriority(Thread.MAX_PRIORITY);
            playThread.start();
        }

        public void enqueue(PooledSoundTrack track) {
            pendingQueue.add(track);
        }

        @Override
        public PlaybackTrack createTrack() {
            return new PooledSoundTrack(this);
        }

        @Override
        public void release2() {
            // The interrupt ends the play thread even while it waits on the empty queue.
            released = true;
            playThread.interrupt();
            pendingQueue.clear();
            super.release2();
        }
    }

    class PooledSoundTrack extends SoundPoolTrack {
        public float volume;

        PooledSoundTrack(ThreadedSoundPoolEngine pool) {
            super(pool);
        }

        public synchronized void startPlayback(float volume) {
            try {
                if (this.soundId != 0) {
                    volume = Math.max(volume, 0.1f);
                    streamId = pool.play(this.soundId, volume, volume, 0, 0, 1f);
                }
            } catch (Exception e) {
                Log.e("Bang", "Error playing track");
                e.printStackTrace();
            }
        }

        @Override
        public synchronized void play(float volume) {
            // Stored for the play thread, since play itself only queues the track.
            this.volume = volume;
            // mute the previous stream, queue it to be stopped
            // and hand playback over to the play thread
            pool.setVolume(streamId, 0, 0);
            pool.stopQueue.add(streamId);
            ((ThreadedSoundPoolEngine)pool).enqueue(this);
        }
    }
}
