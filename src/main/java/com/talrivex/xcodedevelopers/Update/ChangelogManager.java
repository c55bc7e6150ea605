package com.talrivex.xcodedevelopers.Update;

import android.content.Context;
import android.content.pm.PackageManager;

import com.talrivex.xcodedevelopers.Extra.AppLog;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Reads the bundled update changelog and extracts recent release notes for a
 * new-version entry message.
 * <p>
 * The changelog file is {@link #ASSET_FILE_NAME} in the app assets.
 * Version headers are parsed as {@code نسخه 1.2.3} or {@code نسخه 1.2.3-flavor}.
 */
public final class ChangelogManager {

    private static final String TAG = "ChangelogManager";

    /** Asset file name. */
    public static final String ASSET_FILE_NAME = "update_changelog.txt";

    /** Persian word for version marker line in the changelog. */
    private static final String VERSION_MARKER = "نسخه";

    private static final Pattern VERSION_TRIPLE_PATTERN = Pattern.compile("(\\d+)\\.(\\d+)\\.(\\d+)");

    private ChangelogManager() {
    }

    /**
     * Converts Persian/Arabic digits to ASCII digits so mixed headers
     * (e.g. {@code نسخه ۱.۶۷.۲} vs {@code نسخه ۱.۶۷.۲-google}) compare correctly.
     */
    public static String toAsciiDigits(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder result = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);

            // Each digit block is a contiguous range, so subtracting its zero gives the value: '۷'
            // minus '۰' is 7, appended as '7'. Letters, dots and dashes pass through unchanged.
            if (c >= '۰' && c <= '۹') { // Persian
                result.append((char) ('0' + (c - '۰')));
            } else if (c >= '٠' && c <= '٩') { // Arabic
                result.append((char) ('0' + (c - '٠')));
            } else {
                result.append(c);
            }
        }
        return result.toString();
    }

    /**
     * Returns the release note body for the current app version, or {@code ""} when unavailable.
     */
    public static String getLatestReleaseNotes(Context context) {
        if (context == null) {
            AppLog.w(TAG, "getLatestReleaseNotes called with null context");
            return "";
        }

        String raw = readAsset(context);
        if (raw == null || raw.trim().isEmpty()) {
            return "";
        }

        // The flavor suffix is stripped inside parseReleaseNotes, so an installed "1.67.1-direct" is
        // looked up as "1.67.1" and matches a header of any flavor.
        String installedVersion = null;
        try {
            installedVersion = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            AppLog.w(TAG, "Installed version unavailable: " + e.getMessage());
        }
        String notes = parseReleaseNotes(raw, installedVersion);
        return notes != null ? notes : "";   // safety net
    }

    /** Normalizes a version string to {@code major.minor.patch} for comparison. */
    public static String normalizeVersion(String version) {
        if (version == null) {
            return null;
        }
        String ascii = toAsciiDigits(version);
        // Everything from the first dash on is dropped before extraction, so "۱.۶۷.۲-google" and
        // "1.67.2" both become "1.67.2". Returns null when no triple is present.
        int dash = ascii.indexOf('-');
        String base = dash >= 0 ? ascii.substring(0, dash) : ascii;
        return extractVersionTriple(base);
    }

    /** True when {@code line} is a changelog version header (e.g. {@code نسخه ۱.۶۷.۲}). */
    public static boolean isVersionHeader(String line) {
        // A header needs the marker word and a digit triple on the same line. A note line that
        // only mentions a version number stays body text.
        return line != null
                && line.contains(VERSION_MARKER)
                && extractVersionTriple(line) != null;
    }

    /**
     * Parses the body under the matching version header, or the latest section when no match.
     */
    public static String parseReleaseNotes(String rawChangelog, String appVersion) {
        if (rawChangelog == null || rawChangelog.trim().isEmpty()) {
            return "";
        }

        // Splitting on an optional carriage return handles LF and CRLF files. Otherwise a trailing
        // '\r' would stay on every line.
        String[] lines = rawChangelog.split("\\r?\\n");
        String wantedTriple = normalizeVersion(appVersion);

        List<Integer> headerIndices = new ArrayList<>();
        List<String> headerTriples = new ArrayList<>();

        for (int i = 0; i < lines.length; i++) {
            if (isVersionHeader(lines[i])) {
                headerIndices.add(i);
                headerTriples.add(extractVersionTriple(lines[i]));
            }
        }

        // With no headers at all, the whole file is returned as the notes.
        if (headerIndices.isEmpty()) {
            return rawChangelog.trim();
        }

        int startHeaderIndex = -1;
        if (wantedTriple != null && !wantedTriple.isEmpty()) {
            // When the same triple appears under several headers, the first one wins.
            for (int h = 0; h < headerTriples.size(); h++) {
                if (wantedTriple.equals(headerTriples.get(h))) {
                    startHeaderIndex = h;
                    break;
                }
            }
        }

        // An unknown or unmatched version falls back to the first header in the file.
        if (startHeaderIndex < 0) {
            startHeaderIndex = 0;
        }

        int sectionStart = headerIndices.get(startHeaderIndex) + 1;
        int sectionEnd;
        if (startHeaderIndex + 1 < headerIndices.size()) {
            sectionEnd = headerIndices.get(startHeaderIndex + 1);
        } else {
            sectionEnd = lines.length;
        }

        StringBuilder body = new StringBuilder();
        for (int i = sectionStart; i < sectionEnd; i++) {
            if (body.length() > 0) {
                body.append('\n');
            }
            body.append(lines[i]);
        }

        return body.toString().trim();
    }

    /**
     * Returns the first {@code major.minor.patch} triple found in {@code text}, or {@code null}.
     */
    private static String extractVersionTriple(String text) {
        if (text == null) {
            return null;
        }
        String ascii = toAsciiDigits(text);
        java.util.regex.Matcher matcher = VERSION_TRIPLE_PATTERN.matcher(ascii);
        if (matcher.find()) {
            return matcher.group(1) + "." + matcher.group(2) + "." + matcher.group(3);
        }
        return null;
    }

    private static String readAsset(Context context) {
        InputStream inputStream = null;
        try {
            inputStream = context.getAssets().open(ASSET_FILE_NAME);
            java.io.ByteArrayOutputStream buffer = new java.io.ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int read;
            while ((read = inputStream.read(chunk)) != -1) {
                buffer.write(chunk, 0, read);
            }
            // Decoded as UTF-8 so the Persian marker and digits compare correctly. A read failure
            // returns null, which the caller turns into "".
            return new String(buffer.toByteArray(), java.nio.charset.Charset.forName("UTF-8"));
        } catch (IOException e) {
            AppLog.e(TAG, "Failed to read " + ASSET_FILE_NAME + " from assets: " + e.getMessage());
            return null;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
