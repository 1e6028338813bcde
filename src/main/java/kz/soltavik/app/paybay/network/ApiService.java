/*
 * Retrofit declarations of the shop server's endpoints. Each one returns an RxJava Observable that
 * emits one parsed reply and then completes, or emits an error. Most replies share the Response
 * model, search returns SearchItem and the order calls return PayResponse. The @FormUrlEncoded
 * POSTs send their @Field values as a form body, while GETs pass values in the path or query. The
 * relative paths resolve against the base URL that NetworkUtil supplies.
 */
package kz.soltavik.app.paybay.network;

import kz.soltavik.app.paybay.models.PayResponse;
import kz.soltavik.app.paybay.models.Response;
import kz.soltavik.app.paybay.models.SearchItem;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;
import rx.Observable;

/**
 * The shop server's calls; those under user/ and order/ need the token (NetworkUtil.getRetrofit(token)).
 */
public interface ApiService {

    @GET("categories")
    Observable<Response> getCategories();

    /**
     * Retrofit URL-encodes the category id and puts it into the path.
     */
    @GET("categories/{id}/products")
    Observable<Response> getProducts(@Path("id") String categoryId);

    @GET("banners")
    Observable<Response> getBanners();

    @GET("contacts")
    Observable<Response> getContacts();

    @GET("products/{id}")
    Observable<Response> getOne(@Path("id") String id);

    /**
     * offset and limit page through the matches, for example offset 20 with limit 10 asks for the
     * third page of ten.
     */
    @GET("search")
    Observable<SearchItem> searchProduct(@Query("name") String name, @Query("offset") int offset,
                                         @Query("limit") int limit);

    /**
     * An array query repeats its key for each element, for example keyWords=a&keyWords=b.
     */
    @GET("search/keywords")
    Observable<SearchItem> searchByBannerKeys(@Query("keyWords") String[] keyWords);

    @GET("shops")
    Observable<Response> getShopAdresses();

    /**
     * Sign-in is sent without a token, and the token comes back in the reply.
     */
    @FormUrlEncoded
    @POST("login")
    Observable<Response> signIn(@Field("phone") String phone, @Field("password") String password);

    @GET("user")
    Observable<Response> getUser();

    @GET("user/adresses")
    Observable<Response> getAdresses();

    /**
     * The coordinates are sent as the decimal text of the doubles.
     */
    @FormUrlEncoded
    @POST("user/adresses")
    Observable<Response> setAdress(@Field("city") String city, @Field("lat") double lat,
                                   @Field("lng") double lng, @Field("entrance") String entrance,
                                   @Field("apartment") String apartment, @Field("street") String street,
                                   @Field("houseNum") String houseNum);

    @GET("user/cards")
    Observable<Response> getCards();

    @FormUrlEncoded
    @POST("user/cards")
    Observable<Response> addCard(@Field("number") String number, @Field("holder") String holder,
                                 @Field("month") String month, @Field("year") String year);

    /**
     * skip and limit page through past orders, and sort is passed to the server unchanged.
     */
    @GET("user/history")
    Observable<Response> getHistory(@Query("skip") int skip, @Query("limit") int limit,
                                    @Query("sort") String sort);

    /** Pickup, cash. */
    @FormUrlEncoded
    @POST("order/cash/pickup")
    Observable<PayResponse> payOrder1(@Field("adress") String addressId, @Field("time") long time,
                                      @Field("online") boolean online, @Field("deliver") boolean deliver,
                                      @Field("products") String products);

    /** Delivery, cash. */
    @FormUrlEncoded
    @POST("order/cash/delivery")
    Observable<PayResponse> payOrder2(@Field("adress") String addressId, @Field("time") long time,
                                      @Field("online") boolean online, @Field("deliver") boolean deliver,
                                      @Field("products") String products);

    /** Pickup, card. */
    @FormUrlEncoded
    @POST("order/card/pickup")
    Observable<PayResponse> payOrder3(@Field("card") String cardId, @Field("adress") String addressId,
                                      @Field("time") long time, @Field("deliverPrice") int deliverPrice,
                                      @Field("online") boolean online, @Field("deliver") boolean deliver,
                                      @Field("products") String products);

    /** Delivery, card. */
    @FormUrlEncoded
    @POST("order/card/delivery")
    Observable<PayResponse> payOrder4(@Field("card") String cardId, @Field("adress") String addressId,
                                      @Field("time") long time, @Field("deliverPrice") int deliverPrice,
                                      @Field("online") boolean online, @Field("deliver") boolean deliver,
                                      @Field("products") String products);
}
