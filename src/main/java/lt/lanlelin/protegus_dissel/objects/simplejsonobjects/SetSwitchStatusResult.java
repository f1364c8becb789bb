/*
 * Gson target for a switch status change reply: a success flag, errors as rows of strings, and the
 * pgm and system parts left untyped.
 */
package lt.lanlelin.protegus_dissel.objects.simplejsonobjects;

import com.google.gson.annotations.SerializedName;

public class SetSwitchStatusResult {

    @SerializedName("success")
    private boolean success;

    @SerializedName("errors")
    private String[][] errors;

    /**
     * Declared as Object, so Gson fills pgm and system with its generic maps, lists, strings or
     * numbers rather than a fixed type.
     */
    @SerializedName("pgm")
    private Object pgm;

    @SerializedName("system")
    private Object system;

    public boolean isSuccess() {
        return this.success;
    }

    public String[][] getErrors() {
        return this.errors;
    }

    public Object getPgm() {
        return this.pgm;
    }

    public Object getSystem() {
        return this.system;
    }
}
