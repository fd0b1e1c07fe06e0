/*
 * Application subclass whose startup adds nothing to the default onCreate.
 */
package com.BririNia.DscAndroid;

import android.app.Application;

public class GlobalApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
