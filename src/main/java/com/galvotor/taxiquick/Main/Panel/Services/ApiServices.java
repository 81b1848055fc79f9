/*
 * Fetches the user's service list and a single service's details from the server and hands the
 * parsed DataModelListService objects to the given callback. The token is read from InfoAction at
 * each request rather than once. Every failure, whether a non-2xx reply, an empty body or a
 * transport error, reaches the callback as the same text "error", so callers cannot tell them
 * apart.
 */
package com.galvotor.taxiquick.Main.Panel.Services;

import android.content.Context;

import androidx.annotation.NonNull;

import com.galvotor.taxiquick.Action.InfoAction;
import com.galvotor.taxiquick.Server.ApiInterface;
import com.galvotor.taxiquick.Server.NetworkClient;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ApiServices {
    Context context;
    InfoAction infoAction;
    public ApiServices(Context context) {
        this.context = context;
        // Kept so each request can read the token saved at that moment, even one stored after this
        // object was made.
        infoAction=new InfoAction(context);
    }

    public void ListServices(ResponseList responseList){

        // The reply is a bare JSON array parsed straight into DataModelListService objects, with
        // no status wrapper as in ApiPanel.
        Call<List<DataModelListService>> call= NetworkClient.getRetrofit().create(ApiInterface.class).list_service(infoAction.GetInfo("token"));

        call.enqueue(new Callback<List<DataModelListService>>() {
            @Override
            public void onResponse(@NonNull Call<List<DataModelListService>> call, @NonNull Response<List<DataModelListService>> response) {
                // A non-2xx reply, whose body() Retrofit leaves null, goes to error.
                if (response.isSuccessful() && response.body() != null) {
                    responseList.List(response.body());
                }else{
                    responseList.error("error");
                }
            }

            @Override
            public void onFailure(@NonNull Call<List<DataModelListService>> call, @NonNull Throwable t) {
                // Transport failures collapse to the same "error" text as bad replies, so a retry
                // prompt cannot tell offline from a server refusal.
                responseList.error("error");
            }
        });

    }

    public void DetailsService(String id_service,DetailsResponse detailsResponse){

        // The id is sent as given; a null or unknown id simply yields whatever the server returns,
        // often a non-2xx that ends in "error".
        Call<DataModelListService> call= NetworkClient.getRetrofit().create(ApiInterface.class).details_service(infoAction.GetInfo("token"),id_service);

        call.enqueue(new Callback<DataModelListService>() {
            @Override
            public void onResponse(@NonNull Call<DataModelListService> call, @NonNull Response<DataModelListService> response) {
                if (response.isSuccessful() && response.body() != null) {
                    detailsResponse.Details(response.body());
                }else{
                    detailsResponse.error("error");
                }
            }

            @Override
            public void onFailure(@NonNull Call<DataModelListService> call, @NonNull Throwable t) {
                detailsResponse.error("error");
            }
        });

    }

    /**
     * Details and List each get exactly one call per request, or error instead, never both.
     */
    public interface DetailsResponse{
        void Details(DataModelListService dataModelListService);
        void error(String error);
    }

    public interface ResponseList{
        void List(List<DataModelListService> result);
        void error(String error);
    }

}
