/*
 * Checks the account authenticator that this package registers for AccountManager's authenticator
 * intent: the resolved service must be AuthenticatorService with R.xml.authenticator as its
 * metadata. The test then binds that service directly and calls addAccount through its binder
 * interface. It expects an error instead of a result bundle, and no account on the device
 * afterwards.
 */
package com.BririNia.DscAndroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AuthenticatorServiceTest {

    @Test
    public void boundAuthenticatorAddsNoAccount() throws Exception {
        // setPackage limits resolution to this package's own services, so an authenticator from
        // another app can't be the one found.
        Intent bind = new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT).setPackage("com.BririNia.DscAndroid");
        ServiceInfo registered = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveService(bind, PackageManager.GET_META_DATA).serviceInfo;
        assertEquals(AuthenticatorService.class.getName(), registered.name);
        // The metadata key is the same string as the intent action, which is the name the platform
        // reads the authenticator XML under.
        assertEquals(R.xml.authenticator, registered.metaData.getInt(AccountManager.ACTION_AUTHENTICATOR_INTENT));

        // The account system holds ACCOUNT_MANAGER, which the binder asks of its caller.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCOUNT_MANAGER);
        // asInterface on a local binder returns the local object, so the calls below run in this
        // thread and the arrays are filled before the assertions read them.
        IAccountAuthenticator authenticator = IAccountAuthenticator.Stub.asInterface(
                Robolectric.setupService(AuthenticatorService.class).onBind(bind));

        // One-element arrays let the anonymous callback store values that the test reads
        // afterwards.
        Bundle[] result = new Bundle[1];
        int[] error = new int[1];
        authenticator.addAccount(new IAccountAuthenticatorResponse.Stub() {
            @Override
            public void onResult(Bundle value) {
                result[0] = value;
            }

            @Override
            public void onRequestContinued() { }

            @Override
            public void onError(int errorCode, String errorMessage) {
                error[0] = errorCode;
            }
        }, "com.BririNia.DscAndroid", null, null, new Bundle());

        assertNull(result[0]);
        // The error comes back through onError, and the third assertion shows the call added no
        // account.
        assertEquals(AccountManager.ERROR_CODE_INVALID_RESPONSE, error[0]);
        assertEquals(0, AccountManager.get(RuntimeEnvironment.getApplication()).getAccounts().length);
    }
}
