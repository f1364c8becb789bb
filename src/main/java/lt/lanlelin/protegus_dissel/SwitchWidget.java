/*
 * Home-screen widget provider that shows one switch per widget instance, read from two layers of
 * SharedPreferences: the app-level file maps "w" plus the widget id to a switch id, and a
 * per-switch file holds its name, state, icon number and pgm id. A switch id of 0, the getInt
 * default, marks a widget with no mapping, and every method skips it. updateWidget draws from
 * those values and makes taps on the icon or label open SwitchActionActivity with the widget's
 * data. storeAndBroadcast writes a new state and icon, then sends an update broadcast back to this
 * provider, whose onUpdate redraws; refreshWidgetsForPgm does that for each widget bound to a
 * given pgm id, and onDeleted clears both layers for removed widgets.
 */
package lt.lanlelin.protegus_dissel;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.util.Log;
import android.widget.RemoteViews;

import java.io.File;

import lt.lanlelin.protegus_dissel.activities.SwitchActionActivity;
import lt.lanlelin.protegus_dissel.layout.AppLogger;

/**
 * Implementation of App Widget functionality.
 */
public class SwitchWidget extends AppWidgetProvider
{
    private static void log(String message)
    {
        Log.d("SWITCH_WIDGET_CONFIG", message);
    }

    /**
     * Picks the icon for a state. Below API 23 only the bundled on/off drawables are used, since
     * Icon and setImageViewIcon need API 23. From API 23 it loads
     * filesDir/switch_icons/<iconNumber>/on/icon.png or .../off/icon.png when that decodes; for
     * example iconNumber "3" with state true reads switch_icons/3/on/icon.png.
     */
    private static void updateIcon(RemoteViews views, boolean state, String iconNumber, Context context)
    {
        // Fallback to old system for older APIs
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            if (state)
            {
                views.setImageViewResource(R.id.widget_icon, R.drawable.icon_pgm_on);
                return;
            }
        }
        else
        {
            File iconPath = new File(context.getFilesDir() + "/switch_icons/" + iconNumber); // File path to content
            if (iconPath.exists() && iconPath.isDirectory())
            {
                Bitmap bitmap = BitmapFactory.decodeFile(new File(iconPath.getPath() + (state ? "/on" : "/off") + "/icon.png").getPath());
                // null when the directory lacks the image of this state: the bundled one is used
                if (bitmap != null)
                {
                    views.setImageViewIcon(R.id.widget_icon, Icon.createWithBitmap(bitmap));
                    return;
                }
            }
            // Reached when the icon directory is missing or its image did not decode.
            if (state)
            {
                views.setImageViewResource(R.id.widget_icon, R.drawable.icon_pgm_on);
                return;
            }
        }
        // Reached for the off state whenever no custom icon applies, on any API level.
        views.setImageViewResource(R.id.widget_icon, R.drawable.icon_pgm_off);
    }

    /**
     * Draws one widget from its stored settings and attaches the tap handler; the caller passes
     * the host's widget id.
     */
    static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId)
    {
        log("UPDATE: Widget " + appWidgetId);

        SharedPreferences appPrefs = context.getSharedPreferences("lt.lanlelin.protegus_dissel.SwitchWidget", Context.MODE_PRIVATE);
        int swId = appPrefs.getInt("w" + appWidgetId, 0);

        // Construct the RemoteViews object
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.switch_widget);

        // An unmapped widget returns before updateAppWidget, so nothing is pushed to the host for
        // it.
        if(swId == 0) return;

        SharedPreferences widgetPrefs = context.getSharedPreferences("lt.lanlelin.protegus_dissel.SwitchWidget." + swId, Context.MODE_PRIVATE);

        views.setTextViewText(R.id.appwidget_text, widgetPrefs.getString("switch_name", "N/A"));

        // With no stored values the widget shows the off state and icon number "0".
        boolean state = widgetPrefs.getBoolean("pgm_state", false);
        String iconNumber = widgetPrefs.getString("icon_number", "0");
        updateIcon(views, state, iconNumber, context);

        // The extras carry everything SwitchActionActivity gets about this widget: icon, widget
        // id, current state and switch id.
        Intent handleWidget = new Intent(context, SwitchActionActivity.class);
        handleWidget.putExtra("icon_number", iconNumber);
        handleWidget.putExtra("widget_id", appWidgetId);
        handleWidget.putExtra("is_on", state);
        handleWidget.putExtra("item_id", swId);
        handleWidget.setAction("handleWidget");

        // The request code comes from AppLogger.getRequestCode; PendingIntents are matched by
        // request code and intent filter, not by extras, so with flags 0 an existing match would
        // keep its older extras.
        PendingIntent handleWidgetPendingIntent = PendingIntent.getActivity(context, AppLogger.getRequestCode(), handleWidget, 0);

        views.setOnClickPendingIntent(R.id.widget_icon, handleWidgetPendingIntent);
        views.setOnClickPendingIntent(R.id.appwidget_text, handleWidgetPendingIntent);
        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    /**
     * Saves a new state and icon number into the per-switch file of widgetId, then broadcasts
     * ACTION_APPWIDGET_UPDATE for that single id so onUpdate redraws it. Nothing is saved or sent
     * for an unmapped widget.
     */
    public static void storeAndBroadcast(Context context, Integer widgetId, boolean state, int iconNumber)
    {
        log("Init update widget: " + widgetId);
        SharedPreferences prefs = context.getSharedPreferences("lt.lanlelin.protegus_dissel.SwitchWidget", Context.MODE_PRIVATE);
        int swId = prefs.getInt("w" + widgetId, 0);
        if(swId == 0)
        {
            log("Preference ID = 0");
            return;
        }
        log("UPDATE_INIT: Switch ID is " + swId);

        prefs = context.getSharedPreferences("lt.lanlelin.protegus_dissel.SwitchWidget." + swId, Context.MODE_PRIVATE);
        SharedPreferences.Editor p = prefs.edit();
        p.putBoolean("pgm_state", state);
        // Stored as a string because updateWidget reads icon_number with getString.
        p.putString("icon_number", String.valueOf(iconNumber));
        // apply writes to disk in the background but updates the in-memory values at once, so the
        // redraw triggered below already reads the new state.
        p.apply();

        // Explicit intent to this provider, carrying the id both singly and as the array onUpdate
        // receives.
        Intent intent = new Intent(context, SwitchWidget.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { widgetId });

        context.sendBroadcast(intent);
    }

    /**
     * Walks every placed instance of this widget and calls storeAndBroadcast for each whose stored
     * pgm_id equals pgmId; instances without a switch mapping or without a pgm id are skipped.
     */
    public static void refreshWidgetsForPgm(Context context, Integer pgmId, boolean state, int iconNumber)
    {
        AppWidgetManager man = AppWidgetManager.getInstance(context);
        ComponentName comp = new ComponentName(context.getPackageName(), SwitchWidget.class.getName());

        int[] widgetIds = man.getAppWidgetIds(comp);

        SharedPreferences appPrefs = context.getSharedPreferences("lt.lanlelin.protegus_dissel.SwitchWidget", Context.MODE_PRIVATE);

        for (int id : widgetIds)
        {
            int swId = appPrefs.getInt("w" + id, 0);
            if(swId == 0) continue;

            SharedPreferences widgetPrefs = context.getSharedPreferences("lt.lanlelin.protegus_dissel.SwitchWidget." + swId, Context.MODE_PRIVATE);

            int p_id = widgetPrefs.getInt("pgm_id", 0);
            if(p_id == 0)
            {
                log("Nerastas pgm id");
                continue;
            }
            if(p_id != pgmId) continue;

            storeAndBroadcast(context, id, state, iconNumber);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
    {
        // Each id is drawn on its own; ids without a mapping are left as they are.
        for (int appWidgetId : appWidgetIds)
        {
            updateWidget(context, appWidgetManager, appWidgetId);
        }
    }

    @Override
    public void onEnabled(Context context)
    {
        log("Widget enabled");
    }

    /**
     * For each deleted widget, removes its "w" mapping and then clears the whole per-switch file
     * it pointed to; ids with no mapping are skipped.
     */
    @Override
    public void onDeleted(Context context, int[] appWidgetIds)
    {
        log("Widget deleted.");
        for (int i : appWidgetIds)
        {
            log("Widget: " + i);
            SharedPreferences appPrefs = context.getSharedPreferences("lt.lanlelin.protegus_dissel.SwitchWidget", Context.MODE_PRIVATE);
            int swId = appPrefs.getInt("w" + i, 0);
            if(swId == 0) continue;

            SharedPreferences.Editor e = appPrefs.edit();
            e.remove("w" + i);
            e.apply();

            e = context.getSharedPreferences("lt.lanlelin.protegus_dissel.SwitchWidget." + swId, Context.MODE_PRIVATE).edit();
            e.clear();
            e.apply();
        }
    }

    @Override
    public void onDisabled(Context context)
    {
        log("Widget disabled");
    }
}
