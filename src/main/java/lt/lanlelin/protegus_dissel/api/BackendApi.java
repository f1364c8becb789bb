/*
 * Retrofit interface for the backend's switch, shortcut, device-id and translation endpoints. Each
 * method returns a Call that the caller executes or enqueues; BackendApiFactory supplies the base
 * URL, the session cookie and Gson conversion of responses into the result objects.
 */
package lt.lanlelin.protegus_dissel.api;

import lt.lanlelin.protegus_dissel.objects.simplejsonobjects.GetSwitchListResult;
import lt.lanlelin.protegus_dissel.objects.simplejsonobjects.SetIdResult;
import lt.lanlelin.protegus_dissel.objects.simplejsonobjects.SetSwitchStatusResult;
import lt.lanlelin.protegus_dissel.objects.simplejsonobjects.SwitchIconsResult;
import lt.lanlelin.protegus_dissel.objects.simplejsonobjects.SwitchStatusResult;
import lt.lanlelin.protegus_dissel.objects.simplejsonobjects.SynchronizeShortcutsResult;
import lt.lanlelin.protegus_dissel.objects.simplejsonobjects.TranslationResult;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface BackendApi {

    @GET("/api/get-switch-status")
    Call<SwitchStatusResult> getSwitchStatus(@Query("item_id") String itemId);

    @GET("/api/get-switch-list")
    Call<GetSwitchListResult> getSwitchList();

    /**
     * encoded = true inserts systemObj into the path as given, without percent-encoding, so any
     * slashes in it stay path separators.
     */
    @POST("/system/view/{systemObj}/pgm/status")
    Call<SetSwitchStatusResult> setSwitchStatus(@Path(encoded = true, value = "systemObj") String systemObj,
                                                @Query("id") Integer id,
                                                @Query("state") Integer state);


    /**
     * Retrofit repeats an array query once per element, e.g. {1, 2} becomes
     * numbers[]=1&numbers[]=2.
     */
    @GET("/api/get-switch-icons")
    Call<SwitchIconsResult> getSwitchIcons(@Query("numbers[]") int[] numbers);

    @GET("/api/sync-shortcuts")
    Call<SynchronizeShortcutsResult> syncShortcuts(@Query("shortcuts[]") String[] shortcuts,
                                                   @Query("device_id") String deviceId);

    /**
     * Without a leading slash the path resolves relative to the base URL's path rather than the
     * host root; with the base URL in use both forms give the same address.
     */
    @GET("api/set-id")
    Call<SetIdResult> setId(@Query("device_id") String deviceId, @Query("parameters[]") String[] parameters);

    @GET("api/get-translation")
    Call<TranslationResult> getTranslation(@Query("key[]") String[] keys);
}
