/*
 * Gson target for the push token update reply; IntentServiceGCMRegistration reads only its success
 * flag.
 */
package lt.lanlelin.protegus_dissel.objects.simplejsonobjects;

import com.google.gson.annotations.SerializedName;

public class UpdatePushTokenResult {

    @SerializedName("success")
    private boolean success;

    public boolean isSuccess() {
        return this.success;
    }
}
