/*
 * Wraps one private SharedPreferences file named app_preferences, with a typed getter or setter
 * for each key. String setters go through put. Writes use apply, so they reach memory at once and
 * disk in the background, and another AppPreferences in the same process sees them right away.
 */
package com.quamelia.storage;

import android.content.Context;
import android.content.SharedPreferences;

/** The app's settings and the member's credentials, kept in SharedPreferences. */
public class AppPreferences {

    private final SharedPreferences prefs;

    public AppPreferences(Context context) {
        prefs = context.getSharedPreferences("app_preferences", Context.MODE_PRIVATE);
    }

    private void put(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public void setClientUpdatesApp(String value) {
        put("clientUpdatesApp", value);
    }

    public String getClientUpdatesApp() {
        // Defaults to N when the flag was never stored.
        return prefs.getString("clientUpdatesApp", "N");
    }

    public void setIconColor(String value) {
        put("iconColor", value);
    }

    public void setAppVersion(String value) {
        put("appVersion", value);
    }

    public String getRegId() {
        return prefs.getString("regId", "");
    }

    public String getEtag(String resource) {
        // One key per resource, such as etag_home.plist. It is null when nothing is stored, and a
        // null etag given to getHomePlist sends no If-None-Match.
        return prefs.getString("etag_" + resource, null);
    }

    public void setEtag(String resource, String value) {
        put("etag_" + resource, value);
    }

    public void setupDone() {
        prefs.edit().putBoolean("setupDone", true).apply();
    }

    public String getUsername() {
        return prefs.getString("username", null);
    }

    public String getPassword() {
        return prefs.getString("password", null);
    }

    public void updateUsernamePassword(String username, String password) {
        // Both keys go in one edit, so the pair is applied together.
        prefs.edit().putString("username", username).putString("password", password).apply();
    }

    public String getSID() {
        // An empty string, not null, when no session id is stored.
        return prefs.getString("sid", "");
    }

    public void setSID(String value) {
        put("sid", value);
    }

    public void updateSecurityLevel(String value) {
        put("securityLevel", value);
    }

    public String getEmergencyContactNumber() {
        return prefs.getString("emergencyContactNumber", null);
    }

    public void setEmergencyContactNumber(String value) {
        put("emergencyContactNumber", value);
    }
}
