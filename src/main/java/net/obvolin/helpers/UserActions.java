/*
 * Rebuilds the signed-in user from values kept in Settings: a login flag, a JSON string under
 * user_data and two token strings. It first points the shared Settings at the given activity, so
 * later Settings calls use that activity's package name. Parse problems are reported through a
 * Base dialog, and the ModelUser is returned with whatever fields were set so far.
 */
package net.obvolin.helpers;

import android.app.Activity;

import net.obvolin.R;
import net.obvolin.models.ModelUser;

import org.json.JSONObject;

public class UserActions {

    private static UserActions instance;

    public static UserActions getInstance() {
        if (instance == null) {
            instance = new UserActions();
        }
        return instance;
    }

    public ModelUser getModelUser(Activity activity) {
        JSONObject user_data = null;
        Base base = Base.getInstance();
        ModelUser modelUser = new ModelUser();
        Settings settings = Settings.getInstance();

        settings.setContext(activity);
        // Without the login flag, the model stays empty and is returned after the dialog.
        if (settings.getBoolen("user_login", false) == false) {
            base.displayExistMessageWithText(activity, activity.getString(R.string.error_unknown_action).replace("{ERROR_CODE}", "NO_USER"), R.string.g_ok);
        } else {

            try {
                // An empty or malformed string leaves user_data null, so the next block fails on
                // its first read, shows a second dialog and returns.
                user_data = new JSONObject(settings.getString("user_data", ""));
            } catch (Exception ex) {
                base.displayExistMessageWithText(activity, activity.getString(R.string.error_unknown_action).replace("{ERROR_CODE}", ex.getMessage()), R.string.g_ok);
            }

            try {
                // id, useremail and username are required, and a missing one ends the method here.
                modelUser.setMemberID(user_data.getInt("id"));
                modelUser.setEmail(user_data.getString("useremail"));
                modelUser.setUsername(user_data.getString("username"));
                modelUser.setTokenHash(settings.getString("user_token_seed", ""));
                modelUser.setToken(settings.getString("user_token", ""));

                // Phone and quality point are optional, and fall back to '' and '0'.
                try {
                    modelUser.setGsm(user_data.getString("phone_mobile"));
                } catch (Exception ex) {
                    modelUser.setGsm("");
                }

                try {
                    modelUser.setQcPoint(user_data.getString("quality_point"));
                } catch (Exception ex) {
                    modelUser.setQcPoint("0");
                }

            } catch (Exception ex) {
                base.displayExistMessageWithText(activity, activity.getString(R.string.error_unknown_action).replace("{ERROR_CODE}", ex.getMessage()), R.string.g_ok);
                return modelUser;
            }

            try {
                // optString gives '' for a missing key, so a user without avatar_url gets the
                // placeholder image; otherwise the stored name is appended to the upload folder.
                final String avatar = user_data.optString("avatar_url");
                if (avatar.equals("")) {
                    modelUser.setAvatar("https://www.appsite.example/media/images/no_avatar.png");
                } else {
                    modelUser.setAvatar("https://www.appsite.example/uploads/user_photo/" + avatar);
                }
            } catch (Exception ex) {
            }
        }

        return modelUser;
    }

}
