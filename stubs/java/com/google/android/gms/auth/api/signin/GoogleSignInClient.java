// Stand-in for Google Sign-In's GoogleSignInClient (play-services-auth). The sign-in screen itself
// belongs to the host: the intent names it, and its result comes back to the caller.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.tasks.Task;

public class GoogleSignInClient {

    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    public Intent getSignInIntent() {
        return new Intent(ACTION_SIGN_IN).setPackage("com.google.android.gms");
    }

    public Task<Void> signOut() {
        GoogleSignIn.signedIn = null;
        // Clears the account and returns a task that is already complete; the library's signOut
        // finishes asynchronously.
        return new Task<>(null, null);
    }
}
