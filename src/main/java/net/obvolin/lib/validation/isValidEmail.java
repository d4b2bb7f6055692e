package net.obvolin.lib.validation;

import android.text.TextUtils;
import android.util.Patterns;

public class isValidEmail {
    public boolean doIt(String email){
        // Null or empty input returns false before any matching; otherwise the whole string must
        // match the platform email pattern.
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches() ? true : false;
    }
}
