/*
 * On each bind, creates a new CustomAuthenticator and returns its binder, exposing it to the
 * account framework.
 */
package com.BririNia.DscAndroid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class AuthenticatorService extends Service {

    public AuthenticatorService() { }

    @Override
    public IBinder onBind(Intent intent) {
        CustomAuthenticator customAuthenticator = new CustomAuthenticator(this);
        return customAuthenticator.getIBinder();
    }
}
