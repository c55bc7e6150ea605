/*
 * Decides A/B experiment membership from settings held in the config. getExperiment finds an
 * experiment object by its "key" inside the "ab_experiments" value, which may be a JSONArray or a
 * List of Maps. bucketFor hashes the experiment key and user id into a stable bucket from 0 to 99.
 * isVariant checks the "ab_enabled" flag, the experiment's "killed" flag and its "traffic_pct"
 * against that bucket. isVariantForNewUser adds a start-date gate before delegating, and
 * evaluateAll maps many keys to buckets.
 */
package com.parse;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** Stable A/B split helper driven by the experiments stored in {@link ParseConfig}. */
public final class ParseExperiments {
  private ParseExperiments() {}

  /**
   * @return 0..99 stable for (experimentKey, userId), or -1 if either is missing
   */
  public static int bucketFor(String experimentKey, String userId) {
    if (experimentKey == null || experimentKey.isEmpty() || userId == null || userId.isEmpty()) {
      return -1;
    }
    try {
      MessageDigest md = MessageDigest.getInstance("SHA-256");
      // The newline separator keeps pairs such as ("ab", "c") and ("a", "bc") from hashing the
      // same input.
      String input = experimentKey + "\n" + userId;
      byte[] digest = md.digest(input.getBytes(StandardCharsets.UTF_8));
      // The first four digest bytes are read as an unsigned big-endian 32-bit value inside a long,
      // so n is never negative; bytes 00 00 01 2C give 300, which is bucket 0.
      long n =
          ((digest[0] & 0xffL) << 24)
              | ((digest[1] & 0xffL) << 16)
              | ((digest[2] & 0xffL) << 8)
              | (digest[3] & 0xffL);
      return (int) (n % 100L);
    } catch (NoSuchAlgorithmException e) {
      return -1;
    }
  }

  public static Map<String, Integer> evaluateAll(
      ParseConfig config, List<String> experimentKeys, String userId) {
    Map<String, Integer> out = new LinkedHashMap<>();
    if (config == null || experimentKeys == null) {
      return Collections.unmodifiableMap(out);
    }
    for (String key : experimentKeys) {
      if (key == null) {
        continue;
      }
      // A key with no matching experiment, a lookup that throws, or a missing userId yields -1; a
      // repeated key overwrites its value but keeps its first position in the LinkedHashMap.
      int bucket = -1;
      try {
        JSONObject exp = getExperiment(config, key);
        if (exp != null) {
          bucket = bucketFor(key, userId);
        }
      } catch (Exception ignored) {
        bucket = -1;
      }
      out.put(key, bucket);
    }
    return Collections.unmodifiableMap(out);
  }

  public static JSONObject getExperiment(ParseConfig config, String experimentKey) {
    if (config == null || experimentKey == null || experimentKey.isEmpty()) {
      return null;
    }
    try {
      Object raw = config.get("ab_experiments");
      if (raw instanceof JSONArray) {
        JSONArray arr = (JSONArray) raw;
        // When several entries share the key, the first one wins.
        for (int i = 0; i < arr.length(); i++) {
          JSONObject obj = arr.optJSONObject(i);
          if (obj != null && experimentKey.equals(obj.optString("key", null))) {
            return obj;
          }
        }
      } else if (raw instanceof List) {
        for (Object o : (List<?>) raw) {
          if (o instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) o;
            if (experimentKey.equals(map.get("key"))) {
              // Map entries are returned as a JSONObject, so callers get the same type for either
              // config shape.
              return new JSONObject((Map) map);
            }
          }
        }
      }
    } catch (Exception ignored) {
      // ignore odd shapes
    }
    return null;
  }

  public static boolean isVariant(ParseConfig config, String experimentKey, String userId) {
    if (config == null) {
      return false;
    }
    try {
      if (!config.getBoolean("ab_enabled", false)) {
        return false;
      }
    } catch (Exception ignored) {
      return false;
    }
    JSONObject exp = getExperiment(config, experimentKey);
    if (exp == null) {
      return false;
    }
    if (exp.optBoolean("killed", false)) {
      return false;
    }
    double pct = exp.optDouble("traffic_pct", Double.NaN);
    // A missing or non-numeric traffic_pct becomes NaN, and both that and zero or negative values
    // disable the experiment.
    if (Double.isNaN(pct) || pct <= 0) {
      return false;
    }
    if (pct > 100) {
      pct = 100;
    }
    int b = bucketFor(experimentKey, userId);
    // Fractional percentages round up in effect: a pct of 12.5 admits buckets 0 through 12, which
    // is 13 of 100.
    return b >= 0 && b < pct;
  }

  /**
   * Same as {@link #isVariant}, but if the experiment defines {@code start_iso}, the user must have
   * {@code createdAt} on or after that instant.
   */
  public static boolean isVariantForNewUser(
      ParseConfig config, String experimentKey, String userId, Date userCreatedAt) {
    if (config == null
        || experimentKey == null
        || userId == null
        || userCreatedAt == null) {
      return false;
    }
    JSONObject exp = getExperiment(config, experimentKey);
    if (exp == null) {
      return false;
    }
    String startIso = exp.optString("start_iso", null);
    if (startIso != null && !startIso.isEmpty()) {
      Date start = ParseDateFormat.getInstance().parse(startIso);
      // An unparseable start_iso excludes every user rather than skipping the gate.
      if (start == null) {
        return false;
      }
      // before is strict, so a user created exactly at the start instant still qualifies.
      if (userCreatedAt.before(start)) {
        return false;
      }
    }
    return isVariant(config, experimentKey, userId);
  }
}
