/*
 * Wraps three server calls, the price list, a route distance and a new service submission, each
 * built from NetworkClient's Retrofit instance. Each is run with enqueue, so the caller gets its
 * result later through a small callback interface. The constructor reads the stored token once and
 * every request carries it, so a token saved after construction is not seen by an existing
 * instance. Each method folds network failures, HTTP errors and rejected results into its
 * callback's error path.
 */
package com.galvotor.taxiquick.Main;

import android.content.Context;

import com.galvotor.taxiquick.Action.InfoAction;
import com.galvotor.taxiquick.Main.MapLayouts.DataModelPrice;
import com.galvotor.taxiquick.Server.ApiInterface;
import com.galvotor.taxiquick.Server.NetworkClient;
import com.galvotor.taxiquick.Server.ServerData;

import java.io.IOException;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;
import org.maplibre.android.geometry.LatLng;

import retrofit2.Callback;
import retrofit2.Response;

public class ApiSetService {

    Context context;
    /**
     * Filled once by the constructor from InfoAction's "token" entry and passed as the first
     * argument of each request.
     */
    String token = "";

    public ApiSetService(Context context) {
        this.context = context;
        InfoAction action = new InfoAction(context);
        token = action.GetInfo("token");
    }



    public void GetPrice(CallBackPrice callBackPrice) {
        retrofit2.Call<DataModelPrice> call = NetworkClient.getRetrofit().create(ApiInterface.class).get_price(token);
        call.enqueue(new Callback<DataModelPrice>() {
            @Override
            public void onResponse(retrofit2.Call<DataModelPrice> call, Response<DataModelPrice> response) {
                // Any 2xx status hands the parsed body to Prices; other statuses and transport
                // failures both call Error, which carries no detail.
                if (response.isSuccessful()) {
                    callBackPrice.Prices(response.body());
                } else {
                    callBackPrice.Error();
                }

            }

            @Override
            public void onFailure(retrofit2.Call<DataModelPrice> call, Throwable t) {
                callBackPrice.Error();
            }
        });
    }

    public void GetDistance(LatLng originLocation,LatLng destinationLocation,Distance callBack) {

        // Coordinates go as four separate values in the order origin latitude, origin longitude,
        // destination latitude, destination longitude.
        retrofit2.Call<ServerData.GetDistance> call = NetworkClient.getRetrofit().create(ApiInterface.class).get_distance(token, originLocation.getLatitude(), originLocation.getLongitude(), destinationLocation.getLatitude(), destinationLocation.getLongitude());
        call.enqueue(new Callback<ServerData.GetDistance>() {
            @Override
            public void onResponse( retrofit2.Call<ServerData.GetDistance> call, Response<ServerData.GetDistance> response) {

                if (response.isSuccessful()) {

                    // A 2xx reply is accepted only when its status field equals "success"; every
                    // failure reports the same code "error", so callers cannot tell them apart.
                    if (response.body().getStatus().equals("success")) {
                        callBack.Data(response.body());

                    } else {
                        callBack.Error("error");

                    }
                } else {
                    callBack.Error("error");
                }
            }

            @Override
            public void onFailure(retrofit2.Call<ServerData.GetDistance> call, Throwable t) {
                callBack.Error("error");

            }
        });
    }
    public void AddNewService(JSONObject data, AddService callBack) {

        retrofit2.Call<ResponseBody> call = NetworkClient.getRetrofit()
                .create(ApiInterface.class)
                .set_service(token, data);

        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(retrofit2.Call<ResponseBody> call, Response<ResponseBody> response) {
                // Both a 2xx status and a body are required; string() consumes the body, so it is
                // read once and the JSON is parsed from that string.
                if (response.isSuccessful() && response.body() != null) {
                    try {
                        // خواندن بدنه response به صورت String
                        String responseString = response.body().string();

                        // پردازش JSON
                        JSONObject jsonResponse = new JSONObject(responseString);

                        // getBoolean and getString throw JSONException when a key is missing,
                        // which lands in the invalid-response catch below.
                        if (jsonResponse.getBoolean("success")) {
                            String idService = jsonResponse.getString("id_service_app");
                            String codeService = jsonResponse.getString("code_service");

                            callBack.Success(idService, codeService);
                        } else {
                            // On a rejected submission the server's message is used, falling back
                            // to a fixed text when that key is absent.
                            String errorMessage = jsonResponse.optString("message", "خطا در ثبت سرویس");
                            callBack.Error(errorMessage);
                        }

                    } catch (IOException e) {
                        // Read failures and malformed JSON get distinct messages, so the caller
                        // can show which stage failed.
                        callBack.Error("خطا در خواندن پاسخ سرور");
                    } catch (JSONException e) {
                        callBack.Error("پاسخ سرور نامعتبر است");
                    }
                } else {
                    callBack.Error("خطا در برقراری ارتباط");
                }
            }

            @Override
            public void onFailure(retrofit2.Call<ResponseBody> call, Throwable t) {
                callBack.Error("خطا در اتصال به سرور");
            }
        });
    }



    /**
     * Price result: Prices gets the body of a 2xx response, Error covers everything else.
     */
    public interface CallBackPrice {
        public void Prices(DataModelPrice prices);

        public void Error();
    }

    /**
     * Submission result: Success receives the server's service id and code strings.
     */
    public interface AddService {
        public void Success(String id_service_app, String code_service);
        public void Error(String messageError);


    }
    /**
     * Distance result: GetDistance always passes the code "error" to Error.
     */
    public interface Distance {
        public void Data(ServerData.GetDistance data);
        public void Error(String code);

    }

}
