/*
 * Gson target for the reply to the device id call, of which only the success flag is read.
 */
package lt.lanlelin.protegus_dissel.objects.simplejsonobjects;

import com.google.gson.annotations.SerializedName;

public class SetIdResult {

    @SerializedName("success")
    private boolean success;

    public boolean isSuccess() {
        return this.success;
    }
}
