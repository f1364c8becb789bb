/*
 * Configuration screen shown when a switch widget is placed: it starts IntentServiceGetSwitchList,
 * waits for its local broadcast, and lists each switch not already bound to another placed widget
 * as a row with a radio button, icon and two names. Tapping any part of a row checks its radio
 * button, writes the widget-to-switch mapping and switch settings in the SharedPreferences layout
 * SwitchWidget reads, and enables the add button. The add button draws the widget and returns
 * RESULT_OK with the widget id; leaving any other way keeps the RESULT_CANCELED set at start. A
 * ten-second timer shows a retry label if no list arrives, and a not-logged-in reply shows a login
 * prompt.
 */
package lt.lanlelin.protegus_dissel;

import android.support.v4.content.LocalBroadcastManager;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

import lt.lanlelin.protegus_dissel.activities.SplashActivity;
import lt.lanlelin.protegus_dissel.api.BackendApiFactory;
import lt.lanlelin.protegus_dissel.services.IntentServiceGetSwitchList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The configuration screen for the {@link SwitchWidget SwitchWidget} AppWidget.
 */
public class SwitchWidgetConfigureActivity extends android.support.v7.app.AppCompatActivity
{
    /**
     * Stays 0 unless the launching intent carries a widget id;
     * AppWidgetManager.INVALID_APPWIDGET_ID is also 0, so a missing id finishes the activity.
     */
    int widgetId = 0;
    /**
     * Holds only the radio buttons of the listed rows; they alone carry every tag saveWidgetConfig
     * needs, while other row views carry just Switch_ID.
     */
    private ArrayList<View> switchViews = new ArrayList<>();
    private android.support.v7.app.AppCompatActivity activity;
    /**
     * Null before onCreate creates it and again after a list broadcast is handled.
     */
    private CountDownTimer antifreezeTimer;
    /**
     * Kept so the timeout can stop the service that was started for this request.
     */
    private Intent serviceIntent = null;
    private SwitchListReceiver switchListReceiver;
    /**
     * Set once a list broadcast is handled; the timer's onFinish checks it before showing the
     * failure label.
     */
    private boolean responseReceived = false;

    /**
     * Writes the two-level layout SwitchWidget reads: "w" plus widgetId to switchId in the app
     * file, then the switch's fields in its own file. It runs on every row tap, so picking another
     * row replaces the mapping, while the file of the earlier switch keeps what was written.
     */
    private void saveWidgetConfig(int switchId, int pgmId, boolean state, String switchName, String iconNumber)
    {
        SharedPreferences appPrefs = getSharedPreferences("lt.lanlelin.protegus_dissel.SwitchWidget", Context.MODE_PRIVATE);
        SharedPreferences.Editor e = appPrefs.edit();
        e.putInt("w" + widgetId, switchId);
        e.apply();

        SharedPreferences widgetPrefs = getSharedPreferences("lt.lanlelin.protegus_dissel.SwitchWidget." + switchId, Context.MODE_PRIVATE);
        e = widgetPrefs.edit();
        e.putInt("switch_id", switchId);
        e.putInt("pgm_id", pgmId);
        e.putBoolean("pgm_state", state);
        e.putString("switch_name", switchName);
        e.putString("icon_number", iconNumber);
        e.apply();
    }

    /**
     * Converts dp to pixels with the screen density and truncates; for example 50 dp at density
     * 2.0 gives 100 px, and 10 dp at density 1.5 gives 15 px.
     */
    private int dpToPx(int dp)
    {
        Resources r = getResources();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
    }

    /**
     * Reads the tapped view's Switch_ID and walks the radio buttons, checking the one with the
     * same id and unchecking the rest, so they act as one group without a RadioGroup. For the
     * match it saves the config from that button's tags and enables the add button.
     */
    View.OnClickListener switchClickListener = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            try
            {
                // Every clickable view in a row carries the same Switch_ID, so taps on the icon or
                // names select the row too.
                int vTag = (int) v.getTag(R.id.Switch_ID);

                for (int i = 0; i < switchViews.size(); i++)
                {
                    View sw = switchViews.get(i);
                    Checkable button = (Checkable) sw;
                    int sTag = (int) sw.getTag(R.id.Switch_ID);
                    if (vTag == sTag)
                    {
                        button.setChecked(true);
                        saveWidgetConfig(sTag, (int) sw.getTag(R.id.Pgm_ID), (boolean) sw.getTag(R.id.Pgm_State), (String) sw.getTag(R.id.Switch_Name), (String) sw.getTag(R.id.Icon_Number));

                        Button add_button = findViewById(R.id.add_button);
                        if (!add_button.isEnabled()) add_button.setEnabled(true);
                    }
                    else button.setChecked(false);
                }
            }
            catch (Exception ex)
            {
                // Any failure in the loop, such as a cast of a missing tag, is shown as a toast
                // instead of crashing the screen.
                Toast.makeText(getApplicationContext(), "Klaida: " + ex.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * The button is only enabled after a row was chosen, so the mapping exists when updateWidget
     * reads it; the original widget id is returned with RESULT_OK so the host keeps the widget.
     */
    View.OnClickListener addWidgetListener = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            SwitchWidget.updateWidget(SwitchWidgetConfigureActivity.this, AppWidgetManager.getInstance(SwitchWidgetConfigureActivity.this), widgetId);

            // Make sure we pass back the original appWidgetId
            Intent resultValue = new Intent();
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
            setResult(RESULT_OK, resultValue);
            finish();
        }
    };

    private void log(String message)
    {
        Log.d("SWITCH_WIDGET_CONFIG", message);
    }

    @Override
    public void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);
        android.support.v7.app.ActionBar ab = getSupportActionBar();
        if(ab != null) ab.hide();

        // Set the result to CANCELED.  This will cause the widget host to cancel
        // out of the widget placement if the user presses the back button.
        setResult(RESULT_CANCELED);

        setContentView(R.layout.switch_widget_configure);
        activity = this;
        // The receiver only reacts to this action; it is registered before the service starts so
        // an early reply is not missed.
        IntentFilter filter = new IntentFilter("lt.protegus_dissel.SWITCH_LIST");

        switchListReceiver = new SwitchListReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(switchListReceiver, filter);

        Button mAppWidgetButton = findViewById(R.id.add_button);
        mAppWidgetButton.setOnClickListener(addWidgetListener);
        // Disabled until a row is chosen in switchClickListener.
        mAppWidgetButton.setEnabled(false);
        mAppWidgetButton.setText(UserSettings.getInstance().getStringValue("mobileapp.buttons.addWidget"));

        ((TextView) findViewById(R.id.loadingMessage)).setText(UserSettings.getInstance().getStringValue("mobileapp.statuses.loadingSwitches"));

        ((TextView) findViewById(R.id.widgetConfigHeader)).setText(UserSettings.getInstance().getStringValue("mobileapp.titles.switchWidgetConfigurationHeader"));

        TextView failureLab = findViewById(R.id.failureLab);
        failureLab.setOnClickListener(retryListener);
        failureLab.setText(UserSettings.getInstance().getStringValue("mobileapp.errors.switchListFailed"));

        Button mLoginButton = findViewById(R.id.loginBtn);
        mLoginButton.setOnClickListener(loginListener);
        mLoginButton.setText(UserSettings.getInstance().getStringValue("mobileapp.buttons.logIn"));
        ((TextView) findViewById(R.id.mustLoginLab)).setText(UserSettings.getInstance().getStringValue("mobileapp.errors.notLoggedIn"));

        // Find the widget id from the intent.
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null)
        {
            widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        // Covers both absent extras and a missing id, since widgetId starts at 0.
        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID)
        {
            finish();
            return;
        }

        // Without an API the screen stays in its loading state: no timer and no service are
        // started.
        if(BackendApiFactory.getApi() == null)
        {
            log("Request service is NULL");
            return;
        }

        // Ten-second wait with one-second ticks that do nothing. On finish, if no list arrived and
        // a request was started, it stops the service and swaps the loading text for the tappable
        // failure label.
        antifreezeTimer = new CountDownTimer(10000, 1000)
        {
            public void onTick(long millisUntilFinished)
            {

            }

            public void onFinish()
            {
                if (!responseReceived)
                {
                    if (serviceIntent != null)
                    {
                        getApplicationContext().stopService(serviceIntent);
                        SwitchWidgetConfigureActivity.this.findViewById(R.id.failureLab).setVisibility(View.VISIBLE);
                        SwitchWidgetConfigureActivity.this.findViewById(R.id.loadingMessage).setVisibility(View.GONE);
                        SwitchWidgetConfigureActivity.this.findViewById(R.id.loginContainer).setVisibility(View.GONE);
                    }
                }

                log("ANTIFREEZE: praejo 10 sekundziu be atsakymo.");
            }
        };

        // The timer starts before the service so the wait covers the whole request.
        antifreezeTimer.start();
        log("ANTIFREEZE: pradedamas laukimas");

        serviceIntent = new Intent(getApplicationContext(), IntentServiceGetSwitchList.class);
        serviceIntent.setAction("get");
        getApplicationContext().startService(serviceIntent);
    }

    @Override
    protected void onDestroy()
    {
        // The receiver may already have unregistered itself on its first reply; cancelling a
        // pending timer keeps its onFinish from touching a finished screen.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(switchListReceiver);
        if (antifreezeTimer != null) antifreezeTimer.cancel();
        super.onDestroy();
    }

    /**
     * Restores the loading view and restarts the same timer and a new service request; the
     * receiver sets the timer to null only once a list arrives.
     */
    View.OnClickListener retryListener = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            SwitchWidgetConfigureActivity.this.findViewById(R.id.failureLab).setVisibility(View.GONE);
            SwitchWidgetConfigureActivity.this.findViewById(R.id.loadingMessage).setVisibility(View.VISIBLE);
            SwitchWidgetConfigureActivity.this.findViewById(R.id.loginContainer).setVisibility(View.GONE);
            antifreezeTimer.start();
            log("ANTIFREEZE: pradedamas pakartotinis laukimas");
            serviceIntent = new Intent(getApplicationContext(), IntentServiceGetSwitchList.class);
            serviceIntent.setAction("get");
            getApplicationContext().startService(serviceIntent);
        }
    };

    /**
     * Opens SplashActivity with action "open" and finishes, leaving the result CANCELED.
     * FLAG_ACTIVITY_NEW_TASK is required to start an activity from the application context.
     */
    View.OnClickListener loginListener = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            Intent i = new Intent(getApplicationContext(), SplashActivity.class);
            i.setAction("open");
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getApplicationContext().startActivity(i);
            finish();
        }
    };

    /**
     * Handles the first list broadcast: it unregisters itself, marks the response and cancels the
     * timer, then either shows the login prompt when the intent carries error_not_logged_in or
     * parses the "list" extra and adds one row per switch that no other widget uses.
     */
    private class SwitchListReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if (action == null) return;

            if (!action.contentEquals("lt.protegus_dissel.SWITCH_LIST")) return;

            // Unregistering on the first reply means later broadcasts are not handled on this
            // screen.
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(switchListReceiver);
            responseReceived = true;

            if (antifreezeTimer != null)
            {
                log("ANTIFREEZE: Nutrauktas");
                antifreezeTimer.cancel();
                // Set to null so onDestroy does not cancel it again.
                antifreezeTimer = null;
            }

            log("Broadcast received.");
            try
            {
                LinearLayout contentFrame = activity.findViewById(R.id.contentLayout);
                TextView loader = SwitchWidgetConfigureActivity.this.findViewById(R.id.loadingMessage);
                loader.setVisibility(View.GONE);
                SwitchWidgetConfigureActivity.this.findViewById(R.id.failureLab).setVisibility(View.GONE);
                LinearLayout loginContainer = SwitchWidgetConfigureActivity.this.findViewById(R.id.loginContainer);

                // Only the presence of the extra matters, not its value; the list is not parsed in
                // this case.
                if (intent.hasExtra("error_not_logged_in"))
                {
                    loginContainer.setVisibility(View.VISIBLE);
                    return;
                }
                else loginContainer.setVisibility(View.GONE);


                // Each element needs switch_id, is_on (1 means on), icon_number, system_name,
                // item_name and pgm_id; a missing key throws JSONException, caught below, and
                // keeps the rows added so far.
                JSONArray array = new JSONArray(intent.getStringExtra("list"));

                int ICON_W_H = dpToPx(50);
                int ICON_PAD = dpToPx(10);
                int MARGIN_LEFT = dpToPx(10);
                int verticalPadding = dpToPx(5);
                int border = dpToPx(1);

                // Collects the switch ids already bound to placed widgets so each switch is
                // offered to only one widget; placed widgets without a mapping are skipped.
                int[] ids = AppWidgetManager.getInstance(getApplicationContext()).getAppWidgetIds( new ComponentName(getApplicationContext(), SwitchWidget.class));
                ArrayList<Integer> ids_registered = new ArrayList<>();

                SharedPreferences preferences = getApplicationContext().getSharedPreferences("lt.lanlelin.protegus_dissel.SwitchWidget", Context.MODE_PRIVATE);

                for (int i : ids)
                {
                    int sid = preferences.getInt("w" + i, 0);
                    if(sid == 0) continue;

                    ids_registered.add(sid);
                }

                // Counts the rows actually added, so a list whose switches are all bound counts as
                // empty.
                int count = 0;

                for (int i = 0; i < array.length(); i++)
                {
                    JSONObject sw = array.getJSONObject(i);
                    int id = sw.getInt("switch_id");
                    if(ids_registered.contains(id)) continue;
                    count++;
                    boolean is_on = sw.getInt("is_on") == 1;
                    String icon_number = sw.getString("icon_number");

                    LinearLayout itemLayout = new LinearLayout(activity);
                    itemLayout.setOrientation(LinearLayout.HORIZONTAL);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    params.setMargins(0, ICON_PAD, 0, 0);
                    itemLayout.setLayoutParams(params);
                    itemLayout.setTag(R.id.Switch_ID, id);
                    itemLayout.setOnClickListener(switchClickListener);

                    GradientDrawable border_dr = new GradientDrawable();
                    border_dr.setColor(Color.WHITE);
                    border_dr.setStroke(border, Color.BLACK);

                    // setBackground exists only from API 16, so older devices use the deprecated
                    // setBackgroundDrawable.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) itemLayout.setBackgroundDrawable(border_dr);
                    else itemLayout.setBackground(border_dr);

                    RadioButton radioButton = new RadioButton(activity);
                    radioButton.setTag(R.id.Switch_ID, id);
                    radioButton.setOnClickListener(switchClickListener);
                    itemLayout.addView(radioButton);
                    radioButton.setGravity(Gravity.CENTER_VERTICAL);
                    LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(ICON_W_H, ICON_W_H);
                    radioButton.setLayoutParams(ip);
                    // Only the radio button joins switchViews; it gets the remaining tags after
                    // the row is built.
                    switchViews.add(radioButton);

                    ImageView icon = new ImageView(activity);

                    // Same icon choice as SwitchWidget.updateIcon: bundled drawables below API 23,
                    // otherwise the stored icon.png for the state when it decodes, else the
                    // bundled drawable.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                    {
                        if (!is_on) icon.setImageResource(R.drawable.icon_pgm_off);
                        else icon.setImageResource(R.drawable.icon_pgm_on);
                    }
                    else
                    {
                        File iconPath = new File(getApplicationContext().getFilesDir() + "/switch_icons/" + icon_number); // File path to content
                        if (iconPath.exists() && iconPath.isDirectory())
                        {
                            Bitmap bitmap = BitmapFactory.decodeFile(new File(iconPath.getPath() + (is_on ? "/on" : "/off") + "/icon.png").getPath());
                            if (bitmap != null) icon.setImageIcon(Icon.createWithBitmap(bitmap));
                            else icon.setImageResource(is_on ? R.drawable.icon_pgm_on : R.drawable.icon_pgm_off);

                        }
                        else if (!is_on) icon.setImageResource(R.drawable.icon_pgm_off);
                        else icon.setImageResource(R.drawable.icon_pgm_on);
                    }

                    icon.setOnClickListener(switchClickListener);
                    icon.setTag(R.id.Switch_ID, id);
                    ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ICON_W_H, ICON_W_H);
                    icon.setPadding(0, verticalPadding, 0, verticalPadding);
                    icon.setLayoutParams(layoutParams);

                    itemLayout.addView(icon);

                    LinearLayout labelsLayout = new LinearLayout(activity);
                    labelsLayout.setOnClickListener(switchClickListener);
                    labelsLayout.setTag(R.id.Switch_ID, id);
                    labelsLayout.setOrientation(LinearLayout.VERTICAL);
                    LinearLayout.LayoutParams inner_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                    inner_params.setMargins(MARGIN_LEFT, 0, 0, 0);

                    labelsLayout.setLayoutParams(inner_params);

                    TextView systemName = new TextView(activity);
                    systemName.setText(sw.getString("system_name"));
                    systemName.setTag(R.id.Switch_ID, id);
                    systemName.setOnClickListener(switchClickListener);
                    systemName.setTypeface(null, Typeface.BOLD);
                    systemName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
                    labelsLayout.addView(systemName);

                    TextView switchName = new TextView(activity);
                    switchName.setText(sw.getString("item_name"));
                    switchName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
                    switchName.setTag(R.id.Switch_ID, id);
                    switchName.setOnClickListener(switchClickListener);
                    labelsLayout.addView(switchName);

                    itemLayout.addView(labelsLayout);

                    contentFrame.addView(itemLayout);

                    // These tags feed saveWidgetConfig when this row is chosen; is_on is stored as
                    // a Boolean because the listener casts it back to boolean.
                    radioButton.setTag(R.id.Pgm_ID, sw.getInt("pgm_id"));
                    radioButton.setTag(R.id.Pgm_State, is_on);
                    radioButton.setTag(R.id.Switch_Name, sw.getString("item_name"));
                    radioButton.setTag(R.id.Icon_Number, icon_number);

                }

                // No rows added: the hidden loading text is reused to show the "no switches found"
                // message.
                if(count == 0)
                {
                    loader.setText(UserSettings.getInstance().getStringValue("mobileapp.statuses.noSwitchesFound"));
                    loader.setVisibility(View.VISIBLE);
                }
            }
            catch (Exception e)
            {
                // Errors are only logged; the loader is already hidden, so the screen may show a
                // partial or empty list with no message.
                log("ERROR: " + e.getMessage());
            }
        }
    }
}
