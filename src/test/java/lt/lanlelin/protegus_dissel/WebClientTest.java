/*
 * Drives MainActivity's WebView the way the site's pages would and checks what the app does in
 * between. Before each test, openApp starts the activity and keeps its WebView, which follow,
 * signIn and socketParams all act on. The link tests hand a site URL to the view's client and
 * check whether the app took the load over and which URL it loaded instead. The sign-in tests
 * answer the host's sign-in activity by hand. The socket tests pass parameters through the page's
 * JavaScript bridge and wait for updates to be pushed back into the page as javascript: URLs.
 */
package lt.lanlelin.protegus_dissel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import lt.lanlelin.protegus_dissel.activities.MainActivity;
import lt.lanlelin.protegus_dissel.fragments.MainActivityFragment;
import standin.SocketStub;

public class WebClientTest extends AppTest {

    private static final String SITE = "https://m.alarm-home.example";

    private MainActivity main;
    private WebView web;

    @Before
    public void openApp() throws Exception {
        main = start(new Intent(app, MainActivity.class));
        web = webView(main);
    }

    /** The page follows a link of the site; whether the app took it over. */
    private boolean follow(String path) {
        // A true answer from shouldOverrideUrlLoading means the WebView does not load the URL
        // itself, so the app has handled the link.
        return client(web).shouldOverrideUrlLoading(web, SITE + path);
    }

    /** Follows the sign-in link; the host's sign-in screen answers with the given result. */
    private void signIn(Intent result) {
        assertTrue(follow("/login/google"));
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(GoogleSignInClient.ACTION_SIGN_IN, request.intent.getAction());
        // A null result goes back as RESULT_CANCELED with no intent, which
        // GoogleSignIn.getSignedInAccountFromIntent turns into a failed task.
        shadowOf(main).receiveResult(request.intent, result == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, result);
    }

    private static Intent account(String idToken, String authCode) {
        // Both extras must be present, or getSignedInAccountFromIntent treats the result as a
        // cancel.
        return new Intent().putExtra(GoogleSignIn.EXTRA_ID_TOKEN, idToken).putExtra(GoogleSignIn.EXTRA_SERVER_AUTH_CODE, authCode);
    }

    @Test
    public void googleSignInResultLoadsTheCheckPageAndACancelTheDefaultPage() {
        signIn(account("id-token-1", "code-1"));
        // The id token and the auth code come back as the id_token and ac parameters of the check
        // URL.
        assertEquals(SITE + "//check/google?id_token=id-token-1&ac=code-1", lastUrl(web));
        signIn(null);
        assertEquals(SITE + "/?android_app=1", lastUrl(web));
    }

    @Test
    public void profileEditTellsWhetherGoogleIsLinkedAndSignOutLinksUnlinkIt() {
        for (String signOut : new String[] {"/logout", "/user/delete/5", "/profile/confirm-delete", "/unlink/google/completed"}) {
            signIn(account("t", "c"));
            assertTrue(follow("/profile/edit"));
            assertEquals(SITE + "/profile/edit?google_linked=1", lastUrl(web));
            assertFalse(follow(signOut));
            assertTrue(follow("/profile/edit"));
            // The sign-out link is the assertion message, so a failure names the link that did not
            // unlink Google.
            assertEquals(signOut, SITE + "/profile/edit?google_linked=0", lastUrl(web));
        }
        // The rewritten profile URL is let through when it is loaded, so loading it does not
        // trigger another takeover.
        assertFalse(follow("/profile/edit?google_linked=0"));
    }

    @Test
    public void registrationPageGetsTheDeviceType() {
        assertTrue(follow("/Register"));
        assertEquals(SITE + "/Register?device_type=android", lastUrl(web));
        // A registration URL that already carries device_type, and unrelated site pages, are left
        // to the WebView.
        assertFalse(follow("/register?device_type=android"));
        assertFalse(follow("/system/7"));
    }

    private void socketParams(String json) throws Exception {
        ((MainActivityFragment.JsBridge) shadowOf(web).getJavascriptInterface("jsi")).onSocketParamsGot(json);
    }

    @Test
    public void socketParamsConnectLiveStatusAndAPgmSetReachesThePage() throws Exception {
        // System 1 is only in clientOptions.systems, while systemId holds 2, so an update for
        // system 1 reaching the page shows that the options' list is the one followed.
        socketParams("{\"port\":" + SocketStub.PORT + ",\"token\":\"live-1\",\"systemId\":[2],\"clientOptions\":{\"systems\":[1],\"lang\":\"en\"}}");
        waitFor(() -> "live-1".equals(SocketStub.token) && String.valueOf(SocketStub.clientOptions).contains("\"lang\":\"en\""));

        // This POST reaches AlarmServiceStub, whose setPgmStatus turns PGM 101 of system 1 on and
        // pushes system-status-reload:1 through SocketStub.
        HttpURLConnection post = (HttpURLConnection) new URL("https://m.alarm-service.example/system/view/1/pgm/status?id=101&state=1").openConnection();
        post.setRequestMethod("POST");
        assertEquals(200, post.getResponseCode());
        waitFor(() -> lastUrl(web).startsWith("javascript:(function() { updateSystemStatus("));
        // The pushed object lists pgm_id before on because setPgmStatus copies the keys in that
        // order.
        assertTrue(lastUrl(web).contains("\"pgm_id\":101,\"on\":1"));
    }

    @Test
    public void withoutSystemsInTheOptionsTheParamsSystemsAreFollowed() throws Exception {
        socketParams("{\"port\":" + SocketStub.PORT + ",\"token\":\"live-2\",\"systemId\":[2],\"clientOptions\":{}}");
        waitFor(() -> "live-2".equals(SocketStub.token));
        // With clientOptions empty, systemId 2 is the system followed, so an event on channel 2
        // must reach the page.
        SocketStub.send("auto-reload-channel:2", "{\"area\":4}");
        waitFor(() -> lastUrl(web).startsWith("javascript:(function() { showAreaStatusIcon("));
        assertTrue(lastUrl(web).contains("\"area\":4"));
    }
}
