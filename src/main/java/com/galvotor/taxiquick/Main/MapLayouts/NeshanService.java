/*
 * Calls the Neshan web API through Retrofit for two jobs: text search near a point, and reverse
 * geocoding of a coordinate. Both read the raw body as a string and parse it with org.json into
 * DataModelSearch items or a ReverseResult. Search keeps its in-flight call in pointSearchCall and
 * cancels it whenever a new search starts, and a cancelled search reports nothing. Results and
 * errors go through small callback interfaces. With Retrofit on Android, these callbacks run on
 * the main thread.
 */
package com.galvotor.taxiquick.Main.MapLayouts;

import com.galvotor.taxiquick.Main.MapLayouts.SearchLayout.DataModelSearch;

import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Query;

public class NeshanService {

    private final NeshanApi neshanApi;

    private Call<ResponseBody> pointSearchCall;
    private Call<ResponseBody> reverseCall;

    public NeshanService() {
        // The scalars converter lets bodies arrive as plain ResponseBody text. The base URL ends
        // with a slash so that the relative paths in NeshanApi resolve under it.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://api.neshan.org/")
                .addConverterFactory(ScalarsConverterFactory.create())
                .client(new OkHttpClient.Builder().build())
                .build();

        neshanApi = retrofit.create(NeshanApi.class);
    }

    public interface PointSearch {
        void Data(List<DataModelSearch> list);
        void Error(String error);
    }

    /**
     * Cancels any earlier search before issuing this one. lat and lng are sent with the term as
     * the point to search around.
     */
    public void getPointSearch(String term, double lat, double lng, PointSearch pointSearch) {
        cancelPointSearch();
        pointSearchCall = neshanApi.search("YOUR_NESHAN_API_KEY", term, lat, lng);
        pointSearchCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                // A search cancelled by a newer one returns here without calling either callback
                // method.
                if (call.isCanceled()) {
                    return;
                }

                try {
                    // HTTP errors and empty bodies both go to Error with the same fixed message.
                    if (!response.isSuccessful() || response.body() == null) {
                        pointSearch.Error("خطا در جستجوی نشان");
                        return;
                    }

                    // string() consumes the body. An IOException here or a JSONException below
                    // falls to the catch and becomes an Error.
                    String rawResponse = response.body().string();
                    JSONObject json = new JSONObject(rawResponse);

                    ArrayList<DataModelSearch> result = new ArrayList<>();
                    JSONArray items = json.optJSONArray("items");

                    // A response with no items array counts as no matches, so Data receives an
                    // empty list rather than Error being called.
                    if (items == null) {
                        pointSearch.Data(result);
                        return;
                    }

                    for (int i = 0; i < items.length(); i++) {
                        JSONObject item = items.optJSONObject(i);
                        if (item == null) continue;

                        String title = item.optString("title", "");
                        String address = item.optString("address", "");
                        String neighbourhood = item.optString("neighbourhood", "");
                        String region = item.optString("region", "");
                        String city = item.optString("city", "");
                        String state = item.optString("state", "");

                        // Items with no location object are skipped, so the list can be shorter
                        // than the items array.
                        JSONObject location = item.optJSONObject("location");
                        if (location == null) continue;

                        double x = location.optDouble("x", 0);
                        double y = location.optDouble("y", 0);

                        // Zero is the optDouble fallback, so an item with a missing or zero x or y
                        // is dropped.
                        if (y == 0 || x == 0) continue;

                        DataModelSearch data = new DataModelSearch();
                        data.setName(title);
                        // Falls back to region when neighbourhood is empty. For example,
                        // neighbourhood "" and region "R" give mantaghe "R".
                        data.setMantaghe(neighbourhood.isEmpty() ? region : neighbourhood);
                        data.setAddress(address);
                        data.setCity(city);
                        data.setState(state);
                        // The API's y is stored as latitude and its x as longitude.
                        data.setLat(y);
                        data.setLng(x);

                        result.add(data);
                    }

                    pointSearch.Data(result);

                } catch (Exception e) {
                    e.printStackTrace();
                    pointSearch.Error("خطا در پردازش اطلاعات نشان");
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if (call.isCanceled()) return;

                pointSearch.Error("خطا در اتصال به نشان");
            }
        });
    }

    /**
     * Does nothing when no search has run yet or the current one is already cancelled.
     */
    public void cancelPointSearch() {
        if (pointSearchCall != null && !pointSearchCall.isCanceled()) {
            pointSearchCall.cancel();
        }
    }

    /**
     * Each field keeps its fallback when the response lacks the key: an empty string for text and
     * false for the two zone flags.
     */
    public static class ReverseResult {
        public String formattedAddress;
        public String city;
        public String state;
        public String neighbourhood;
        public String municipalityZone;
        public boolean inTrafficZone;
        public boolean inOddEvenZone;
    }

    public interface ReverseCallback {
        void Data(ReverseResult result);
        void Error();
    }

    /**
     * Builds its own Retrofit client for every request and keeps no reference to the call. A
     * reverse lookup therefore cannot be cancelled through this class, and several can run at
     * once.
     */
    public void ReverseNeshanPoint(double latitude, double longitude, ReverseCallback callback) {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://api.neshan.org/")
                .addConverterFactory(ScalarsConverterFactory.create())
                .client(new OkHttpClient.Builder().build())
                .build();

        NeshanApi api = retrofit.create(NeshanApi.class);

        Call<ResponseBody> call = api.reverse("YOUR_NESHAN_API_KEY", latitude, longitude);

        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    // A failed request, an empty body, a network failure and a parse exception all
                    // reach Error, which carries no message.
                    if (!response.isSuccessful() || response.body() == null) {
                        callback.Error();
                        return;
                    }

                    String rawResponse = response.body().string();
                    JSONObject json = new JSONObject(rawResponse);

                    ReverseResult result = new ReverseResult();
                    result.formattedAddress = json.optString("formatted_address", "");
                    result.city = json.optString("city", "");
                    result.state = json.optString("state", "");
                    result.neighbourhood = json.optString("neighbourhood", "");
                    result.municipalityZone = json.optString("municipality_zone", "");
                    result.inTrafficZone = json.optBoolean("in_traffic_zone", false);
                    result.inOddEvenZone = json.optBoolean("in_odd_even_zone", false);

                    callback.Data(result);
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.Error();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                callback.Error();
            }
        });
    }

    /**
     * The key travels in the Api-Key header and coordinates as lat/lng query parameters. Search
     * uses v1/search and reverse geocoding uses v5/reverse.
     */
    public interface NeshanApi {

        @GET("v1/search")
        Call<ResponseBody> search(
                @Header("Api-Key") String apiKey,
                @Query("term") String term,
                @Query("lat") double lat,
                @Query("lng") double lng
        );

        @GET("v5/reverse")
        Call<ResponseBody> reverse(@Header("Api-Key") String key, @Query("lat") double lat, @Query("lng") double lng);

    }

}
