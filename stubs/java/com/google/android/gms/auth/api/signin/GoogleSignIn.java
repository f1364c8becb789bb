// Stand-in for Google Sign-In's GoogleSignIn (play-services-auth). The sign-in screen's result
// intent carries the account in the extras EXTRA_ID_TOKEN and EXTRA_SERVER_AUTH_CODE; without
// them (or without an intent) the user cancelled.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public class GoogleSignIn {

    public static final String EXTRA_ID_TOKEN = "id_token";
    public static final String EXTRA_SERVER_AUTH_CODE = "server_auth_code";

    static GoogleSignInAccount signedIn;

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        // The context and options are ignored and a new client is returned, whereas the library's
        // client is configured by the options.
        return new GoogleSignInClient();
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null || !data.hasExtra(EXTRA_ID_TOKEN) || !data.hasExtra(EXTRA_SERVER_AUTH_CODE)) {
            // This ApiException carries only a message, not the status code the library's
            // exception reports for a failed sign-in.
            return new Task<>(null, new ApiException("Sign-in cancelled"));
        }
        signedIn = new GoogleSignInAccount(data.getStringExtra(EXTRA_ID_TOKEN), data.getStringExtra(EXTRA_SERVER_AUTH_CODE));
        return new Task<>(signedIn, null);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        // The context is ignored and the account lives only in a static field, whereas the library
        // keeps it in storage across restarts.
        return signedIn;
    }
}
