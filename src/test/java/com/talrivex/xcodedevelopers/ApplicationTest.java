package com.talrivex.xcodedevelopers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.parse.ParseConfig;
import com.parse.ParseExperiments;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.talrivex.xcodedevelopers.Parse.ParseApiClient;
import com.talrivex.xcodedevelopers.Parse.ParseCollectionCallback;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/** Main/Application.kt as the app starts it, against the local Parse Server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppHost.LocalServerApplication.class)
public class ApplicationTest {

    @Test
    public void startsAgainstLocalServerAndWritesThroughUpsertObject() throws Exception {
        String uid = TestBackend.signInNewUser("Sara");
        AtomicBoolean written = new AtomicBoolean();
        ParseApiClient.getInstance().upsert("users", uid, Map.of("user_city", "Shiraz"),
                new ParseCollectionCallback<ParseObject>() {
                    @Override public void onSuccess() { written.set(true); }
                });
        assertTrue(AppHost.idleUntil(written::get, 10000));

        ParseObject row = ParseQuery.getQuery("users").get(uid);
        assertEquals("Shiraz", row.getString("user_city"));
        assertEquals("Sara", row.getString("user_name"));
    }

    @Test
    public void experimentsBucketUsersStablyFromServedConfig() throws Exception {
        JSONObject paywall = new JSONObject().put("key", "exp_paywall").put("traffic_pct", 15);
        TestBackend.setConfig(new JSONObject().put("ab_enabled", true).put("ab_experiments", new JSONArray().put(paywall)));
        ParseConfig config = ParseConfig.getCurrentConfig();

        assertEquals(17, ParseExperiments.bucketFor("exp_paywall", "u_alice"));
        assertEquals(11, ParseExperiments.bucketFor("exp_paywall", "u_bob"));
        assertTrue(ParseExperiments.isVariant(config, "exp_paywall", "u_bob"));
        assertFalse(ParseExperiments.isVariant(config, "exp_paywall", "u_alice"));

        TestBackend.setConfig(new JSONObject().put("ab_experiments", new JSONArray().put(paywall.put("killed", true))));
        assertFalse(ParseExperiments.isVariant(ParseConfig.getCurrentConfig(), "exp_paywall", "u_bob"));
    }
}
