package lt.lanlelin.protegus_dissel.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import lt.lanlelin.protegus_dissel.R;
import lt.lanlelin.protegus_dissel.UserSettings;
import lt.lanlelin.protegus_dissel.layout.AppLogger;
import lt.lanlelin.protegus_dissel.services.IntentServiceGCMRegistration;

public class SplashActivity extends Activity {

    private String pendingPath;

    private void parseIntentPath(){

        if(getIntent().getData() != null) {

            Uri data = getIntent().getData();

            // Build valid url from provided data
            String schemePrefix = data.getScheme() + "://";
            pendingPath = data.toString().replace(schemePrefix, "https://");

            AppLogger.log(false, "SplashActivity", "Path from custom url scheme link " + pendingPath);
        }
    }

    private void openMainActivity(){

        Intent intent = new Intent(this, MainActivity.class);

        // pendingPath is cleared after use, so the path is handed over only once.
        if(pendingPath != null){

            intent.putExtra("path", pendingPath);
            intent.putExtra("path_from_notification", false);

            pendingPath = null;
        }

        startActivity(intent);

        // Finishing removes the splash from the back stack, so back from MainActivity does not
        // return here.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);

        parseIntentPath();

        AppLogger.log(false, "SplashActivity", getIntent().toString());

        // Runs before the registration check, so registration never delays opening the main
        // screen.
        new WaiterTask().execute();

        if(UserSettings.getInstance().getDeviceRegistrationId().equals("") && AppLogger.isGooglePlayAvailable()) {

            Intent intentService = new Intent(this, IntentServiceGCMRegistration.class);
            intentService.setAction("action_register_to_gcm");
            startService(intentService);
        }
    }

    @Override
    protected void onPause() {

        super.onPause();

        AppLogger.log(false, "SplashActivity", "onPause");
    }

    private class WaiterTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {

            try {

                AppLogger.log(false, "SplashActivity", "Launched waiter async task");
                // The resource value is used as milliseconds; the sleep runs off the UI thread.
                Thread.sleep(getResources().getInteger(R.integer.splash_activity_duration));

            } catch (Exception e) {

                // Any exception, including an interruption, ends the wait early and the main
                // activity still opens.
                AppLogger.log(false, "SplashActivity", "waiterAsyncTask interrupted");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            AppLogger.log(false, "SplashActivity", "Waiter task completed");
            // onPostExecute runs on the UI thread, so starting the activity here is allowed.
            openMainActivity();
        }
    }
}
