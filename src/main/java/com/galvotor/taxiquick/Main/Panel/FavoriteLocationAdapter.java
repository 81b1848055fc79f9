/*
 * Shows the user's favorite locations by name in cards and reports taps and long presses to an
 * OnItemActionListener. It keeps the list it was given and changes it in place through setItems,
 * addItem and removeItem, each of which sends the matching RecyclerView notification. Long presses
 * report the holder's current position so the caller can pass it back to removeItem after deleting
 * on the server.
 */
package com.galvotor.taxiquick.Main.Panel;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.galvotor.taxiquick.R;

import java.util.ArrayList;

public class FavoriteLocationAdapter extends RecyclerView.Adapter<FavoriteLocationAdapter.ViewHolder> {

    /**
     * The same ArrayList object the caller passed in; edits made here are visible to the caller
     * and the reverse also holds.
     */
    private final ArrayList<FavoriteLocationDataModel.Item> items;
    private final OnItemActionListener listener;

    public interface OnItemActionListener {
        void onClick(FavoriteLocationDataModel.Item item);

        void onLongClick(FavoriteLocationDataModel.Item item, int position);
    }

    public FavoriteLocationAdapter(ArrayList<FavoriteLocationDataModel.Item> items, OnItemActionListener listener) {
        this.items = items;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_favorite_location, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {

        FavoriteLocationDataModel.Item item = items.get(position);

        holder.tvName.setText(item.getName());

        holder.cardRoot.setOnClickListener(view -> listener.onClick(item));

        holder.cardRoot.setOnLongClickListener(view -> {
            // The position is read at press time, not captured at bind, so it follows earlier
            // inserts and removals; it can be RecyclerView.NO_POSITION (-1) while a layout is
            // pending.
            listener.onLongClick(item, holder.getAdapterPosition());
            // Returning true consumes the long press so the ordinary click listener does not also
            // fire.
            return true;
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setItems(ArrayList<FavoriteLocationDataModel.Item> newItems) {
        // Clears and refills the existing list instead of swapping the reference, keeping the
        // shared object the caller holds.
        items.clear();
        items.addAll(newItems);
        notifyDataSetChanged();
    }

    public void addItem(FavoriteLocationDataModel.Item item) {
        // Newest first: with [A, B], adding N gives [N, A, B] and only row 0 is announced, so
        // existing rows shift down with an animation.
        items.add(0, item);
        notifyItemInserted(0);
    }

    public void removeItem(int position) {
        // Out-of-range positions, such as -1 from a pending layout, are ignored instead of
        // throwing.
        if (position >= 0 && position < items.size()) {
            items.remove(position);
            notifyItemRemoved(position);
        }
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        CardView cardRoot;
        TextView tvName;

        public ViewHolder(View view) {
            super(view);
            cardRoot = view.findViewById(R.id.card_root);
            tvName = view.findViewById(R.id.tv_name);
        }
    }
}
