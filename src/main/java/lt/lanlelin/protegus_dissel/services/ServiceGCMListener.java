/*
 * Firebase message handler that turns each data payload into either a silent PGM state refresh or
 * a user notification. onMessageReceived hands the data map to showNotification, which first
 * advances a cycling notification id kept in UserSettings and then branches. A message of type pgm
 * updates launcher shortcuts and home-screen widgets and then stops. Any other message builds a
 * notification from the message, icon, systemName, sound, customSound and path keys. On API 26 and
 * above the method makes sure three notification channels exist and picks one by the requested
 * sound. Tapping a notification that has a path starts IServiceOpenNotification with that path.
 */
package lt.lanlelin.protegus_dissel.services;

import android.support.v4.app.NotificationCompat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.view.View;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import lt.lanlelin.protegus_dissel.R;
import lt.lanlelin.protegus_dissel.ShortcutHandler;
import lt.lanlelin.protegus_dissel.SwitchWidget;
import lt.lanlelin.protegus_dissel.UserSettings;
import lt.lanlelin.protegus_dissel.layout.AppLogger;

public class ServiceGCMListener extends FirebaseMessagingService {

    /**
     * Shared by every instance of the service and filled lazily, only on API 26 and above.
     */
    private static NotificationManager notificationManager;

    /**
     * Maps event codes "1" to "7" to status and event drawables. Any other code, including an
     * empty string, gives the launcher icon, and below API 21 the launcher icon is returned for
     * every code.
     */
    private Bitmap loadIcon(String eventCode){

        Bitmap bmp=null;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
        }

        if (eventCode.contentEquals("3"))
            bmp = BitmapFactory.decodeResource(getResources(), R.drawable.icon_status_armed);
        else
        if (eventCode.contentEquals("4"))
            bmp = BitmapFactory.decodeResource(getResources(), R.drawable.icon_status_disarmed);
        else
        if (eventCode.contentEquals("1"))
            bmp = BitmapFactory.decodeResource(getResources(), R.drawable.icon_event_online);
        else
        if (eventCode.contentEquals("2"))
            bmp = BitmapFactory.decodeResource(getResources(), R.drawable.icon_event_offline);
        else
        if (eventCode.contentEquals("5"))
            bmp = BitmapFactory.decodeResource(getResources(), R.drawable.icon_status_stay);
        else
        if (eventCode.contentEquals("6"))
            bmp = BitmapFactory.decodeResource(getResources(), R.drawable.icon_status_sleep);
        else
        if (eventCode.contentEquals("7"))
            bmp = BitmapFactory.decodeResource(getResources(), R.drawable.icon_event_alarm);
        else
            bmp = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);

        return bmp;

    }

    /**
     * On API 21 and above the small icon is status_icon, and on older versions it is the launcher
     * icon.
     */
    private int getNotificationIcon() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            return R.drawable.status_icon;
        else
            return R.mipmap.ic_launcher;
    }

    private void showNotification(Map<String, String> data){

        String message;
        String icon;
        String systemName;
        String sound;
        String customSound;

        // The id cycles through 0 to 50: a stored 7 becomes 8 and a stored 50 becomes 0. It
        // advances even for pgm messages, and a notification posted with an id that is still
        // showing replaces the earlier one.
        int uniqueNotificationId = UserSettings.getInstance().getNotificationId();
        if (uniqueNotificationId >= 50)
            uniqueNotificationId = 0;
        else
            uniqueNotificationId += 1;

        UserSettings.getInstance().setNotificationId(uniqueNotificationId);

        // A payload without type gets an empty type and takes the notification path.
        String messageType = "";
        if (data.containsKey("type"))
            messageType = data.get("type").toString();

        if (messageType.contentEquals("pgm")){
            // A pgm message without id is dropped. The on, enabled and icon_number keys must be
            // present, because toString is called on each value.
            if (!data.containsKey("id"))
                return;

            Integer pgmId = Integer.valueOf(data.get("id").toString());
            Boolean isOn = data.get("on").toString().contentEquals("1");
            Boolean enabled = data.get("enabled").toString().contentEquals("1");
            String icon_number = data.get("icon_number").toString();
            // An empty icon number becomes "0" so Integer.valueOf for the widget refresh gets a
            // number.
            if (icon_number == null || icon_number.contentEquals(""))
                icon_number = "0";

            // Dynamic launcher shortcuts exist only from API 25 (N_MR1), so older devices get only
            // the widget refresh.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                // intent update shortcuts for this PGM
                ShortcutHandler shortcutHandler = new ShortcutHandler(getApplicationContext());
                shortcutHandler.updateShortcutsForPgm(pgmId, isOn, enabled, icon_number);
            }

            // update widgets for this PGM
            SwitchWidget.refreshWidgetsForPgm(getApplicationContext(), pgmId, isOn, Integer.valueOf(icon_number));

            return;
        }

        // A missing message or icon becomes an empty string, while missing systemName, sound and
        // customSound stay null. A null systemName later makes the title the app name.
        if (data.containsKey("message"))
            message = data.get("message").toString();
        else
            message = "";

        if (data.containsKey("icon"))
            icon = data.get("icon").toString();
        else
            icon = "";

        if (data.containsKey("systemName"))
            systemName = data.get("systemName").toString();
        else
            systemName = null;

        if (data.containsKey("sound"))
            sound = data.get("sound").toString();
        else
            sound = null;

        if (data.containsKey("customSound"))
            customSound = data.get("customSound").toString();
        else
            customSound = null;

        Uri alarmSound = null;
        // Sound is played only when the sound value is exactly "true". A customSound of
        // customSound.wav then swaps the default notification tone for the bundled
        // dissel_voice_alert resource.
        if (sound != null && sound.contentEquals("true")) {
            alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            if (customSound != null && customSound.equals("customSound.wav"))
                alarmSound = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + getPackageName() +
                        "/" + R.raw.dissel_voice_alert);

            AppLogger.log(false, "MyGcmListenerService", "play sound");
        }
        else {
            AppLogger.log(false, "MyGcmListenerService", "play sound - no");
        }

        NotificationCompat.Builder notificationBuilder = null;

        // From API 26 a builder must name a channel, and the channel, not the builder, decides the
        // sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            if (notificationManager == null){

                notificationManager = getSystemService(NotificationManager.class);
            }

            if (notificationManager == null)
                return;

            // The channel protegus_ch is deleted on every message, so only the dissel channels
            // stay in use.
            notificationManager.deleteNotificationChannel("protegus_ch");

            // Each channel is created only when absent, because an existing channel keeps the
            // sound it was created with.
            if (notificationManager.getNotificationChannel("dissel_sound") == null)
            {
                NotificationChannel notificationChannel = new NotificationChannel("dissel_sound", "Notifications (Phone default sound)", NotificationManager.IMPORTANCE_DEFAULT);
                notificationChannel.setDescription("");

                notificationManager.createNotificationChannel(notificationChannel);
            }

            if (notificationManager.getNotificationChannel("dissel_muted") == null)
            {
                NotificationChannel notificationChannel = new NotificationChannel("dissel_muted", "Notifications (No sound)", NotificationManager.IMPORTANCE_DEFAULT);
                notificationChannel.setDescription("");
                notificationChannel.setSound(null, null);

                notificationManager.createNotificationChannel(notificationChannel);
            }

            if (notificationManager.getNotificationChannel("dissel_alert") == null)
            {
                NotificationChannel notificationChannel = new NotificationChannel("dissel_alert", "Notifications (Alert sound)", NotificationManager.IMPORTANCE_DEFAULT);
                notificationChannel.setDescription("");
                notificationChannel.setSound(Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + getPackageName() +
                        "/" + R.raw.dissel_voice_alert), null);

                notificationManager.createNotificationChannel(notificationChannel);
            }

            // On API 26 and above the channel decides the sound. Muted is used when no sound was
            // requested, and alert is used only for the bundled voice alert, as below API 26.
            if (alarmSound == null) {
                notificationBuilder = new NotificationCompat.Builder(this, "dissel_muted");
            }
            else {

                if (customSound != null && customSound.equals("customSound.wav")) {
                    notificationBuilder = new NotificationCompat.Builder(this, "dissel_alert");
                }
                else
                    notificationBuilder = new NotificationCompat.Builder(this, "dissel_sound");

                notificationBuilder.setSound(alarmSound);
            }
        }
        else {
            // Below API 26 there are no channels, so the sound is set on the builder directly.
            notificationBuilder = new NotificationCompat.Builder(this);
            if (alarmSound != null)
                notificationBuilder.setSound(alarmSound); // sound for devices < 26
        }


        notificationBuilder
            .setContentText(message)
            .setSmallIcon(getNotificationIcon())
            .setAutoCancel(true);

        if (systemName != null)
            notificationBuilder.setContentTitle(systemName);
        else
            notificationBuilder.setContentTitle(getResources().getString(R.string.app_name));

        boolean hasLargeIcon = false;

        // An icon of "0" means no large icon. A missing icon arrives as an empty string, which
        // still passes this test and gets the launcher bitmap from loadIcon.
        if (icon != null && !icon.contentEquals("0")) {

            Bitmap bitmap = loadIcon(icon);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){

                // On API 24 and above only bitmaps wider than tall are scaled to the system
                // large-icon size, for example a 200x100 bitmap. Square and tall bitmaps are kept
                // as they are.
                if (bitmap.getWidth() > bitmap.getHeight()){
                    int height = (int)getResources().getDimension (android.R.dimen.notification_large_icon_height);
                    int width = (int)getResources().getDimension (android.R.dimen.notification_large_icon_width);
                    bitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);
                }
            }
            notificationBuilder.setLargeIcon(bitmap);
            hasLargeIcon = true;
        }

        // BigTextStyle lets a long message expand past one line when the notification is opened.
        applyBigTextStyle(notificationBuilder, message);

        if (data.containsKey("path")) {
            String path = data.get("path").toString();
            if (path != null && !path.isEmpty()) {

                Intent viewNotificationIntent = new Intent(this, IServiceOpenNotification.class);
                viewNotificationIntent.putExtra("path", path);
                // The cycling notification id is used as the request code, so pending intents for
                // different slots stay distinct and keep their own path. FLAG_ONE_SHOT lets each
                // one be sent only once.
                PendingIntent pendingViewNotificationIntent = PendingIntent.getService(this, uniqueNotificationId, viewNotificationIntent,
                        PendingIntent.FLAG_ONE_SHOT) ;

                notificationBuilder.setContentIntent(pendingViewNotificationIntent);
            }
        }

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = notificationBuilder.build();

        // On API 21-23 hide the small right icon when a large icon is shown
        if (hasLargeIcon && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
                Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {

            // Looks up the framework view id right_icon by name. A result of 0 means the id does
            // not exist, and then no view is touched.
            int right_icon_id = getResources().getIdentifier("right_icon", "id", android.R.class.getPackage().getName());
            if (right_icon_id != 0) {
                if (notification.contentView != null) {
                    notification.contentView.setViewVisibility(right_icon_id, View.INVISIBLE);
                }

                if (notification.headsUpContentView != null) {
                    notification.headsUpContentView.setViewVisibility(right_icon_id, View.INVISIBLE);
                }

                if (notification.bigContentView != null) {
                    notification.bigContentView.setViewVisibility(right_icon_id, View.INVISIBLE);
                }
            }
        }

        // Posting with the cycling id keeps up to 51 notifications at once before the oldest slot
        // is reused.
        notificationManager.notify(uniqueNotificationId, notification);
    }

    private void applyBigTextStyle(NotificationCompat.Builder builder, String htmlFormattedText) {
        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
        style.bigText(htmlFormattedText);

        builder.setStyle(style);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        AppLogger.log(false, "MyGcmListenerService", "Notification received");

        remoteMessage.getFrom();
        Map<String, String> data = remoteMessage.getData();

        // Every message, pgm updates included, goes through showNotification, which also advances
        // the notification id.
        showNotification(data);

    }
}
