/*
 * Turns each incoming Firebase Cloud Messaging message into a system notification; tapping it
 * reopens MainActivity. The title and body come from the message's notification payload. If a
 * message lacks that payload, getNotification() returns null, the builder call throws, and the
 * catch only logs it, so nothing is shown. Every notification uses one channel and the fixed id 1,
 * so a newer one replaces the one shown before.
 */
package com.BririNia.DscAndroid;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class FirebaseManager extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(@NonNull RemoteMessage message) {
        super.onMessageReceived(message);

        try {
            Log.d("DWG/Firebase", "onMessageReceived: " + message);

            Intent intent = new Intent(this, MainActivity.class);
            // CLEAR_TOP closes any activities above an existing MainActivity so it comes forward
            // instead of being stacked again.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // FLAG_ONE_SHOT makes this pending intent usable for a single launch only.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);

            String channelId = "DSC_channel_id";
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId)
                    .setSmallIcon(R.drawable.dsc_notification_icon_72x72)
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.dsc_notification_icon_72x72color))
                    .setContentTitle(message.getNotification().getTitle())
                    .setContentText(message.getNotification().getBody())
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent);

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // The channel is created on every message; creating a channel whose id already exists
            // does not add a second one.
            notificationManager.createNotificationChannel(new NotificationChannel(channelId, "Default Channel", NotificationManager.IMPORTANCE_DEFAULT));
            notificationManager.notify(1, notificationBuilder.build());
        } catch (Exception e) {
            Log.d("DWG/Firebase", "Error: " + e);
        }
    }

    @Override
    public void onNewToken(@NonNull String token) {
        super.onNewToken(token);
    }

}
