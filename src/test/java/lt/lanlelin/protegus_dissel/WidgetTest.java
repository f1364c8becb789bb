/*
 * Checks the switch home-screen widget against AlarmServiceStub's answers. A widget id is made
 * through Robolectric's AppWidgetManager shadow, SwitchWidgetConfigureActivity is started for it,
 * and the switch-list service is run so that the screen lists rows. placeWidget chains these steps
 * with a session cookie, picks a row and confirms, then returns the id. Later steps tap the drawn
 * widget, run the status services and check the redrawn icon. Other tests check the preferences
 * after a deletion, the login button when logged out, the message when no switch is free, and the
 * ten-second retry label.
 */
package lt.lanlelin.protegus_dissel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;

import org.junit.Test;

import lt.lanlelin.protegus_dissel.activities.SplashActivity;
import lt.lanlelin.protegus_dissel.services.IntentServiceGetSwitchList;
import lt.lanlelin.protegus_dissel.services.IntentServiceGetSwitchStatus;
import lt.lanlelin.protegus_dissel.services.IntentServiceSetSwitchStatus;
import standin.AlarmServiceStub;

public class WidgetTest extends AppTest {

    private AppWidgetManager widgets() {
        return AppWidgetManager.getInstance(app);
    }

    /** The host places a widget and opens its configuration screen, which asks for the switches. */
    private SwitchWidgetConfigureActivity configure(int widgetId) throws Exception {
        // Carries ACTION_APPWIDGET_CONFIGURE and the widget id, as a launcher sends them after
        // placing a widget.
        return start(new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .setClass(app, SwitchWidgetConfigureActivity.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /** Places a widget and chooses, logged in, the listed switch at that row. */
    private int placeWidget(int row) throws Exception {
        // AlarmServiceStub counts any cookie without notAuthenticated as a session, so the list
        // comes back logged in.
        CookieManager.getInstance().setCookie("https://m.alarm-service.example/", "session=1");
        int widgetId = shadowOf(widgets()).createWidget(SwitchWidget.class, R.layout.switch_widget);
        SwitchWidgetConfigureActivity screen = configure(widgetId);
        runService(IntentServiceGetSwitchList.class);
        ((ViewGroup) screen.findViewById(R.id.contentLayout)).getChildAt(row).performClick();
        assertTrue(screen.findViewById(R.id.add_button).isEnabled());
        screen.findViewById(R.id.add_button).performClick();
        // The host keeps a widget placed through configuration only if the activity returns
        // RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertTrue(screen.isFinishing());
        return widgetId;
    }

    @Test
    public void configurationListsTheFreeSwitchesAndAddsTheChosenOne() throws Exception {
        // the icon's folder lacks its images, as after a failed download: the bundled icon is used
        new File(app.getFilesDir(), "switch_icons/3").mkdirs();
        int first = placeWidget(0);
        View widget = shadowOf(widgets()).getViewFor(first);
        assertEquals("Garage door", text(widget.findViewById(R.id.appwidget_text)));
        // findSwitch reads the service's current state, so the expected bundled image follows
        // switch 11's on value: 1 gives icon_pgm_on, and anything else gives icon_pgm_off.
        int bundled = AlarmServiceStub.findSwitch(11).get("on").getAsInt() == 1 ? R.drawable.icon_pgm_on : R.drawable.icon_pgm_off;
        assertEquals(bundled, shadowOf(((ImageView) widget.findViewById(R.id.widget_icon)).getDrawable()).getCreatedFromResId());

        SwitchWidgetConfigureActivity screen = configure(shadowOf(widgets()).createWidget(SwitchWidget.class, R.layout.switch_widget));
        assertEquals(UserSettings.getInstance().getStringValue("mobileapp.titles.switchWidgetConfigurationHeader"), text(screen.findViewById(R.id.widgetConfigHeader)));
        runService(IntentServiceGetSwitchList.class);
        ViewGroup rows = screen.findViewById(R.id.contentLayout);
        // The three switches, minus Garage door already on the first widget, leave two free rows.
        assertEquals(2, rows.getChildCount());
        // The switch name is the second child of the row's third child.
        assertEquals("Garden lights", ((TextView) ((ViewGroup) ((ViewGroup) rows.getChildAt(0)).getChildAt(2)).getChildAt(1)).getText().toString());
    }

    @Test
    public void widgetShowsItsSwitchTappingTogglesAndRedrawsItAndDeletingClearsIt() throws Exception {
        placeWidget(0);
        // The first widget takes Garage door at row 0, so row 1 of the remaining list is Gate,
        // switch 21.
        int widgetId = placeWidget(1);
        View widget = shadowOf(widgets()).getViewFor(widgetId);
        assertEquals("Gate", text(widget.findViewById(R.id.appwidget_text)));
        // Read before the tap, because the toggle changes the service's state.
        boolean wasOn = AlarmServiceStub.findSwitch(21).get("on").getAsInt() == 1;

        widget.findViewById(R.id.widget_icon).performClick();
        // Tapping the icon starts an activity whose intent names the widget by widget_id; the test
        // then starts that activity itself.
        Intent tap = shadowOf(app).getNextStartedActivity();
        assertEquals(widgetId, tap.getIntExtra("widget_id", 0));
        start(tap);
        // Run in this order: the current status is read first, then the new one is sent.
        runService(IntentServiceGetSwitchStatus.class);
        runService(IntentServiceSetSwitchStatus.class);
        ImageView icon = shadowOf(widgets()).getViewFor(widgetId).findViewById(R.id.widget_icon);
        // After the toggle the icon shows the opposite state; for example, on before the tap gives
        // icon_pgm_off.
        assertEquals(wasOn ? R.drawable.icon_pgm_off : R.drawable.icon_pgm_on, shadowOf(icon.getDrawable()).getCreatedFromResId());

        new SwitchWidget().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
        // Deleting the widget removes its w<id> entry and empties the preferences file kept for
        // switch 21.
        assertEquals(0, app.getSharedPreferences("lt.lanlelin.protegus_dissel.SwitchWidget", 0).getInt("w" + widgetId, 0));
        assertTrue(app.getSharedPreferences("lt.lanlelin.protegus_dissel.SwitchWidget.21", 0).getAll().isEmpty());
    }

    @Test
    public void notLoggedInShowsALoginButtonThatOpensTheApp() throws Exception {
        // No session cookie is set in this test, so the switch list answers as not logged in.
        SwitchWidgetConfigureActivity screen = configure(shadowOf(widgets()).createWidget(SwitchWidget.class, R.layout.switch_widget));
        runService(IntentServiceGetSwitchList.class);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.loginContainer).getVisibility());
        assertEquals(0, ((ViewGroup) screen.findViewById(R.id.contentLayout)).getChildCount());
        screen.findViewById(R.id.loginBtn).performClick();
        Intent login = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), login.getComponent().getClassName());
        // started from the application context, which needs a task of its own
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // Leaving through the login button keeps RESULT_CANCELED, so the host keeps no widget.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
    }

    @Test
    public void noFreeSwitchesSaysSo() throws Exception {
        for (int row = 0; row < 3; row++) {
            // Each placement takes the first free row, so three placements use up all three
            // switches.
            placeWidget(0);
        }
        SwitchWidgetConfigureActivity screen = configure(shadowOf(widgets()).createWidget(SwitchWidget.class, R.layout.switch_widget));
        runService(IntentServiceGetSwitchList.class);
        assertEquals(UserSettings.getInstance().getStringValue("mobileapp.statuses.noSwitchesFound"), text(screen.findViewById(R.id.loadingMessage)));
    }

    @Test
    public void noAnswerInTenSecondsShowsARetryLabelThatAsksAgain() throws Exception {
        SwitchWidgetConfigureActivity screen = configure(shadowOf(widgets()).createWidget(SwitchWidget.class, R.layout.switch_widget));
        startedService(IntentServiceGetSwitchList.class);
        // The retry label is still hidden after nine seconds and shows at ten, so the wait is ten
        // seconds of main-looper time, after which the list service has been stopped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertEquals(View.GONE, screen.findViewById(R.id.failureLab).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.failureLab).getVisibility());
        assertEquals(IntentServiceGetSwitchList.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        // Tapping the label starts the request again and shows the loading message; this time a
        // session cookie is set, so all three switches are listed.
        screen.findViewById(R.id.failureLab).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.loadingMessage).getVisibility());
        CookieManager.getInstance().setCookie("https://m.alarm-service.example/", "session=1");
        runService(IntentServiceGetSwitchList.class);
        assertEquals(View.GONE, screen.findViewById(R.id.failureLab).getVisibility());
        assertEquals(3, ((ViewGroup) screen.findViewById(R.id.contentLayout)).getChildCount());
    }
}
