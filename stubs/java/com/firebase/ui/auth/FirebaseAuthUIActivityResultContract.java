/*
 * Stand-in for FirebaseUI Auth (com.firebase.ui.auth), which no registry serves here, and no
 * sign-in service is rebuilt: the contract starts the sign-in intent in SignInActivity and turns
 * its activity result into the result code and the signed-in account's email (the extra
 * AccountManager.KEY_ACCOUNT_NAME, as the system account chooser returns it). A RESULT_OK with an
 * account records that user, which FirebaseAuth.getInstance().getCurrentUser() then reports; a
 * RESULT_OK without an account counts as cancelled.
 */
package com.firebase.ui.auth;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.activity.result.contract.ActivityResultContract;

import com.firebase.ui.auth.data.model.FirebaseAuthUIAuthenticationResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

public class FirebaseAuthUIActivityResultContract extends ActivityResultContract<Intent, FirebaseAuthUIAuthenticationResult> {
    @Override
    public Intent createIntent(Context context, Intent input) {
        return new Intent(input).setClass(context, SignInActivity.class);
    }

    @Override
    public FirebaseAuthUIAuthenticationResult parseResult(int resultCode, Intent intent) {
        String email = intent != null ? intent.getStringExtra(AccountManager.KEY_ACCOUNT_NAME) : null;
        if (email == null || email.isEmpty()) {
            return new FirebaseAuthUIAuthenticationResult(resultCode == Activity.RESULT_OK ? Activity.RESULT_CANCELED : resultCode, null);
        }
        if (resultCode == Activity.RESULT_OK) {
            FirebaseAuth.getInstance().updateCurrentUser(new FirebaseUser(email));
        }
        return new FirebaseAuthUIAuthenticationResult(resultCode, new IdpResponse(email));
    }
}
