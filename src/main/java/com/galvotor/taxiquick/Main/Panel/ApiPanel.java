/*
 * Wraps the panel's Retrofit endpoints (profile read and update, mobile code send and verify,
 * favorite location add, list and delete) behind small callback interfaces. Each method builds an
 * ApiInterface from NetworkClient's Retrofit, passes the token captured at construction, enqueues
 * the call and turns the outcome into exactly one onSuccess or onError call. Server replies carry
 * a status or success flag, so a 2xx reply can still end in onError with the server's message.
 * Error strings are not uniform: some failures report a fixed "server" or "error", others the
 * exception message.
 */
package com.galvotor.taxiquick.Main.Panel;

import android.content.Context;

import androidx.annotation.NonNull;

import com.galvotor.taxiquick.Action.InfoAction;
import com.galvotor.taxiquick.Server.ApiInterface;
import com.galvotor.taxiquick.Server.NetworkClient;
import com.galvotor.taxiquick.Server.ServerData;

import java.util.ArrayList;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ApiPanel {

    public interface ProfileCallback {
        void onSuccess(ServerData.ProfileData data);
        void onError(String message);
    }

    /**
     * Same shape as ProfileCallback but kept as its own type, so the update flow can be handled
     * apart from the read flow.
     */
    public interface UpdateProfileCallback {
        void onSuccess(ServerData.ProfileData data);
        void onError(String message);
    }

    public interface SimpleCallback {
        void onSuccess();
        void onError(String message);
    }

    Context context;

    /**
     * Filled once in the constructor; a token saved after this object is built is not seen by it,
     * so a fresh ApiPanel is needed after login.
     */
    String token="";

    public ApiPanel(Context context) {
        this.context = context;
        token=new InfoAction(context).GetInfo("token");
    }

    // --- Profile ---
    public void getProfile(ProfileCallback callback) {
        // A new ApiInterface proxy is created per request; nothing is cached between calls in this
        // class.
        Call<ServerData.ProfileResponse> call = NetworkClient.getRetrofit()
                .create(ApiInterface.class)
                .getProfile(token);

        call.enqueue(new Callback<ServerData.ProfileResponse>() {
            @Override
            public void onResponse(@NonNull Call<ServerData.ProfileResponse> call,
                                   @NonNull Response<ServerData.ProfileResponse> response) {
                // Three outcomes: a 2xx reply with a body whose status is "success" gives the
                // data; any other status, including a null one, which the constant-first equals
                // treats as a plain mismatch, gives the server's message; a non-2xx reply or empty
                // body gives "server".
                if (response.isSuccessful() && response.body() != null) {
                    ServerData.ProfileResponse body = response.body();
                    if ("success".equals(body.status)) {
                        callback.onSuccess(body.data);
                    } else {
                        callback.onError(body.message);
                    }
                } else {
                    callback.onError("server");
                }
            }

            @Override
            public void onFailure(@NonNull Call<ServerData.ProfileResponse> call,
                                  @NonNull Throwable t) {
                // Covers transport failures such as no connection or a timeout;
                // Throwable.getMessage() can be null, so the callback may receive null here.
                callback.onError(t.getMessage());
            }
        });
    }

    /**
     * The multipart parts are passed to the interface unchanged; building the RequestBody values
     * and the image part is the caller's job.
     */
    public void updateProfile(RequestBody name,
                              RequestBody mobile,
                              RequestBody birthDate,
                              MultipartBody.Part image,
                              UpdateProfileCallback callback) {
        Call<ServerData.UpdateProfileResponse> call = NetworkClient.getRetrofit()
                .create(ApiInterface.class)
                .updateProfile(token, name, mobile, birthDate, image);

        call.enqueue(new Callback<ServerData.UpdateProfileResponse>() {
            @Override
            public void onResponse(@NonNull Call<ServerData.UpdateProfileResponse> call,
                                   @NonNull Response<ServerData.UpdateProfileResponse> response) {
                if (response.isSuccessful() && response.body() != null) {
                    ServerData.UpdateProfileResponse body = response.body();
                    if ("success".equals(body.status)) {
                        callback.onSuccess(body.data);
                    } else {
                        callback.onError(body.message);
                    }
                } else {
                    callback.onError("server");
                }
            }

            @Override
            public void onFailure(@NonNull Call<ServerData.UpdateProfileResponse> call,
                                  @NonNull Throwable t) {
                callback.onError(t.getMessage());
            }
        });
    }

    // --- Mobile verification ---
    public void sendMobileVerifyCode(String mobile, SimpleCallback callback) {
        Call<ServerData.SimpleResponse> call = NetworkClient.getRetrofit()
                .create(ApiInterface.class)
                .sendMobileVerifyCode(token, mobile);

        call.enqueue(new Callback<ServerData.SimpleResponse>() {
            @Override
            public void onResponse(@NonNull Call<ServerData.SimpleResponse> call,
                                   @NonNull Response<ServerData.SimpleResponse> response) {
                // There is no isSuccessful() check, but Retrofit leaves body() null for a non-2xx
                // reply, so such replies still reach the else branch and report "server".
                if (response.body() != null && "success".equals(response.body().status)) {
                    callback.onSuccess();
                } else {
                    String msg = response.body() != null ? response.body().message : "server";
                    callback.onError(msg);
                }
            }

            @Override
            public void onFailure(@NonNull Call<ServerData.SimpleResponse> call,
                                  @NonNull Throwable t) {
                // Unlike the profile methods, a transport failure here reports the fixed text
                // "server" rather than the exception message.
                callback.onError("server");
            }
        });
    }

    public void verifyMobileCode(String mobile, String code, SimpleCallback callback) {
        Call<ServerData.SimpleResponse> call = NetworkClient.getRetrofit()
                .create(ApiInterface.class)
                .verifyMobileCode(token, mobile, code);

        call.enqueue(new Callback<ServerData.SimpleResponse>() {
            @Override
            public void onResponse(@NonNull Call<ServerData.SimpleResponse> call,
                                   @NonNull Response<ServerData.SimpleResponse> response) {
                if (response.body() != null && "success".equals(response.body().status)) {
                    callback.onSuccess();
                } else {
                    // A missing body reports "error" here but "server" in sendMobileVerifyCode, so
                    // a caller matching these strings must expect both.
                    String msg = response.body() != null ? response.body().message : "error";
                    callback.onError(msg);
                }
            }

            @Override
            public void onFailure(@NonNull Call<ServerData.SimpleResponse> call,
                                  @NonNull Throwable t) {
                callback.onError("server");
            }
        });
    }

    public void addFavoriteLocation(String name,double lat,double lng,FavoriteLocationAddCallback callback){

        Call<FavoriteLocationDataModel.AddResponse> call=NetworkClient.getRetrofit().create(ApiInterface.class).addFavoriteLocation(token,name,lat,lng);

        call.enqueue(new Callback<FavoriteLocationDataModel.AddResponse>() {
            @Override
            public void onResponse(@NonNull Call<FavoriteLocationDataModel.AddResponse> call, @NonNull Response<FavoriteLocationDataModel.AddResponse> response) {
                if(response.isSuccessful() && response.body()!=null){
                    FavoriteLocationDataModel.AddResponse res=response.body();
                    // Whether the reply counts as success is decided by the response model's
                    // isSuccess(), not by a status string as in the profile methods.
                    if(res.isSuccess()){
                        // Passes on the AddData the server returned for the new location, which
                        // the caller can use to show the entry without reloading the list.
                        callback.onSuccess(res.getData());
                    }else{
                        callback.onError(res.getMessage());
                    }
                }else{
                    callback.onError("server");
                }
            }

            @Override
            public void onFailure(@NonNull Call<FavoriteLocationDataModel.AddResponse> call, @NonNull Throwable t) {
                callback.onError(t.getMessage());
            }
        });
    }

    public void getFavoriteLocations(FavoriteLocationListCallback callback){

        Call<FavoriteLocationDataModel.ListResponse> call=NetworkClient.getRetrofit().create(ApiInterface.class).getFavoriteLocations(token);

        call.enqueue(new Callback<FavoriteLocationDataModel.ListResponse>() {
            @Override
            public void onResponse(@NonNull Call<FavoriteLocationDataModel.ListResponse> call, @NonNull Response<FavoriteLocationDataModel.ListResponse> response) {
                if(response.isSuccessful() && response.body()!=null){
                    FavoriteLocationDataModel.ListResponse res=response.body();
                    if(res.isSuccess()){
                        ArrayList<FavoriteLocationDataModel.Item> data=res.getData();
                        // A successful reply with no data array becomes an empty list, so
                        // onSuccess never hands the caller null and an empty favorites screen
                        // needs no special case.
                        if(data==null) data=new ArrayList<>();
                        callback.onSuccess(data);
                    }else{
                        callback.onError(res.getMessage());
                    }
                }else{
                    callback.onError("server");
                }
            }

            @Override
            public void onFailure(@NonNull Call<FavoriteLocationDataModel.ListResponse> call, @NonNull Throwable t) {
                callback.onError(t.getMessage());
            }
        });
    }

    public void deleteFavoriteLocation(String id,FavoriteLocationDeleteCallback callback){

        // The id is sent as given; whether it exists is decided by the server, whose refusal
        // arrives through getMessage() below.
        Call<FavoriteLocationDataModel.DeleteResponse> call=NetworkClient.getRetrofit().create(ApiInterface.class).deleteFavoriteLocation(token,id);

        call.enqueue(new Callback<FavoriteLocationDataModel.DeleteResponse>() {
            @Override
            public void onResponse(@NonNull Call<FavoriteLocationDataModel.DeleteResponse> call, @NonNull Response<FavoriteLocationDataModel.DeleteResponse> response) {
                if(response.isSuccessful() && response.body()!=null){
                    FavoriteLocationDataModel.DeleteResponse res=response.body();
                    if(res.isSuccess()){
                        callback.onSuccess();
                    }else{
                        callback.onError(res.getMessage());
                    }
                }else{
                    callback.onError("server");
                }
            }

            @Override
            public void onFailure(@NonNull Call<FavoriteLocationDataModel.DeleteResponse> call, @NonNull Throwable t) {
                callback.onError(t.getMessage());
            }
        });
    }

    /**
     * These three interfaces follow the same success-or-message pattern as those at the top of the
     * class; onError's text comes from the server, from "server", or from an exception message.
     */
    public interface FavoriteLocationAddCallback{
        void onSuccess(FavoriteLocationDataModel.AddData data);
        void onError(String msg);
    }
    public interface FavoriteLocationListCallback{
        void onSuccess(ArrayList<FavoriteLocationDataModel.Item> data);
        void onError(String msg);
    }
    public interface FavoriteLocationDeleteCallback{
        void onSuccess();
        void onError(String msg);
    }

}
