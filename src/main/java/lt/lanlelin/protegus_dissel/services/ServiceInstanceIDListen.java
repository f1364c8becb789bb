/*
 * Reacts to Firebase token refreshes by starting IntentServiceGCMRegistration with the action
 * action_register_to_gcm_and_send_token. It does so only when a registration id is already stored
 * in UserSettings. On API 26 and above it starts the service only while the app process is
 * foreground or visible, as reported by isAppInForeground.
 */
package lt.lanlelin.protegus_dissel.services;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Intent;
import android.os.Build;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import lt.lanlelin.protegus_dissel.UserSettings;
import lt.lanlelin.protegus_dissel.layout.AppLogger;

public class ServiceInstanceIDListen extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
        FirebaseInstanceId.getInstance().getToken();

        try {
            // An empty stored registration id means the device never registered, so there is
            // nothing to refresh. Exceptions from the settings or from startService are only
            // logged.
            if (!UserSettings.getInstance().getDeviceRegistrationId().equals("")) {
                Intent registrationIntent = new Intent(this, IntentServiceGCMRegistration.class);
                registrationIntent.setAction("action_register_to_gcm_and_send_token");

                // From API 26 background apps may not start services this way, so while the app is
                // in the background the refresh is skipped.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || isAppInForeground())
                    startService(registrationIntent);
            }
        }
        catch (Exception error){
            AppLogger.log(false, "ServiceInstanceIDListen", error.getMessage());
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public boolean isAppInForeground() {
        ActivityManager.RunningAppProcessInfo appProcess = new ActivityManager.RunningAppProcessInfo();
        // getMyMemoryState fills in the importance of the calling process, which is then compared
        // with foreground and visible.
        ActivityManager.getMyMemoryState(appProcess);
        return appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND ||
                appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE;
    }
}
