/*
 * Gson target for translation replies, with a single translation and a translations field holding
 * JSON text that IntentServiceGetTranslation parses into a key-to-value map.
 */
package lt.lanlelin.protegus_dissel.objects.simplejsonobjects;

import com.google.gson.annotations.SerializedName;

public class TranslationResult {

    @SerializedName("success")
    private boolean success;

    @SerializedName("translation")
    private String translation;

    @SerializedName("translations")
    private String translations;

    public boolean isSuccess() {
        return this.success;
    }

    public String getTranslation() {
        return this.translation;
    }

    public String getTranslations() {
        return this.translations;
    }
}
