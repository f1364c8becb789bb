/*
 * Base for the Robolectric tests. Before each test it clears cookies and resets the
 * AlarmServiceStub flags. Its helpers do what the platform would do on a device: drain the main
 * looper, poll for asynchronous results, launch the activities the app asked for and run the
 * IntentServices it queued. Further helpers reach a WebView's client and last URL. Subclasses use
 * them in order: start an activity, act on its WebView, then claim and run the services it
 * started.
 */
package lt.lanlelin.protegus_dissel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;

import lt.lanlelin.protegus_dissel.webclient.AppWebViewClient;
import standin.AlarmServiceStub;

/** Plays the host's part: starts what the app asks Android to start, and the stand-in servers. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected Application app;
    /**
     * Started-service intents already drained from the shadow but not yet claimed, kept so that a
     * lookup for one class doesn't lose intents of other classes.
     */
    private final List<Intent> started = new ArrayList<>();

    @BeforeClass
    public static void startServers() throws Exception {
        // Runs once per test class, before any @Before method, so the services under test get
        // answers.
        AlarmServiceStub.start();
    }

    @Before
    public void setUpApp() {
        app = RuntimeEnvironment.getApplication();
        // On a device, making a WebView allows CookieSyncManager.getInstance().
        CookieSyncManager.createInstance(app);
        // The CookieManager keeps cookies across tests, so a notAuthenticated cookie set by one
        // test would stop the next one's login.
        CookieManager.getInstance().removeAllCookies(null);
        // Static flags that tests switch on must be reset here, since a test failing midway would
        // leave them set for the next one.
        AlarmServiceStub.down = false;
        AlarmServiceStub.iconsMissing = false;
        // As on a device, a missing or unreadable image decodes to null.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
    }

    protected static void idle() {
        // Runs every task already queued on the paused main looper, which is how posted callbacks
        // and broadcast receivers get delivered in these tests.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms for up to 10 s, idling the looper each round so work posted from
        // background threads can finish; on timeout it throws AssertionError.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            idle();
        }
    }

    /** Starts the activity that the intent names, or that Android resolves it to. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T start(Intent intent) throws ClassNotFoundException {
        // Implicit intents fall back to the package manager's resolution; if nothing resolves,
        // resolveActivity gives null and this line throws NullPointerException.
        String name = intent.getComponent() != null ? intent.getComponent().getClassName()
                : app.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        // setup() drives create, start, resume and visible, so the returned activity has its views
        // in place.
        return Robolectric.buildActivity((Class<T>) Class.forName(name), intent).setup().get();
    }

    /** The activity that the given one started next, started. */
    protected <T extends Activity> T startNext(Activity from) throws ClassNotFoundException {
        return start(shadowOf(from).getNextStartedActivity());
    }

    /** Starts the intent, waits out the splash and starts the activity that it opens. */
    protected <T extends Activity> T afterSplash(Intent intent) throws Exception {
        Activity splash = start(intent);
        // The splash starts its next activity only later, so this polls until the shadow records
        // one.
        waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
        return startNext(splash);
    }

    /** The intent of the service of this class that the app started, taken off the list. */
    protected Intent startedService(Class<?> service) {
        // Drains every newly started service into the list first; a later call for the same class
        // finds nothing unless the app started it again.
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            started.add(next);
        }
        for (Intent intent : started) {
            if (intent.getComponent().getClassName().equals(service.getName())) {
                // The loop returns right after remove, so the iterator is never advanced past the
                // change.
                started.remove(intent);
                return intent;
            }
        }
        // null means the app has not started that service since its last claim; tests assert on
        // this.
        return null;
    }

    /** Runs the service that the app started of this class, as Android would, and delivers its broadcasts. */
    protected Intent runService(Class<? extends IntentService> service) throws Exception {
        Intent intent = startedService(service);
        IntentService instance = Robolectric.buildIntentService(service, intent).create().get();
        // onHandleIntent is protected, so reflection calls it on the test thread rather than on
        // the IntentService worker, which makes the run synchronous.
        Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(instance, intent);
        // Delivers the broadcasts and main-thread posts the service made before the caller
        // asserts.
        idle();
        return intent;
    }

    protected static WebView webView(Activity activity) {
        return activity.findViewById(R.id.web_view);
    }

    protected static AppWebViewClient client(WebView webView) {
        return (AppWebViewClient) shadowOf(webView).getWebViewClient();
    }

    protected static String lastUrl(WebView webView) {
        return shadowOf(webView).getLastLoadedUrl();
    }
}
