package unnamed;

import com.talrivex.xcodedevelopers.Extra.AppLog;

import java.util.HashMap;
import java.util.UUID;

/**
 * Small shared helpers the app's files call under several names: request ids, one-entry maps
 * that callers go on filling, and string joins for log lines.
 */
public final class MapHelper {

    private MapHelper() {}

    /** A short request id: the [start, end) slice of a random UUID. */
    public static String randomId(int start, int end) {
        return UUID.randomUUID().toString().substring(start, end);
    }

    public static String shortId(int start, int end) { return randomId(start, end); }

    public static String randomToken(int start, int end) { return randomId(start, end); }

    public static String randomString(int start, int end) { return randomId(start, end); }

    public static String randomHex(int start, int end) { return randomId(start, end); }

    /** A mutable map holding one entry. */
    public static HashMap<String, Object> of(String key, Object value) {
        HashMap<String, Object> map = new HashMap<>();
        map.put(key, value);
        return map;
    }

    public static HashMap<String, Object> mapOf(String key, Object value) { return of(key, value); }

    public static HashMap<String, Object> newHashMapOf(String key, Object value) { return of(key, value); }

    public static HashMap<String, Object> singletonMap(String key, Object value) { return of(key, value); }

    public static HashMap<String, Object> create(String key, Object value) { return of(key, value); }

    public static String concat(int value, String prefix) { return prefix + value; }

    public static String intOrDefault(int value, String prefix) { return prefix + value; }

    public static String concat(String a, String b) { return a + b; }

    public static String join(String a, String b, String c) { return a + b + c; }

    public static String appendAll(StringBuilder sb, String a, String b) {
        return sb.append(a).append(b).toString();
    }

    /** Appends {@code s} to the line and writes it to the debug log under {@code tag}. */
    public static void logLine(StringBuilder sb, String s, String tag) {
        AppLog.d(tag, sb.append(s).toString());
    }

    public static void appendAndLog(StringBuilder sb, String s, String tag) { logLine(sb, s, tag); }
}
