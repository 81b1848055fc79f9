/*
 * Turns each DataModelListService into one row of the service history list. onCreateViewHolder
 * inflates item_list_service, and the viewholder looks up its child views once. onBindViewHolder
 * then fills those views from the model at that position. It chooses labels, destination text,
 * price source and map visibility by the case-insensitive type_service value, with "ekhtiar"
 * handled apart from the rest. A tap on a row hands that row's model back through the OnItemClick
 * supplied by the host.
 */
package com.galvotor.taxiquick.Main.Panel.Services.Fragments.ListService;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.galvotor.taxiquick.Action.ActionClass;
import com.galvotor.taxiquick.Main.Panel.Services.DataModelListService;
import com.galvotor.taxiquick.R;
import com.galvotor.taxiquick.Server.Config;

import java.util.List;

public class AdapterListService extends RecyclerView.Adapter<AdapterListService.viewholder> {

    Context context;
    /**
     * The caller's list reference is stored as given, so getItemCount and binding read it as it
     * stands at each call.
     */
    List<DataModelListService> dataModelListServiceList;
    OnItemClick onItemClick;

    public AdapterListService(Context context, List<DataModelListService> dataModelListServiceList,
                              OnItemClick onItemClick){
        this.context = context;
        this.dataModelListServiceList = dataModelListServiceList;
        this.onItemClick = onItemClick;
    }

    @NonNull
    @Override
    public AdapterListService.viewholder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_list_service, parent, false);
        return new AdapterListService.viewholder(view);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull AdapterListService.viewholder holder, int position) {
        DataModelListService item = dataModelListServiceList.get(position);
        
        // Computed once because the type label, destination, price and map steps all branch on it;
        // putting the constant first makes a null type_service give false here instead of
        // throwing.
        boolean isEkhtiar = "ekhtiar".equalsIgnoreCase(item.getType_service());
        
        // سرویس
        if (isEkhtiar) {
            holder.tv_type_service.setText("سرویس در اختیار");
        } else if (item.getType_service().equalsIgnoreCase("airport")) {
            holder.tv_type_service.setText("سرویس فرودگاه");
        } else if (item.getType_service().equalsIgnoreCase("in-city")) {
            holder.tv_type_service.setText("سرویس درون شهری");
        } else {
            // Every type not matched above, including any unexpected string, gets this final fixed
            // label.
            holder.tv_type_service.setText("سرویس بین شهری");
        }
        
        // درایور
        if (item.getDriver() != null && !item.getDriver().getName().isEmpty()) {
            // A driver counts as present only when the object exists and its name is non-empty;
            // otherwise both name and car lines get the same unknown marker, so a recycled row
            // never shows an earlier driver.
            holder.tv_name_driver.setText(item.getDriver().getName());
            holder.tv_name_car_driver.setText(item.getDriver().getType_car());
        } else {
            String unknownText = "نامشخص";
            holder.tv_name_driver.setText(unknownText);
            holder.tv_name_car_driver.setText(unknownText);
        }

        // نوع ماشین
        if ("normal".equalsIgnoreCase(item.getType_car())) {
            // Only a type_car of "normal", in any letter case, gets the plain car icon; every
            // other value, null included, gets the VIP icon.
            holder.img_type_service.setImageResource(R.drawable.car);
        } else {
            holder.img_type_service.setImageResource(R.drawable.car_vip);
        }

        // مبدا
        if (item.getOrigin() != null) {
            holder.tv_origin.setText(item.getOrigin().getAddress());
        } else {
            holder.tv_origin.setText("نامشخص");
        }
        
        // مقصد — در ekhtiar «سرویس در اختیار»، در airport فرودگاه امام خمینی، در بقیه des واقعی
        if (isEkhtiar) {
            holder.tv_des.setText("سرویس در اختیار");
        } else if ("airport".equalsIgnoreCase(item.getType_service())) {
            holder.tv_des.setText("فرودگاه امام خمینی");
        } else {
            if (item.getDes() != null) {
                holder.tv_des.setText(item.getDes().getAddress());
            } else {
                holder.tv_des.setText("نامشخص");
            }
        }
        
        // قیمت — در ekhtiar: final_service_price در صورت بزرگتر بودن از صفر
        String totalPrice;
        // If final_service_price carries a fraction, the int cast drops it before formatting, so
        // 125000.9 is shown from "125000"; zero, negative, or any non-ekhtiar type falls back to
        // total_price as given.
        if (isEkhtiar && item.getFinal_service_price() > 0) {
            totalPrice = ActionClass.SetNumberFa(
                    ActionClass.GetformatInteger(String.valueOf((int) item.getFinal_service_price())));
        } else {
            totalPrice = ActionClass.SetNumberFa(
                    ActionClass.GetformatInteger(item.getTotal_price()));
        }
        holder.tv_total_price.setText(totalPrice);
        
        // تاریخ و کد
        holder.tv_date_service.setText(ActionClass.SetNumberFa(item.getDate_service()));
        holder.tv_code_service.setText(ActionClass.SetNumberFa(item.getCode_service()));
        
        // نقشه — در ekhtiar placeholder نمایش داده می‌شود، در بقیه static_map
        if (isEkhtiar) {
            // Both visibility calls are made in each branch because holders are recycled; setting
            // only one side would leave an earlier row's map or placeholder showing.
            holder.static_map.setVisibility(View.GONE);
            holder.placeholderEkhtiar.setVisibility(View.VISIBLE);
            holder.tvEkhtiarInfo.setText("نقشه برای سرویس در اختیار نمیباشد");
        } else {
            holder.static_map.setVisibility(View.VISIBLE);
            holder.placeholderEkhtiar.setVisibility(View.GONE);
            // A missing origin or destination falls back to coordinate 0.0, so the request can
            // still be built.
            double lat_origin = item.getOrigin() != null ? item.getOrigin().getLat() : 0.0;
            double lng_origin = item.getOrigin() != null ? item.getOrigin().getLng() : 0.0;
            double lat_des = item.getDes() != null ? item.getDes().getLat() : 0.0;
            double lng_des = item.getDes() != null ? item.getDes().getLng() : 0.0;
            // Coordinates go in as longitude then latitude, origin in from and destination in to,
            // with fixed size and style options and the key from Config.token_neshan.
            String url = "https://api.neshan.org/v4/static/arc?key=" + Config.token_neshan + "&type=osm-bright&from=" + lng_origin + "," + lat_origin + "&to=" + lng_des + "," + lat_des + "&width=800&height=400&dashed=true&color=%23FF0AA5&marker1Token=101139.nRmybq56&marker2Token=101139.nRmybq56";
            // Glide targets this holder's image view, so binding the holder to another row
            // replaces the pending load for that view.
            Glide.with(context).load(url).into(holder.static_map);
        }
        
        // The lambda captures the item bound here, so a tap reports the model of the row as last
        // bound.
        holder.itemView.setOnClickListener(v -> {
            onItemClick.Data(item);
        });
        
    }

    @Override
    public int getItemCount() {
        return dataModelListServiceList.size();
    }

    public class viewholder extends RecyclerView.ViewHolder {

        ImageView static_map;
        ImageView img_type_service;
        TextView tv_name_driver;
        TextView tv_name_car_driver;
        TextView tv_type_service;
        TextView tv_total_price;
        TextView tv_date_service;
        TextView tv_origin;
        TextView tv_des;
        TextView tv_code_service;
        View placeholderEkhtiar;
        TextView tvEkhtiarInfo;


        /**
         * Children are found once per holder, so binding only sets their contents.
         */
        public viewholder(@NonNull View itemView) {
            super(itemView);

            static_map = itemView.findViewById(R.id.static_map);
            img_type_service = itemView.findViewById(R.id.img_type_service);
            tv_name_driver = itemView.findViewById(R.id.tv_name_driver);
            tv_name_car_driver = itemView.findViewById(R.id.tv_name_car_driver);
            tv_type_service = itemView.findViewById(R.id.tv_type_service);
            tv_total_price = itemView.findViewById(R.id.tv_total_price);
            tv_date_service = itemView.findViewById(R.id.tv_date_service);
            tv_origin = itemView.findViewById(R.id.tv_origin);
            tv_des = itemView.findViewById(R.id.tv_des);
            tv_code_service = itemView.findViewById(R.id.tv_code_service);
            placeholderEkhtiar = itemView.findViewById(R.id.placeholder_ekhtiar);
            tvEkhtiarInfo = itemView.findViewById(R.id.tv_ekhtiar_info);




        }
    }


    /**
     * Host callback that receives the model of a tapped row; ListServiceFragment uses it to open
     * the details screen.
     */
    public interface OnItemClick {
        void Data(DataModelListService dataModelListService);
    }
}
