/*
 * Stand-in for Firebase Authentication (com.google.firebase.auth), which no registry serves here:
 * the signed-in user, of which the app reads the email.
 */
package com.google.firebase.auth;

public class FirebaseUser {
    private final String email;

    public FirebaseUser(String email) {
        this.email = email;
    }

    public String getEmail() {
        return email;
    }
}
