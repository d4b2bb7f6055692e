/*
 * Stand-in for Firebase Authentication (com.google.firebase.auth), which no registry serves here,
 * and no sign-in service is rebuilt: it keeps the user that the sign-in stand-in
 * (com.firebase.ui.auth) recorded, for this process.
 */
package com.google.firebase.auth;

public class FirebaseAuth {
    private static FirebaseAuth instance;
    private FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    /**
     * The signed-in user, or null when nobody is signed in.
     */
    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /**
     * Records the signed-in user (null signs out); called by the sign-in stand-in.
     */
    public synchronized void updateCurrentUser(FirebaseUser user) {
        currentUser = user;
    }
}
