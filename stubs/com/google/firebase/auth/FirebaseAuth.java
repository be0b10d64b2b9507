// Stand-in for Firebase Auth's FirebaseAuth: no user until the app signs in locally.
package com.google.firebase.auth;

import java.util.UUID;

public class FirebaseAuth {

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /** Makes a local user with a random uid; it stays signed in for the life of the process. */
    public FirebaseUser signInLocally() {
        currentUser = new FirebaseUser(UUID.randomUUID().toString().replace("-", ""));
        return currentUser;
    }

    public void signOut() {
        currentUser = null;
    }
}
