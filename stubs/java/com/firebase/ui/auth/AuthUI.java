/*
 * Stand-in for FirebaseUI Auth (com.firebase.ui.auth), which no registry serves here, and no
 * sign-in service is rebuilt. Only what the app calls: signOut forgets the signed-in user, and the
 * sign-in intent builder makes the intent that FirebaseAuthUIActivityResultContract starts
 * (SignInActivity), carrying the offered providers.
 */
package com.firebase.ui.auth;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.FirebaseAuth;

import java.util.ArrayList;
import java.util.List;

public class AuthUI {
    static final String EXTRA_PROVIDERS = "com.firebase.ui.auth.providers";
    static final String GOOGLE_PROVIDER = "google.com";

    private static AuthUI instance;

    private AuthUI() {
    }

    public static synchronized AuthUI getInstance() {
        if (instance == null) {
            instance = new AuthUI();
        }
        return instance;
    }

    /**
     * Forgets the signed-in user; the returned task is already complete.
     */
    public Task<Void> signOut(Context context) {
        FirebaseAuth.getInstance().updateCurrentUser(null);
        return Tasks.forResult(null);
    }

    public SignInIntentBuilder createSignInIntentBuilder() {
        return new SignInIntentBuilder();
    }

    public static class IdpConfig {
        final String providerId;

        IdpConfig(String providerId) {
            this.providerId = providerId;
        }

        public static class GoogleBuilder {
            public GoogleBuilder() {
            }

            public IdpConfig build() {
                return new IdpConfig(GOOGLE_PROVIDER);
            }
        }
    }

    public class SignInIntentBuilder {
        private List<IdpConfig> providers = new ArrayList<>();

        SignInIntentBuilder() {
        }

        public SignInIntentBuilder setAvailableProviders(List<IdpConfig> providers) {
            this.providers = providers;
            return this;
        }

        /**
         * The sign-in intent with the offered provider ids; the contract points it at
         * SignInActivity when it starts it.
         */
        public Intent build() {
            ArrayList<String> ids = new ArrayList<>();
            for (IdpConfig provider : providers) {
                ids.add(provider.providerId);
            }
            return new Intent().putStringArrayListExtra(EXTRA_PROVIDERS, ids);
        }
    }
}
