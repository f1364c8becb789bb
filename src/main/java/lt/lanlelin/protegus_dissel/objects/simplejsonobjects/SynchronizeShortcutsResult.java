/*
 * Gson target for a shortcut sync reply: a success flag and a list of deletable entries given as
 * strings.
 */
package lt.lanlelin.protegus_dissel.objects.simplejsonobjects;

import com.google.gson.annotations.SerializedName;

public class SynchronizeShortcutsResult {

    @SerializedName("success")
    private boolean success;

    @SerializedName("deletable")
    private String[] deletable;

    public boolean isSuccess() {
        return this.success;
    }

    public String[] getDeletable() {
        return this.deletable;
    }
}
