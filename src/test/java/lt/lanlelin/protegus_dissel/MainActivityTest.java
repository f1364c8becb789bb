/*
 * Tests MainActivity's web shell: launch and deep links, what a finished page triggers (login
 * state and the session services), and the back button through the injected script's bridge. They
 * also cover the offline error view and retry, downloads with the storage permission and their
 * file names, and the keyboard resize. Each test starts MainActivity and calls the WebView client
 * or listener directly, as the WebView would. It then checks the last loaded URL, views, toasts,
 * or the services claimed through startedService.
 */
package lt.lanlelin.protegus_dissel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.Locale;

import org.junit.Test;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowToast;

import lt.lanlelin.protegus_dissel.activities.MainActivity;
import lt.lanlelin.protegus_dissel.fragments.MainActivityFragment;
import lt.lanlelin.protegus_dissel.services.IntentServiceGCMRegistration;
import lt.lanlelin.protegus_dissel.services.IntentServiceGetSwitchIcons;
import lt.lanlelin.protegus_dissel.services.IntentServiceGetTranslation;
import lt.lanlelin.protegus_dissel.services.IntentServiceSetId;
import lt.lanlelin.protegus_dissel.services.SyncShortcutsService;

public class MainActivityTest extends AppTest {

    /**
     * A site page used as the current URL; the deep-link test expects the custom-scheme form of
     * the same path to land here.
     */
    private static final String PAGE = "https://m.alarm-home.example/system/7";

    private MainActivity main() throws Exception {
        return start(new Intent(app, MainActivity.class));
    }

    @Test
    public void launcherShowsSplashThenDefaultPageWithAppUserAgent() throws Exception {
        // The launcher intent resolves to the splash, so afterSplash is needed to reach
        // MainActivity.
        MainActivity main = afterSplash(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        WebView web = webView(main);
        // The default page carries android_app=1, and the user agent ends with the app token and
        // the device language, e.g. "(lang en)" under an English locale.
        assertEquals("https://m.alarm-home.example/?android_app=1", lastUrl(web));
        assertTrue(web.getSettings().getUserAgentString().endsWith("AlarmHomeApp/1.0 (lang " + Locale.getDefault().getLanguage() + ")"));
    }

    @Test
    public void customSchemeLinkOpensThatPageOverHttps() throws Exception {
        // BROWSABLE marks a link followed from a browser; the expected result is the same host and
        // path over https.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("alarmhome://m.alarm-home.example/system/7"))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        assertEquals(PAGE, lastUrl(webView(afterSplash(link))));
    }

    @Test
    public void finishedPageWithSessionLogsInAndStartsSessionServices() throws Exception {
        // An empty registration id makes the GCM service start with the register-and-send action
        // rather than send only.
        UserSettings.getInstance().setDeviceRegistrationId("");
        WebView web = webView(main());
        // Plays the WebView finishing the default page; with no notAuthenticated cookie this
        // counts as logged in.
        client(web).onPageFinished(web, "https://m.alarm-home.example/?android_app=1");
        assertTrue(AppContext.getInstance().getLoggedIn());
        assertEquals("action_register_to_gcm_and_send_token", startedService(IntentServiceGCMRegistration.class).getAction());
        for (Class<?> service : new Class<?>[] {IntentServiceGetTranslation.class, IntentServiceSetId.class,
                IntentServiceGetSwitchIcons.class, SyncShortcutsService.class}) {
            // The service class name is the failure message, so a missing service is named.
            assertNotNull(service.getName(), startedService(service));
        }
    }

    @Test
    public void sessionStartsWithoutTheNotAuthenticatedCookieAndOncePerLogin() throws Exception {
        // With a stored token, the session's GCM action is send-only, action_send_token, even when
        // the token is already marked sent.
        UserSettings.getInstance().setDeviceRegistrationId("token");
        UserSettings.getInstance().setGcmTokenSent(true);
        // The notAuthenticated cookie on the site root marks the page as logged out: login stays
        // false and no session service starts.
        CookieManager.getInstance().setCookie("https://m.alarm-home.example/", "notAuthenticated=1");
        WebView web = webView(main());
        client(web).onPageFinished(web, PAGE);
        assertFalse(AppContext.getInstance().getLoggedIn());
        assertNull(startedService(IntentServiceSetId.class));

        CookieManager.getInstance().removeAllCookies(null);
        // The same page now logs in, since only the cookie changed.
        client(web).onPageFinished(web, PAGE);
        assertTrue(AppContext.getInstance().getLoggedIn());
        assertEquals("action_send_token", startedService(IntentServiceGCMRegistration.class).getAction());
        assertNotNull(startedService(IntentServiceSetId.class));

        // A third finish within the same login starts no new IntentServiceSetId, so session
        // services run once per login.
        client(web).onPageFinished(web, PAGE);
        assertNull(startedService(IntentServiceSetId.class));
    }

    @Test
    public void backButtonLoadsTheLinkFoundByTheInjectedScript() throws Exception {
        MainActivity main = main();
        WebView web = webView(main);
        client(web).onPageFinished(web, PAGE);
        // onPageFinished injects its script by loading a javascript: URL that scans elements of
        // class btn.
        assertTrue(lastUrl(web).startsWith("javascript: var elements = document.getElementsByClassName('btn');"));
        ((MainActivityFragment.JsBridge) shadowOf(web).getJavascriptInterface("jsi")).setBackButtonUrl(PAGE + "/zones");
        main.onBackPressed();
        assertEquals(PAGE + "/zones", lastUrl(web));
    }

    @Test
    public void failedLoadShowsErrorViewAndRetryReloadsOnlyWhenOnline() throws Exception {
        MainActivity main = main();
        WebView web = webView(main);
        client(web).onPageStarted(web, PAGE, null);
        // -2 is WebViewClient.ERROR_HOST_LOOKUP; the failed page is replaced by about:blank and
        // the error layout shows the translated no-connection text.
        client(web).onReceivedError(web, -2, "host lookup", PAGE);
        assertEquals("about:blank", lastUrl(web));
        assertEquals(View.VISIBLE, main.findViewById(R.id.error_layout).getVisibility());
        assertEquals(UserSettings.getInstance().getStringValue("settings.noConnection"),
                ((TextView) main.findViewById(R.id.error_tv)).getText().toString());

        // While online, retry reloads the page that failed, the one from onPageStarted.
        main.findViewById(R.id.error_ib).performClick();
        assertEquals(PAGE, lastUrl(web));

        // Without an active network, retry loads nothing and shows a custom toast with text and
        // icon.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        main.findViewById(R.id.error_ib).performClick();
        View toast = ShadowToast.getLatestToast().getView();
        // The toast text here is a fixed English string, not a value from UserSettings.
        assertEquals("No internet connection", ((TextView) toast.findViewById(R.id.text)).getText().toString());
        assertEquals(R.drawable.toast_icon, shadowOf(((android.widget.ImageView) toast.findViewById(R.id.image)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void downloadAsksForStorageThenSavesNamedFromDateAndNumber() throws Exception {
        MainActivity main = main();
        DownloadListener listener = shadowOf(webView(main)).getDownloadListener();
        // The file name is built from the date and n parameters: date 20261201 and n 0042 give
        // 20261201_42.pdf, so the number loses its leading zeros.
        String url = "https://m.alarm-home.example/report?date=20261201&n=0042";
        // Without the permission the first call only requests it, so the request checked below is
        // the one from the second call.
        listener.onDownloadStart(url, "agent", "", "application/pdf", 10);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Once granted, the same call enqueues a request into the public Download folder and
        // toasts the started text.
        listener.onDownloadStart(url, "agent", "", "application/pdf", 10);
        DownloadManager manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = shadowOf(manager).getRequest(0);
        assertEquals("20261201_42.pdf", shadowOf(request).getTitle().toString());
        assertTrue(shadowOf(request).getDestination().toString().endsWith("/Download/20261201_42.pdf"));
        assertEquals(UserSettings.getInstance().getStringValue("general.download.started"), ShadowToast.getTextOfLatestToast());

        // The completion broadcast needs idle() to reach the app's receiver, which toasts the
        // finished text.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        idle();
        assertEquals(UserSettings.getInstance().getStringValue("general.download.finished"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadWithoutDateOrNumberKeepsTheServersName() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With no date or n parameter, the name comes from the filename in the Content-Disposition
        // header.
        shadowOf(webView(main())).getDownloadListener().onDownloadStart("https://m.alarm-home.example/files/plan.pdf",
                "agent", "attachment; filename=\"plan.pdf\"", "application/pdf", 10);
        DownloadManager manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals("plan.pdf", shadowOf(shadowOf(manager).getRequest(0)).getTitle().toString());
    }

    @Test
    public void contentShrinksToTheVisibleAreaWhenTheKeyboardCoversAQuarter() throws Exception {
        MainActivity main = main();
        View content = ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
        int full = ShadowDisplay.getDefaultDisplay().getHeight();
        // Runs the resizer's global-layout listener as a layout pass would.
        content.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(full, content.getLayoutParams().height);

        // Shrinking the display height plays the keyboard covering the bottom; at four fifths it
        // covers a fifth, under a quarter, so the height stays full.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(full * 4 / 5);
        content.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(full, content.getLayoutParams().height);

        // At half height the keyboard covers more than a quarter, so the content takes the visible
        // height, full / 2.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(full / 2);
        content.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(full / 2, content.getLayoutParams().height);
    }
}
