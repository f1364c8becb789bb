/*
 * Background worker that asks the backend to switch one PGM output on or off and reports the
 * outcome through local broadcasts with the action lt.protegus_dissel.BROADCAST. onHandleIntent
 * reads the ids and the wanted state from the incoming intent and makes a blocking Retrofit call.
 * It then sends at most one broadcast: a connection error, an HTTP error body, the new PGM state,
 * or a backend error. Each of these broadcasts carries shortcut_id, so a receiver can match the
 * reply to the shortcut that asked.
 */
package lt.lanlelin.protegus_dissel.services;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.google.gson.Gson;

import lt.lanlelin.protegus_dissel.api.BackendApiFactory;
import lt.lanlelin.protegus_dissel.objects.simplejsonobjects.SetSwitchStatusResult;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class IntentServiceSetSwitchStatus extends IntentService {

    public IntentServiceSetSwitchStatus() {
        super("IntentServiceSetSwitchStatus");
    }

    private void logMessage(String textToLog){
        Log.d("SET_SWITCH_STATUS", textToLog);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            String shortcutId = intent.getStringExtra("shortcut_id");
            // Missing extras fall back to false and 0, so an intent without pgm_id or system_id
            // still reaches the backend with id 0.
            Boolean isOn = intent.getBooleanExtra("is_on", false);
            Integer pgmId = intent.getIntExtra("pgm_id", 0);
            Integer systemId = intent.getIntExtra("system_id", 0);
            Integer widgetId = intent.getIntExtra("widget_id", 0);


            String systemIdString = systemId.toString();
            // The system id is sent as a string, the PGM id as an int, and the wanted state as 1
            // or 0, so isOn true gives 1.
            Call<SetSwitchStatusResult> call = BackendApiFactory.getApi().setSwitchStatus(systemIdString, pgmId, isOn ? 1 : 0);

            Response<SetSwitchStatusResult> response = null;
            try {
                // execute blocks until the reply arrives, which is allowed here because
                // onHandleIntent runs on the IntentService worker thread, not the main thread.
                response = call.execute();
            }
            catch (Exception error){
                // On a network or conversion failure the connection_error broadcast is sent and
                // response stays null, so the check below ends the method.
                logMessage(String.valueOf(error.getMessage()));

                Intent broadcastIntent = new Intent("lt.protegus_dissel.BROADCAST");
                broadcastIntent.putExtra("widget_id", widgetId);
                broadcastIntent.putExtra("shortcut_id", shortcutId);
                broadcastIntent.putExtra("connection_error", true);

                android.support.v4.content.LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
            }

            if (response == null)
                return;

            try
            {

                // For a non-2xx status the error body is read as text and forwarded as
                // request_error, and no state is sent.
                if (!response.isSuccess()){

                    ResponseBody errorMessage = response.errorBody();
                    Intent broadcastIntent = new Intent("lt.protegus_dissel.BROADCAST");
                    broadcastIntent.putExtra("widget_id", widgetId);
                    broadcastIntent.putExtra("shortcut_id", shortcutId);
                    broadcastIntent.putExtra("request_error", errorMessage.string());

                    android.support.v4.content.LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);

                    logMessage("Request failed");
                    return;
                }

                // A 2xx reply can still carry a failure flag from the backend, which is tested
                // next.
                SetSwitchStatusResult result = response.body();
                if (result.isSuccess()){
                    logMessage("success");

                    // The PGM object is turned into JSON with Gson and read back as a JSONObject
                    // so on, icon_number and enabled can be read as ints. getInt throws on a
                    // missing key, which lands in the outer catch, and then no broadcast is sent.
                    String strResult = new Gson().toJson(result.getPgm());

                    JSONObject objResult = new JSONObject(strResult);
                    Integer pgmOn = objResult.getInt("on");
                    Integer icon = objResult.getInt("icon_number");
                    Integer enabled = objResult.getInt("enabled");

                    Intent broadcastIntent = new Intent("lt.protegus_dissel.BROADCAST");
                    broadcastIntent.putExtra("icon_number", icon);
                    // Only the value 1 counts as true, so on=1 gives is_on true and on=0 or 2
                    // gives false.
                    broadcastIntent.putExtra("is_on", pgmOn == 1);
                    broadcastIntent.putExtra("enabled", enabled == 1);
                    broadcastIntent.putExtra("pgm_id", pgmId);
                    broadcastIntent.putExtra("system_id", systemId);
                    broadcastIntent.putExtra("shortcut_id", shortcutId);
                    broadcastIntent.putExtra("widget_id", widgetId);

                    android.support.v4.content.LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);

                }
                else{
                    logMessage("Failed to change PGM status. " + java.util.Arrays.deepToString(result.getErrors()));

                    Intent broadcastIntent = new Intent("lt.protegus_dissel.BROADCAST");
                    broadcastIntent.putExtra("pgm_id", pgmId);
                    broadcastIntent.putExtra("system_id", systemId);
                    broadcastIntent.putExtra("shortcut_id", shortcutId);
                    // Only the first message of the first error group is forwarded as error. Empty
                    // arrays leave the extra out, and the broadcast is still sent.
                    if (result.getErrors().length > 0 && result.getErrors()[0].length > 0)
                        broadcastIntent.putExtra("error", result.getErrors()[0][0]);

                    android.support.v4.content.LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);

                }

            } catch (Exception error){
                // Any exception after a response was received is only logged, and no broadcast is
                // sent for it.
                logMessage(String.valueOf(error.getMessage()));
            }
        }


    }
}
