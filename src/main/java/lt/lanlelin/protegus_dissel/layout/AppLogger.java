/*
 * Static helpers shared by the app: logging at error or debug level, checks through the AppContext
 * singleton for a network and for the Play services package, and a counter for PendingIntent
 * request codes.
 */
package lt.lanlelin.protegus_dissel.layout;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import lt.lanlelin.protegus_dissel.AppContext;

public class AppLogger {

    /**
     * Seeded from the low 32 bits of the current time, so the first code differs between process
     * starts.
     */
    private static int requestCode = (int) System.currentTimeMillis();

    public static void log(boolean error, String tag, String message) {
        if (error) {
            // String.valueOf turns a null message into the text "null", so Log never receives
            // null.
            Log.e(tag, String.valueOf(message));
        } else {
            Log.d(tag, String.valueOf(message));
        }
    }

    public static boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) AppContext.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager and having no active network both count as offline.
        NetworkInfo networkInfo = cm == null ? null : cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    public static boolean isGooglePlayAvailable() {
        try {
            // Only presence is checked: NameNotFoundException from getPackageInfo means not
            // installed and maps to false.
            AppContext.getInstance().getPackageManager().getPackageInfo("com.google.android.gms", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Each call gives a new code, so PendingIntents made with it are never reused for other extras.
     */
    public static synchronized int getRequestCode() {
        return requestCode++;
    }
}
