/*
 * An unbound Android service whose only work is to register for notifications of the downloaded
 * events each time it is started.
 */
package com.pelnenix.bearing.client.notifications.push;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.pelnenix.bearing.client.notifications.NotificationSyncHelper;

/**
 * Runs while push notifications are on. On start it subscribes every downloaded event. The push
 * provider that delivers the messages is not part of this program.
 */
public class PushNotificationService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread, once per start request.
        NotificationSyncHelper.registerForEventNotifications();
        // If the system kills the service, it is not recreated until something starts it again.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
