// Stand-in for Firebase's FirebaseMessagingService: Firebase is not served by the package registry.
// A plain Service: nothing binds to it, and onMessageReceived is where a subclass handles a message
// (a test delivers one by calling it with a RemoteMessage).
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }
}
