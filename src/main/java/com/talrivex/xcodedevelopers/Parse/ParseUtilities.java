package com.talrivex.xcodedevelopers.Parse;

import android.util.LruCache;

import com.talrivex.xcodedevelopers.Extra.AppLog;
import com.talrivex.xcodedevelopers.Profile.ProfileClass;
import com.talrivex.xcodedevelopers.Profile.ProfileVisibility;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.acra.ACRA;

/**
 * Parse helpers: a shared profile cache with request coalescing, deterministic UUIDs,
 * and reflective mapping of {@link ParseObject}s and raw maps onto POJOs via their setters.
 *
 * <p><b>Key behaviors</b></p>
 * <ul>
 *   <li>Uses reflection to call setters named {@code set<Key>}; the parameter type guides the cast.</li>
 *   <li>UTC ISO-8601 date strings are parsed for {@code java.util.Date} setters.</li>
 *   <li>{@link org.acra.ACRA} reporting when a {@code ParseObject} cannot be deserialized.</li>
 * </ul>
 */
public class ParseUtilities {

    /**
     * Thread-safe LRU cache for Parse profile objects, keyed by user uid.
     * Evicts the least-recently-used profiles when the max size is reached.
     *
     * Max Size: 200 profiles
     */
    private static final LruCache<String, ParseObject> profileCache = new LruCache<>(200);

    /**
     * Tracks when each profile was cached for staleness detection.
     */
    private static final Map<String, Long> profileCacheTime = new ConcurrentHashMap<>();

    /** Cache TTL: profiles older than this are dropped and refetched. */
    private static final long PROFILE_CACHE_TTL_MS = 2 * 60 * 1000;

    /**
     * Negative cache for uids known to be "ghosts" (no usable profile).
     * Bounded LRU so it never grows without limit; cleared alongside the
     * positive cache.
     */
    private static final LruCache<String, Boolean> ghostUids = new LruCache<>(200);

    /**
     * Cache generation. clearProfileCache()/evictProfile() bump it.
     * An in-flight network fetch snapshots the generation at fetch start and
     * only caches its result if the generation is unchanged on completion.
     */
    private static final AtomicLong profileCacheGeneration = new AtomicLong();

    /**
     * Callbacks waiting on an in-flight profile fetch, keyed by uid.
     */
    private static final Map<String, List<GetCallback<ParseObject>>> pendingRequests = new HashMap<>();
    private static final String TAG = ParseUtilities.class.getSimpleName();

    // Cache for setters: class -> (field name -> setter)
    private static final ConcurrentHashMap<Class<?>, Map<String, Method>> settersCache = new ConcurrentHashMap<>();

    /**
     * Null uid or profile is ignored. The profile goes through ProfileVisibility.stripForCache
     * before it is stored, and the time recorded here is what getCachedProfile measures the TTL
     * against.
     */
    public static void cacheProfile(String uid, ParseObject profile) {
        if (uid == null || profile == null) return;
        ProfileVisibility.stripForCache(profile, uid);
        profileCache.put(uid, profile);
        profileCacheTime.put(uid, System.currentTimeMillis());
    }

    /**
     * Waiters dropped here are never called, because a fetch that completes later finds no list
     * for its uid and dispatches nothing. The next getProfile for that uid starts a new fetch.
     */
    public static void clearPendingRequests() {
        synchronized (pendingRequests) {
            pendingRequests.clear();
        }
    }

    /**
     * Bumping the generation makes any fetch already in flight skip caching its result, so a
     * profile fetched before the clear cannot reappear.
     */
    public static void clearProfileCache() {
        profileCache.evictAll();
        profileCacheTime.clear();
        ghostUids.evictAll();
        profileCacheGeneration.incrementAndGet();
    }

    /**
     * The list is removed under the lock and the callbacks run outside it. A callback that calls
     * getProfile for the same uid therefore creates a new entry instead of appending to the list
     * being iterated.
     */
    private static void dispatchCallbacks(String uid, ParseObject object, ParseException exception) {
        List<GetCallback<ParseObject>> dispatch;
        synchronized (pendingRequests) {
            dispatch = pendingRequests.remove(uid);
        }
        if (dispatch != null) {
            for (GetCallback<ParseObject> callback : dispatch) {
                callback.done(object, exception);
            }
        }
    }



    /**
     * Removes one uid from the profile cache and bumps the cache generation so
     * that a fetch already in flight does not re-cache it.
     */
    public static void evictProfile(String uid) {
        // The ghost mark is kept. The generation is shared by all uids, so this also stops every
        // other in-flight fetch from caching its result.
        if (uid == null) return;

        profileCache.remove(uid);
        profileCacheTime.remove(uid);
        profileCacheGeneration.incrementAndGet();
    }

    /**
     * Fetches the profile row from the "users" table. The result is cached only
     * if the cache generation is unchanged since the fetch started; waiting
     * callbacks are dispatched either way.
     */
    private static void fetchProfileFromNetwork(String uid) {
        // The snapshot is taken before the query is sent and compared in its callback.
        final long generation = profileCacheGeneration.get();
        ParseQuery<ParseObject> query = ParseQuery.getQuery("users");
        query.whereEqualTo("user_uid", uid);

        // A missing row arrives as a null object with an exception; waiters get that exception and
        // nothing is cached. Waiters are dispatched even when a stale result is not cached.
        query.getFirstInBackground((object, e) -> {
            if (object != null) {
                if (generation == profileCacheGeneration.get()) {
                    cacheProfile(uid, object);
                }
                dispatchCallbacks(uid, object, null);
            } else {
                dispatchCallbacks(uid, null, e);
            }
        });
    }

    /**
     * Returns only new incoming profiles, in input order. An entry is dropped if it fails to map,
     * has no uid, has a null, empty or literal "image" user_image, or its uid is already in
     * existing, in testingUids or earlier in incoming. Null or empty incoming gives an empty list.
     */
    public static List<ProfileClass> filterDuplicateProfiles(List<ProfileClass> existing, List<Map<String, Object>> incoming, java.util.Set<String> testingUids) {
        List<ProfileClass> unique = new ArrayList<>();
        if (incoming == null || incoming.isEmpty()) return unique;

        java.util.Set<String> seenIds = new java.util.HashSet<>();
        
        if (existing != null) {
            for (ProfileClass p : existing) {
                if (p != null && p.getUser_uid() != null) {
                    seenIds.add(p.getUser_uid());
                }
            }
        }
        if (testingUids != null) {
            seenIds.addAll(testingUids);
        }       
        for (Map<String, Object> rawMap : incoming) {
            ProfileClass pc = mapToObjectSafely(rawMap, ProfileClass.class);
            if (pc == null) continue;
            
            String uid = pc.getUser_uid();
            if (uid == null) continue;
            
            String image = pc.getUser_image();
            if (image == null || image.isEmpty() || "image".equals(image)) continue;
            
            if (seenIds.contains(uid)) continue;
            
            unique.add(pc);
            // Recording the uid keeps only the first of several incoming entries with the same
            // uid.
            seenIds.add(uid);
        }

        return unique;
    }

    /**
     * Builds a deterministic UUID for a nested object from the path
     * {@code parentObjectId/nestedTableName/parentForeignKey/itemLocalId}.
     * The same inputs always yield the same UUID.
     *
     * @return A deterministic UUID suitable for local tracking and stable referencing.
     */
    public static UUID buildNestedObjectId(String parentObjectId, String nestedTableName, String parentForeignKey, String itemLocalId) throws NoSuchAlgorithmException {
        // Null arguments become the text "null", so a null and the string "null" yield the same
        // UUID.
        String nestedObservedId = parentObjectId + "/" + nestedTableName + "/" + parentForeignKey + "/" + itemLocalId;

        return generateUUIDFromString(nestedObservedId);
    }

    /**
     * <p>
     * INTERNAL HELPER:
     * Generates a UUID from a deterministic string using SHA-1.
     * Ensures the same input string always produces the same {@link UUID}.
     *
     * @param input Deterministic string input.
     * @return Deterministic {@link UUID}.
     */
    private static UUID generateUUIDFromString(String input) throws NoSuchAlgorithmException {
        // SHA-1 gives 20 bytes. Only the first 16 are used, and the version and variant bits stay
        // as the hash set them.
        MessageDigest digest = MessageDigest.getInstance("SHA-1");
        byte[] hash = digest.digest(input.getBytes(StandardCharsets.UTF_8));
        long mostSig = 0;
        long leastSig = 0;

        // Big-endian: hash[0] lands in bits 56-63 and hash[7] in bits 0-7. The 0xFFL mask stops
        // sign extension; byte 0x9A would otherwise widen to 0xFFFFFFFFFFFFFF9A and overwrite the
        // higher bytes.
        for (int i = 0; i < 8; i++) {
            mostSig |= ((hash[i] & 0xFFL) << (8 * (7 - i)));
        }

        for (int i = 8; i < 16; i++) {
            leastSig |= ((hash[i] & 0xFFL) << (8 * (15 - i)));
        }

        return new UUID(mostSig, leastSig);
    }


    /**
     * An entry with no recorded time is returned without a TTL check. The TTL is 120000 ms, and an
     * age of exactly 120000 still counts as fresh.
     */
    public static ParseObject getCachedProfile(String uid) {
        if (uid == null) return null;

        Long cacheTime = profileCacheTime.get(uid);
        if (cacheTime == null) {
            return profileCache.get(uid);
        }

        // If the clock moved back, age is negative and the entry counts as fresh.
        long age = System.currentTimeMillis() - cacheTime;
        if (age > PROFILE_CACHE_TTL_MS) {
            profileCache.remove(uid);
            profileCacheTime.remove(uid);
            return null;
        }

        return profileCache.get(uid);
    }

    /**
     * Single source of truth for fetching a profile by uid.
     * Coalesces concurrent calls and returns a cached value if available.
     */
    public static void getProfile(String uid, GetCallback<ParseObject> callback) {
        // A null uid or callback returns without calling anything.
        if (uid == null || callback == null) return;

        ParseObject cached = getCachedProfile(uid);
        if (cached != null) {
            // A cache hit calls back synchronously on the caller's thread; a miss calls back later
            // from the fetch callback.
            callback.done(cached, null);
            return;
        }

        // Check and insert happen under one lock, so only the first caller for a uid starts a
        // fetch and later callers only join its list.
        synchronized (pendingRequests) {
            if (pendingRequests.containsKey(uid)) {
                pendingRequests.get(uid).add(callback);
                return;
            }
            List<GetCallback<ParseObject>> waiters = new ArrayList<>();
            waiters.add(callback);
            pendingRequests.put(uid, waiters);
        }

        fetchProfileFromNetwork(uid);
    }

    /**
     * Whether {@code uid} has been marked as a ghost via {@link #markGhost}.
     */
    public static boolean isKnownGhost(String uid) {
        return uid != null && Boolean.TRUE.equals(ghostUids.get(uid));
    }

    /**
     * Parses a UTC ISO-8601 string, with or without milliseconds.
     * Returns null if neither pattern matches.
     */
    private static Date parseUtcIsoLenient(String iso) {
        if (iso == null) return null;
        final String[] patterns = {"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "yyyy-MM-dd'T'HH:mm:ss'Z'"};
        for (String pattern : patterns) {
            try {
                // A new formatter is built per call because SimpleDateFormat is not thread-safe.
                // It is lenient by default, so an out-of-range field such as month 13 rolls over
                // instead of failing.
                SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
                // 'Z' is a quoted literal, not a zone, so UTC must be set here or the time would
                // be read in the device zone.
                f.setTimeZone(TimeZone.getTimeZone("UTC"));
                return f.parse(iso);
            } catch (Exception ignored) {
                // try next pattern
            }
        }
        return null;
    }

    public static <T> T toObject(ParseObject parseObject, Class<T> clazz) throws NoSuchMethodException, IllegalAccessException, InstantiationException, InvocationTargetException {
        // Setters are looked up once per class. Two threads may build the same map at once; the
        // last put wins with equal content.
        Map<String, Method> setters = settersCache.get(clazz);

        if (setters == null) {
            setters = new HashMap<>();
            // Only fields declared on clazz itself count, and only with a public setter whose
            // parameter type is exactly the field type.
            for (Field field : clazz.getDeclaredFields()) {
                String fieldName = field.getName();
                // Locale.ROOT keeps "id" mapping to "setId" under locales with special casing
                // rules such as Turkish.
                String expectedSetter = "set" + fieldName.substring(0, 1).toUpperCase(Locale.ROOT) + fieldName.substring(1);
                try {
                    Method m = clazz.getMethod(expectedSetter, field.getType());
                    setters.put(fieldName, m);
                } catch (NoSuchMethodException ignored) {}
            }
            settersCache.put(clazz, setters);
        }

        // clazz needs an accessible no-argument constructor.
        T obj = clazz.newInstance();

        for (String key : setters.keySet()) {
            Object value;
            if (key.equals("objectId")) {
                value = parseObject.getObjectId();
            } else if (key.equals("createdAt")) {
                value = parseObject.getCreatedAt();
            } else if (key.equals("updatedAt")) {
                value = parseObject.getUpdatedAt();
            } else {
                value = parseObject.get(key);
            }

            // A null value skips the setter, so the field keeps its constructor default.
            if (value != null) {
                Method setter = setters.get(key);
                Class<?> paramType = setter.getParameterTypes()[0];

                if (paramType.equals(Date.class) && !key.equals("createdAt") && !key.equals("updatedAt")) {
                    // If the stored value is neither a Date nor a String, value ends up null and
                    // the setter receives null.
                    value = parseObject.getDate(key);
                    // If the SDK returns no Date, fall back to parsing a raw ISO string.
                    if (value == null) {
                        String rawDate = parseObject.getString(key);
                        if (rawDate != null) {
                            value = parseUtcIsoLenient(rawDate);
                            if (value == null) {
                                AppLog.w(TAG, "Unparseable legacy date string for " + key + ": " + rawDate);
                            }
                        }
                    }
                }
                // A value whose type does not fit the parameter makes invoke throw
                // IllegalArgumentException, which leaves this method; toObjectSafely turns it into
                // null.
                setter.invoke(obj, value);
            }

        }
        return obj;
    }

    /**
     * Null-safe wrapper around {@link #toObject} that catches any exception,
     * logs it and reports it silently via ACRA instead of crashing. Returns {@code null} on failure.
     *
     */
    public static <T> T toObjectSafely(ParseObject parseObject, Class<T> clazz) {
        // A null input returns null without logging or reporting.
        if (parseObject == null) return null;
        try {
            return toObject(parseObject, clazz);
        } catch (Exception e) {
            AppLog.e(TAG, "Failed to deserialize ParseObject to " + clazz.getSimpleName() + " safely.", e);
            // Reporting is wrapped so a failing reporter cannot turn a handled error into a crash.
            try { ACRA.getErrorReporter().handleSilentException(e); } catch (Exception ignore) {}
            return null;
        }
    }

    /**
     * Null-safe Map-to-Object mapping using reflection. Ignores unknown keys,
     * picks the conversion from the setter's parameter class, and skips values
     * whose type does not fit.
     *
     */
    public static <T> T mapToObjectSafely(Map<String, Object> map, Class<T> clazz) {
        if (map == null) return null;
        try {
            T obj = clazz.newInstance();
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                String key = entry.getKey();
                Object value = entry.getValue();
                if (value == null) continue;

                // An empty key fails substring here, outside the per-key try, so the whole call
                // returns null.
                String setterName = "set" + key.substring(0, 1).toUpperCase(Locale.ROOT) + key.substring(1);
                try {
                    // The first public one-argument method with that name is used and the loop
                    // stops there, even if its parameter type has no branch below. The order among
                    // overloads is not defined.
                    for (Method m : clazz.getMethods()) {
                        if (m.getName().equals(setterName) && m.getParameterTypes().length == 1) {
                            Class<?> paramType = m.getParameterTypes()[0];
                            if (paramType.equals(String.class)) {
                                // Any value is accepted and converted to text, e.g. 42 becomes
                                // "42".
                                m.invoke(obj, String.valueOf(value));
                            } else if (paramType.equals(int.class) || paramType.equals(Integer.class)) {
                                // intValue truncates, e.g. 3.9 gives 3. A non-Number fails the
                                // cast and the inner catch skips only this key.
                                m.invoke(obj, ((Number) value).intValue());
                            } else if (paramType.equals(double.class) || paramType.equals(Double.class)) {
                                m.invoke(obj, ((Number) value).doubleValue());
                            } else if (paramType.equals(boolean.class) || paramType.equals(Boolean.class)) {
                                // Only a real Boolean fits; the string "true" fails the cast and
                                // the key is skipped.
                                m.invoke(obj, (Boolean) value);
                            } else if (paramType.equals(Date.class)) {
                                if (value instanceof Map) {
                                    Map<?, ?> dateMap = (Map<?, ?>) value;
                                    // Parse's encoded date form is {"__type":"Date","iso":"..."};
                                    // maps of any other shape are skipped.
                                    if ("Date".equals(dateMap.get("__type"))) {
                                        Date parsed = parseUtcIsoLenient((String) dateMap.get("iso"));
                                        if (parsed != null) {
                                            m.invoke(obj, parsed);
                                        } else {
                                            AppLog.w(TAG, "Unparseable legacy date-map iso, field skipped.");
                                        }
                                    }
                                } else if (value instanceof String) {
                                    Date parsed = parseUtcIsoLenient((String) value);
                                    if (parsed != null) {
                                        m.invoke(obj, parsed);
                                    } else {
                                        AppLog.w(TAG, "Unparseable legacy date string in map, field skipped.");
                                    }
                                }
                            }
                            break;
                        }
                    }
                } catch (Exception inner) {
                    // Ignore unknown or incompatible types silently
                }
            }
            return obj;
        } catch (Exception e) {
            AppLog.e(TAG, "Failed to map Map to " + clazz.getSimpleName() + " safely.", e);
            return null;
        }
    }

    // ---- Ghost-uid cache controls ----

    public static void markGhost(String uid) {
        // At most 200 uids are kept, least recently used dropped first, and clearProfileCache
        // empties the set.
        if (uid != null) ghostUids.put(uid, Boolean.TRUE);
    }

    public static void unmarkGhost(String uid) {
        if (uid != null) ghostUids.remove(uid);
    }


}
