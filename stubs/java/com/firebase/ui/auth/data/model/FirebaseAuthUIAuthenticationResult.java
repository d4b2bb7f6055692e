/*
 * Stand-in for FirebaseUI Auth (com.firebase.ui.auth), which no registry serves here: the result
 * of the sign-in activity, its result code and the sign-in response (null when none came back).
 */
package com.firebase.ui.auth.data.model;

import com.firebase.ui.auth.IdpResponse;

public class FirebaseAuthUIAuthenticationResult {
    private final int resultCode;
    private final IdpResponse idpResponse;

    public FirebaseAuthUIAuthenticationResult(int resultCode, IdpResponse idpResponse) {
        this.resultCode = resultCode;
        this.idpResponse = idpResponse;
    }

    public IdpResponse getIdpResponse() {
        return idpResponse;
    }

    public int getResultCode() {
        return resultCode;
    }
}
