/*
 * Declares the Retrofit endpoints the app calls, each returning a Call that the caller executes or
 * enqueues. Relative paths are joined to the base URL of whichever Retrofit instance creates the
 * interface. Response types differ per endpoint: ServerData or data-model classes that the
 * converter fills, raw ResponseBody that callers parse themselves, or String. The user token also
 * travels differently: some calls send it as a form field, others as a token header, and the two
 * search and reverse calls use an Api-Key header instead. A new method must match what its
 * endpoint expects.
 */
package com.galvotor.taxiquick.Server;

import com.galvotor.taxiquick.Main.MapLayouts.DataModelPrice;
import com.galvotor.taxiquick.Main.Panel.FavoriteLocationDataModel;
import com.galvotor.taxiquick.Main.Panel.Services.DataModelListService;

import java.util.List;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;

public interface ApiInterface {

    @POST("user/checkVersion")
    @FormUrlEncoded
    Call<ServerData.Update> checkVersion(@Field("version_code") String version_code);

    @FormUrlEncoded
    @POST("user/hasService")
    Call<ServerData.HasService> hasService(@Field("token") String token);

    /**
     * Mixes a token header with the four coordinates sent as form fields.
     */
    @POST("user/get_distance")
    @FormUrlEncoded
    Call<ServerData.GetDistance> get_distance(@Header("token") String token,
                                              @Field("lat_origin") double lat_origin,
                                              @Field("lng_origin") double lng_origin,
                                              @Field("lat_des") double lat_des,
                                              @Field("lng_des") double lng_des);

    @POST("user/register")
    @FormUrlEncoded
    Call<ServerData.register> register(@Field("name") String name,
                                       @Field("mobile") String mobile,
                                       @Field("password") String password);

    @POST("user/login")
    @FormUrlEncoded
    Call<ServerData.login> login(@Field("mobile") String mobile,
                                 @Field("password") String password);

    @POST("user/activeCode")
    @FormUrlEncoded
    Call<ServerData.activeCode> activeCode(@Field("active_code") String active_code,
                                           @Field("id_user") String id_user);

    @POST("user/set_driver_location")
    @FormUrlEncoded
    Call<String> set_driver_location(@Field("token") String token,
                                     @Field("lat") double lat,
                                     @Field("lng") double lng,
                                     @Field("speed") int speed,
                                     @Field("charge_power") int charge_power);

    @POST("user/checkToken")
    @FormUrlEncoded
    Call<String> checkToken(@Field("token") String token);

    @GET("user/get_price")
    Call<DataModelPrice> get_price(@Header("token") String token);

    /**
     * The whole JSONObject is sent in a single form field named data rather than as a JSON body.
     */
    @FormUrlEncoded
    @POST("user/set_service")
    Call<ResponseBody> set_service(@Field("token") String token, @Field("data") JSONObject data);

    @GET("user/active_service")
    Call<ResponseBody> getActiveService(@Header("token") String token);

    /**
     * Same path as details_service below; this one returns the raw body for manual parsing, while
     * the other lets the converter map it to DataModelListService.
     */
    @GET("user/details_service")
    Call<ResponseBody> getServiceDetails(@Header("token") String token, @Query("id_service") String serviceId);

    @GET("user/details_service")
    Call<DataModelListService> details_service(@Header("token") String token,
                                               @Query("id_service") String serviceId);

    /**
     * Expects a top-level JSON array, which the converter turns into the list.
     */
    @GET("user/list_service")
    Call<List<DataModelListService>> list_service(@Header("token") String token);

    @GET("user/search_point")
    Call<ResponseBody> search_point(@Header("token") String token,
                                    @Query("filter") String filter);

    @POST("user/update_user")
    @FormUrlEncoded
    Call<String> update_user(@Field("token") String token,
                                  @Field("new_password") String new_password);

    // Neshan API endpoints
    @GET("v1/search")
    Call<ResponseBody> neshanSearch(@Header("Api-Key") String apiKey,
                                   @Query("term") String term,
                                   @Query("lat") double lat,
                                   @Query("lng") double lng);

    /**
     * Reverse lookup of a single point, keyed by the Api-Key header like neshanSearch, not by the
     * user token.
     */
    @GET("v5/reverse")
    Call<ResponseBody> reverseGeo(@Header("Api-Key") String apiKey,
                                   @Query("lat") double lat,
                                   @Query("lng") double lng);

    // Trip status API
    @GET("api/trip_status")
    Call<ResponseBody> getTripStatus(@Header("token") String token,
                                     @Query("id_service_app") String idServiceApp);

    // Cancel service API
    @FormUrlEncoded
    @POST("user/cancel_service_app")
    Call<ResponseBody> cancelServiceApp(@Field("token") String token,
                                        @Field("service_id") String serviceId);

    /**
     * ثبت زمان پایان سرویس
     */
    @FormUrlEncoded
    @POST("user/submit_finish_time")
    Call<ResponseBody> submitFinishTime(@Field("token") String token,
                                        @Field("service_id") String serviceId,
                                        @Field("finish_hour") int finishHour,
                                        @Field("finish_minute") int finishMinute,
                                        @Field("finish_time") String finishTime,
                                        @Field("duration_minutes") int durationMinutes,
                                        @Field("final_price") int finalPrice);

    /**
     * Identifies the service only; no amount is sent with this request.
     */
    @FormUrlEncoded
    @POST("user/confirm_cash_payment")
    Call<ResponseBody> confirmCashPayment(@Field("token") String token,
                                          @Field("service_id") String serviceId);

    // === Profile & Auth Endpoints ===
    @GET("user/profile")
    Call<ServerData.ProfileResponse> getProfile(@Header("token") String token);

    /**
     * Multipart, so the image can go as a file part; the text fields are RequestBody parts named
     * by their annotations, while profileImage carries its own name inside MultipartBody.Part and
     * is left out of the request when null.
     */
    @Multipart
    @POST("user/update_profile")
    Call<ServerData.UpdateProfileResponse> updateProfile(
            @Header("token") String token,
            @Part("name") RequestBody name,
            @Part("mobile") RequestBody mobile,
            @Part("birth_date") RequestBody birthDate,
            @Part MultipartBody.Part profileImage
    );

    /**
     * verifyMobileCode takes the same mobile plus a code; both calls send the token as a header.
     */
    @FormUrlEncoded
    @POST("user/send_mobile_verify_code")
    Call<ServerData.SimpleResponse> sendMobileVerifyCode(
            @Header("token") String token,
            @Field("mobile") String mobile
    );

    @FormUrlEncoded
    @POST("user/verify_mobile_code")
    Call<ServerData.SimpleResponse> verifyMobileCode(
            @Header("token") String token,
            @Field("mobile") String mobile,
            @Field("code") String code
    );

    // Favorite Locations
    @GET("user/favorite_locations")
    Call<FavoriteLocationDataModel.ListResponse> getFavoriteLocations(@Header("token") String token);

    /**
     * A favorite is stored with a display name and a point, and deletion identifies it only by its
     * id string.
     */
    @FormUrlEncoded
    @POST("user/add_favorite_location")
    Call<FavoriteLocationDataModel.AddResponse> addFavoriteLocation(
            @Header("token") String token,
            @Field("name") String name,
            @Field("lat") double lat,
            @Field("lng") double lng
    );

    @FormUrlEncoded
    @POST("user/delete_favorite_location")
    Call<FavoriteLocationDataModel.DeleteResponse> deleteFavoriteLocation(
            @Header("token") String token,
            @Field("id") String locationId
    );

}
