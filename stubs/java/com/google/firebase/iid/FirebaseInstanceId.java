// Stand-in for Firebase's FirebaseInstanceId (firebase-iid): this device's push token, made once
// at random and kept for the life of the process.
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    /**
     * A new random token is made at each process start; the library keeps its token across
     * restarts.
     */
    private final String token = UUID.randomUUID().toString();

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public String getToken() {
        return token;
    }

    public String getToken(String senderId, String scope) {
        // The sender and scope are ignored; the library issues a token per sender and scope.
        return token;
    }
}
