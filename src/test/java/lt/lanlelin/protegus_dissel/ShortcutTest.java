/*
 * Tests switch shortcuts: add and remove links caught by the WebView client, ShortcutHandler
 * creating them, and the action activity a shortcut opens to toggle a switch. An add reloads the
 * link with a shortcut_id parameter and queues IntentServiceGetSwitchStatus. A tap runs
 * get-status, then set-status against AlarmServiceStub, and closes the activity after a delay. Ids
 * have the form item|type|user, e.g. 11|switch|5.
 */
package lt.lanlelin.protegus_dissel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.os.Looper;
import android.webkit.WebView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import lt.lanlelin.protegus_dissel.activities.MainActivity;
import lt.lanlelin.protegus_dissel.services.IntentServiceGetSwitchStatus;
import lt.lanlelin.protegus_dissel.services.IntentServiceSetSwitchStatus;
import standin.AlarmServiceStub;

public class ShortcutTest extends AppTest {

    /**
     * The add path the client intercepts; the query carries type, item_id, u and item_name, and
     * optionally icon, on and pgm_id.
     */
    private static final String ADD = "https://m.alarm-home.example/shortcut/add?";

    private WebView page() throws Exception {
        return webView(start(new Intent(app, MainActivity.class)));
    }

    private List<ShortcutInfo> shortcuts() {
        return app.getSystemService(ShortcutManager.class).getDynamicShortcuts();
    }

    private List<String> shortcutIds() {
        List<String> ids = new ArrayList<>();
        for (ShortcutInfo shortcut : shortcuts()) {
            ids.add(shortcut.getId());
        }
        return ids;
    }

    private static boolean serverSaysOn(int switchId) {
        // Reads the server's current state of the switch, where 1 means on.
        return AlarmServiceStub.findSwitch(switchId).get("on").getAsInt() == 1;
    }

    @Test
    public void addLinkAddsACleanlyLabelledShortcutReloadsWithItsIdAndFetchesItsStatus() throws Exception {
        // the icon's folder lacks its images, as after a failed download: the bundled icon is used
        new File(app.getFilesDir(), "switch_icons/3").mkdirs();
        WebView web = page();
        String url = ADD + "type=switch&item_id=11&u=5&item_name=%20Garage%0A%20Door%20&icon=3&on=0&pgm_id=101";
        // true means the client handled the link and loaded its own URL instead.
        assertTrue(client(web).shouldOverrideUrlLoading(web, url));
        assertEquals(url + "&shortcut_id=11|switch|5", lastUrl(web));
        // The decoded name, a space, Garage, a line break, a space, Door and a trailing space, is
        // cleaned to "Garage Door".
        assertEquals("Garage Door", shortcuts().get(0).getShortLabel().toString());
        // The icon folder lacks images and on=0, so the bundled off icon is used.
        assertEquals(R.drawable.icon_pgm_off, shortcuts().get(0).getIcon().getResId());

        runService(IntentServiceGetSwitchStatus.class);
        ShortcutInfo shortcut = shortcuts().get(0);
        // After the status fetch the label follows the server's name, "Garage door".
        assertEquals("Garage door", shortcut.getShortLabel().toString());
        // The default is the opposite of the expected value, so the assertion fails if the extra
        // is missing.
        assertEquals(serverSaysOn(11), shortcut.getIntent().getBooleanExtra("is_on", !serverSaysOn(11)));
        assertEquals(101, shortcut.getIntent().getIntExtra("pgm_id", 0));
    }

    @Test
    public void addLinksLackingAPartOrOfAnotherTypeAddNothingAndAnExistingIdIsKept() throws Exception {
        WebView web = page();
        // Each query lacks one of type, item_id, u or item_name, or has type scene; each is still
        // handled and reloaded with shortcut_id=0, and no shortcut or status fetch follows.
        for (String query : new String[] {"item_id=11&u=5&item_name=a", "type=switch&u=5&item_name=a",
                "type=switch&item_id=11&item_name=a", "type=switch&item_id=11&u=5", "type=scene&item_id=11&u=5&item_name=a"}) {
            assertTrue(client(web).shouldOverrideUrlLoading(web, ADD + query));
            assertEquals(ADD + query + "&shortcut_id=0", lastUrl(web));
        }
        assertTrue(shortcuts().isEmpty());
        assertNull(startedService(IntentServiceGetSwitchStatus.class));

        String url = ADD + "type=switch&item_id=11&u=5&item_name=gate";
        client(web).shouldOverrideUrlLoading(web, url);
        // Claims the first add's status fetch, so the check below sees only what the repeat
        // starts.
        startedService(IntentServiceGetSwitchStatus.class);
        client(web).shouldOverrideUrlLoading(web, url);
        // A repeated add answers with the existing id and starts no new status fetch.
        assertEquals(url + "&shortcut_id=11|switch|5", lastUrl(web));
        assertNull(startedService(IntentServiceGetSwitchStatus.class));
        // A URL already carrying shortcut_id loads normally, so the reload does not loop.
        assertFalse(client(web).shouldOverrideUrlLoading(web, url + "&shortcut_id=11|switch|5"));
    }

    @Test
    public void removeLinksDropOneShortcutOrAllOfAUser() throws Exception {
        WebView web = page();
        for (String item : new String[] {"11&u=5", "12&u=5", "21&u=15"}) {
            // Creates 11 and 12 for user 5 and 21 for user 15.
            client(web).shouldOverrideUrlLoading(web, ADD + "type=switch&item_name=x&item_id=" + item);
        }
        // false lets the remove page load after the named shortcut is dropped.
        assertFalse(client(web).shouldOverrideUrlLoading(web, "https://m.alarm-home.example/shortcut/remove?shortcut=11|switch|5"));
        assertEquals(List.of("12|switch|5", "21|switch|15"), shortcutIds());
        // Deleting user 5 drops all of that user's shortcuts and leaves user 15's.
        assertFalse(client(web).shouldOverrideUrlLoading(web, "https://m.alarm-home.example/user/delete/5"));
        assertEquals(List.of("21|switch|15"), shortcutIds());
    }

    @Test
    public void tappingAShortcutSendsTheOtherStateUpdatesItAndCloses() throws Exception {
        new ShortcutHandler(app).createShortcut(ADD + "type=switch&item_id=12&u=5&item_name=Lights&icon=5&pgm_id=102");
        // Claims the status fetch queued on creation, so runService below picks the one the tap
        // queues.
        startedService(IntentServiceGetSwitchStatus.class);
        boolean wasOn = serverSaysOn(12);
        // The shortcut's intent opens the action activity, which fetches the status and then sends
        // the other state.
        Activity action = start(shortcuts().get(0).getIntent());
        runService(IntentServiceGetSwitchStatus.class);
        runService(IntentServiceSetSwitchStatus.class);
        assertNotEquals(wasOn, serverSaysOn(12));
        assertEquals(!wasOn, shortcuts().get(0).getIntent().getBooleanExtra("is_on", wasOn));
        // The activity finishes after a delay that one second of looper time covers.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(action.isFinishing());
    }

    @Test
    public void toggleErrorsShowAToastSendNothingAndClose() throws Exception {
        ShortcutHandler handler = new ShortcutHandler(app);
        handler.createShortcut(ADD + "type=switch&item_id=11&u=5&item_name=Gate");
        handler.createShortcut(ADD + "type=switch&item_id=99&u=5&item_name=Gone");
        startedService(IntentServiceGetSwitchStatus.class);
        startedService(IntentServiceGetSwitchStatus.class);

        // With the server down the status fetch fails: a connection-error toast, a finish, and no
        // set-status.
        AlarmServiceStub.down = true;
        Activity action = start(shortcuts().get(0).getIntent());
        runService(IntentServiceGetSwitchStatus.class);
        assertEquals(UserSettings.getInstance().getStringValue("mobileapp.errors.connectionErrorTryAgain"), ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(action.isFinishing());
        AlarmServiceStub.down = false;

        ShadowToast.reset();
        // Switch 99 is unknown to the server: exactly one toast, then a finish.
        action = start(shortcuts().get(1).getIntent());
        runService(IntentServiceGetSwitchStatus.class);
        assertEquals(1, ShadowToast.shownToastCount());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(action.isFinishing());
        // Neither failure queued a set-status service.
        assertNull(startedService(IntentServiceSetSwitchStatus.class));
    }
}
