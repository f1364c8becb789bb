/*
 * Fetches the switch list from the backend and hands it back through a local broadcast with action
 * lt.protegus_dissel.SWITCH_LIST. A successful reply carries the raw switch text in the extra
 * list; an unsuccessful one carries error_not_logged_in with the server's login flag instead. HTTP
 * errors and exceptions send no broadcast, so receivers get no reply in those cases.
 */
package lt.lanlelin.protegus_dissel.services;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import lt.lanlelin.protegus_dissel.api.BackendApiFactory;
import lt.lanlelin.protegus_dissel.objects.simplejsonobjects.GetSwitchListResult;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Retrieves a switch list
 *
 */

public class IntentServiceGetSwitchList extends IntentService {

    /**
     * Logs debug message
     * @param msg debug message
     */
    private void log(String msg) {
        Log.d("GET_SWITCH_LIST", msg);
    }

    public IntentServiceGetSwitchList() {
        super("IntentServiceGetSwitchList");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            log("Begin");

            // Executed synchronously below, which is allowed because onHandleIntent runs off the
            // main thread.
            Call<GetSwitchListResult> call = BackendApiFactory.getApi().getSwitchList();
            try {
                Response<GetSwitchListResult> response = call.execute();
                if (response.isSuccess()) {
                    log("Switches received.");

                    GetSwitchListResult result = response.body();

                    Intent finishIntent;
                    if (result.isSuccess()) {
                        log("Is a success");
                        finishIntent = new Intent("lt.protegus_dissel.SWITCH_LIST").putExtra("list", result.getSwitches());
                        LocalBroadcastManager.getInstance(this).sendBroadcast(finishIntent);
                    } else {
                        log("Is a failure");
                        // Receivers tell the two cases apart by which extra is present; the value
                        // is the server's login flag, so false points to a logged-out user.
                        finishIntent = new Intent("lt.protegus_dissel.SWITCH_LIST").putExtra("error_not_logged_in", result.getLoggedIn());
                        LocalBroadcastManager.getInstance(this).sendBroadcast(finishIntent);
                    }
                }
            }
            catch (Exception e) {
                Log.d("GET_SWITCH_LIST", String.valueOf(e.getMessage()));
            }
        }
    }
}
