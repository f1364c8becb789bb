/*
 * Gson target for the switch list reply, holding the success flag, the login flag and the switch
 * list kept as raw text that IntentServiceGetSwitchList broadcasts unparsed.
 */
package lt.lanlelin.protegus_dissel.objects.simplejsonobjects;

import com.google.gson.annotations.SerializedName;

public class GetSwitchListResult {

    @SerializedName("success")
    private boolean success;

    @SerializedName("isLoggedIn")
    private boolean isLoggedIn;

    @SerializedName("switches")
    private String switches;

    public boolean isSuccess() {
        return this.success;
    }

    public boolean getLoggedIn() {
        return this.isLoggedIn;
    }

    public String getSwitches() {
        return this.switches;
    }
}
