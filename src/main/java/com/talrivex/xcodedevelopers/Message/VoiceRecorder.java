/*
 * Records microphone audio into a file the caller supplies, keeping the active MediaRecorder, the
 * output file and a recording flag under the instance lock, because every public method is
 * synchronized. start configures and starts a recorder. stop finishes it and reports whether a
 * non-empty file exists. cancel discards the recording and deletes the file, while release drops
 * the recorder but leaves the file on disk. Errors from start go to the optional Listener, and
 * other recorder failures are absorbed.
 */
package com.talrivex.xcodedevelopers.Message;

import android.media.MediaRecorder;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.IOException;

/**
 * Thin wrapper around {@link MediaRecorder} for voice notes.
 * <p>
 * Recordings use {@code AudioSource.MIC} and are encoded as mono AAC in an
 * MPEG-4 container.
 */
public class VoiceRecorder {

    public interface Listener {
        void onError(@NonNull Exception exception);
    }

    private final Listener listener;
    private MediaRecorder recorder;
    private File outputFile;
    private boolean recording;

    public VoiceRecorder(@Nullable Listener listener) {
        this.listener = listener;
    }

    /**
     * Errors from release are ignored and the field is cleared either way, so a second call does
     * nothing.
     */
    private void releaseRecorder() {
        if (recorder != null) {
            try {
                recorder.release();
            } catch (RuntimeException ignore) {
            }
            recorder = null;
        }
    }

    public synchronized void cancel() {
        recording = false;
        releaseRecorder();
        // The file is deleted even after a failed start, because start stores outputFile before it
        // prepares the recorder.
        if (outputFile != null) {
            // noinspection ResultOfMethodCallIgnored
            outputFile.delete();
            outputFile = null;
        }
    }

    public synchronized int getMaxAmplitude() {
        if (!recording || recorder == null) return 0;
        try {
            return recorder.getMaxAmplitude();
        } catch (IllegalStateException ignore) {
            return 0;
        }
    }

    @Nullable
    public synchronized File getOutputFile() {
        return outputFile;
    }

    public synchronized boolean isRecording() {
        return recording;
    }

    public synchronized void release() {
        recording = false;
        releaseRecorder();
        // Unlike cancel, this leaves the file on disk and only drops the reference to it.
        outputFile = null;
    }

    public synchronized void start(@NonNull File file) {
        // A second start during a recording is ignored, so the first file stays the output.
        if (recording) return;
        releaseRecorder();
        outputFile = file;
        MediaRecorder r = new MediaRecorder();
        try {
            r.setAudioSource(MediaRecorder.AudioSource.MIC);
            r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            r.setAudioChannels(1);
            r.setAudioSamplingRate(44100);
            r.setAudioEncodingBitRate(32000);
            r.setOutputFile(file.getAbsolutePath());
            r.prepare();
            r.start();
            recorder = r;
            recording = true;
        } catch (IOException | RuntimeException e) {
            // The half-configured recorder is stored only so that releaseRecorder frees it.
            // recording stays false, but outputFile still points at the requested file.
            recorder = r;
            releaseRecorder();
            if (listener != null) listener.onError(e);
        }
    }

    /**
     * Stops the recorder and returns true if a non-empty file was produced.
     * A failing MediaRecorder stop() is swallowed and the output file deleted.
     */
    public synchronized boolean stop() {
        // Calling stop when idle returns false and leaves the file alone. recording is cleared
        // before the stop call, so a stop that throws still leaves the instance idle.
        if (!recording) return false;
        recording = false;
        boolean success = false;
        try {
            if (recorder != null) recorder.stop();
            success = true;
        } catch (RuntimeException e) {
            // Clear corrupted file.
            if (outputFile != null) {
                // noinspection ResultOfMethodCallIgnored
                outputFile.delete();
            }
            success = false;
        } finally {
            releaseRecorder();
        }
        return success && outputFile != null && outputFile.exists() && outputFile.length() > 0;
    }
}
