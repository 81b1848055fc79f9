/*
 * Backs a RecyclerView list of search results: each row shows a point's name and its mantaghe from
 * a DataModelSearch, and tapping the row hands that model to the SelectedLocation callback given
 * at construction. The adapter holds the caller's list by reference and reads it on every bind and
 * count.
 */
package com.galvotor.taxiquick.Main.MapLayouts.SearchLayout;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.galvotor.taxiquick.R;

import java.util.List;

public class AdapterSearch extends RecyclerView.Adapter<AdapterSearch.viewholder>{

    Context context;
    List<DataModelSearch> dataModelSearches;
    SelectedLocation selectedLocation;

    public AdapterSearch(Context context, List<DataModelSearch> dataModelSearches, SelectedLocation selectedLocation) {
        this.context = context;
        this.dataModelSearches = dataModelSearches;
        this.selectedLocation = selectedLocation;
    }

    @NonNull
    @Override
    public viewholder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflates through the stored context rather than the parent's, with attachToRoot false so
        // RecyclerView can attach the row itself.
        View view = LayoutInflater.from(context).inflate(R.layout.item_search_point,parent,false);
        return new viewholder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull viewholder holder, int position) {
        DataModelSearch dataModelSearch = dataModelSearches.get(position);
        holder.tv_name_point.setText(dataModelSearch.getName());
        holder.tv_name_mantaghe.setText(dataModelSearch.getMantaghe());

        // The lambda captures the model bound at this position, so a recycled holder gets a fresh
        // listener on each bind and never reports an older row.
        holder.itemView.setOnClickListener(v -> {
        selectedLocation.onSelect(dataModelSearch);
        });
    }

    @Override
    public int getItemCount() {
        // The adapter itself never calls a notify method, so a caller who changes the list must
        // notify it or the rows and this count drift apart.
        return dataModelSearches.size();
    }

    public class viewholder extends RecyclerView.ViewHolder{

        TextView tv_name_point,tv_name_mantaghe;

        public viewholder(@NonNull View itemView) {
            super(itemView);

            tv_name_point = itemView.findViewById(R.id.tv_name_point);
            tv_name_mantaghe = itemView.findViewById(R.id.tv_name_mantaghe);

        }
    }

    /**
     * Implemented by the screen that owns the list; receives the exact model object from the list,
     * not a copy.
     */
    public interface SelectedLocation{
        void onSelect(DataModelSearch dataModelSearch);
    }

}
