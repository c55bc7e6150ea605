/*
 * Stand-in helper for the Parse LiveQuery client (com.parse.livequery), which no registry serves.
 * It lives in package com.parse to reach the package-private members of the Parse Android SDK
 * 1.17.3 that the stub client needs: the server URL, the application id, a query's where clause
 * and the decoding of an object the server sends.
 */
package com.parse;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Set;

public final class LiveQueryBridge {

    private LiveQueryBridge() {}

    /**
     * The server URL Parse was initialised with (the REST base). The app's LiveQuery wrapper logs
     * it too, in place of Parse.getServer(), which SDK 1.17.3 does not have.
     */
    public static String server() {
        return ParseRESTCommand.server == null ? null : ParseRESTCommand.server.toString();
    }

    public static String applicationId() {
        return ParsePlugins.get().applicationId();
    }

    /** The LiveQuery "query" member: className, where (encoded as for a REST find) and keys. */
    public static JSONObject queryJson(ParseQuery<?> query) throws org.json.JSONException {
        ParseQuery.State<?> state = query.getBuilder().build();
        JSONObject json = new JSONObject();
        json.put("className", state.className());
        json.put("where", PointerEncoder.get().encode(state.constraints()));
        Set<String> keys = state.selectedKeys();
        if (keys != null && !keys.isEmpty()) {
            json.put("keys", new JSONArray(keys));
        }
        return json;
    }

    /**
     * Decodes an object as the server sends it (REST JSON) into a ParseObject of the class. With
     * the local datastore on, an object the store did not hold yet is not left registered under
     * its objectId: the event may arrive before the save that created the object has returned,
     * and that save must still be able to register the saved instance under the same id.
     */
    public static <T extends ParseObject> T decodeObject(JSONObject json, String className) {
        OfflineStore store = Parse.getLocalDatastore();
        String objectId = json.optString("objectId", null);
        boolean known = store == null || objectId == null || store.getObject(className, objectId) != null;
        T object = ParseObject.fromJSON(json, className, ParseDecoder.get());
        if (!known) store.unregisterObject(object);
        return object;
    }
}
