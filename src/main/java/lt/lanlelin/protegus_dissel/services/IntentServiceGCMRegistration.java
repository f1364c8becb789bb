/*
 * Keeps the push token in UserSettings and sends it to the backend, driven by the action of each
 * intent. Registering first moves the current token into the old-token slot, then asks Firebase
 * for a new one and stores it; sending posts the current and old tokens and, on success, marks the
 * token as sent. The token-sent flag is cleared at the start of every registration, so only a
 * successful send after it sets it again.
 */
package lt.lanlelin.protegus_dissel.services;

import android.app.IntentService;
import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceId;

import lt.lanlelin.protegus_dissel.AppContext;
import lt.lanlelin.protegus_dissel.R;
import lt.lanlelin.protegus_dissel.UserSettings;
import lt.lanlelin.protegus_dissel.api.PushTokenApiFactory;
import lt.lanlelin.protegus_dissel.layout.AppLogger;
import lt.lanlelin.protegus_dissel.objects.simplejsonobjects.UpdatePushTokenResult;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Handles all the GCM (push) token related operations.
 * Token received from the Google API is stored into a persistent storage.
 * If current user is already logged in, token is then passed to server.
 *
 */

public class IntentServiceGCMRegistration extends IntentService {

    public IntentServiceGCMRegistration() {
        super("IntentServiceGCMRegistration");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            try {
                final String action = intent.getAction();

                // An intent without an action is logged and dropped, since switching on a null
                // string would throw.
                if (action == null) {
                    AppLogger.log(false, "GCMRegistration", "Action is null");
                    return;
                }

                switch (action) {
                    case "action_register_to_gcm":
                        registerGcm(false);
                        break;

                    case "action_register_to_gcm_and_send_token":
                        registerGcm(true);
                        break;

                    case "action_send_token":
                        // Sends whatever token is already stored, paired with the stored old
                        // token, without asking Firebase for a new one.
                        sendToken(UserSettings.getInstance().getOldDeviceRegistrationId());
                        break;

                    default:

                        break;
                }

            } catch (Exception e) {
                AppLogger.log(false, "GCMRegistration", e.getMessage());
            }
        }
    }

    /**
     * Handles the registration to GCM service
     *
     * @param also_send should the token also be sent to server?
     */
    private void registerGcm(boolean also_send) {
        // Cleared first, so a failed or skipped send leaves the token marked as not sent.
        UserSettings.getInstance().setGcmTokenSent(false);

        String token;

        // Must run before the new token is stored, otherwise the previous token would be
        // overwritten instead of moved to the old slot.
        persistToken();

        try {

            FirebaseInstanceId instanceID = FirebaseInstanceId.getInstance();

            // get a token for the configured sender id
            token = instanceID.getToken(getString(R.string.gcm_sender_id), "FCM");
            AppLogger.log(false, "GCMRegistration", "GCM Registration Token: " + token);
            UserSettings.getInstance().setDeviceRegistrationId(token);

            // Only sent when asked for and a user is logged in; otherwise the token waits in
            // UserSettings for a later action_send_token.
            if (also_send && AppContext.getInstance().getLoggedIn()) {
                sendToken(UserSettings.getInstance().getOldDeviceRegistrationId());
            }

        } catch (Exception e) {
            AppLogger.log(false, "GCMRegistration", "Failed to complete token refresh " + e.getCause());
            token = "";
        }

        // Runs on both paths: after success it stores the fetched token again, after a failure it
        // stores the empty string, so a failed refresh leaves no earlier token as current.
        UserSettings.getInstance().setDeviceRegistrationId(token);
    }

    /**
     * Sends the token to server
     */
    private void sendToken(String old_token) {

        try {
            AppLogger.log(false, "GCMRegistration", "Send FCM token [Param1:" + UserSettings.getInstance().getDeviceRegistrationId() + "] [Param2:" + old_token + "]");
            // Blocking call, which IntentService allows because onHandleIntent runs on its worker
            // thread.
            Call<UpdatePushTokenResult> call = PushTokenApiFactory.getApi().updatePushToken(UserSettings.getInstance().getDeviceRegistrationId(), old_token);
            Response<UpdatePushTokenResult> response = call.execute();
            if (response.isSuccess()) {

                UpdatePushTokenResult result = response.body();
                if (result != null) {
                    AppLogger.log(false, "GCMRegistration", "status "+ result.isSuccess());
                    // Only a reply whose own success flag is true marks the token as sent; an HTTP
                    // success with a false flag changes nothing.
                    if (result.isSuccess()) {
                        UserSettings.getInstance().setGcmTokenSent(true);
                        UserSettings.getInstance().setOldDeviceRegistrationId(old_token);
                    }
                }
            } else {
                AppLogger.log(false, "GCMRegistration", response.errorBody().toString());
            }

        } catch (Exception e) {
            AppLogger.log(false, "GCMRegistration", e.toString());
        }
    }

    /**
     * Store the current token as the old token in persistent storage
     */
    private void persistToken() {
        String oldToken = UserSettings.getInstance().getDeviceRegistrationId();
        // An empty current token is not copied, so the old-token slot keeps its earlier value.
        if (!oldToken.isEmpty()) {
            UserSettings.getInstance().setOldDeviceRegistrationId(oldToken);
        }
    }
}
