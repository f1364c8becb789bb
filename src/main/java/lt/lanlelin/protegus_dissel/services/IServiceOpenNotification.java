/*
 * Relays a notification tap to MainActivity: the path extra of the incoming intent is copied into
 * a new launch intent that also marks the path as coming from a notification. Intents without a
 * path are ignored.
 */
package lt.lanlelin.protegus_dissel.services;

import android.app.IntentService;
import android.content.Intent;

import lt.lanlelin.protegus_dissel.activities.MainActivity;
import lt.lanlelin.protegus_dissel.layout.AppLogger;

/**
 * Starts the main activity for a push notification, passing on the received path
 * as an intent extra so that the MainActivity can open it.
 *
 */

public class IServiceOpenNotification extends IntentService {

    public IServiceOpenNotification() {
        super("IServiceOpenNotif");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            if (intent.hasExtra("path")) {
                AppLogger.log(false, "IServiceOpenNotif", "starting MainActivity");
                String path = intent.getStringExtra("path");
                Intent launchIntent = new Intent(this, MainActivity.class);
                launchIntent.putExtra("path", path);
                // Lets MainActivity tell a notification launch apart from other ways of receiving
                // a path.
                launchIntent.putExtra("path_from_notification", true);
                // Needed because the activity is started from a service, which has no activity
                // task of its own.
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                this.startActivity(launchIntent);
            }
        }
    }
}
