package com.talrivex.xcodedevelopers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.talrivex.xcodedevelopers.Extra.DateUtils;
import com.talrivex.xcodedevelopers.Parse.ParseLiveQuery;
import com.talrivex.xcodedevelopers.Parse.ParseLiveQueryCallback;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The stand-ins under stubs/ (and the served Jalali date) through the app's own callers. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppHost.LocalServerApplication.class)
public class StubsTest {

    @Test
    @Config(qualifiers = "fa")
    public void dateUtilsGivesJalaliDateInPersian() {
        // 20 March 2024 is Nowruz, 1 Farvardin 1403.
        assertEquals("۱۴۰۳/۰۱/۰۱", DateUtils.getSubscriptionDate(RuntimeEnvironment.getApplication(),
                new GregorianCalendar(2024, 2, 20, 12, 0).getTime()));
    }

    @Test
    public void liveQueryReceivesObjectSavedOnServer() throws Exception {
        String city = "Yazd" + System.nanoTime();
        List<String> created = new CopyOnWriteArrayList<>();
        ParseLiveQuery<ParseObject> live = new ParseLiveQuery<>(ParseQuery.getQuery("users").whereEqualTo("user_city", city));
        live.subscribe(new ParseLiveQueryCallback<ParseObject>() {
            @Override public void onCreate(ParseObject object) { created.add(object.getString("user_name")); }
        });
        assertTrue(AppHost.idleUntil(() -> live.isSubscribed() && !live.isLoading()
                && com.talrivex.xcodedevelopers.Main.Application.liveQueryConnected, 10000));

        TestBackend.call("POST", "/functions/upsertObject", new JSONObject().put("className", "users")
                .put("objectId", city).put("data", new JSONObject().put("user_name", "Lina").put("user_city", city)), true);
        assertTrue(AppHost.idleUntil(() -> created.contains("Lina"), 10000));
        live.unsubscribe();
    }
}
