/*
 * Builds its own Retrofit instance and OkHttp client for PushTokenApi at class load, using the
 * same base URL and Gson conversion as BackendApiFactory. Every request carries the WebView's
 * current cookie for the backend, so token updates are tied to the logged-in web session. getApi
 * always returns the same proxy.
 */
package lt.lanlelin.protegus_dissel.api;

import android.webkit.CookieManager;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import retrofit2.GsonConverterFactory;
import retrofit2.Retrofit;

public class PushTokenApiFactory {

    private static final Retrofit retrofit;

    private static final PushTokenApi api;

    private static OkHttpClient createClient() {

        // The cookie is read on each request, so whichever session the WebView holds at send time
        // is used.
        Interceptor cookieInterceptor = new Interceptor() {

            @Override
            public okhttp3.Response intercept(Chain chain) throws IOException {

                String cookie = CookieManager.getInstance().getCookie("https://m.alarm-service.example/");

                Request.Builder requestBuilder = chain
                        .request()
                        .newBuilder();

                // getCookie returns null while no cookie is stored
                if (cookie != null) {
                    requestBuilder.addHeader("Cookie", cookie);
                }

                return chain.proceed(requestBuilder.build());
            }
        };

        return new OkHttpClient()
                .newBuilder()
                .addNetworkInterceptor(cookieInterceptor)
                .build();
    }

    static {

        retrofit = new Retrofit.Builder()
                .baseUrl("https://m.alarm-service.example/")
                .client(createClient())
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        // Created right after retrofit in the static block, before any caller can reach getApi.
        api = retrofit.create(PushTokenApi.class);
    }

    public static PushTokenApi getApi()
    {
        return api;
    }
}
