/*
 * Holds a success flag and a shortcut id, both set only in the constructor and read through
 * getters afterwards.
 */
package lt.lanlelin.protegus_dissel.objects.simplejsonobjects;

public class ShortcutResult {

    private boolean success;

    private String shortcutId;

    public ShortcutResult(boolean success, String shortcutId) {
        this.success = success;
        this.shortcutId = shortcutId;
    }

    public boolean isSuccess() {
        return this.success;
    }

    public String getShortcutId() {
        return this.shortcutId;
    }
}
