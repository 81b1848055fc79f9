/*
 * Runs the search panel of an Activity. The text box feeds a debounced query into NeshanService,
 * and the results fill a RecyclerView whose adapter shares searchList. Each text change drops the
 * pending search and schedules a new one 500 ms later, and queries shorter than three characters
 * clear the panel. lastQuery prevents repeat requests and lastRequestedQuery drops stale replies.
 * Picking a row or tapping close goes to the PointClick the caller supplied.
 */
package com.galvotor.taxiquick.Main.MapLayouts;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.ybq.android.spinkit.SpinKitView;
import com.google.android.material.textfield.TextInputEditText;
import com.galvotor.taxiquick.Main.MapLayouts.SearchLayout.AdapterSearch;
import com.galvotor.taxiquick.Main.MapLayouts.SearchLayout.DataModelSearch;
import com.galvotor.taxiquick.R;

import java.util.ArrayList;
import java.util.List;

public class SearchPoint {

    SpinKitView progress_search;
    ImageView img_close_search;
    TextInputEditText edit_search;
    RecyclerView recyclerview_search;
    private NeshanService neshanService;
    private AdapterSearch adapterSearch;
    Activity activity;
    PointClick pointClick;
    /**
     * The views are looked up in the activity's current layout and used without null checks.
     * Fields declared below this constructor, such as searchHandler and searchList, are still
     * initialized before this body runs, so the adapter receives the live list.
     */
    public SearchPoint(Activity activity,PointClick pointClick){
        this.activity=activity;
        this.pointClick=pointClick;

        edit_search=activity.findViewById(R.id.edit_search);
        progress_search=activity.findViewById(R.id.progress_search);

        img_close_search=activity.findViewById(R.id.img_close_search);
        img_close_search.setOnClickListener(view -> {
            pointClick.Close();
        });

        recyclerview_search=activity.findViewById(R.id.recyclerview_search);

        neshanService = new NeshanService();
        // The adapter is built over searchList itself. Clearing or filling that list and then
        // notifying is how the rows change.
        adapterSearch = new AdapterSearch(activity, searchList,new AdapterSearch.SelectedLocation() {
            @Override
            public void onSelect(DataModelSearch data) {
                if (SearchPoint.this.pointClick != null) {
                    SearchPoint.this.pointClick.Data(data);
                }
            }
        });
        recyclerview_search.setLayoutManager(new LinearLayoutManager(activity));
        recyclerview_search.setAdapter(adapterSearch);
        recyclerview_search.setVisibility(View.GONE);
        progress_search.setVisibility(View.GONE);

        edit_search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                String query = s.toString().trim();

                // Removing the pending runnable on every change is the debounce. Typing "tehr"
                // quickly schedules four runs, but only the last one survives its 500 ms wait.
                if (searchRunnable != null) {
                    searchHandler.removeCallbacks(searchRunnable);
                }

                // Short input resets both query markers, so retyping the same text later starts a
                // fresh search.
                if (query.length() < 3) {
                    lastQuery = "";
                    lastRequestedQuery = "";
                    progress_search.setVisibility(View.GONE);
                    recyclerview_search.setVisibility(View.GONE);
                    searchList.clear();
                    adapterSearch.notifyDataSetChanged();
                    return;
                }

                searchRunnable = () -> {
                    // Skips the request when the text settles back on the query already sent. For
                    // example, if "abc" was searched and the user types "abcd" and deletes back to
                    // "abc" within 500 ms, no new search is made.
                    if (!query.equals(lastQuery)) {
                        lastQuery = query;
                        GetLocation(query);
                    }
                };

                searchHandler.postDelayed(searchRunnable, 500);
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

    }

    public interface PointClick {
        void Data(DataModelSearch data);
        void Close();
    }

    /**
     * Uses the main looper, so delayed searches run on the UI thread and can update views.
     */
    private final Handler searchHandler = new Handler(Looper.getMainLooper());
    private Runnable searchRunnable;
    private String lastQuery = "";
    private String lastRequestedQuery = "";

    private final List<DataModelSearch> searchList = new ArrayList<>();

    /**
     * Shows the spinner and hides the list while waiting. lastRequestedQuery records the newest
     * request so that replies for older text are ignored.
     */
    void GetLocation(String query) {
        String request = query.trim();

        if (request.length() < 3) {
            progress_search.setVisibility(View.GONE);
            recyclerview_search.setVisibility(View.GONE);
            searchList.clear();
            adapterSearch.notifyDataSetChanged();
            return;
        }

        lastRequestedQuery = request;

        recyclerview_search.setVisibility(View.GONE);
        progress_search.setVisibility(View.VISIBLE);

        // Every search is centred on this fixed latitude/longitude pair, not on the user's
        // position.
        neshanService.getPointSearch(request, 35.68920, 51.389, new NeshanService.PointSearch() {
            @Override
            public void Data(List<DataModelSearch> list) {

                // Drops stale replies: if "abc" and then "abcd" were requested, a late reply for
                // "abc" is ignored here.
                if (!request.equals(lastRequestedQuery)) {
                    return;
                }

                progress_search.setVisibility(View.GONE);
                recyclerview_search.setVisibility(View.VISIBLE);
                searchList.clear();

                if (list == null || list.isEmpty()) {
                    adapterSearch.notifyDataSetChanged();
                    return;
                }

                searchList.addAll(list);
                adapterSearch.notifyDataSetChanged();
            }

            @Override
            public void Error(String error) {

                if (!request.equals(lastRequestedQuery)) {
                    return;
                }

                // An error leaves the list visible and empty. The error argument is not displayed.
                progress_search.setVisibility(View.GONE);
                recyclerview_search.setVisibility(View.VISIBLE);
                searchList.clear();
                adapterSearch.notifyDataSetChanged();
            }
        });
    }

    public void clearSearch() {
        if (edit_search != null) {
            // setText("") fires the TextWatcher. Its short-query branch removes any pending
            // search, hides both views and resets lastQuery and lastRequestedQuery.
            edit_search.setText("");
        }

        if (searchList != null) {
            searchList.clear();
        }

        if (adapterSearch != null) {
            adapterSearch.notifyDataSetChanged();
        }
    }

}
