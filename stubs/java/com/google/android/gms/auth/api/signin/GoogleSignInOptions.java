// Stand-in for Google Sign-In's GoogleSignInOptions (play-services-auth). The stand-in sign-in
// always gives an id token and a server auth code, so the options hold nothing.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions {

    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions();

    public static final class Builder {

        /**
         * Each builder step ignores its argument and build returns empty options, whereas in the
         * library requestIdToken and requestServerAuthCode decide whether the account carries
         * those values.
         */
        public Builder(GoogleSignInOptions options) {
        }

        public Builder requestEmail() {
            return this;
        }

        public Builder requestIdToken(String serverClientId) {
            return this;
        }

        public Builder requestServerAuthCode(String serverClientId) {
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions();
        }
    }
}
