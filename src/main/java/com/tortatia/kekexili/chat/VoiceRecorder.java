/*
 * Records one MediaRecorder take into an AMR file at a fixed path. start configures and starts the
 * recorder and notes the start time. stop and cancel both go through finish, which stops and
 * releases the recorder; stop then reports the elapsed time and cancel deletes the file. A failed
 * start releases the recorder at once, so a later stop reports that recording never started.
 */
package com.tortatia.kekexili.chat;

import android.media.MediaRecorder;
import android.os.SystemClock;

import java.io.File;

/**
 * Records the microphone into the path it is built with. stop() reports the take's duration in
 * milliseconds and its path, or a duration of 0 and the reason where recording failed.
 */
public class VoiceRecorder {

    public interface RecordCallback {
        void onRecordStart();

        void onFinished(long duration, String filePath);
    }

    private final String path;
    private MediaRecorder mediaRecorder;
    private RecordCallback callback;
    private long startTime;

    public VoiceRecorder(String path) {
        this.path = path;
    }

    public void setRecordCallback(RecordCallback callback) {
        this.callback = callback;
    }

    public String getRecordedPath() {
        return path;
    }

    public void start() {
        try {
            mediaRecorder = new MediaRecorder();
            // The setters follow MediaRecorder's required order: source, format, encoder and
            // output file, then prepare and start.
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            mediaRecorder.setOutputFile(path);
            mediaRecorder.prepare();
            mediaRecorder.start();
            // Taken only after start succeeds; stop subtracts it, so starting at 10000 ms and
            // stopping at 13500 ms reports 3500.
            startTime = SystemClock.elapsedRealtime();
            if (callback != null) {
                callback.onRecordStart();
            }
        } catch (Exception e) {
            release();
        }
    }

    public void stop() {
        String failure = finish();
        if (callback != null) {
            if (failure == null) {
                callback.onFinished(SystemClock.elapsedRealtime() - startTime, path);
            } else {
                // On failure the second argument carries the reason, not a path.
                callback.onFinished(0, failure);
            }
        }
    }

    public void cancel() {
        finish();
        new File(path).delete();
    }

    /**
     * Stops and releases the recorder; returns why nothing was recorded, or null for a take.
     */
    private String finish() {
        String failure = mediaRecorder == null ? "recording did not start" : null;
        try {
            if (mediaRecorder != null) {
                mediaRecorder.stop();
            }
        } catch (RuntimeException e) {
            // MediaRecorder.stop throws when no valid audio was captured, such as when stop
            // follows start almost at once.
            failure = "recording failed: " + e.getMessage();
        }
        release();
        return failure;
    }

    private void release() {
        if (mediaRecorder != null) {
            mediaRecorder.release();
            mediaRecorder = null;
        }
    }
}
