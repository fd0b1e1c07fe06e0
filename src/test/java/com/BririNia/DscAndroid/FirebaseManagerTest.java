/*
 * Hands messages straight to FirebaseManager's onMessageReceived, since the stubbed service gets
 * nothing from a server, and reads back what Robolectric's NotificationManager shadow recorded.
 */
package com.BririNia.DscAndroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FirebaseManagerTest {

    private static RemoteMessage message(Bundle notification) {
        Bundle bundle = new Bundle();
        // The stubbed RemoteMessage reads its notification part from this nested bundle; a null
        // bundle gives a message with no notification.
        bundle.putBundle("notification", notification);
        return new RemoteMessage(bundle);
    }

    @Test
    public void messagePostsANotificationThatOpensMainActivity() {
        FirebaseManager service = Robolectric.setupService(FirebaseManager.class);
        Bundle part = new Bundle();
        part.putString("title", "Daily bonus");
        part.putString("body", "Your gems are waiting");
        service.onMessageReceived(message(part));

        NotificationManager manager = service.getSystemService(NotificationManager.class);
        // Exactly one notification is posted per message.
        assertEquals(1, shadowOf(manager).size());
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("DSC_channel_id", notification.getChannelId());
        assertEquals("Daily bonus", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your gems are waiting", notification.extras.getString(Notification.EXTRA_TEXT));
        assertNotNull(notification.getLargeIcon());
        // The pending intent saved by the shadow targets MainActivity, so tapping the notification
        // opens the app.
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void messageWithoutNotificationPostsNothing() {
        FirebaseManager service = Robolectric.setupService(FirebaseManager.class);
        // With no notification part, nothing at all is posted.
        service.onMessageReceived(message(null));

        assertTrue(shadowOf(service.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
    }
}
