package com.talrivex.xcodedevelopers.Message;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * Waveform bucket encoding for voice notes.
 *
 * <p>Each bucket holds an integer in {@code [0, 9]} representing the normalized
 * peak amplitude for one slice of the voice note. Buckets are serialized as a
 * compact base-10 string — one character per bucket, no separators.
 */
public final class VoiceWaveform {

    /** Cap on the number of buckets persisted per note. */
    public static final int MAX_LEVELS = 600;

    private VoiceWaveform() {}

    @NonNull
    public static List<Integer> decode(@Nullable String encoded) {
        List<Integer> out = new ArrayList<>();
        // Null gives an empty list. A non-digit character decodes to 0, so the list length always
        // equals the string length.
        if (encoded == null) return out;
        for (int i = 0; i < encoded.length(); i++) {
            char c = encoded.charAt(i);
            if (c >= '0' && c <= '9') {
                out.add(c - '0');
            } else {
                out.add(0);
            }
        }
        return out;
    }

    @NonNull
    public static String encode(@Nullable List<Integer> levels) {
        if (levels == null || levels.isEmpty()) return "";
        StringBuilder sb = new StringBuilder(levels.size());
        for (Integer l : levels) {
            // Null entries become 0 and values are clamped, so each bucket is exactly one
            // character. MAX_LEVELS is not applied here.
            int v = l == null ? 0 : l;
            if (v < 0) v = 0;
            if (v > 9) v = 9;
            sb.append((char) ('0' + v));
        }
        return sb.toString();
    }

    /** Maps a raw amplitude in {@code [0, peak]} to a bucket in {@code [0, 9]}. */
    public static int normalize(int amplitude, int peak) {
        if (peak <= 0 || amplitude <= 0) return 0;
        // Rounds half up: 500 of peak 1000 gives 4.5, which becomes 5, and 300 of 1000 gives 2.7,
        // which becomes 3. An amplitude above peak is capped at 9.
        int b = (int) Math.round(((double) amplitude / (double) peak) * 9.0);
        if (b < 0) return 0;
        return Math.min(9, b);
    }
}
