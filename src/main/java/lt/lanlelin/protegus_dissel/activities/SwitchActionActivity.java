/*
 * Toggles a switch from a shortcut or home-screen widget through a chain of broadcasts.
 * handleIntent shows the current icon and asks IntentServiceGetSwitchStatus for the live status;
 * StatusReceiver, on that reply, asks IntentServiceSetSwitchStatus to set the opposite state; on
 * the second reply it updates the icon and either the shortcut or the widget, then finishes after
 * one second. The status field records which reply is expected, so broadcasts out of turn are
 * ignored. Any error shows a toast and finishes after two seconds. The receiver is registered in
 * onCreate before the first request and unregistered in onDestroy.
 */
package lt.lanlelin.protegus_dissel.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import lt.lanlelin.protegus_dissel.R;
import lt.lanlelin.protegus_dissel.ShortcutHandler;
import lt.lanlelin.protegus_dissel.SwitchWidget;
import lt.lanlelin.protegus_dissel.UserSettings;
import lt.lanlelin.protegus_dissel.services.IntentServiceGetSwitchStatus;
import lt.lanlelin.protegus_dissel.services.IntentServiceSetSwitchStatus;

public class SwitchActionActivity extends Activity {

    /**
     * Which service reply the receiver waits for; None means every reply is ignored.
     */
    private enum ActionState {
        None,
        GetPrimaryStatus,
        SendNewStatus,
        GetSecondaryStatus
    }

    private class StatusReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Guards contentEquals against intents sent without an action.
            if(action == null){
                return;
            }

            if (!action.contentEquals("lt.protegus_dissel.BROADCAST")){

                return;
            }

            // Replies that arrive after completion or after an error are dropped here.
            if(status == ActionState.None) {
                return;
            }

            if(status == ActionState.GetPrimaryStatus) {

                // Errors are checked before the state moves on; showErrorAndFinish sets the state
                // back to None.
                if (intent.hasExtra("connection_error")) {
                    showErrorAndFinish(UserSettings.getInstance().getStringValue("mobileapp.errors.connectionErrorTryAgain"));
                    return;

                }else if(intent.hasExtra("request_error")){

                    showErrorAndFinish(intent.getStringExtra("request_error"));
                    return;
                }

                // Moved on before the set service starts, so its reply takes the SendNewStatus
                // branch.
                status = ActionState.SendNewStatus;

                //----------------------------------------------

                String shortcutId = intent.getStringExtra("shortcut_id");
                String shortcutIconNumber = intent.getStringExtra("icon_number");
                // The live state from the server, which is the one being inverted below.
                Boolean shortcutIsOn = intent.getBooleanExtra("is_on", false);

                Integer pgmId = intent.getIntExtra("pgm_id", 0);
                Integer systemId = intent.getIntExtra("system_id", 0);
                Integer widgetId = intent.getIntExtra("widget_id", 0);

                ImageView switchIcon = findViewById(R.id.switchIcon);

                // setImageIcon needs API 23; older devices keep the drawable chosen in
                // handleIntent.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){

                    ShortcutHandler shortcutHandler = new ShortcutHandler(getApplicationContext());

                    switchIcon.setImageIcon(shortcutHandler.getShortcutIcon(shortcutIconNumber, shortcutIsOn));
                }

                //----------------------------------------------

                Intent serviceIntent = new Intent(getApplicationContext(), IntentServiceSetSwitchStatus.class);

                serviceIntent.setAction("set");
                // The request carries the inverse of the live state, e.g. a reply of is_on true
                // sends false.
                serviceIntent.putExtra("is_on", !shortcutIsOn);
                serviceIntent.putExtra("pgm_id", pgmId);
                serviceIntent.putExtra("system_id", systemId);
                serviceIntent.putExtra("shortcut_id", shortcutId);
                serviceIntent.putExtra("widget_id", widgetId);

                getApplicationContext().startService(serviceIntent);

            }else if(status == ActionState.SendNewStatus) {

                // Back to None straight away so a repeated reply cannot apply twice.
                status = ActionState.None;

                ProgressBar loader = findViewById(R.id.switchMiniLoader);
                loader.setVisibility(ProgressBar.INVISIBLE);

                if(intent.hasExtra("error")){

                    showErrorAndFinish(intent.getStringExtra("error"));
                    return;

                } else if(intent.hasExtra("connection_error")) {

                    showErrorAndFinish(UserSettings.getInstance().getStringValue("mobileapp.errors.connectionErrorTryAgain"));
                    return;

                }else if(intent.hasExtra("request_error")){

                    showErrorAndFinish(intent.getStringExtra("request_error"));
                    return;
                }

                String shortcutId = intent.getStringExtra("shortcut_id");
                // Here the icon number is read as an int (0 when absent) and turned into text for
                // ShortcutHandler.
                Integer shortcutIconNumber = intent.getIntExtra("icon_number", 0);
                Boolean shortcutStatus = intent.getBooleanExtra("is_on", false);
                Boolean shortcutEnabled = intent.getBooleanExtra("enabled", false);
                Integer widgetId = intent.getIntExtra("widget_id", 0);
                Integer shortcutPgmId = intent.getIntExtra("pgm_id", 0);

                ImageView switchIcon = findViewById(R.id.switchIcon);

                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){

                    ShortcutHandler shortcutHandler = new ShortcutHandler(getApplicationContext());

                    switchIcon.setImageIcon(shortcutHandler.getShortcutIcon(shortcutIconNumber.toString(), shortcutStatus));
                }

                // widget_id 0, the default when absent, means the action came from a shortcut; any
                // other id updates that widget.
                if(widgetId==0){

                    ShortcutHandler shortcutHandler = new ShortcutHandler(getApplicationContext());

                    shortcutHandler.updateShortcut(shortcutId, shortcutStatus, shortcutEnabled,
                            null, shortcutIconNumber.toString(), "switch", shortcutPgmId);

                }else{

                    SwitchWidget.storeAndBroadcast(getApplicationContext(), widgetId, shortcutStatus, shortcutIconNumber);
                }

                // Finish with delay
                new Handler().postDelayed(new Runnable() {

                    public void run() {

                        activity.finish();
                    }

                }, 1000L);
            }
        }
    }

    //----------------------------------------------------------------------------------------------

    private Activity activity;

    /**
     * Set to GetPrimaryStatus by handleIntent and advanced only by StatusReceiver or reset by
     * showErrorAndFinish.
     */
    private ActionState status = ActionState.None;

    private StatusReceiver statusReceiver;

    //----------------------------------------------------------------------------------------------

    private void handleIntent(Intent intent){

        String shortcutIconNumber = intent.getStringExtra("icon_number");
        String shortcutId = intent.getStringExtra("shortcut_id");
        Boolean shortcutIsOn = intent.getBooleanExtra("is_on", false);

        Integer widgetId = intent.getIntExtra("widget_id", 0);
        // The pgm id arrives under "item_id" and is used only to build a fallback shortcut id.
        Integer pgmId = intent.getIntExtra("item_id", 0);

        ImageView switchIcon = findViewById(R.id.switchIcon);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){

            ShortcutHandler shortcutHandler = new ShortcutHandler(getApplicationContext());

            switchIcon.setImageIcon(shortcutHandler.getShortcutIcon(shortcutIconNumber, shortcutIsOn));

        }else{

            // Below API 23 only a generic on or off drawable is shown, not the numbered icon.
            switchIcon.setImageResource(shortcutIsOn ? R.drawable.icon_pgm_on : R.drawable.icon_pgm_off);
        }

        // Set before the service starts so the first reply is taken as the primary status.
        status = ActionState.GetPrimaryStatus;

        Intent serviceIntent = new Intent(getApplicationContext(), IntentServiceGetSwitchStatus.class);

        serviceIntent.setAction("get");
        // Without a shortcut id one is built from the pgm id, e.g. item_id 12 gives "12|switch|0".
        serviceIntent.putExtra("shortcut_id", shortcutId != null ? shortcutId : pgmId + "|switch|0");
        serviceIntent.putExtra("widget_id", widgetId);

        getApplicationContext().startService(serviceIntent);
    }

    private void showErrorAndFinish(String message){

        // Cleared first so no reply is acted on during the two-second delay.
        status = ActionState.None;

        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();

        // Finish with delay
        new Handler().postDelayed(new Runnable() {

            public void run() {

                activity.finish();
            }

        }, 2000L);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_switch_action);

        // The delayed Runnables finish the activity through this reference.
        activity = this;

        // Register receiver
        IntentFilter filter = new IntentFilter("lt.protegus_dissel.BROADCAST");
        statusReceiver = new StatusReceiver();
        // Registered before handleIntent starts the first service, so its reply is not missed.
        LocalBroadcastManager.getInstance(this).registerReceiver(statusReceiver, filter);

        handleIntent(getIntent());
    }

    @Override
    protected void onDestroy() {

        LocalBroadcastManager.getInstance(this).unregisterReceiver(statusReceiver);

        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {

        super.onNewIntent(intent);

        // Only these two actions restart the flow; handleIntent resets the state even if a toggle
        // is already in progress.
        if((intent != null) && (intent.getAction() != null) && (intent.getAction().equals("openShortcut")) ||
                (intent != null) && (intent.getAction() != null) && (intent.getAction().equals("handleWidget")) ){
            handleIntent(intent);
        }
    }
}
