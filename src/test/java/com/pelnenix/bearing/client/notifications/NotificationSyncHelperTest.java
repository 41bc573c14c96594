/*
 * Tests event notification subscriptions against one shared stub server. It checks which token,
 * platform and ident a subscription is sent with, depending on whether push is enabled, and that
 * an unsubscribe made offline is sent once a network becomes available. subscription reads the
 * server's recorded subscriptions and finds one by device token and event oid. The tests wait for
 * the apid setting to hold the expected token before they query the server.
 */
package com.pelnenix.bearing.client.notifications;

import static com.pelnenix.test.StubServer.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.global.helper.WebServiceClientHelper;
import com.pelnenix.bearing.client.model.AppSetting;
import com.pelnenix.test.StubServer;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;

@RunWith(RobolectricTestRunner.class)
public class NotificationSyncHelperTest {

    private static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StubServer();
    }

    @AfterClass
    public static void stopServer() {
        server.close();
    }

    private static JSONObject subscription(String token, String eventOid) throws Exception {
        // Returns null when nothing matches, so the tests can also check that a subscription is
        // absent.
        JSONArray subscriptions = server.get("/api/v3/push_notifications").getJSONArray("subscriptions");
        for (int i = 0; i < subscriptions.length(); i++) {
            JSONObject subscription = subscriptions.getJSONObject(i);
            if (token.equals(subscription.getString("device_token")) && eventOid.equals(subscription.getString("resource_oid"))) {
                return subscription;
            }
        }
        return null;
    }

    @Test
    public void subscribesWithTheUdidWhilePushIsOff() throws Exception {
        // The appUserIdent setting supplies the ident when no event profile exists.
        AppSetting.saveSettingValueForName("user-7", "appUserIdent");
        final String udid = WebServiceClientHelper.getInstance().getDeviceUdid();

        NotificationSyncHelper.registerForEventNotifications("ev-now");

        // apid equal to the device udid shows that the subscription was sent with the udid while
        // push is off.
        idleUntil(() -> udid.equals(AppSetting.settingValueForName("apid")));
        JSONObject subscription = subscription(udid, "ev-now");
        assertEquals("generic", subscription.getString("platform"));
        assertEquals("app-demo", subscription.getString("app_oid"));
        assertEquals("user-7", subscription.getString("ident"));
    }

    @Test
    public void enablingPushStoresItBroadcastsAndSubscribesWithThePushToken() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The push token is written with commit, which writes synchronously, so it is present
        // before push is enabled.
        app.getSharedPreferences(PreferencesHelper.PREFERENCES_NAME, Context.MODE_PRIVATE).edit().putString("pushToken", "push-1").commit();
        // Event profiles are keyed by event oid, so ev-summit is sent with ident profile-3.
        AppSetting.saveSettingValueForName("{\"ev-summit\": {\"ident\": \"profile-3\"}}", "eventProfiles");

        NotificationSyncHelper.enablePushNotifications(true);

        assertTrue(NotificationSyncHelper.isPushEnabled());
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        // The last broadcast is the one sent by the enable call.
        Intent broadcast = broadcasts.get(broadcasts.size() - 1);
        assertEquals("actionEnablePushMessages", broadcast.getAction());
        assertTrue(broadcast.getBooleanExtra("pushMessagingEnabled", false));

        NotificationSyncHelper.registerForEventNotifications("ev-summit");

        idleUntil(() -> "push-1".equals(AppSetting.settingValueForName("apid")));
        JSONObject subscription = subscription("push-1", "ev-summit");
        // With a push token, the platform is android and the ident comes from the event profile.
        assertEquals("android", subscription.getString("platform"));
        assertEquals("profile-3", subscription.getString("ident"));
    }

    @Test
    public void unsubscribeWhileOfflineIsSentWhenTheNetworkReturns() throws Exception {
        // Subscribes first, so that there is something to unsubscribe.
        NotificationSyncHelper.registerForEventNotifications("ev-fair");
        final String udid = WebServiceClientHelper.getInstance().getDeviceUdid();
        idleUntil(() -> udid.equals(AppSetting.settingValueForName("apid")));
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so that the connection can be restored later.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);

        // With no active network, unsubscribe returns false and the subscription stays on the
        // server.
        assertFalse(NotificationSyncHelper.unsubscribeFromNotifications("ev-fair"));
        // Running queued work first shows that nothing reached the server while offline.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(subscription(udid, "ev-fair") != null);

        shadowOf(connectivity).setActiveNetworkInfo(online);
        // A returning network is simulated by calling onAvailable on each registered callback, so
        // the pending unsubscribe is sent then.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onAvailable(ShadowNetwork.newInstance(1));
        }
        idleUntil(() -> subscription(udid, "ev-fair") == null);
    }
}
