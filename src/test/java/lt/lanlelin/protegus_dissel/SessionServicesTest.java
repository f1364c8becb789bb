/*
 * Tests the services that a logged-in page starts. Each test opens MainActivity and finishes the
 * default page to start a session. It then runs one service synchronously against AlarmServiceStub
 * and checks what was stored or sent. Covered are translations, the device id report, switch icon
 * downloads into files/switch_icons, and removal of shortcuts the server marks. The token flow is
 * followed from the splash registration through login to a token refresh.
 */
package lt.lanlelin.protegus_dissel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.provider.Settings;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;

import lt.lanlelin.protegus_dissel.activities.MainActivity;
import lt.lanlelin.protegus_dissel.services.IntentServiceGCMRegistration;
import lt.lanlelin.protegus_dissel.services.IntentServiceGetSwitchIcons;
import lt.lanlelin.protegus_dissel.services.IntentServiceGetTranslation;
import lt.lanlelin.protegus_dissel.services.IntentServiceSetId;
import lt.lanlelin.protegus_dissel.services.ServiceInstanceIDListen;
import lt.lanlelin.protegus_dissel.services.SyncShortcutsService;
import standin.AlarmServiceStub;

public class SessionServicesTest extends AppTest {

    /** Opens the app and finishes a page of the site with a session, as the WebView would. */
    private MainActivity sessionStart() throws Exception {
        MainActivity main = start(new Intent(app, MainActivity.class));
        WebView web = webView(main);
        // The default URL with no notAuthenticated cookie counts as a session and queues the
        // session services.
        client(web).onPageFinished(web, "https://m.alarm-home.example/?android_app=1");
        return main;
    }

    @Test
    public void translationsAreStoredAndShown() throws Exception {
        MainActivity main = sessionStart();
        runService(IntentServiceGetTranslation.class);
        // The fetched translation replaces the value UserSettings held, and the error view then
        // shows it.
        assertEquals("No connection to the site.", UserSettings.getInstance().getStringValue("settings.noConnection"));
        client(webView(main)).onReceivedError(webView(main), -2, "host lookup", "https://m.alarm-home.example/");
        assertEquals("No connection to the site.", ((TextView) main.findViewById(R.id.error_tv)).getText().toString());
    }

    @Test
    public void deviceIdAndCapabilitiesAreSent() throws Exception {
        // ANDROID_ID is the value the service reports as device_id.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        sessionStart();
        runService(IntentServiceSetId.class);
        assertEquals(List.of("a1b2c3d4"), AlarmServiceStub.lastSetId.get("device_id"));
        // parameters[] is a repeated form field; both values must arrive in this order.
        assertEquals(List.of("shortcuts_supported:yes", "device_type:android"), AlarmServiceStub.lastSetId.get("parameters[]"));
    }

    @Test
    public void missingSwitchIconsAreDownloadedAndPresentOnesLeftAlone() throws Exception {
        File icons = new File(app.getFilesDir(), "switch_icons");
        // Seeds icon 5, on and off, as 1-byte files so they can be told apart from downloaded
        // images later.
        for (String state : new String[] {"5/on", "5/off"}) {
            new File(icons, state).mkdirs();
            Files.write(new File(icons, state + "/icon.png").toPath(), new byte[] {1});
        }
        sessionStart();
        // With iconsMissing set, no image for icon 3 is written.
        AlarmServiceStub.iconsMissing = true;
        runService(IntentServiceGetSwitchIcons.class);
        assertFalse(new File(icons, "3/on/icon.png").exists());

        AlarmServiceStub.iconsMissing = false;
        // A new session start queues the service again, since the previous one was claimed.
        sessionStart();
        runService(IntentServiceGetSwitchIcons.class);
        byte[] png = Files.readAllBytes(new File(icons, "3/on/icon.png").toPath());
        // 0x89 'P' 'N' 'G' opens the PNG signature, so a real image was saved.
        assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(png, 4));
        assertTrue(new File(icons, "3/off/icon.png").length() > 0);
        // The seeded 1-byte icon 5 is left alone, so present icons are not fetched again.
        assertEquals(1, new File(icons, "5/on/icon.png").length());
    }

    @Test
    public void shortcutsThatTheServerMarksDeletableAreRemoved() throws Exception {
        ShortcutManager shortcuts = app.getSystemService(ShortcutManager.class);
        // Shortcut ids read item|type|user; after syncing, only 11 is kept and 99 is removed.
        for (String id : new String[] {"11|switch|5", "99|switch|5"}) {
            shortcuts.addDynamicShortcuts(List.of(new ShortcutInfo.Builder(app, id).setShortLabel(id)
                    .setIntent(new Intent(Intent.ACTION_VIEW)).build()));
        }
        sessionStart();
        runService(SyncShortcutsService.class);
        assertEquals(1, shortcuts.getDynamicShortcuts().size());
        assertEquals("11|switch|5", shortcuts.getDynamicShortcuts().get(0).getId());
    }

    @Test
    public void splashRegistersAndAfterLoginTheNewTokenIsSentAndARefreshSendsThePreviousAsOld() throws Exception {
        UserSettings.getInstance().setDeviceRegistrationId("");
        UserSettings.getInstance().setOldDeviceRegistrationId("");
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        // Installing a package under the Play services name makes a presence check for it succeed,
        // so the splash starts registration.
        shadowOf(app.getPackageManager()).installPackage(playServices);
        start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        // Keeps the map object of the last token update so assertSame below proves registration
        // alone sent nothing.
        Map<String, List<String>> sent = AlarmServiceStub.lastTokenUpdate;
        assertEquals("action_register_to_gcm", runService(IntentServiceGCMRegistration.class).getAction());
        String token = FirebaseInstanceId.getInstance().getToken();
        assertEquals(token, UserSettings.getInstance().getDeviceRegistrationId());
        assertSame(sent, AlarmServiceStub.lastTokenUpdate);

        // After login the token is sent with an empty device_old_token and marked as sent.
        UserSettings.getInstance().setDeviceRegistrationId("");
        sessionStart();
        runService(IntentServiceGCMRegistration.class);
        sent = AlarmServiceStub.lastTokenUpdate;
        assertEquals(List.of(token), sent.get("device_token"));
        assertEquals(List.of(""), sent.get("device_old_token"));
        assertEquals(token, UserSettings.getInstance().getDeviceRegistrationId());
        assertTrue(UserSettings.getInstance().isGcmTokenSent());

        UserSettings.getInstance().setDeviceRegistrationId("previous-token");
        // A refresh while another id is stored sends the current token, with the stored one as
        // device_old_token.
        Robolectric.buildService(ServiceInstanceIDListen.class).create().get().onTokenRefresh();
        runService(IntentServiceGCMRegistration.class);
        sent = AlarmServiceStub.lastTokenUpdate;
        assertEquals(List.of(token), sent.get("device_token"));
        assertEquals(List.of("previous-token"), sent.get("device_old_token"));
    }
}
