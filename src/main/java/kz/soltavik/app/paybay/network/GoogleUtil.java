/*
 * Builds a Retrofit client for Google's Distance Matrix API whose replies Gson parses into
 * GoogleResponse. The base URL comes from the system property "paybay.google" and falls back to
 * the public Maps host.
 */
package kz.soltavik.app.paybay.network;

import kz.soltavik.app.paybay.models.GoogleResponse;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Query;
import rx.Observable;

/**
 * Google's Distance Matrix API; its address is the system property "paybay.google".
 */
public class GoogleUtil {

    public interface GoogleService {
        /**
         * origins and destinations are "lat,lng", several joined by "|".
         */
        @GET("maps/api/distancematrix/json")
        Observable<GoogleResponse> getDistance(@Query("origins") String origins,
                                               @Query("destinations") String destinations);
    }

    /**
     * Each call builds a fresh Retrofit instance and service. Retrofit requires the base URL to
     * end with "/", so a property value without one makes build throw.
     */
    public static GoogleService getRetrofit() {
        return new Retrofit.Builder()
                .baseUrl(System.getProperty("paybay.google", "https://maps.googleapis.com/"))
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(GoogleService.class);
    }
}
