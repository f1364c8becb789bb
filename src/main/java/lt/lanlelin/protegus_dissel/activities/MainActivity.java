/*
 * Hosts the main fragment and passes incoming intents to it. A "path" extra makes the fragment
 * load that path; with no path, only on first creation, the default URL loads unless the app
 * context reports an update in progress. onCreate clears the logged-in flag, sets the layout,
 * applies the shared activity setup and then checks the launch intent, while onNewIntent checks
 * later intents without that first-load fallback. Back presses go to the fragment instead of
 * closing the activity, and showToast shows a custom long toast near the top of the screen.
 */
package lt.lanlelin.protegus_dissel.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import lt.lanlelin.protegus_dissel.AppContext;
import lt.lanlelin.protegus_dissel.R;
import lt.lanlelin.protegus_dissel.fragments.MainActivityFragment;
import lt.lanlelin.protegus_dissel.layout.ActivitySetup;
import lt.lanlelin.protegus_dissel.layout.AppLogger;

public class MainActivity extends FragmentActivity {

    /**
     * firstLoad is true only from onCreate, so a later intent without a path leaves the current
     * page as it is.
     */
    private void checkIntent(Intent intent, boolean firstLoad){

        AppLogger.log(false, "MainActivity", "checkIntent " + intent.toString());

        if( intent.hasExtra("path") ){

            String path = intent.getStringExtra("path");
            // Defaults to false when the extra is absent; SplashActivity always sends false with a
            // deep-link path.
            boolean fromNotification = intent.getBooleanExtra("path_from_notification", false);

            getMainFragment().loadPath(path, fromNotification);
        }else if(firstLoad) {
            AppLogger.log(false, "MainActivity", "checkIntent: firstLoad");

            // While the updating flag is set, nothing is loaded on first start.
            if(!AppContext.getInstance().getUpdating()){

                getMainFragment().loadDefaultUrl();

            }
        }
    }

    /**
     * Only valid after setContentView in onCreate; the cast assumes the fragment with this id in
     * activity_main is a MainActivityFragment.
     */
    private MainActivityFragment getMainFragment(){

        return (MainActivityFragment) getSupportFragmentManager().findFragmentById(R.id.fragment);
    }

    public void showToast(String message){

        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.protegus_toast,
                findViewById(R.id.toast_layout_root));

        @SuppressWarnings("deprecation")
        ImageView image = layout.findViewById(R.id.image);
        // Toast icon drawable
        image.setImageResource(2131165334);

        @SuppressWarnings("deprecation")
        TextView text = layout.findViewById(R.id.text);
        text.setText(message);

        Toast toast = new Toast(getApplicationContext());
        // Top, centred horizontally and shifted 20 pixels down from the top edge.
        toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 20);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);
        toast.show();

    }

    /**
     * super is not called, so back never finishes this activity; the fragment reloads its pending
     * URL instead.
     */
    @Override
    public void onBackPressed() {

        getMainFragment().reloadPendingUrl();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        AppLogger.log(false, "MainActivity", "onCreate");

        // Reset on every creation, before the fragment loads anything.
        AppContext.getInstance().setLoggedIn(false);

        setContentView(R.layout.activity_main);

        ActivitySetup.apply(this);

        checkIntent(getIntent(), true);
    }

    @Override
    protected void onNewIntent(Intent intent) {

        AppLogger.log(false, "MainActivity", "on new intent");

        super.onNewIntent(intent);

        checkIntent(intent, false);
    }
}
