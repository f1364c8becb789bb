/*
 * Retrofit interface with one GET that reports the new and previous push tokens; the fixed
 * device_type and version parameters in the path are sent alongside both query values.
 */
package lt.lanlelin.protegus_dissel.api;

import lt.lanlelin.protegus_dissel.objects.simplejsonobjects.UpdatePushTokenResult;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface PushTokenApi {

    @GET("api/notifications/update-token?device_type=android&version=2")
    Call<UpdatePushTokenResult> updatePushToken(@Query("device_token") String deviceToken, @Query("device_old_token") String deviceOldToken);
}
