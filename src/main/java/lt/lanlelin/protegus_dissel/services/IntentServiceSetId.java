/*
 * Registers this device with the backend by sending its ANDROID_ID together with a small list of
 * key:value capability strings. The reply and any failure are ignored, so callers get no result.
 */
package lt.lanlelin.protegus_dissel.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import lt.lanlelin.protegus_dissel.api.BackendApiFactory;
import lt.lanlelin.protegus_dissel.objects.simplejsonobjects.SetIdResult;

import retrofit2.Call;

/**
 * Sends the device id and the device's capabilities to the server.
 *
 */

public class IntentServiceSetId extends IntentService {

    public IntentServiceSetId() {
        super("IntentServiceSetId");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {

            String dev_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            String[] options = new String[2];

            // App shortcuts need API level 25 (N_MR1) or higher, so older devices report shortcuts
            // as not supported.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                options[0] = "shortcuts_supported:yes";
            } else {
                options[0] = "shortcuts_supported:no";
            }

            options[1] = "device_type:android";

            Call<SetIdResult> call = BackendApiFactory.getApi().setId(dev_id, options);

            try {
                // Executed only for its effect on the server; the success flag is discarded.
                call.execute().isSuccess();
            }
            catch (Exception e) {
                // ignored
            }



        }
    }
}
