/*
 * Looks up the current state of one switch and reports it back. The pgm id is taken from the
 * shortcut id in the intent, the backend is queried, and for a home-screen shortcut the shortcut
 * is redrawn through ShortcutHandler before the result goes out as a local broadcast with action
 * lt.protegus_dissel.BROADCAST. Every broadcast carries widget_id and shortcut_id so receivers can
 * match it, and failures are flagged with connection_error or request_error.
 */
package lt.lanlelin.protegus_dissel.services;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import lt.lanlelin.protegus_dissel.ShortcutHandler;
import lt.lanlelin.protegus_dissel.api.BackendApiFactory;
import lt.lanlelin.protegus_dissel.objects.simplejsonobjects.SwitchStatusResult;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Retrieves current status of a switch and updates the widget/shortcut
 *
 */

public class IntentServiceGetSwitchStatus extends IntentService {

    /**
     * Logs debug message
     * @param msg debug message
     */
    private void log(String msg) {
        Log.d("GET_SWITCH_STATUS", msg);
    }

    public IntentServiceGetSwitchStatus() {
        super("IntentServiceGetSwitchStatus");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            // we get the shortcut_id
            String shortcut_id = intent.getStringExtra("shortcut_id");
            // A missing widget_id extra gives 0, which below means the request came from a
            // shortcut rather than a widget.
            Integer widgetId = intent.getIntExtra("widget_id", 0);

            // and also build a pgm_id here
            String[] pgm_parts = shortcut_id.split("\\|");
            String pgm_id;
            // Only an id with exactly three parts yields a pgm id: 12|3|x gives 12, while any
            // other shape falls back to 0.
            if (pgm_parts.length == 3) {
                pgm_id = pgm_parts[0];
            }
            else {
                pgm_id = "0";
            }

            log("Getting current status of switch " + shortcut_id);

            Call<SwitchStatusResult> call = BackendApiFactory.getApi().getSwitchStatus(pgm_id);
            // Stays null when the call throws, so after the connection error broadcast the
            // response handling below is skipped.
            Response<SwitchStatusResult> response = null;
            try {
                response = call.execute();
            }
            catch (Exception e) {

                Log.d("GET_SWITCH_STATUS", String.valueOf(e.getMessage()));
                Intent bcIntent = new Intent("lt.protegus_dissel.BROADCAST")
                        .putExtra("widget_id", widgetId)
                        .putExtra("shortcut_id", shortcut_id)
                        .putExtra("connection_error", true);
                LocalBroadcastManager.getInstance(this).sendBroadcast(bcIntent);
            }
            if (response != null) {

                try {
                    Intent bcIntent = null;
                    if (response.isSuccess()) {
                        log("Status received, updating icon.");

                        SwitchStatusResult result = response.body();

                        boolean is_on = result.isOn();
                        boolean is_enabled = result.isEnabled();
                        String name = result.getName();
                        String icon = result.getIcon();
                        Integer final_pgm_id = result.getPgm_id();
                        Integer system_id = result.getSystem_id();

                        // we update the shortcut
                        if (widgetId == 0) {
                            // Only shortcuts are redrawn here, and before the broadcast is sent;
                            // widgets are left to the broadcast receivers.
                            ShortcutHandler h = new ShortcutHandler(getApplicationContext());
                            h.updateShortcut(shortcut_id, is_on, is_enabled, name, icon, "switch", final_pgm_id);
                        }

                        // and finally broadcast the result
                        bcIntent = new Intent("lt.protegus_dissel.BROADCAST")
                                .putExtra("icon_number", icon)
                                .putExtra("is_on", is_on)
                                .putExtra("enabled", is_enabled)
                                .putExtra("pgm_id", final_pgm_id)
                                .putExtra("system_id", system_id)
                                .putExtra("widget_id", widgetId)
                                .putExtra("shortcut_id", shortcut_id);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(bcIntent);
                    } else {
                        // The error body text is sent as request_error; reading it with string()
                        // consumes the body.
                        ResponseBody body = response.errorBody();
                        bcIntent = new Intent("lt.protegus_dissel.BROADCAST")
                                .putExtra("widget_id", widgetId)
                                .putExtra("shortcut_id", shortcut_id)
                                .putExtra("request_error", body.string());
                        LocalBroadcastManager.getInstance(this).sendBroadcast(bcIntent);
                    }
                }
                catch (Exception e) {
                    // A failure here, such as a null body, is only logged, so no broadcast goes
                    // out for that request.
                    Log.d("GET_SWITCH_STATUS", String.valueOf(e.getMessage()));
                }

            }
        }
    }
}
