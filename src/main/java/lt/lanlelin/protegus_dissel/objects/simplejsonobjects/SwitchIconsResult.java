/*
 * Gson target for the icon check reply; icons is JSON text keyed by icon number, and numbers says
 * which of its keys IntentServiceGetSwitchIcons should process.
 */
package lt.lanlelin.protegus_dissel.objects.simplejsonobjects;

import com.google.gson.annotations.SerializedName;

public class SwitchIconsResult {

    @SerializedName("success")
    private boolean success;

    @SerializedName("icons")
    private String icons;

    /**
     * Read from the JSON key numbers.
     */
    @SerializedName("numbers")
    private int[] iconNumbers;

    public String getIcons() {
        return this.icons;
    }

    public int[] getNumbers() {
        return this.iconNumbers;
    }

    public boolean isSuccess() {
        return this.success;
    }
}
