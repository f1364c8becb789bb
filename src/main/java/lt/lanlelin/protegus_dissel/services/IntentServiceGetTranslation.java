/*
 * Pulls a fixed set of UI strings from the backend and stores each one in UserSettings under its
 * own key. The reply's translations field is JSON text mapping each requested key to its text;
 * every key is read from it in order and saved as a preference. Failures, whether a negative
 * reply, an HTTP error or an exception, are only logged, and nothing is sent back to the caller.
 */
package lt.lanlelin.protegus_dissel.services;

import android.app.IntentService;
import android.content.Intent;

import lt.lanlelin.protegus_dissel.UserSettings;
import lt.lanlelin.protegus_dissel.api.BackendApiFactory;
import lt.lanlelin.protegus_dissel.layout.AppLogger;
import lt.lanlelin.protegus_dissel.objects.simplejsonobjects.TranslationResult;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Fetches translations from the server and stores them
 *
 */

public class IntentServiceGetTranslation extends IntentService {

    /**
     * Fetches the translations for the keys below and saves them
     */
    private void fetchTranslations() {

        // Adding a key here is enough to fetch and save it, as long as the server returns it; a
        // key absent from the reply throws in getString and stops saving the keys after it.
        String[] keys = new String[] {
                "settings.noConnection",
                "general.download.started",
                "general.download.finished",
                "mobileapp.errors.shortcutNotAvailable",
                "mobileapp.statuses.loadingSwitches",
                "mobileapp.titles.switchWidgetConfigurationHeader",
                "mobileapp.buttons.addWidget",
                "mobileapp.errors.switchListFailed",
                "mobileapp.buttons.logIn",
                "mobileapp.errors.notLoggedIn",
                "mobileapp.statuses.noSwitchesFound",
                "mobileapp.errors.connectionErrorTryAgain"
        };

        Call<TranslationResult> call = BackendApiFactory.getApi().getTranslation(keys);

        try {
            Response<TranslationResult> response = call.execute();
            String err = "";
            if (response.isSuccess()) {
                TranslationResult result = response.body();
                if (result.isSuccess()) {

                    JSONObject obj = new JSONObject(result.getTranslations());

                    for (int i = 0; i < keys.length; i++) {
                        String key = keys[i];
                        String value = obj.getString(key);

                        UserSettings.getInstance().savePreference(key, value);
                    }
                    // Returning here skips the error log below, which runs only when err has been
                    // set.
                    return;
                }
                else {
                    err = "Kazkodel nepavyko gauti vertimu. Atsakymas neigiamas.";
                }

            }
            else {
                err = "Nepavyko gauti vertimu: " + response.errorBody().toString();
            }

            AppLogger.log(false, "ISGetTranslations", err);
        }
        catch (Exception e) {
            AppLogger.log(false, "ISGetTranslations", e.toString());
        }
    }

    public IntentServiceGetTranslation() {
        super("IntentServiceGetTranslations");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The intent is not read, so any start of this service refreshes all keys.
        fetchTranslations();
    }
}
