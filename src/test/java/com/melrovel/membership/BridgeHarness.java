package com.melrovel.membership;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import keystore.AndroidKeyStoreProvider;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Plays Unity's part for the tests: an activity, the keystore, an initialized bridge on the two
 * plans, and the receiver's messages read back from the log. The bridge keeps its static state
 * from test to test, so each test leaves the store as it found it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BridgeHarness {
    static final String INITIALIZE = "'operation': 'initialize', 'receiver': 'KAMembershipNativeBridge',"
            + " 'productIds': ['kids_academy_plus:monthly', 'kids_academy_plus:yearly'], 'environment': 'Sandbox'";
    static final String TOKEN = "123e4567-e89b-12d3-a456-426614174000";
    static final String ACCOUNT = "playfab:A1:B2C3";
    private static final String CATALOGUE = BillingClient.catalogue;
    Activity activity;
    private int seen;

    @Before
    public void startUnity() throws Exception {
        Security.addProvider(new AndroidKeyStoreProvider());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        assertTrue(ask(INITIALIZE).getBoolean("ok"));
    }

    @After
    public void resetStore() {
        answers();
        BillingClient.purchases.clear();
        BillingClient.catalogue = CATALOGUE;
        BillingClient.approves = false;
        BillingClient.setupCode = BillingClient.BillingResponseCode.OK;
    }

    /** Sends one request with the given fields and returns its one answer. */
    JSONObject ask(String fields) throws JSONException {
        KAMembership.request("{'requestId': 'r', " + fields + "}");
        List<JSONObject> answers = answers();
        assertEquals(1, answers.size());
        return answers.get(0);
    }

    String error(String fields) throws JSONException {
        return ask(fields).getString("error");
    }

    /** Runs what is due on the main looper and returns the messages Unity got since the last call. */
    List<JSONObject> answers() {
        shadowOf(Looper.getMainLooper()).idle();
        List<JSONObject> answers = new ArrayList<>();
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("KAMembershipNativeBridge");
        try {
            for (; seen < logs.size(); seen++) answers.add(new JSONObject(logs.get(seen).msg));
        } catch (JSONException error) {
            throw new AssertionError(error);
        }
        return answers;
    }

    /** Stands the bridge before its first initialize, which its kept state otherwise hides. */
    static void forgetConfiguration() throws ReflectiveOperationException {
        Field plans = KAMembership.class.getDeclaredField("plans");
        plans.setAccessible(true);
        ((Set<?>) plans.get(null)).clear();
    }

    static Purchase purchase(String type, String product, int state, String token, boolean acknowledged) {
        Purchase purchase = new Purchase(type, product, state, token, TOKEN, acknowledged);
        BillingClient.purchases.add(purchase);
        return purchase;
    }
}
