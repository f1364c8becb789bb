/*
 * Tests push messages. Each test builds a data map and hands it to
 * ServiceGCMListener.onMessageReceived. It then reads back the notification posted under the id
 * stored in UserSettings. The tests check title, text, channel, the large icon chosen by the icon
 * code, and the id counter wrapping. They also check that the content intent reopens MainActivity
 * at the message's path, and that pgm messages update shortcuts and widgets without posting a
 * notification.
 */
package lt.lanlelin.protegus_dissel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.graphics.Bitmap;
import android.content.pm.ShortcutManager;
import android.widget.ImageView;

import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;

import lt.lanlelin.protegus_dissel.activities.MainActivity;
import lt.lanlelin.protegus_dissel.services.IServiceOpenNotification;
import lt.lanlelin.protegus_dissel.services.ServiceGCMListener;

public class PushTest extends AppTest {

    /** The push host hands the message to the app's listener; the notification posted for it, if any. */
    private Notification push(String... keysAndValues) {
        Map<String, String> data = new HashMap<>();
        // Arguments alternate key and value; an odd count throws ArrayIndexOutOfBoundsException on
        // the last key.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        Robolectric.buildService(ServiceGCMListener.class).create().get().onMessageReceived(new RemoteMessage("sender", data));
        idle();
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // The counter is advanced before posting, so the value read afterwards is the posted id: 7
        // becomes 8 and the notification sits under 8; 50 wraps to 0.
        return shadowOf(manager).getNotification(UserSettings.getInstance().getNotificationId());
    }

    /** The drawable that the notification's large icon was decoded from (the posted bitmap is a copy). */
    /** The drawable that the notification's large icon was decoded from (the posted bitmap is a scaled copy). */
    private static int largeIconResource(Notification notification) {
        if (notification.getLargeIcon() == null) {
            // 0 stands for a notification with no large icon.
            return 0;
        }
        Bitmap bitmap = notification.getLargeIcon().getBitmap();
        // The shadow records which bitmap a scaled or copied bitmap came from; following that
        // chain back reaches the one decoded from a resource.
        while (shadowOf(bitmap).getCreatedFromBitmap() != null) {
            bitmap = shadowOf(bitmap).getCreatedFromBitmap();
        }
        return shadowOf(bitmap).getCreatedFromResId();
    }

    @Test
    public void messageShowsANotificationThatOpensTheAppAtItsPath() throws Exception {
        Notification notification = push("message", "Zone 3 alarm", "systemName", "Home", "icon", "7",
                "sound", "true", "customSound", "customSound.wav", "path", "system/1/events");
        assertEquals("Home", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Zone 3 alarm", notification.extras.getString(Notification.EXTRA_TEXT));
        // The alert channel appears only with sound true and customSound exactly customSound.wav;
        // the sound-options test shows other combinations.
        assertEquals("dissel_alert", notification.getChannelId());
        assertEquals(R.drawable.icon_event_alarm, largeIconResource(notification));

        // The content intent starts IServiceOpenNotification, and running it starts MainActivity,
        // which loads the path under the site's host.
        notification.contentIntent.send();
        runService(IServiceOpenNotification.class);
        MainActivity main = start(shadowOf(app).getNextStartedActivity());
        assertEquals("https://m.alarm-home.example/system/1/events", lastUrl(webView(main)));
    }

    @Test
    public void eventCodesChooseTheLargeIcon() {
        int[] icons = {R.drawable.icon_event_online, R.drawable.icon_event_offline, R.drawable.icon_status_armed,
                R.drawable.icon_status_disarmed, R.drawable.icon_status_stay, R.drawable.icon_status_sleep,
                R.drawable.icon_event_alarm};
        // Codes 1 to 7 map in order onto the array; 9 or no icon key falls back to the launcher
        // icon, and 0 gives no large icon.
        for (int code = 1; code <= 7; code++) {
            assertEquals("code " + code, icons[code - 1], largeIconResource(push("message", "m", "icon", String.valueOf(code))));
        }
        assertEquals(R.mipmap.ic_launcher, largeIconResource(push("message", "m", "icon", "9")));
        assertEquals(R.mipmap.ic_launcher, largeIconResource(push("message", "m")));
        assertNull(push("message", "m", "icon", "0").getLargeIcon());
    }

    @Test
    public void soundOptionsChooseTheChannel() {
        // No sound key means muted, and sound false stays muted even with the custom sound named;
        // without systemName the title is the app name.
        assertEquals("dissel_muted", push("message", "m").getChannelId());
        assertEquals("dissel_muted", push("message", "m", "sound", "false", "customSound", "customSound.wav").getChannelId());
        assertEquals("dissel_sound", push("message", "m", "sound", "true").getChannelId());
        assertEquals("dissel_sound", push("message", "m", "sound", "true", "customSound", "other.wav").getChannelId());
        assertEquals(app.getString(R.string.app_name), push("message", "m").extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void notificationIdsWrapAfterFifty() {
        UserSettings.getInstance().setNotificationId(7);
        push("message", "m");
        assertEquals(8, UserSettings.getInstance().getNotificationId());
        UserSettings.getInstance().setNotificationId(50);
        // At 50 the id wraps to 0 and the notification is still posted.
        assertEquals("m", push("message", "m").extras.getString(Notification.EXTRA_TEXT));
        assertEquals(0, UserSettings.getInstance().getNotificationId());
    }

    @Test
    public void pgmMessageUpdatesThatPgmsShortcutsAndWidgetsOnly() {
        ShortcutHandler shortcuts = new ShortcutHandler(app);
        shortcuts.createShortcut("https://m.alarm-home.example/shortcut/add?type=switch&item_id=11&u=5&item_name=Gate&icon=3&on=0&pgm_id=101");
        shortcuts.createShortcut("https://m.alarm-home.example/shortcut/add?type=switch&item_id=12&u=5&item_name=Lights&icon=5&on=0&pgm_id=102");
        AppWidgetManager widgets = AppWidgetManager.getInstance(app);
        int widgetId = shadowOf(widgets).createWidget(SwitchWidget.class, R.layout.switch_widget);
        // The widget's prefs map it to switch 11, and that switch's own file holds pgm_id 101,
        // which links the widget to pgm 101.
        app.getSharedPreferences("lt.lanlelin.protegus_dissel.SwitchWidget", 0).edit().putInt("w" + widgetId, 11).apply();
        app.getSharedPreferences("lt.lanlelin.protegus_dissel.SwitchWidget.11", 0).edit().putInt("pgm_id", 101).apply();

        int id = UserSettings.getInstance().getNotificationId();
        // A pgm message posts no notification at the new id but still advances the counter by one.
        assertNull(push("type", "pgm", "id", "101", "on", "1", "enabled", "1", "icon_number", "3"));
        assertEquals(id + 1, UserSettings.getInstance().getNotificationId());
        for (android.content.pm.ShortcutInfo shortcut : app.getSystemService(ShortcutManager.class).getDynamicShortcuts()) {
            // Only the shortcut of switch 11, on pgm 101, gets is_on true; Lights on pgm 102 stays
            // off.
            assertEquals(shortcut.getId(), shortcut.getId().startsWith("11|"), shortcut.getIntent().getBooleanExtra("is_on", false));
        }
        ImageView icon = shadowOf(widgets).getViewFor(widgetId).findViewById(R.id.widget_icon);
        // The widget linked to pgm 101 now shows the on icon.
        assertEquals(R.drawable.icon_pgm_on, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }
}
