// Stand-in for Firebase's FirebaseMessagingService, which no registry here serves; its server is
// not here either. A plain Service whose callbacks do nothing of their own: the app's subclass
// overrides them, and a message is handed to onMessageReceived directly.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }
}
