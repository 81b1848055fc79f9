/*
 * Fetches service prices for a trip, shows them on a card with normal and VIP choices, and hands
 * the chosen trip to an address panel as a JSON object. GetPrice asks ApiSetService for price
 * data, picks a pricing rule by service type and, for the in-city and intercity types, a second
 * distance request, then stores the prices in fields. setItem copies the selected price into
 * total_price, and OpenAddressLayout reads that and the other fields when the set-service card is
 * clicked. The reserve panel changes only the reserve fields. Those fields are read later, so a
 * successful GetPrice has to come before the set-service click.
 */
package com.galvotor.taxiquick.Main.MapLayouts;

import android.app.Activity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.github.ybq.android.spinkit.SpinKitView;
import com.galvotor.taxiquick.Action.ActionClass;
import com.galvotor.taxiquick.Main.ApiSetService;
import com.galvotor.taxiquick.R;
import com.galvotor.taxiquick.Server.ServerData;

import org.json.JSONException;
import org.json.JSONObject;
import org.maplibre.android.geometry.LatLng;

/**
 * Controller for the price card. It holds the views found in Cast and the trip state that GetPrice
 * and the reserve callbacks write and OpenAddressLayout sends on.
 */
public class SetServicePrice {

    Activity activity;
    ApiSetService apiSetService;
    CardView Rel_normal, Rel_vip;
    RelativeLayout rel_item_loading, rel_item_loaded, layout_set_reserve, layout_set_address, rel_show_reserve;
    SpinKitView progress_set_service, progress_loading_price;
    TextView tv_title_type_service, tv_price_normal, tv_price_vip, tv_ekhtiar_min_time, tv_ekhtiar_base_price, tv_ekhtiar_price_formula,
            tv_text_type, tv_show_reserve_date, tv_title_service_loading;

    LinearLayout linear_edit_reserve_service;
    private LinearLayout rel_toolbar;
    ImageView get_reserve_service;
    CardView card_get_reserve_service, card_set_service, card_ekhtiar_info;
    /**
     * Whole-number prices, shown with a rial suffix. total_price is only written by setItem, from
     * whichever of the two prices is selected.
     */
    int price_normal = 0, price_vip = 0, total_price = 0;
    /**
     * Set only by the in-city and intercity branches. The ekhtiar and airport types leave the
     * value from an earlier request, or 0 if there was none.
     */
    int distance_service;
    /**
     * Lasts across GetPrice calls, so a re-price keeps the user's normal or VIP choice. Every
     * branch passes it back into setItem.
     */
    String type_service_car = "normal";
    /**
     * Stays "" until a GetPrice callback gets a non-null model. OpenAddressLayout branches on it.
     */
    String type_service = "";
    LatLng latLng_origin, latLng_des;
    boolean reserve_service = false;
    /**
     * Written by the reserve callback and never cleared by Cancel. reserve_service, not these
     * strings, marks whether a reservation is in effect.
     */
    String date_reserve_service = "", time_reserve_service = "";
    int duration_service = 0;
    boolean tarh_traffic_service = false, tarh_zojfard_service=false;
    String address_origin="", address_des = "";

    /**
     * Cast looks up views with findViewById, so the activity's layout must already be set. A
     * missing view makes the setOnClickListener calls in Cast fail.
     */
    public SetServicePrice(Activity activity) {
        this.activity = activity;
        Cast();
        apiSetService = new ApiSetService(activity);
    }

    public String getTypeService() {
        return type_service;
    }

    /**
     * Binds every view field and registers the click handlers that switch car class, open the
     * reserve panel and open the address panel.
     */
    void Cast() {
        rel_toolbar=activity.findViewById(R.id.rel_toolbar);
        Rel_normal = activity.findViewById(R.id.Rel_normal);
        Rel_vip = activity.findViewById(R.id.Rel_vip);
        rel_item_loading = activity.findViewById(R.id.rel_item_loading);
        rel_item_loaded = activity.findViewById(R.id.rel_item_loaded);
        rel_show_reserve = activity.findViewById(R.id.rel_show_reserve);

        tv_title_type_service = activity.findViewById(R.id.tv_title_type_service);
        tv_price_normal = activity.findViewById(R.id.tv_price_normal);
        tv_price_vip = activity.findViewById(R.id.tv_price_vip);
        tv_text_type = activity.findViewById(R.id.tv_text_type);
        tv_show_reserve_date = activity.findViewById(R.id.tv_show_reserve_date);
        tv_title_service_loading = activity.findViewById(R.id.tv_title_service_loading);

        get_reserve_service = activity.findViewById(R.id.get_reserve_service);
        card_set_service = activity.findViewById(R.id.card_set_service);
        card_ekhtiar_info = activity.findViewById(R.id.card_ekhtiar_info);
        tv_ekhtiar_min_time = activity.findViewById(R.id.tv_ekhtiar_min_time);
        tv_ekhtiar_base_price = activity.findViewById(R.id.tv_ekhtiar_base_price);
        tv_ekhtiar_price_formula = activity.findViewById(R.id.tv_ekhtiar_price_formula);
        progress_set_service = activity.findViewById(R.id.progress_set_service);
        progress_loading_price = activity.findViewById(R.id.progress_loading_price);

        layout_set_reserve = activity.findViewById(R.id.layout_set_reserve);
        layout_set_address = activity.findViewById(R.id.layout_set_address);
        card_get_reserve_service = activity.findViewById(R.id.card_get_reserve_service);
        linear_edit_reserve_service = activity.findViewById(R.id.linear_edit_reserve_service);

        // Sets the car class before setItem so total_price and the field sent in the JSON agree.
        Rel_vip.setOnClickListener(view -> {
            type_service_car = "vip";
            setItem("vip");
        });

        Rel_normal.setOnClickListener(view -> {
            type_service_car = "normal";
            setItem("normal");
        });

        // Slides the reserve panel up and builds a new SetReserveService on each click. Its
        // callbacks decide whether the trip becomes a scheduled one.
        get_reserve_service.setOnClickListener(view -> {
            Animation slide_up = AnimationUtils.loadAnimation(activity, R.anim.up);
            layout_set_reserve.startAnimation(slide_up);
            layout_set_reserve.setVisibility(View.VISIBLE);

            // SetReserve stores the chosen date and time, hides the panel and reserve button, and
            // shows the formatted date. Cancel undoes the visible state and clears the flag.
            new SetReserveService(activity, new SetReserveService.ClickBtn() {
                @Override
                public void SetReserve(String date_reserve_service, String time_reserve_service) {

                    Animation slide_down = AnimationUtils.loadAnimation(activity, R.anim.down);
                    layout_set_reserve.startAnimation(slide_down);
                    layout_set_reserve.setVisibility(View.GONE);


                    card_get_reserve_service.setVisibility(View.GONE);
                    SetServicePrice.this.date_reserve_service = date_reserve_service;
                    SetServicePrice.this.time_reserve_service = time_reserve_service;
                    // Builds the visible line from the date and the time, each passed through
                    // ActionClass.SetNumberFa.
                    String show_reserve_date = " تاریخ : " + ActionClass.SetNumberFa(date_reserve_service) + " ساعت : " + ActionClass.SetNumberFa(time_reserve_service);

                    rel_show_reserve.setVisibility(View.VISIBLE);
                    tv_show_reserve_date.setText(show_reserve_date);
                    tv_text_type.setText("در خواست سرویس زمان بندی شده");
                    reserve_service = true;

                    // Only slides the existing panel back up and does not create another
                    // SetReserveService. Further edits therefore come back through this same
                    // SetReserve callback.
                    linear_edit_reserve_service.setOnClickListener(view1 -> {
                        Animation slide_up = AnimationUtils.loadAnimation(activity, R.anim.up);
                        layout_set_reserve.startAnimation(slide_up);
                        layout_set_reserve.setVisibility(View.VISIBLE);
                    });
                }

                @Override
                public void Cancel() {
                    Animation slide_down = AnimationUtils.loadAnimation(activity, R.anim.down);
                    layout_set_reserve.startAnimation(slide_down);
                    layout_set_reserve.setVisibility(View.GONE);

                    rel_show_reserve.setVisibility(View.GONE);
                    card_get_reserve_service.setVisibility(View.VISIBLE);
                    tv_text_type.setText("در خواست سرویس");
                    // Cancel resets only the flag and the views. The stored date and time strings
                    // remain and are still put into the JSON.
                    reserve_service = false;
                }
            });

        });

        // OpenAddressLayout throws the checked JSONException, so the lambda wraps it in a
        // RuntimeException, which the listener lets escape.
        card_set_service.setOnClickListener(view -> {
            try {
                OpenAddressLayout();
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        });
    }


    /**
     * Callback that GetPrice uses for failures. It passes "distance" when an intercity trip is too
     * short and "error" for every other failure.
     */
    public interface ErrorDistance {
        void Error(String error);
    }

    /**
     * Asks for price data, then fills the card according to type: "ekhtiar", "airport", "in-city",
     * or any other string, which is treated as intercity. The loading view stays up until a branch
     * shows the loaded view. The in-city and intercity branches need one more GetDistance round
     * trip before they can.
     */
    public void GetPrice(String type, LatLng latLngOrigin, LatLng latLngDes,boolean tarh_traffic,boolean tarh_zojfard, String address_origin, String address_des, ErrorDistance errorDistance) {
        // Null addresses are replaced with "" right away. The branches may overwrite these again
        // when prices arrive.
        this.address_origin=address_origin==null?"":address_origin;
        this.address_des=address_des==null?"":address_des;
        // Hides the ekhtiar details and the old prices before the request, so stale numbers are
        // not shown while loading.
        card_ekhtiar_info.setVisibility(View.GONE);
        rel_item_loaded.setVisibility(View.GONE);
        rel_item_loading.setVisibility(View.VISIBLE);
        apiSetService.GetPrice(new ApiSetService.CallBackPrice() {
            @Override
            public void Prices(DataModelPrice dataModelPrice) {
                // Trip coordinates, type and surcharge flags are stored only after a non-null
                // model. A failed request leaves the previous trip state as it was.
                if (dataModelPrice != null) {
                    latLng_origin = latLngOrigin;
                    latLng_des = latLngDes;
                    type_service=type;
                    tarh_traffic_service=tarh_traffic;
                    tarh_zojfard_service=tarh_zojfard;
                    // Each new price result cancels any earlier reservation, both on screen and in
                    // reserve_service.
                    rel_show_reserve.setVisibility(View.GONE);
                    card_get_reserve_service.setVisibility(View.VISIBLE);
                    tv_text_type.setText("در خواست سرویس");
                    reserve_service = false;
                    if (type.equals("ekhtiar")) {
                        tv_title_service_loading.setText("سرویس در اختیار");
                        rel_item_loading.setVisibility(View.GONE);
                        rel_item_loaded.setVisibility(View.VISIBLE);
                        tv_title_type_service.setText("سرویس در اختیار");
                        DataModelPrice.Ekhtiar ekhtiar = dataModelPrice.getEkhtiar();
                        // The loaded view is already showing when this check fails. The caller
                        // only gets the "error" callback.
                        if (ekhtiar==null){
                            errorDistance.Error("error");
                            return;
                        }
                        int min_time = ekhtiar.getMin_time_service();
                        int price_per_minute = ekhtiar.getPrice_time_normal();
                        int min_time_vip = ekhtiar.getMin_time_service_vip();
                        int price_per_minute_vip = ekhtiar.getPrice_time_vip();
                        // Price is the minimum minutes times the per-minute rate. For example, 120
                        // minutes at 5,000 gives 600,000 for normal, and VIP uses its own minutes
                        // and rate.
                        price_normal = min_time * price_per_minute;
                        price_vip = min_time_vip * price_per_minute_vip;
                        // Called after both prices are computed, because setItem copies the
                        // current price into total_price.
                        setItem(type_service_car);

                        // This type has no destination, so a fixed label replaces the destination
                        // address. OpenAddressLayout writes the same label and null coordinates.
                        SetServicePrice.this.address_des="سرویس در اختیار";

                        tv_price_normal.setText(ActionClass.SetNumberFa(ActionClass.GetformatInteger(String.valueOf(price_normal))) + " ریال ");
                        tv_price_vip.setText(ActionClass.SetNumberFa(ActionClass.GetformatInteger(String.valueOf(price_vip))) + " ریال ");

                        // The hour text is appended only for whole hours. 120 minutes gives "120"
                        // plus "(2)" hours, while 90 minutes shows minutes only.
                        int min_time_hours = min_time / 60;
                        String text_ekhtiar_min_time = ActionClass.SetNumberFa(String.valueOf(min_time)) + " دقیقه";
                        if (min_time % 60 == 0)
                            text_ekhtiar_min_time = text_ekhtiar_min_time + " (" + ActionClass.SetNumberFa(String.valueOf(min_time_hours)) + " ساعت)";

                        tv_ekhtiar_min_time.setText(text_ekhtiar_min_time);
                        tv_ekhtiar_base_price.setText(ActionClass.SetNumberFa(ActionClass.GetformatInteger(String.valueOf(price_normal))) + " ریال");
                        tv_ekhtiar_price_formula.setText(ActionClass.SetNumberFa(String.valueOf(min_time)) + " دقیقه × " + ActionClass.SetNumberFa(ActionClass.GetformatInteger(String.valueOf(price_per_minute))) + " ریال در دقیقه");
                        card_ekhtiar_info.setVisibility(View.VISIBLE);
                    } else if (type.equals("airport")) {
                        tv_title_service_loading.setText("سرویس فرودگاه");
                        rel_item_loading.setVisibility(View.GONE);
                        rel_item_loaded.setVisibility(View.VISIBLE);
                        tv_title_type_service.setText("سرویس فرودگاه");
                        // Airport prices are flat values from the model and do not depend on
                        // distance. distance_service and duration_service are not updated here.
                        price_normal = dataModelPrice.getAirport().getPrice_normal();
                        price_vip = dataModelPrice.getAirport().getPrice_vip();
                        setItem(type_service_car);
                        tv_price_normal.setText(ActionClass.SetNumberFa(ActionClass.GetformatInteger(String.valueOf(price_normal))) + " ریال ");
                        tv_price_vip.setText(ActionClass.SetNumberFa(ActionClass.GetformatInteger(String.valueOf(price_vip))) + " ریال ");
                    } else if (type.equals("in-city")) {
                        tv_title_service_loading.setText("سرویس درون شهری");
                        apiSetService.GetDistance(latLngOrigin, latLngDes, new ApiSetService.Distance() {
                            @Override
                            public void Data(ServerData.GetDistance getDistance) {
                                // Integer division truncates. A distance of 12,650 gives 12 and a
                                // duration of 1,530 gives 25, so part-units are never charged.
                                int dis = Math.round(getDistance.getDistance()) / 1000;
                                int dur = Math.round(getDistance.getDuration()) / 60;
                                SetServicePrice.this.distance_service = dis;
                                SetServicePrice.this.duration_service = dur;
                                rel_item_loading.setVisibility(View.GONE);
                                rel_item_loaded.setVisibility(View.VISIBLE);
                                tv_title_type_service.setText("سرویس درون شهری");


                                int price_normal_base = dataModelPrice.getIn_city().getPrice_normal();
                                int price_km_normal = dataModelPrice.getIn_city().getPrice_km_normal();
                                int price_time_normal = dataModelPrice.getIn_city().getPrice_time_normal();
                                int price_vip_base = dataModelPrice.getIn_city().getPrice_vip();
                                int price_km_vip = dataModelPrice.getIn_city().getPrice_km_vip();
                                int price_time_vip = dataModelPrice.getIn_city().getPrice_time_vip();

                                // Base plus per-distance plus per-time. For example, base 100,000,
                                // 20,000 per unit over 12 units and 3,000 per unit over 25 units
                                // gives 100,000 + 240,000 + 75,000 = 415,000.
                                price_normal = price_normal_base + (price_km_normal * dis) + (price_time_normal * dur);
                                price_vip = price_vip_base + (dis * price_km_vip) + (dur * price_time_vip);
                                // At most one surcharge is added. When both flags are true, only
                                // the traffic surcharge applies.
                                if (tarh_traffic) {
                                    price_normal+=dataModelPrice.getIn_city().getPrice_tarh_traffic_normal();
                                    price_vip+=dataModelPrice.getIn_city().getPrice_tarh_traffic_vip();
                                }
                                else if (tarh_zojfard) {
                                    price_normal+=dataModelPrice.getIn_city().getPrice_tarh_zojfard_normal();
                                    price_vip+=dataModelPrice.getIn_city().getPrice_tarh_zojfard_vip();
                                }
                                setItem(type_service_car);
                                // Stores the addresses again inside the asynchronous callback,
                                // using the values captured from this GetPrice call.
                                SetServicePrice.this.address_origin=address_origin==null?"":address_origin;
                                SetServicePrice.this.address_des=address_des==null?"":address_des;
                                tv_price_normal.setText(ActionClass.SetNumberFa(ActionClass.GetformatInteger(String.valueOf(price_normal))) + " ریال ");
                                tv_price_vip.setText(ActionClass.SetNumberFa(ActionClass.GetformatInteger(String.valueOf(price_vip))) + " ریال ");
                            }

                            @Override
                            public void Error(String error) {
                                // The distance service's own error text is dropped. The caller
                                // always gets "error".
                                errorDistance.Error("error");
                            }
                        });

                    } else {
                        tv_title_service_loading.setText("سرویس بین شهری");
                        apiSetService.GetDistance(latLngOrigin, latLngDes, new ApiSetService.Distance() {
                            @Override
                            public void Data(ServerData.GetDistance getDistance) {

                                // Same truncation as the in-city branch. Here dis also serves as
                                // the gate for the minimum trip length.
                                int dis = Math.round(getDistance.getDistance()) / 1000;
                                int dur = Math.round(getDistance.getDuration()) / 60;
                                // intercity service needs a trip of more than 100 km
                                if (dis > 100) {
                                    SetServicePrice.this.distance_service = dis;
                                    SetServicePrice.this.duration_service = dur;
                                    rel_item_loading.setVisibility(View.GONE);
                                    rel_item_loaded.setVisibility(View.VISIBLE);
                                    tv_title_type_service.setText("سرویس بین شهری");
                                    // Intercity price is the per-distance rate times whole units,
                                    // with no base fee or time part. For example, 150 units at
                                    // 40,000 gives 6,000,000.
                                    price_normal = dataModelPrice.getProvince().getPrice_normal() * dis;
                                    price_vip = dis * dataModelPrice.getProvince().getPrice_vip();
                                    setItem(type_service_car);
                                    SetServicePrice.this.address_origin=address_origin==null?"":address_origin;
                                    SetServicePrice.this.address_des=address_des==null?"":address_des;
                                    tv_price_normal.setText(ActionClass.SetNumberFa(ActionClass.GetformatInteger(String.valueOf(price_normal))) + " ریال ");
                                    tv_price_vip.setText(ActionClass.SetNumberFa(ActionClass.GetformatInteger(String.valueOf(price_vip))) + " ریال ");
                                } else
                                    errorDistance.Error("distance");
                            }

                            @Override
                            public void Error(String error) {
                                errorDistance.Error("error");
                            }
                        });

                    }
                } else {
                    errorDistance.Error("error");
                }
            }

            @Override
            public void Error() {
                errorDistance.Error("error");
            }
        });
    }

    /**
     * Any value other than "normal" selects VIP. The chosen card is highlighted, the other is
     * reset to white, and the matching price is copied into total_price.
     */
    void setItem(String item) {

        if (item.equals("normal")) {
            Rel_vip.setCardBackgroundColor(activity.getResources().getColor(R.color.white));
            Rel_normal.setCardBackgroundColor(activity.getResources().getColor(R.color.selected_item));
            total_price = price_normal;
        } else {
            Rel_normal.setCardBackgroundColor(activity.getResources().getColor(R.color.white));
            Rel_vip.setCardBackgroundColor(activity.getResources().getColor(R.color.selected_item));
            total_price = price_vip;

        }
    }


    /**
     * Packs the current trip state into JSON for SetAddressService, hides the toolbar and slides
     * the address panel up. It reads latLng_origin, which only a successful GetPrice sets.
     */
    void OpenAddressLayout() throws JSONException {

        JSONObject jsonObject=new JSONObject();
        jsonObject.put("lat_origin",latLng_origin.getLatitude());
        jsonObject.put("lng_origin",latLng_origin.getLongitude());
        jsonObject.put("address_origin",address_origin);
        jsonObject.put("type_service", type_service);
        jsonObject.put("type_service_car", type_service_car);
        jsonObject.put("total_price", total_price);
        jsonObject.put("reserve_service", reserve_service);
        jsonObject.put("date_reserve", date_reserve_service);
        jsonObject.put("time_reserve", time_reserve_service);
        jsonObject.put("distance_service", distance_service);
        jsonObject.put("duration_service", duration_service);
        jsonObject.put("tarh_traffic", tarh_traffic_service);
        jsonObject.put("tarh_zojfard", tarh_zojfard_service);
        // The ekhtiar type stores JSONObject.NULL for destination coordinates so the keys are
        // still present. latLng_des is not read on this path.
        if (type_service.equals("ekhtiar")) {
            jsonObject.put("address_des","سرویس در اختیار");
            jsonObject.put("lat_des",JSONObject.NULL);
            jsonObject.put("lng_des",JSONObject.NULL);
        }
        else {
            // Every other type dereferences latLng_des. It is set together with latLng_origin when
            // a price result arrives.
            jsonObject.put("lat_des",latLng_des.getLatitude());
            jsonObject.put("lng_des",latLng_des.getLongitude());
            jsonObject.put("address_des",address_des);
        }

        // The null check lets this work in layouts without a toolbar. The Close handler applies
        // the same check when it shows the toolbar again.
        if (rel_toolbar!=null){
            rel_toolbar.clearAnimation();
            rel_toolbar.setVisibility(View.GONE);
        }

        Animation slide_up = AnimationUtils.loadAnimation(activity, R.anim.up);
        // Clearing first stops any running animation, so the slide-up starts from a settled view.
        layout_set_address.clearAnimation();
        layout_set_address.startAnimation(slide_up);
        layout_set_address.setVisibility(View.VISIBLE);

        // Close reverses the opening steps: it slides the panel down and brings back the toolbar
        // that was hidden above.
        new SetAddressService(jsonObject, activity, new SetAddressService.CloseClick() {
            @Override
            public void Close() {
                Animation slide_down = AnimationUtils.loadAnimation(activity, R.anim.down);
                layout_set_address.clearAnimation();
                layout_set_address.startAnimation(slide_down);
                layout_set_address.setVisibility(View.GONE);
                if (rel_toolbar!=null) {
                    rel_toolbar.clearAnimation();
                    rel_toolbar.setVisibility(View.VISIBLE);
                }
            }
        });
    }



}
