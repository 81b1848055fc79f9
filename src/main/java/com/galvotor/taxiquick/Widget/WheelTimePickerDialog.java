package com.galvotor.taxiquick.Widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galvotor.taxiquick.Action.ActionClass;
import com.galvotor.taxiquick.R;

import java.util.Locale;

/**
 * Picks an hour (0-23) and a minute (0-59) on two scrolling lists: tapping a row selects it,
 * confirm hands the selection to the listener, cancel just closes.
 */
public class WheelTimePickerDialog extends Dialog {

    public interface OnTimeSelectedListener {
        void onTimeSelected(int hour, int minute);
    }

    private int hour, minute;
    private final OnTimeSelectedListener listener;

    public WheelTimePickerDialog(Context context, int hour, int minute, OnTimeSelectedListener listener) {
        super(context);
        this.hour = Math.max(0, Math.min(23, hour));
        this.minute = Math.max(0, Math.min(59, minute));
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_wheel_time_picker);
        if (getWindow() != null) {
            getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        setupWheel(findViewById(R.id.rvHour), 24, hour, value -> hour = value);
        setupWheel(findViewById(R.id.rvMinute), 60, minute, value -> minute = value);

        findViewById(R.id.btnConfirm).setOnClickListener(view -> {
            dismiss();
            if (listener != null) listener.onTimeSelected(hour, minute);
        });
        findViewById(R.id.btnCancel).setOnClickListener(view -> dismiss());
    }

    private void setupWheel(RecyclerView recyclerView, int count, int selected, WheelAdapter.OnSelect onSelect) {
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(new WheelAdapter(count, selected, onSelect));
        // Two rows (of 40dp) above the selected one, so it opens near the middle of the list.
        int offset = (int) (80 * getContext().getResources().getDisplayMetrics().density);
        layoutManager.scrollToPositionWithOffset(selected, offset);
    }

    static class WheelAdapter extends RecyclerView.Adapter<WheelAdapter.Holder> {

        interface OnSelect {
            void select(int value);
        }

        private final int count;
        private int selected;
        private final OnSelect onSelect;

        WheelAdapter(int count, int selected, OnSelect onSelect) {
            this.count = count;
            this.selected = selected;
            this.onSelect = onSelect;
        }

        @NonNull
        @Override
        public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_wheel_time, parent, false);
            return new Holder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull Holder holder, int position) {
            Context context = holder.itemView.getContext();
            boolean isSelected = position == selected;
            holder.tvWheelItem.setText(ActionClass.SetNumberFa(String.format(Locale.US, "%02d", position)));
            holder.tvWheelItem.setTextColor(ContextCompat.getColor(context,
                    isSelected ? R.color.tq_gold : R.color.tq_text_secondary));
            holder.tvWheelItem.setTypeface(null, isSelected ? Typeface.BOLD : Typeface.NORMAL);
            holder.tvWheelItem.setTextSize(isSelected ? 22 : 17);
            holder.itemView.setOnClickListener(view -> {
                int pos = holder.getBindingAdapterPosition();
                if (pos == RecyclerView.NO_POSITION) return;
                int old = selected;
                selected = pos;
                notifyItemChanged(old);
                notifyItemChanged(pos);
                onSelect.select(pos);
            });
        }

        @Override
        public int getItemCount() {
            return count;
        }

        static class Holder extends RecyclerView.ViewHolder {
            TextView tvWheelItem;

            Holder(View itemView) {
                super(itemView);
                tvWheelItem = itemView.findViewById(R.id.tvWheelItem);
            }
        }
    }
}
