/*
 * Plays one audio clip at a time through a single shared MediaPlayer held by a lazily created
 * singleton. play resets the player if it has had a source, loads the path synchronously and
 * starts it. The one registered listener is told when a clip ends, fails to load or is stopped.
 */
package com.tortatia.kekexili.chat;

import android.media.MediaPlayer;

import java.io.IOException;

public class AudioPlayer {
    private MediaPlayer mediaPlayer;
    private String currentPath;
    private boolean hasSource = false;
    private PlaybackCompletionListener listener;

    private static AudioPlayer instance;

    public interface PlaybackCompletionListener {
        public void onComplete();
    }

    private AudioPlayer() {
        mediaPlayer = new MediaPlayer();
    }

    /**
     * Synchronized so that two threads cannot each create a player.
     */
    public static synchronized AudioPlayer getInstance() {
        if (instance == null) {
            instance = new AudioPlayer();
        }
        return instance;
    }


    public String getCurrentPath() {
        return currentPath;
    }

    /**
     * The listener hears of the stop before the player stops. reset returns the player to its idle
     * state so that a new source can be set.
     */
    public void stop() {
        if (mediaPlayer != null) {
            notifyComplete();
            mediaPlayer.stop();
            mediaPlayer.reset();
        }
    }

    public boolean isPlaying() {
        return this.mediaPlayer.isPlaying();
    }

    public void setListener(PlaybackCompletionListener listener) {
        this.listener = listener;
    }

    /**
     * MediaPlayer accepts setDataSource only in its idle state, so any earlier source is reset
     * first.
     */
    public synchronized void play(String path) {
        if (hasSource) {
            mediaPlayer.reset();
        }
        this.currentPath = path;
        // Set before loading, so a clip that fails to load is still reset before the next one.
        hasSource = true;
        // On an IOException nothing plays, and the listener is called as at the end of a clip.
        try {
            mediaPlayer.setDataSource(path);
            // prepare blocks the calling thread until the clip is loaded.
            mediaPlayer.prepare();
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    notifyComplete();
                }
            });
            mediaPlayer.start();
        } catch (IOException e) {
            notifyComplete();
        }
    }

    private void notifyComplete() {
        if (listener != null) {
            listener.onComplete();
        }
    }
}
