package lt.lanlelin.protegus_dissel;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import util.text.label.sanitize.LabelSanitizer;
import lt.lanlelin.protegus_dissel.activities.SwitchActionActivity;
import lt.lanlelin.protegus_dissel.objects.simplejsonobjects.ShortcutResult;
import lt.lanlelin.protegus_dissel.services.IntentServiceGetSwitchStatus;
import lt.lanlelin.protegus_dissel.services.SyncShortcutsService;

/**
 * Creates, updates and removes launcher dynamic shortcuts. Ids have the form "itemId|type|userId";
 * removal by user and update by PGM both depend on that layout.
 */
public class ShortcutHandler {

    private Context context;

    public ShortcutHandler(Context context) {
        this.context = context;
    }


    @TargetApi(Build.VERSION_CODES.N_MR1)
    public ShortcutResult createShortcut(String url) {

        Uri uri = Uri.parse(url);

        // Check if all the necessary parameters are present
        String type = uri.getQueryParameter("type");
        // type, item_id, u and item_name are required; a missing or empty one yields failure with
        // an empty id.
        if (type == null || type.equals("")) {
            return new ShortcutResult(false, "");
        }

        String itemId = uri.getQueryParameter("item_id");
        if (itemId == null || itemId.equals("")) {
            return new ShortcutResult(false, "");
        }

        String userId = uri.getQueryParameter("u");
        if (userId == null || userId.equals("")) {
            return new ShortcutResult(false, "");
        }

        String itemName = uri.getQueryParameter("item_name");
        if (itemName == null || itemName.equals("")) {
            return new ShortcutResult(false, "");
        }


        // icon and on are optional and default to "0"; only "1" counts as on.
        String icon = uri.getQueryParameter("icon");
        if (icon == null || icon.equals("")) {
            icon = "0";
        }


        String isOn = uri.getQueryParameter("on");
        if (isOn == null || isOn.equals("")) {
            isOn = "0";
        }


        // Create the id for the shortcut
        String shortcutId = itemId + "|" + type + "|" + userId;

        ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);

        if (shortcutManager == null) {
            return new ShortcutResult(false, "");
        }

        // Go through the lists of the existing shortcuts the check if the shortcut with the given id already exists
        List<ShortcutInfo> shortcuts = shortcutManager.getDynamicShortcuts();
        // An existing id counts as success and is returned unchanged; its label, icon and intent
        // are not refreshed here.
        for (ShortcutInfo existing : shortcuts) {
            if (existing.getId().equals(shortcutId)) {
                Log.d("ShortcutHandler", "Shortcut already exists.");
                return new ShortcutResult(true, shortcutId);
            }
        }

        Intent intent = null;
        Icon shortcutIcon = null;

        // Try to create shortcut for switches
        if (type.equals("switch")) {

            // Check if pgm id is present in case of the switches
            String pgmId = uri.getQueryParameter("pgm_id");
            if (pgmId == null || pgmId.contentEquals("")) {
                pgmId = "0";
            }

            shortcutIcon = getShortcutIcon(icon, isOn.equals("1"));

            intent = new Intent(context, SwitchActionActivity.class);
            intent.putExtra("icon_number", icon);
            intent.putExtra("shortcut_id", shortcutId);
            intent.putExtra("is_on", isOn.equals("1"));
            // pgm_id must be a decimal integer; Integer.valueOf throws NumberFormatException
            // otherwise.
            intent.putExtra("pgm_id", Integer.valueOf(pgmId));
        }

        // In case shortcut type could not be detected, use the default one
        if (shortcutIcon == null) {
            shortcutIcon = Icon.createWithResource(context, R.drawable.ic_alert);
        }

        // Only the "switch" type builds an intent, so any other type fails here.
        if (intent == null) {
            return new ShortcutResult(false, "");
        }

        // Shortcut intent should call the activity which actually handles the action
        intent.setAction("openShortcut");

        // Sanitize itemName
        itemName = LabelSanitizer.sanitize(itemName);

        // Create shortcut
        ShortcutInfo shortcut = new ShortcutInfo.Builder(context, shortcutId)
                .setShortLabel(itemName)
                .setLongLabel(itemName)
                .setIcon(shortcutIcon)
                .setIntent(intent)
                .setDisabledMessage(UserSettings.getInstance().getStringValue("mobileapp.errors.shortcutNotAvailable"))
                .build();

        shortcutManager.addDynamicShortcuts(Collections.singletonList(shortcut));

        // Get current status of the switch and update it in the shortcut (and not only)
        Intent getSwitchIntent = new Intent(context, IntentServiceGetSwitchStatus.class);
        getSwitchIntent.setAction("get");
        getSwitchIntent.putExtra("item_id", itemId);
        getSwitchIntent.putExtra("shortcut_id", shortcutId);
        // Started only after addDynamicShortcuts, so a shortcut with this id already exists when
        // the service runs.
        context.startService(getSwitchIntent);

        return new ShortcutResult(true, shortcutId);
    }

    @TargetApi(Build.VERSION_CODES.N_MR1)
    public void removeShortcutsForPath(String url) {

        Uri uri = Uri.parse(url);
        // The user id is the last path segment; e.g. a path ending in "/5" removes every shortcut
        // whose id ends in "|5".
        String userId = uri.getLastPathSegment();

        ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);

        if (shortcutManager == null) {
            return;
        }

        List<ShortcutInfo> shortcuts = shortcutManager.getDynamicShortcuts();
        List<String> removeIds = new ArrayList<>();
        for (ShortcutInfo shortcut : shortcuts) {
            // The leading "|" keeps user 5 from matching "12|switch|15".
            if (shortcut.getId().endsWith("|" + userId)) {
                removeIds.add(shortcut.getId());
            }
        }

        shortcutManager.removeDynamicShortcuts(removeIds);
    }

    @TargetApi(Build.VERSION_CODES.N_MR1)
    public boolean removeShortcutByUri(String uri) {

        Uri removeUri = Uri.parse(uri);

        String shortcutId = removeUri.getQueryParameter("shortcut");

        if (shortcutId == null || shortcutId.equals("")) {
            return false;
        }

        ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);

        if (shortcutManager == null) {
            return false;
        }

        String matchedId = null;
        List<ShortcutInfo> shortcuts = shortcutManager.getDynamicShortcuts();
        for (ShortcutInfo shortcut : shortcuts) {
            if (shortcut.getId().equals(shortcutId)) {
                matchedId = shortcut.getId();
                break;
            }
        }

        if (matchedId != null) {
            shortcutManager.removeDynamicShortcuts(Collections.singletonList(matchedId));
        } else {
            Log.d("ShortcutHandler", "Shortcut not found. Might have been deleted already.");
        }

        // Make shortcut not available anymore if it has been pinned
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Only ids still among the dynamic shortcuts are matched, so a shortcut that is pinned
            // but no longer dynamic is not disabled here.
            if (matchedId != null && shortcutManager.isRequestPinShortcutSupported()) {
                shortcutManager.disableShortcuts(Collections.singletonList(matchedId));
            }
        }

        // True even when no shortcut matched; false only for a missing shortcut parameter or
        // shortcut manager.
        return true;
    }

    @TargetApi(Build.VERSION_CODES.N_MR1)
    public void removeShortcutById(String shortcutId) {

        Log.d("ShortcutHandler", "Remove shortcut by id");

        ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);

        if (shortcutManager == null) {
            Log.d("ShortcutHandler", "Shortcut manager is null");
            return;
        }

        shortcutManager.removeDynamicShortcuts(Collections.singletonList(shortcutId));
    }

    /**
     * Creates new or updates existing shortcut.
     *
     * @param shortcutID id of shortcut. In format "itemId|type|userId"
     * @param isOn status of the switch
     * @param loading indicates that state of the switch is unknown
     * @param shortLabel name of shortcut; if null, the current label of the shortcut is used
     * @param icon icon which should be used (string value)
     */
    @TargetApi(Build.VERSION_CODES.N_MR1)
    public void updateShortcut(String shortcutID, boolean isOn, boolean loading, String shortLabel, String icon, String type, int pgmID) {

        Log.d("ShortcutHandler", "UPDATE SHORTCUT");

        // Check if shortcut manager object is valid
        ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
        if (shortcutManager == null) {
            Log.d("ShortcutHandler", "Shortcut manager is null");
            return;
        }

        // Find current label of the switch to update it later
        String longLabel = shortLabel;
        // The label must be read before the removal below, because afterwards the shortcut no
        // longer appears among the dynamic shortcuts.
        if (longLabel == null) {
            for (ShortcutInfo shortcut : shortcutManager.getDynamicShortcuts()) {
                if (shortcut.getId().equals(shortcutID)) {
                   longLabel = shortcut.getLongLabel() == null ? "" : shortcut.getLongLabel().toString();
                   break;
                }
            }
        }

        // Remove current shortcut to be able to create new one with new icon
        shortcutManager.removeDynamicShortcuts(Collections.singletonList(shortcutID));

        // TODO Update stats of the shortcut (loading state)

        Intent intent = null;
        Icon shortcutIcon = null;

        if (type.equals("switch")) {
            shortcutIcon = getShortcutIcon(icon, isOn);
            intent = new Intent(context, SwitchActionActivity.class);
            intent.putExtra("icon_number", icon);
            intent.putExtra("shortcut_id", shortcutID);
            intent.putExtra("is_on", isOn);
            intent.putExtra("pgm_id", pgmID);
        }

        // In case shortcut type could not be detected, use the default one
        if (shortcutIcon == null) {
            shortcutIcon = Icon.createWithResource(context, R.drawable.ic_alert);
        }

        if (intent == null) {
            return;
        }

        // Shortcut intent should call the activity which actually handles the action
        intent.setAction("openShortcut");

        // Sanitize label
        longLabel = LabelSanitizer.sanitize(longLabel);

        // Create shortcut
        ShortcutInfo shortcut = new ShortcutInfo.Builder(context, shortcutID)
                .setShortLabel(longLabel)
                .setLongLabel(longLabel)
                .setIcon(shortcutIcon)
                .setDisabledMessage(UserSettings.getInstance().getStringValue("mobileapp.errors.shortcutNotAvailable"))
                .setIntent(intent)
                .build();

        shortcutManager.addDynamicShortcuts(Collections.singletonList(shortcut));
    }

    /**
     * Returns the icon stored in the switch icons directory if it exists.
     * Otherwise returns the default one from the drawable resources.
     *
     * @param icon icon number
     * @param isOn status indicating whether switch is ON or OFF. If true - ON
     * @return shortcut icon
     */
    @TargetApi(Build.VERSION_CODES.M)
    public Icon getShortcutIcon(String icon, boolean isOn) {

        // Layout: files/switch_icons/<icon>/on/icon.png and .../off/icon.png; icon "0" is used
        // when no icon parameter is given.
        File iconFile = new File(context.getFilesDir() + "/switch_icons/" + icon);
        if (iconFile.exists() && iconFile.isDirectory()) {
            // BitmapFactory.decodeFile returns null when on/icon.png or off/icon.png is missing or
            // unreadable; the default icon is used then.
            Bitmap bitmap = BitmapFactory.decodeFile(new File(iconFile.getPath() + (isOn ? "/on" : "/off") + "/icon.png").getPath());
            if (bitmap != null) {
                return Icon.createWithBitmap(bitmap);
            }
        }
        return isOn ? Icon.createWithResource(context, R.drawable.icon_pgm_on) : Icon.createWithResource(context, R.drawable.icon_pgm_off);
    }

    /**
     * Passes the IDs of all existing shortcuts to the sync service.
     * If there are no shortcuts, a placeholder ID is sent instead.
     */
    public void syncShortcuts() {

        Log.d("ShortcutHandler", "SYNC shortcuts");

        // This method has no TargetApi annotation, so the API level is checked at run time.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
            // Shortcuts not supported
            return;
        }

        // Check if shortcut manager object is valid
        ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
        if (shortcutManager == null) {
            Log.d("ShortcutHandler", "Shortcut manager is null");
            return;
        }

        String[] shortcuts;

        // Create a string array containing local shortcut IDs
        if (shortcutManager.getDynamicShortcuts().size() == 0) {
            // With no shortcuts a three-part placeholder id is sent, so the sync service always
            // receives a non-empty array.
            shortcuts = new String[1];
            shortcuts[0] = "0|fake|0";
        } else {
            shortcuts = new String[shortcutManager.getDynamicShortcuts().size()];
            int i = 0;
            for (ShortcutInfo shortcut : shortcutManager.getDynamicShortcuts()) {
                shortcuts[i] = shortcut.getId();
                i++;
            }
        }

        // Start the sync service
        Intent intent = new Intent(context,  SyncShortcutsService.class);
        intent.putExtra("shortcuts", shortcuts);
        context.startService(intent);
    }


    /**
     * Update existing shortcuts for a given PGM ID.
     *
     * @param pgmID PGM ID for which shortcuts should be updated
     * @param isOn current state of the switch
     * @param loading indicator which shows whether shortcut should indicate that state is still being retrieved
     * @param iconName icon name of the shortcut
     */
    @TargetApi(Build.VERSION_CODES.N_MR1)
    public void updateShortcutsForPgm(int pgmID, boolean isOn, boolean loading, String iconName) {

        Log.d("ShortcutHandler", "UPDATE SHORTCUT by PGM");

        // Check if shortcut manager object is valid
        ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
        if (shortcutManager == null) {
            Log.d("ShortcutHandler", "Shortcut manager is null");
            return;
        }

        List<ShortcutInfo> shortcuts = shortcutManager.getDynamicShortcuts();
        String[] keyParts;
        String shortcutType;
        for (ShortcutInfo shortcut : shortcuts) {
            String shortcutId = shortcut.getId();
            Intent shortcutIntent = shortcut.getIntent();

            keyParts = shortcutId.split("\\|");
            // Ids that do not split into exactly three parts are left alone.
            if (keyParts.length != 3) {
                continue;
            }
            shortcutType = keyParts[1];

            // Check if current shortcut intent is available and contains reference to given PGM ID
            if (shortcutIntent != null && shortcutIntent.getIntExtra("pgm_id", 0) == pgmID) {
                // Update found shortcut
                updateShortcut(shortcutId, isOn, loading, null, iconName, shortcutType, pgmID);
            }
        }
    }
}
