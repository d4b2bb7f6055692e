/*
 * Stand-in for FirebaseUI Auth (com.firebase.ui.auth), which no registry serves here, and no
 * sign-in service is rebuilt: the sign-in screen is the system account chooser, offering the
 * device's accounts of the requested providers (Google: "com.google"). A chosen account finishes
 * with RESULT_OK and its name in AccountManager.KEY_ACCOUNT_NAME; when nothing is chosen it
 * finishes with RESULT_CANCELED.
 */
package com.firebase.ui.auth;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

public class SignInActivity extends Activity {
    private static final int CHOOSE_ACCOUNT = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            return;
        }
        ArrayList<String> providers = getIntent().getStringArrayListExtra(AuthUI.EXTRA_PROVIDERS);
        if (providers == null || !providers.contains(AuthUI.GOOGLE_PROVIDER)) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        Intent chooser = AccountManager.newChooseAccountIntent(null, null, new String[]{"com.google"}, null, null, null, null);
        startActivityForResult(chooser, CHOOSE_ACCOUNT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != CHOOSE_ACCOUNT) {
            return;
        }
        String account = data != null ? data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME) : null;
        if (resultCode == RESULT_OK && account != null) {
            setResult(RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, account));
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
