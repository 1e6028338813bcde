package kz.soltavik.app.paybay.network;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the Retrofit service of the shop's server. Its address is the system property
 * "paybay.server", so runs and tests can point the app at another host; images are loaded from the
 * same address.
 */
public class NetworkUtil {

    public static String getBaseUrl() {
        // Used when the property is unset. Retrofit requires the value to end in "/", and image
        // URLs are built by appending a path to it.
        return System.getProperty("paybay.server", "http://203.0.113.10:4443/");
    }

    /**
     * No Authorization header. Use this only for calls outside user/ and order/.
     */
    public static ApiService getRetrofit() {
        return build(new OkHttpClient());
    }

    /**
     * Every request of this service carries the user's token in the Authorization header.
     */
    public static ApiService getRetrofit(String token) {
        // Each call builds a new client.
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(chain -> chain.proceed(chain.request().newBuilder()
                        .header("Authorization", token == null ? "" : token).build()))
                .build();
        return build(client);
    }

    private static ApiService build(OkHttpClient client) {
        return new Retrofit.Builder()
                .baseUrl(getBaseUrl())
                .client(client)
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(ApiService.class);
    }
}
