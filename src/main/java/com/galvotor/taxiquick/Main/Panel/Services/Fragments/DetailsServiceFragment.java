/*
 * Shows the details of one service: its type, driver, dates, reservation, origin and destination,
 * prices and a static route map. A caller hands over either a ready model or only an id through
 * SetServiceData. When the view is created, Cast binds every widget and then either fills them at
 * once through SetData or fetches the model by id through GetDetailsData. A failed fetch ends in
 * ShowRefresh. The scroll view, the search panel and the refresh panel are switched so that only
 * one of them shows at a time.
 */
package com.galvotor.taxiquick.Main.Panel.Services.Fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.galvotor.taxiquick.Action.ActionClass;
import com.galvotor.taxiquick.Main.Panel.Services.ApiServices;
import com.galvotor.taxiquick.Main.Panel.Services.DataModelListService;
import com.galvotor.taxiquick.R;

public class DetailsServiceFragment extends Fragment {

    View view;

    ScrollView scrollView;
    LinearLayout linear_search,linear_refresh;
    ImageView static_map,img_type_service;
    TextView tv_name_driver,tv_name_car_driver,tv_type_service,tv_type_service2,
            tv_date_service,tv_show_reserve,tv_date_reserve,tv_time_reserve,tv_base_price,tv_code_service;
    TextView tv_origin,tv_des,tv_total_price,tv_total_price2;
    RelativeLayout rel_date_reserve,rel_time_reserve;
    TextView Tv_title;
    View placeholderEkhtiar;
    TextView tvEkhtiarInfo;

    /**
     * Filled by SetData from the model and compared case-insensitively, so a null type matches
     * none of the named types.
     */
    String type_service;

    /**
     * Sent to the details request only when no model was supplied, so it stays empty if the caller
     * never set it.
     */
    String id_service = "";
    /**
     * Set either by SetServiceData or by a successful fetch; SetData reads only this field.
     */
    DataModelListService dataModelListService_fragment;

    /**
     * Only stores the values and touches no view, so it must be called before onCreateView to
     * decide between showing and fetching; a later call has no effect until the view is created
     * again.
     */
    public void SetServiceData(String id_service , DataModelListService dataModelListService_fragment){
        this.id_service = id_service;
        this.dataModelListService_fragment = dataModelListService_fragment;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        this.view = inflater.inflate(R.layout.fragment_details_service , container , false);

        // Runs before the view is returned because it both binds the fields and starts filling or
        // loading the screen.
        Cast();

        return this.view;
    }

    //---------------------------------------------------------------------------------------- Cast
    void Cast(){

        scrollView = view.findViewById(R.id.scrollView);

        static_map = view.findViewById(R.id.static_map);
        img_type_service = view.findViewById(R.id.img_type_service);

        tv_name_driver = view.findViewById(R.id.tv_name_driver);
        tv_name_car_driver = view.findViewById(R.id.tv_name_car_driver);
        tv_type_service = view.findViewById(R.id.tv_type_service);
        tv_type_service2 = view.findViewById(R.id.tv_type_service2);
        tv_date_service = view.findViewById(R.id.tv_date_service);
        tv_show_reserve = view.findViewById(R.id.tv_show_reserve);
        tv_origin = view.findViewById(R.id.tv_origin);
        tv_des = view.findViewById(R.id.tv_des);
        tv_total_price = view.findViewById(R.id.tv_total_price);
        tv_total_price2 = view.findViewById(R.id.tv_total_price2);
        rel_date_reserve = view.findViewById(R.id.rel_date_reserve);
        rel_time_reserve = view.findViewById(R.id.rel_time_reserve);

        tv_date_reserve = view.findViewById(R.id.tv_date_reserve);
        tv_time_reserve = view.findViewById(R.id.tv_time_reserve);
        tv_base_price = view.findViewById(R.id.tv_base_price);
        tv_code_service = view.findViewById(R.id.tv_code_service);

        Tv_title = view.findViewById(R.id.tv_text_toolbar);

        linear_search = view.findViewById(R.id.linear_search);
        linear_refresh = view.findViewById(R.id.linear_refresh);
        placeholderEkhtiar = view.findViewById(R.id.placeholder_ekhtiar);
        tvEkhtiarInfo = view.findViewById(R.id.tv_ekhtiar_info);

        // A supplied model is shown at once without any network call; otherwise the details are
        // fetched by id.
        if(dataModelListService_fragment != null){
            SetData();
        }else{
            GetDetailsData();
        }

    }

    //---------------------------------------------------------------------------------------- SetData
    void SetData(){

        type_service = dataModelListService_fragment.getType_service();
        // Computed once and reused to choose the title, destination text, price source and whether
        // a map is drawn.
        boolean isEkhtiar = "ekhtiar".equalsIgnoreCase(type_service);

        // SetNumberFa turns the code's digits into Persian digits, the same conversion used for
        // dates and prices below.
        tv_code_service.setText(ActionClass.SetNumberFa(dataModelListService_fragment.getCode_service()));

        if(isEkhtiar){
            Tv_title.setText("جزئیات سرویس در اختیار");
            tv_type_service.setText("سرویس در اختیار");
            tv_type_service2.setText("سرویس در اختیار");
        }else{
            // Any type that is not ekhtiar, airport or in-city, including null, gets the intercity
            // labels.
            if("airport".equalsIgnoreCase(type_service)){
                Tv_title.setText("جزئیات سرویس فرودگاه");
                tv_type_service.setText("سرویس فرودگاه");
                tv_type_service2.setText("سرویس فرودگاه");
            }else if("in-city".equalsIgnoreCase(type_service)){
                Tv_title.setText("جزئیات سرویس درون شهری");
                tv_type_service.setText("سرویس درون شهری");
                tv_type_service2.setText("سرویس درون شهری");
            }else{
                Tv_title.setText("جزئیات سرویس بین شهری");
                tv_type_service.setText("سرویس بین شهری");
                tv_type_service2.setText("سرویس بین شهری");
            }
        }


        // A driver whose name is empty or missing is shown as unknown, the same as a missing driver.
        if(dataModelListService_fragment.getDriver() != null && !TextUtils.isEmpty(dataModelListService_fragment.getDriver().getName())){
            tv_name_driver.setText(dataModelListService_fragment.getDriver().getName());
            tv_name_car_driver.setText(dataModelListService_fragment.getDriver().getType_car());
        }else{
            tv_name_driver.setText("نامشخص");
            tv_name_car_driver.setText("نامشخص");
        }

        // Only a type_car of "normal" gets the plain car icon; null or any other value gets the
        // VIP icon.
        if("normal".equalsIgnoreCase(dataModelListService_fragment.getType_car())){
            img_type_service.setImageResource(R.drawable.car);
        }else{
            img_type_service.setImageResource(R.drawable.car_vip);
        }
        // Date and time are joined with " - ", so a date D and a time T show as "D - T" in Persian
        // digits.
        String dateTimeText = ActionClass.SetNumberFa(dataModelListService_fragment.getDate_service())+" - "+ActionClass.SetNumberFa(dataModelListService_fragment.getTime_service());
        tv_date_service.setText(dateTimeText);

        // The reservation rows use GONE rather than INVISIBLE when the service is not reserved, so
        // they take no space.
        if(dataModelListService_fragment.isReserve()){
            tv_show_reserve.setText("بله");
            rel_date_reserve.setVisibility(View.VISIBLE);
            rel_time_reserve.setVisibility(View.VISIBLE);
            tv_date_reserve.setText(ActionClass.SetNumberFa(dataModelListService_fragment.getDate_reserve()));
            tv_time_reserve.setText(ActionClass.SetNumberFa(dataModelListService_fragment.getTime_reserve()));

        }else{
            tv_show_reserve.setText("خیر");
            rel_date_reserve.setVisibility(View.GONE);
            rel_time_reserve.setVisibility(View.GONE);
        }

        if(dataModelListService_fragment.getOrigin() != null){
            tv_origin.setText(dataModelListService_fragment.getOrigin().getAddress());
        }else{
            tv_origin.setText("نامشخص");
        }

        // Destination text is chosen in order: the ekhtiar label, then a fixed airport name, then
        // the model's destination address, and the unknown label last.
        if(isEkhtiar){
            tv_des.setText("سرویس در اختیار");
        } else if("airport".equalsIgnoreCase(type_service)){
            tv_des.setText("فرودگاه امام خمینی");
        } else if(dataModelListService_fragment.getDes() != null){
            tv_des.setText(dataModelListService_fragment.getDes().getAddress());
        }else{
            tv_des.setText("نامشخص");
        }

        String base_p = dataModelListService_fragment.getBase_price();
        String total_price = dataModelListService_fragment.getTotal_price();
        // Read as a double and used only for ekhtiar services in the branch below.
        double final_service_price = dataModelListService_fragment.getFinal_service_price();

        tv_base_price.setText(returnPrice(base_p));
        // For an ekhtiar service a positive final price replaces the total, and the int cast drops
        // the fraction: 125000.75 becomes "125000". A final price of 0 or less falls back to
        // total_price.
        if(isEkhtiar && final_service_price > 0){
            tv_total_price.setText(returnPrice(String.valueOf((int) final_service_price)));
            tv_total_price2.setText(returnPrice(String.valueOf((int) final_service_price)));
        }else{
            tv_total_price.setText(returnPrice(total_price));
            tv_total_price2.setText(returnPrice(total_price));
        }

        // Ekhtiar services have no route, so the map is hidden, the placeholder takes its place,
        // and the early return skips the map request.
        if(isEkhtiar){
            static_map.setVisibility(View.GONE);
            placeholderEkhtiar.setVisibility(View.VISIBLE);
            tvEkhtiarInfo.setText("نقشه برای سرویس در اختیار موجود نیست");
            return;
        }

        // Both visibilities are set here so the map state does not depend on the layout's
        // defaults.
        static_map.setVisibility(View.VISIBLE);
        placeholderEkhtiar.setVisibility(View.GONE);

        // A missing origin or destination leaves its point at 0,0, so the URL is still built and a
        // map is still requested.
        double lat_origin = 0;
        double lng_origin = 0;
        double lat_des = 0;
        double lng_des = 0;

        if(dataModelListService_fragment.getOrigin() != null){
            lat_origin = dataModelListService_fragment.getOrigin().getLat();
            lng_origin = dataModelListService_fragment.getOrigin().getLng();
        }

        if(dataModelListService_fragment.getDes() != null){
            lat_des = dataModelListService_fragment.getDes().getLat();
            lng_des = dataModelListService_fragment.getDes().getLng();
        }

        // static map coordinates are given as lng,lat
        String url_map = "https://api.neshan.org/v4/static/arc?key=" + "YOUR_NESHAN_API_KEY" + "&type=osm-bright&from=" + lng_origin + "," + lat_origin + "&to=" + lng_des + "," + lat_des + "&width=800&height=400&dashed=true&color=%23FF0AA5&marker1Token=101139.nRmybq56&marker2Token=101139.nRmybq56";

        // Glide loads the image asynchronously and tied to the fragment's context, so the details
        // text shows before the map arrives.
        Glide.with(getContext()).load(url_map).into(static_map);

    }

    //---------------------------------------------------------------------------------------- GetDetails data service
    void GetDetailsData(){
        // Only the search panel is visible while the request runs; the scroll view stays hidden
        // until data has been filled in.
        scrollView.setVisibility(View.GONE);
        linear_refresh.setVisibility(View.GONE);
        linear_search.setVisibility(View.VISIBLE);
        // id_service is sent as it stands, so it is empty when SetServiceData was never called.
        new ApiServices(getContext()).DetailsService(id_service, new ApiServices.DetailsResponse() {
            @Override
            public void Details(DataModelListService data) {
                // The user may have left the screen before the answer came.
                if (getContext() == null) return;
                // Stored in the field before SetData because SetData reads the model only from
                // there.
                dataModelListService_fragment = data;
                linear_search.setVisibility(View.GONE);
                SetData();
                // The scroll view is shown only after SetData has filled it, so half-filled fields
                // never appear.
                scrollView.setVisibility(View.VISIBLE);
            }

            @Override
            public void error(String error) {
               // The error text is not shown; the screen only switches to the refresh panel.
               ShowRefresh();
            }
        });

    }

    //---------------------------------------------------------------------------------------- returnPrice
    String returnPrice(String price){
        // Returned as is for a null or empty price and whenever formatting fails: a zero amount
        // followed by the rial label.
        String priceText = "۰ ریال ";
        try {
            if(price != null && !price.isEmpty()){
                // GetformatInteger formats the number and SetNumberFa converts its digits. Any
                // exception, such as one from a non-numeric string, is swallowed, and the
                // zero-rial default is returned instead.
                priceText = ActionClass.SetNumberFa(ActionClass.GetformatInteger(price))+" ریال ";
            }
        }catch (Exception e){}
        return priceText;
    }

    //---------------------------------------------------------------------------------------- ShowRefresh
    void ShowRefresh(){
        // Hides both the content and the loading panel, so the refresh panel is the only visible
        // state after a failed fetch.
        scrollView.setVisibility(View.GONE);
        linear_search.setVisibility(View.GONE);
        linear_refresh.setVisibility(View.VISIBLE);
    }

}
