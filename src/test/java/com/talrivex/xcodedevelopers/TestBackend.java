package com.talrivex.xcodedevelopers;

import com.parse.ParseUser;

import org.json.JSONObject;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/** Test-side access to the local Parse Server: master-key REST calls and made-up users. */
public final class TestBackend {
    private static final OkHttpClient HTTP = new OkHttpClient();
    /**
     * Each test class runs in its own JVM: numbers start from the JVM's clock in hundredths of a
     * second, so a class that signs up more users than seconds pass before the next class starts
     * does not hand the next class its users.
     */
    private static final AtomicInteger PHONES = new AtomicInteger((int) (System.currentTimeMillis() / 10 % 9_000_000));
    private static String masterKey;

    private TestBackend() {}

    /** The master key, read from the start script as its comment tells tests to. */
    static synchronized String masterKey() throws Exception {
        if (masterKey == null) {
            String env = System.getenv("PARSE_MASTER_KEY");
            if (env != null) return masterKey = env;
            Matcher m = Pattern.compile("DEFAULT_MASTER_KEY='([^']+)'")
                    .matcher(Files.readString(Paths.get("stubs/parse-server/start.sh")));
            if (!m.find()) throw new IllegalStateException("no master key in start.sh");
            masterKey = m.group(1);
        }
        return masterKey;
    }

    /** A REST call; with {@code master} it carries the master key. Returns the JSON answer. */
    public static JSONObject call(String method, String path, JSONObject body, boolean master) throws Exception {
        Request.Builder b = new Request.Builder().url(AppHost.SERVER_URL + path)
                .header("X-Parse-Application-Id", "YOUR_PARSE_APP_ID");
        if (master) b.header("X-Parse-Master-Key", masterKey());
        b.method(method, body == null ? null : RequestBody.create(body.toString(), MediaType.get("application/json")));
        try (Response r = HTTP.newCall(b.build()).execute()) {
            String text = r.body().string();
            return new JSONObject(text.isEmpty() ? "{}" : text);
        }
    }

    /** Uploads {@code bytes} as a ParseFile (master key); returns the server's {name, url}. */
    public static JSONObject uploadFile(String name, byte[] bytes, String type) throws Exception {
        Request request = new Request.Builder().url(AppHost.SERVER_URL + "/files/" + name)
                .header("X-Parse-Application-Id", "YOUR_PARSE_APP_ID").header("X-Parse-Master-Key", masterKey())
                .post(RequestBody.create(bytes, MediaType.get(type))).build();
        try (Response r = HTTP.newCall(request).execute()) {
            return new JSONObject(r.body().string());
        }
    }

    /** The rows of {@code className} matching {@code where}, read with the master key. */
    public static org.json.JSONArray find(String className, JSONObject where) throws Exception {
        return call("GET", "/classes/" + className + "?where=" + java.net.URLEncoder.encode(where.toString(), "UTF-8"), null, true)
                .getJSONArray("results");
    }

    /** Pointer to users/{@code uid}, as nested rows keep their owner in parentObject. */
    public static JSONObject owner(String uid) throws Exception {
        return new JSONObject().put("__type", "Pointer").put("className", "users").put("objectId", uid);
    }

    /** Sets ParseConfig values on the server (master key) and fetches them into the app's config cache. */
    public static void setConfig(JSONObject params) throws Exception {
        call("PUT", "/config", new JSONObject().put("params", params), true);
        com.parse.ParseConfig.get();
    }

    /** Writes a row through upsertObject with the master key, filed under {@code parentClass}/{@code parentId} unless null. */
    public static void upsert(String className, String objectId, String parentClass, String parentId, JSONObject data) throws Exception {
        JSONObject p = new JSONObject().put("className", className).put("objectId", objectId).put("data", data);
        if (parentClass != null) p.put("parentClass", parentClass).put("parentId", parentId);
        call("POST", "/functions/upsertObject", p, true);
    }

    /** A phone number (09xxxxxxxxx) no other test in this run uses. */
    public static String newPhone() {
        return String.format("0912%07d", PHONES.incrementAndGet());
    }

    /** The one-time code the server kept for {@code phone} (SMS is not rebuilt). */
    public static String otpCode(String phone) throws Exception {
        String e164 = "+98" + phone.substring(1);
        String where = java.net.URLEncoder.encode(new JSONObject().put("phone", e164).put("purpose", "login").toString(), "UTF-8");
        return call("GET", "/classes/OtpCode?where=" + where, null, true)
                .getJSONArray("results").getJSONObject(0).getString("code");
    }

    /**
     * A user signed up through the server's own sign-in functions, with a `users` profile row
     * holding {@code profile}; returns its session token.
     */
    public static String signUp(String phone, JSONObject profile) throws Exception {
        call("POST", "/functions/requestOTP", new JSONObject().put("phoneNumber", phone), false);
        JSONObject r = call("POST", "/functions/verifyOTP",
                new JSONObject().put("phoneNumber", phone).put("code", otpCode(phone)), false).getJSONObject("result");
        String uid = r.getString("userId");
        if (profile != null) {
            profile.put("user_uid", uid);
            call("POST", "/functions/upsertObject", new JSONObject().put("className", "users")
                    .put("objectId", uid).put("data", profile), true);
        }
        return r.getString("sessionToken");
    }

    /** Signs the app in as a new user with a complete profile named {@code name}; returns its id. */
    public static String signInNewUser(String name) throws Exception {
        return signIn(new JSONObject().put("user_name", name).put("user_gender", "MAN")
                .put("user_birthage", "30").put("user_city", "Tehran"));
    }

    /** Signs the app in as a new user whose `users` row holds {@code profile}; returns its id. */
    public static String signIn(JSONObject profile) throws Exception {
        return ParseUser.become(signUp(newPhone(), profile)).getObjectId();
    }
}
