/*
 * Keeps the app's user settings in one private SharedPreferences file, reached through a single
 * shared instance. Building that instance also writes default UI strings, such as the
 * disabled-shortcut message that getStringValue later returns. The other methods read or write
 * single keys: reads fall back to "", 0 or false, and writes use apply.
 */
package lt.lanlelin.protegus_dissel;

import android.content.Context;
import android.content.SharedPreferences;

public class UserSettings {

    /**
     * Built when the class first loads, so AppContext.getInstance() must already work by the first
     * call to getInstance.
     */
    private static final UserSettings instance = new UserSettings();

    private final SharedPreferences prefs;

    public UserSettings() {
        prefs = AppContext.getInstance().getSharedPreferences("protegus_app_user", Context.MODE_PRIVATE);

        // Each construction writes these strings again, replacing any value stored under the same
        // keys, including one saved earlier through savePreference.
        SharedPreferences.Editor editor = prefs.edit();

        editor.putString("settings.noConnection", "Page not available");
        editor.putString("general.download.started", "Downloading ...");
        editor.putString("general.download.finished", "Download complete");

        // Shortcut
        editor.putString("mobileapp.errors.shortcutNotAvailable", "Delete this manually.");

        // Widget
        editor.putString("mobileapp.statuses.loadingSwitches", "Loading list of switches.");
        editor.putString("mobileapp.titles.switchWidgetConfigurationHeader", "Select the switch");
        editor.putString("mobileapp.buttons.addWidget", "Add");
        editor.putString("mobileapp.errors.switchListFailed", "Unable to retrieve the list.");
        editor.putString("mobileapp.buttons.logIn", "Log in");
        editor.putString("mobileapp.errors.notLoggedIn", "Not logged in.");
        editor.putString("mobileapp.statuses.noSwitchesFound", "No switches to chose from.");
        editor.putString("mobileapp.errors.connectionErrorTryAgain", "Connection error.");

        // apply writes to disk in the background, but reads through prefs see the new values right
        // away.
        editor.apply();
    }

    public static UserSettings getInstance() {
        return instance;
    }

    public String getDeviceRegistrationId() {
        return prefs.getString("device_registration_id", "");
    }

    public int getNotificationId() {
        return prefs.getInt("notificationId", 0);
    }

    public String getOldDeviceRegistrationId() {
        return prefs.getString("old_device_registration_id", "");
    }

    /**
     * A missing key gives "", so a label read before any string is stored comes out empty.
     */
    public String getStringValue(String key) {
        return prefs.getString(key, "");
    }

    public boolean isGcmTokenSent() {
        return prefs.getBoolean("gcm_token_sent", false);
    }

    public void setDeviceRegistrationId(String deviceRegistrationId) {
        prefs.edit().putString("device_registration_id", deviceRegistrationId).apply();
    }

    public void setGcmTokenSent(boolean sent) {
        prefs.edit().putBoolean("gcm_token_sent", sent).apply();
    }

    public void setNotificationId(int notificationId) {
        prefs.edit().putInt("notificationId", notificationId).apply();
    }

    public void setOldDeviceRegistrationId(String oldDeviceRegistrationId) {
        prefs.edit().putString("old_device_registration_id", oldDeviceRegistrationId).apply();
    }


    /**
     * A null or empty key or value is ignored, so this method can never set a setting to "".
     */
    public void savePreference(String key, String value) {
        if (key == null ||
                value == null ||
                key.contentEquals("") ||
                value.contentEquals("")) {
            return;
        }
        prefs.edit().putString(key, value).apply();
    }
}
