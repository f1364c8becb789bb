/*
 * Synchronizes launcher shortcuts with the backend by sending the shortcut ids from the intent's
 * shortcuts extra together with the device's ANDROID_ID. Each shortcut id the backend returns as
 * deletable is then removed locally through ShortcutHandler, one by one. The call runs
 * synchronously on the IntentService worker thread, and every failure is only logged.
 */
package lt.lanlelin.protegus_dissel.services;

import android.app.IntentService;
import android.content.Intent;
import android.provider.Settings;
import android.util.Log;

import lt.lanlelin.protegus_dissel.ShortcutHandler;
import lt.lanlelin.protegus_dissel.api.BackendApiFactory;
import lt.lanlelin.protegus_dissel.objects.simplejsonobjects.SynchronizeShortcutsResult;

import retrofit2.Call;
import retrofit2.Response;

public class SyncShortcutsService extends IntentService {

    public SyncShortcutsService() {
        super("IntentServiceSyncShortcuts");
    }

    private void logMessage(String textToLog){
        Log.d("SYNCHRONIZE_SHORTCUTS", textToLog);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String[] shortcuts = intent.getStringArrayExtra("shortcuts");
            // ANDROID_ID tells the backend which device the shortcut list belongs to.
            String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

            Call<SynchronizeShortcutsResult> call = BackendApiFactory.getApi().syncShortcuts(shortcuts, deviceId);
            try {
                Response<SynchronizeShortcutsResult> response = call.execute();

                // A non-2xx reply is dropped without a log entry and with no change to shortcuts.
                if (response.isSuccess()){
                    logMessage("Synchronization successful on the backend.");

                    SynchronizeShortcutsResult result = response.body();
                    if (result.isSuccess()){
                        logMessage("Is a success");

                        // A new ShortcutHandler is made for each id. Nothing is removed when the
                        // backend flags a failure.
                        for (String shortcutToDelete : result.getDeletable()){

                            ShortcutHandler s = new ShortcutHandler(getApplicationContext());
                            s.removeShortcutById(shortcutToDelete);
                        }

                    }
                    else{
                        logMessage("Is a failure");
                    }

                }
            }
            catch (Exception error)
            {
                // Network, parse and removal errors end up here. Removals done before the error
                // stay done.
                Log.d("SYNCHRONIZE_SHORTCUTS", String.valueOf(error.getMessage()));
            }
        }


    }
}
