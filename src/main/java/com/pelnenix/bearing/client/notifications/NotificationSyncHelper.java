/*
 * Keeps the server's notification subscriptions for events in step with the device. Subscribing
 * POSTs a JSON body to the push-notification endpoint, and unsubscribing sends a DELETE to a URL
 * keyed by the saved device token. The "enablePushNotifs" setting decides the platform and the
 * token: the push token when it is on, the device UDID when it is off. A successful subscribe
 * stores the token as the "apid" setting, and unsubscribe reads it back, so unsubscribing does
 * nothing until one subscribe has succeeded. Event oids that cannot be unsubscribed, because the
 * device is offline or the DELETE failed, wait in a shared queue. An instance's receiver drains
 * that queue when the network returns or the app comes to the foreground.
 */
package com.pelnenix.bearing.client.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.global.helper.WebServiceClientHelper;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.AppSetting;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.model.UserProfile;
import com.pelnenix.bearing.client.notifications.push.PushNotificationService;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.bearing.net.httpclient.NetworkQueue;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.StringUtility;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationSyncHelper
{
    public static final String TAG = NotificationSyncHelper.class.getSimpleName();
    
    private static final boolean DEBUG = DebugConstants.DEBUG_PUSH;
    
    /**
     * Holds pending unsubscribes by event oid. A LinkedHashSet keeps insertion order and holds
     * each oid once, so repeated failures for one event leave a single entry. Changes and
     * iteration hold lock, because callers and network callbacks both touch the set.
     */
    private static final Set<String> unsubscribeQueue = new LinkedHashSet<String>();
    private static final Object lock = new Object();
    
    @SuppressWarnings("unused")
    public static enum NotificationPlatform
    {
        ANDROID, GENERIC;
    }

    /**
     * Creating an instance registers the receiver that drains the unsubscribe queue;
     * processUnsubscribeQueue is private, so the queue is retried only through such a receiver.
     */
    public NotificationSyncHelper()
    {
        registerForNetworkChanges();
    }
    
    /**
     * Returns the stored push token for ANDROID and the device UDID for GENERIC; a null result
     * makes registerForEventNotifications send nothing.
     */
    public static String getDeviceToken(NotificationPlatform notificationPlatform)
    {
        String deviceToken = null;

        switch (notificationPlatform)
        {
        case ANDROID:
            deviceToken = PreferencesHelper.getPushToken();
            break;

        case GENERIC:
            deviceToken = WebServiceClientHelper.getInstance().getDeviceUdid();
            break;

        default:
            break;
        }

        return deviceToken;
    }
    
    /**
     * Returns true once the setting exists at all, whatever its value; isPushEnabled is the check
     * for whether push is turned on.
     */
    public static boolean hasRegisteredForPush()
    {
        AppSetting wantsPushSetting = AppSetting.settingForName("enablePushNotifs");

        if(DEBUG)
        {
            CCLogger.log(TAG, "hasRegisteredForPush", String.format("is registered = %s, wantsPushSetting = %s", wantsPushSetting != null, wantsPushSetting));
        }
        
        return wantsPushSetting != null;
    }
    
    public static boolean isPushEnabled()
    {
        return AppSetting.settingEnabledForKey("enablePushNotifs");
    }    
    
    public static void startPushNotificationProcess(Context context)
    {
        if (context != null)
        {
            Intent startIntent = new Intent(context, PushNotificationService.class);
            context.startService(startIntent);
        }
    }

    public static void stopPushNotificationProcess(Context context)
    {
        if (context != null)
        {
            Intent stopIntent = new Intent(context, PushNotificationService.class);
            context.stopService(stopIntent);
        }
    }

    /**
     * Removes the event from the pending-unsubscribe queue first, so a queued unsubscribe cannot
     * later undo the subscription made here.
     */
    private static void subscribeToNotificationsAsPlatform(final NotificationPlatform platform, String eventOid, String deviceToken, String ident)
    {
        if (DEBUG)
        {
            CCLogger.log(TAG, "subscribeToNotificationsAsPlatform", String.format("platform = %s, DeviceToken found = %s. Registering device with server for event oid = %s", platform, deviceToken, eventOid));
        }

        synchronized (lock)
        {
            if (unsubscribeQueue.contains(eventOid))
            {
                unsubscribeQueue.remove(eventOid);
            }
        }

        // The body looks like {"format":"js","platform":"android","app_oid":<app
        // oid>,"resource_type":"Event","resource_oid":<oid>,"device_token":<token>}, with "ident"
        // added only when it is non-empty.
        final JSONObject jsonObject = new JSONObject();

        try
        {
            jsonObject.put("format", "js");
            jsonObject.put("platform", platform.name().toLowerCase(Locale.US));
            jsonObject.put("app_oid", CompassUriBuilder.getAppOid());
            jsonObject.put("resource_type", "Event");
            jsonObject.put("resource_oid", eventOid);
            jsonObject.put("device_token", deviceToken);
            
            if (!TextUtils.isEmpty(ident))
            {
                jsonObject.put("ident", ident);
            }

            CompassUriBuilder uriBuilder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_PUSH_NOTIFICATIONS);

            Request<?> request = new NetworkQueue.CCJsonObjectRequest(Method.POST, uriBuilder.build().toString(), jsonObject, new Response.Listener<JSONObject>()
            {
                @Override
                public void onResponse(JSONObject response)
                {
                    // On success the token is saved as "apid" when none is stored or the stored
                    // one differs, ignoring case; unsubscribe reads this value later.
                    String previousDeviceToken = AppSetting.settingValueForName("apid");

                    // If this is a new token or if this is the first time
                    // updating server, let's save it.
                    if (TextUtils.isEmpty(previousDeviceToken) || !previousDeviceToken.equalsIgnoreCase(deviceToken))
                    {
                        AppSetting.saveSettingValueForName(deviceToken, "apid");
                    }
                }
            }, new Response.ErrorListener()
            {

                @Override
                public void onErrorResponse(VolleyError error)
                {
                    // networkResponse is null when no reply arrived, so the status code is logged
                    // only when it is present; a failed subscribe is only logged.
                    if (error.networkResponse != null)
                    {
                        CCLogger.error(TAG, "subscribeToNotificationsAsPlatform", String.format("onErrorResponse : Error on registering device with event center. platform %s, jsonToPost = %s, StatusCode = %s, Error Message = %s", platform, jsonObject, error.networkResponse.statusCode, error.getMessage()));
                    }
                    else
                    {
                        CCLogger.error(TAG, "subscribeToNotificationsAsPlatform", String.format("onErrorResponse : Error connecting to server. platform %s, jsonToPost = %s, Error Message = %s", platform, jsonObject, error.getMessage()));
                    }

                }

            });
            if(DEBUG)
            {
                CCLogger.log(TAG, jsonObject.toString());
            }
            NetworkQueue.getInstance().addToRequestQueue(request);
        }
        catch (JSONException e)
        {
            CCLogger.error(TAG, "subscribeToNotificationsAsPlatform", String.format("AsyncTask.doInBackground : Error on registering device with event center. platform %s, jsonToPost = %s, Error Message = %s", platform, jsonObject, e.getMessage()), e);
        }
    }
    
    /**
     * Subscribes each downloaded event in turn; if none are downloaded, no request is sent.
     */
    public static void registerForEventNotifications()
    {
        List<Event> events = Event.getDownloadedEvents();

        if(DEBUG)
        {
            StringBuilder eventOids = new StringBuilder();
            for(Event event : events)
            {
                if(eventOids.length() > 0)
                {
                    eventOids.append(", ");
                }
                eventOids.append(event.getOid());
            }

            if(DEBUG)
            {
                CCLogger.log(TAG, "registerForPushNotifications", String.format("register for downloaded event oids = %s", eventOids.toString()));
            }
        }
        
        if(!events.isEmpty())
        {
            for(Event event : events)
            {
                registerForEventNotifications(event.getOid());
            }          
        }
    }
    
    /**
     * One push flag picks both the token source and the platform sent, so the two match: push on
     * gives ANDROID with the push token, push off gives GENERIC with the UDID.
     */
    public static void registerForEventNotifications(String eventOid)
    {
        if(DEBUG)
        {
            CCLogger.log(TAG, "registerForPushNotifications", String.format("pushEnabled = %s, event oid = %s", isPushEnabled(), eventOid));
        }
        boolean pushEnabled = isPushEnabled();
        String deviceToken = getDeviceToken(pushEnabled ? NotificationPlatform.ANDROID : NotificationPlatform.GENERIC);
        String ident = fetchIdent(eventOid);
        
        if (deviceToken != null)
        {
            if(pushEnabled)
            {
                subscribeToNotificationsAsPlatform(NotificationPlatform.ANDROID, eventOid, deviceToken, ident);
            }
            else
            {
                subscribeToNotificationsAsPlatform(NotificationPlatform.GENERIC, eventOid, deviceToken, ident);
            }
        }
    }
    
    /**
     * An app-user login takes priority, and its ident is used even when an event profile exists.
     * Otherwise the event profile's ident is used, or null when neither applies.
     */
    static String fetchIdent(String eventOid)
    {
        String ident = null;
        if (User.getInstance().isAuthenticatedAsAppUser())
        {
            ident = User.getInstance().getIdent();
        }
        else if (UserProfile.hasProfileForEvent(eventOid))
        {
            UserProfile eventProfile = UserProfile.getEventProfile(eventOid);
            ident = eventProfile.getIdent();
        }
        return ident;
    }
    
    /**
     * Stores "1" or "0" under enablePushNotifs, then announces the change with a system-wide
     * broadcast, not the local manager used for network changes. The category limits receivers to
     * filters that declare it. If the application context is null, the setting is still saved but
     * nothing is broadcast.
     */
    public static void enablePushNotifications(boolean enable)
    {
        if (DEBUG)
        {
            CCLogger.log(TAG, "enablePushNotifications", String.format("enable push notifications = %s", enable));
        }

        AppSetting.saveSettingValueForName(enable ? "1" : "0", "enablePushNotifs", true);

        // Send out a broadcast to let listeners know that the push notification
        // setting has changed
        Intent pushEnabledIntent = new Intent();
        pushEnabledIntent.setAction("actionEnablePushMessages");
        pushEnabledIntent.putExtra("pushMessagingEnabled", enable);
        pushEnabledIntent.addCategory("com.pelnenix.appeH66QbAmbQ");
        Context context = ApplicationDelegate.getContext();
        
        if(context != null)
        {
            context.sendBroadcast(pushEnabledIntent);
        }
    }

    private void registerForNetworkChanges()
    {
        BroadcastReceiver receiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                String action = intent.getAction();

                // Either action triggers a retry, but only while the network is reported
                // available; otherwise the queue waits for the next broadcast.
                if("com.pelnenix.networkChanged".equals(action) || "com.pelnenix.foregroundApplication".equals(action))
                {
                    if(NetworkAvailabilityCheck.isNetworkAvailable())
                    {
                        processUnsubscribeQueue();
                    }
                }
            }
        };
        
        IntentFilter intentFilter = new IntentFilter("com.pelnenix.networkChanged");
        intentFilter.addAction("com.pelnenix.foregroundApplication");
        // Registered with LocalBroadcastManager, so only broadcasts sent through it inside this
        // process arrive here.
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).registerReceiver(receiver, intentFilter);
    }

    private void processUnsubscribeQueue()
    {
        if(DEBUG)
        {
            CCLogger.log(TAG, "processUnsubscribeQueue", String.format("Processing unsubscribe queue = %s", unsubscribeQueue));
        }
        // Removes an entry only when a DELETE was queued for it. An oid whose saved token is still
        // empty stays for the next pass, and a DELETE that later fails re-adds its oid from the
        // error listener.
        synchronized(lock)
        {
            Iterator<String> iterator = unsubscribeQueue.iterator();
            while(iterator.hasNext())
            {
                String notificationId = iterator.next();
                if(unsubscribeFromNotifications(notificationId))
                {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Returns true only when a DELETE was queued now. With no saved token or no oid it does
     * nothing and returns false. When offline it queues the oid for later and also returns false.
     */
    public static boolean unsubscribeFromNotifications(String eventOid)
    {
        boolean requestQueued = false;
        String deviceToken = AppSetting.settingValueForName("apid");
        
        if(!StringUtility.isNullOrEmpty(deviceToken) && !StringUtility.isNullOrEmpty(eventOid))
        {
            if(!NetworkAvailabilityCheck.isNetworkAvailable())
            {
                synchronized(lock)
                {
                    unsubscribeQueue.add(eventOid);
                }
                
                if(DEBUG)
                {
                    CCLogger.log(TAG, "unsubscribeFromNotifications", String.format("Network unavailable, unsubscribing event %s from notifications later", eventOid));
                }
            }
            else
            {
                NotificationSyncHelper.unsubscribeFromNotificationsWithoutQueueing(eventOid);
                requestQueued = true;
            }
        }
        
        return requestQueued;
    }
    
    public static void unsubscribeFromNotificationsWithoutQueueing(final String eventOid)
    {
        String deviceToken = AppSetting.settingValueForName("apid");
        // The platform follows the current push setting and is upper-cased for the query, e.g.
        // ANDROID or GENERIC, whereas the subscribe body sends it in lower case.
        String platform = isPushEnabled() ? "android":"generic"; 
        
        // The URL carries the saved token in its path and the resource fields in its query, e.g.
        // <endpoint>/<token>?resource_oid=<oid>&resource_type=Event&format=js&platform=GENERIC&app_oid=<app
        // oid>.
        CompassUriBuilder uriBuilder = NotificationSyncHelper.buildUnsubscribeNotificationUri(deviceToken, eventOid, "Event");
        uriBuilder.appendQueryParameter("platform", platform.toUpperCase(Locale.US));
        uriBuilder.appendQueryParameter("app_oid", CompassUriBuilder.getAppOid());
        
        // The ident comes from the current User only and is added only when it is non-empty.
        String ident = User.getInstance().getIdent();
        
        if (!TextUtils.isEmpty(ident))
        {
            uriBuilder.appendQueryParameter("ident", ident);
        }
        
        Response.Listener<String> successListener = new Response.Listener<String>()
        {
            @Override
            public void onResponse(String response)
            {
                if(DEBUG)
                {
                    CCLogger.log(TAG, "unsubscribeFromNotifications", String.format("delegate.didFinishRequest: response=%s", response));
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                CCLogger.error(TAG, "unsubscribeFromNotifications", String.format("delegate.didFinishWithError: Error error = %s", error));
                synchronized(lock)
                {
                    unsubscribeQueue.add(eventOid); // unsubscribe fails due to error, add back to queue for later
                }
            }
        };
        
        Request<?> unsubscribeRequest = new NetworkQueue.CCStringRequest(Method.DELETE, uriBuilder.build().toString(), successListener, errorListener);
        NetworkQueue.getInstance().addToRequestQueue(unsubscribeRequest);
        if(DEBUG)
        {
            CCLogger.log(TAG, "unsubscribeFromNotifications", String.format("eventOid = %s, url = %s", eventOid, uriBuilder.toString()));
        }
    }

    protected static CompassUriBuilder buildSubscribeNotificationUri(String deviceToken, String eventOid, String resourceType)
    {
        return buildNotificationUri(deviceToken, eventOid, resourceType, true);
    }
    
    protected static CompassUriBuilder buildUnsubscribeNotificationUri(String deviceToken, String eventOid, String resourceType)
    {
        return buildNotificationUri(deviceToken, eventOid, resourceType, false);
    }
    
    /**
     * Subscribe URLs carry the token in the device_token query parameter, while unsubscribe URLs
     * append it as a path segment. appendEncodedPath adds the token as given, without
     * percent-encoding.
     */
    private static CompassUriBuilder buildNotificationUri(String deviceToken, String eventOid, String resourceType, boolean subscribe)
    {
        CompassUriBuilder uriBuilder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_PUSH_NOTIFICATIONS);
        if (subscribe)
        {
            uriBuilder.appendQueryParameter("device_token", deviceToken);
        }
        else
            uriBuilder.appendEncodedPath(deviceToken);
        
        uriBuilder.appendQueryParameter("resource_oid", eventOid);
        uriBuilder.appendQueryParameter("resource_type", resourceType);
        uriBuilder.appendQueryParameter("format", "js");
        return uriBuilder;
    }
}
