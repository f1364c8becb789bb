/*
 * Gson target for one switch's status, read by IntentServiceGetSwitchStatus to update a shortcut
 * and broadcast the state.
 */
package lt.lanlelin.protegus_dissel.objects.simplejsonobjects;

import com.google.gson.annotations.SerializedName;

public class SwitchStatusResult {

    @SerializedName("success")
    private boolean success;

    @SerializedName("on")
    private boolean on;

    @SerializedName("enabled")
    private boolean enabled;

    @SerializedName("name")
    private String name;

    /**
     * Boxed so a missing pgm_id or system_id comes back as null instead of 0, while the booleans
     * fall back to false when absent.
     */
    @SerializedName("pgm_id")
    private Integer pgm_id;

    @SerializedName("system_id")
    private Integer system_id;

    @SerializedName("icon")
    private String icon;

    public boolean isSuccess() {
        return success;
    }

    public boolean isOn() {
        return on;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Broadcast by IntentServiceGetSwitchStatus under the extra icon_number.
     */
    public String getIcon() {
        return icon;
    }

    public String getName() {
        return name;
    }

    public Integer getPgm_id() {
        return pgm_id;
    }

    public Integer getSystem_id() {
        return system_id;
    }
}
