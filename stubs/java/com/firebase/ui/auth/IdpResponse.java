/*
 * Stand-in for FirebaseUI Auth (com.firebase.ui.auth), which no registry serves here: the
 * response of a finished sign-in, holding the signed-in account's email.
 */
package com.firebase.ui.auth;

public class IdpResponse {
    final String email;

    IdpResponse(String email) {
        this.email = email;
    }
}
