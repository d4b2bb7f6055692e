/*
 * Wraps one private SharedPreferences file, named after the calling activity's package, behind one
 * shared, lazily created instance. setContext must run before any read or write, because
 * getPreferences needs both the context and PREF_NAME that only it sets. String, boolean and
 * integer writes commit synchronously, while deleteKey applies in the background.
 */
package net.obvolin.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class Settings {

    private static Settings instance;
    Context context;

    public static Settings getInstance() {
        if (instance == null) {
            instance = new Settings();
        }

        return instance;
    }

    public void setContext(Activity activity) {
        // The application context is kept instead of the activity, so the shared instance does not
        // hold on to an activity.
        this.context = activity.getApplicationContext();
        PREF_NAME = activity.getPackageName();
    }

    public String PREF_NAME;
    public static final int MODE = Activity.MODE_PRIVATE;

    public void writeString(String key, String value) {
        getEditor().putString(key, value).commit();
    }

    public void writeBoolen(String key, Boolean value) {
        getEditor().putBoolean(key, value).commit();
    }

    public void deleteKey(String key) {
        getEditor().remove(key).apply();
    }

    public String getString(String key, String defaultVAlue) {
        return getPreferences().getString(key, defaultVAlue);
    }

    public Boolean getBoolen(String key, Boolean defaultVAlue) {
        return getPreferences().getBoolean(key, defaultVAlue);
    }

    /**
     * The stored int comes back boxed; getInt throws ClassCastException if the key holds another
     * type.
     */
    public Integer getInteger(String key, int defaultVAlue) {
        return getPreferences().getInt(key, defaultVAlue);
    }

    public void writeInteger(String key, int value) {
        getEditor().putInt(key, value).commit();
    }

    public boolean exist(String key) {
        if (getPreferences().contains(key)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Each call builds a fresh Editor, so each write method commits only its own single change.
     */
    public SharedPreferences.Editor getEditor() {
        return getPreferences().edit();
    }

    public SharedPreferences getPreferences() {
        return context.getSharedPreferences(PREF_NAME, MODE);
    }

}
