// The start: plays the launcher's part in Robolectric, the app's host here, and no more. It starts
// the stand-in servers, starts SplashActivity with the launcher's MAIN/LAUNCHER intent, lets the
// splash time pass, and prints the activity then shown and the URL that its WebView was told to
// load. Run by the README's start command, not by the test command.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import lt.lanlelin.protegus_dissel.R;

@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() throws Exception {
        AlarmServiceStub.start();
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity splash = Robolectric.buildActivity(launcherActivity(launch), launch).setup().get();
        Intent next = null;
        for (long end = System.currentTimeMillis() + 10000; next == null && System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(splash).getNextStartedActivity();
        }
        Activity shown = Robolectric.buildActivity(launcherActivity(next), next).setup().get();
        WebView webView = shown.findViewById(R.id.web_view);
        System.out.println("Activity shown: " + shown.getClass().getName());
        System.out.println("URL loaded: " + shadowOf(webView).getLastLoadedUrl());
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> launcherActivity(Intent intent) throws ClassNotFoundException {
        return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
    }
}
