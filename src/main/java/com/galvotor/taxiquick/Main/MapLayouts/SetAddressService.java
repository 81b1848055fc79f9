/*
 * Drives an address-confirmation panel inside the host activity, backed by one service JSON
 * object. The constructor stores the data and callback, then immediately looks up the panel's
 * views, fills in the price and addresses and wires up the buttons. Tapping the set-service text
 * checks the origin, writes both edited addresses back into the same JSON object and submits it
 * through ApiSetService. On success it opens WaitingForDriverActivity and finishes the host; on
 * error it restores the button and shows a support dialog.
 */
package com.galvotor.taxiquick.Main.MapLayouts;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.github.ybq.android.spinkit.SpinKitView;
import com.google.android.material.textfield.TextInputEditText;
import com.galvotor.taxiquick.Action.ActionClass;
import com.galvotor.taxiquick.Action.ShowAlert;
import com.galvotor.taxiquick.Main.ApiSetService;
import com.galvotor.taxiquick.Main.WaitingForDriverActivity;
import com.galvotor.taxiquick.R;

import org.json.JSONException;
import org.json.JSONObject;

public class SetAddressService {
    Activity activity;
    /**
     * This is the caller's object, and AddNewService edits it in place, so the caller's reference
     * also sees the submitted addresses.
     */
    JSONObject data;

    TextInputEditText edit_origin_address,
            edit_des_address;
    TextView tv_total_price, tv_set_service, tv_info_total_price;
    LinearLayout linear_request_service, linear_des_address;
    SpinKitView progress_set_service_address;
    ImageView img_back;


    CardView rel_total_price;

    /**
     * Runs when the back image is tapped; closing the panel is left entirely to the implementer.
     */
    CloseClick closeClick;

    public SetAddressService(JSONObject data,
                             Activity activity,
                             CloseClick closeClick) {
        this.data = data;
        this.activity = activity;
        this.closeClick = closeClick;
        // Cast runs during construction, so the activity's layout must already hold every
        // looked-up id, or a null view fails at the first listener or setText call.
        Cast();
    }

    void Cast() {
        edit_origin_address = activity.findViewById(R.id.edit_origin_address);
        edit_des_address = activity.findViewById(R.id.edit_des_address);
        tv_total_price = activity.findViewById(R.id.tv_total_price);
        linear_request_service = activity.findViewById(R.id.linear_request_service);
        progress_set_service_address = activity.findViewById(R.id.progress_set_service_address);
        tv_set_service = activity.findViewById(R.id.tv_set_service);
        tv_info_total_price = activity.findViewById(R.id.tv_info_total_price);
        linear_des_address = activity.findViewById(R.id.linear_des_address);
        img_back = activity.findViewById(R.id.img_back_address);
        img_back.setOnClickListener(v -> closeClick.Close());
        rel_total_price = activity.findViewById(R.id.rel_total_price);
        tv_set_service.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the origin is required, because the destination row is hidden for some
                // service types.
                if (edit_origin_address.getText().toString().isEmpty()) {
                    edit_origin_address.setError("لطفا آدرس مبدا را وارد کنید");
                } else {
                    AddNewService();
                }
            }
        });

        try {
            // total_price is read as an int, passed through GetformatInteger and then SetNumberFa,
            // and a currency suffix is appended; this display text is later forwarded unchanged in
            // the intent.
            tv_total_price.setText(ActionClass.SetNumberFa(ActionClass.GetformatInteger(
                    String.valueOf(data.getInt("total_price")))) + " ریال ");
            edit_origin_address.setText(data.getString("address_origin"));
            edit_des_address.setText(data.getString("address_des"));
            // A missing type_service becomes an empty string, which falls into the else branches,
            // so the destination row is shown with the final-price label.
            String typeService = data.optString("type_service", "");
            if (typeService.equals("ekhtiar") || typeService.equals("airport")) {
                linear_des_address.setVisibility(View.GONE);
            } else {
                linear_des_address.setVisibility(View.VISIBLE);
            }
            // Only "ekhtiar" switches to the minimum-payment label; "airport" hides the
            // destination but keeps the final-price label.
            if (typeService.equals("ekhtiar")) {
                tv_info_total_price.setText("هزینه حداقل قابل پرداخت");
            } else {
                tv_info_total_price.setText("هزینه نهایی سرویس");
            }
        } catch (JSONException e) {
            // A missing total_price, address_origin or address_des key aborts construction with an
            // unchecked exception.
            throw new RuntimeException(e);
        }
    }

    void AddNewService() {
        // The button is swapped for the spinner so it cannot be tapped again while the request is
        // pending.
        tv_set_service.setVisibility(View.GONE);
        progress_set_service_address.setVisibility(View.VISIBLE);
        String address_origin = edit_origin_address.getText().toString(),
                address_des = edit_des_address.getText().toString();

        try {
            // These overwrite the values that Cast loaded, so the server receives whatever the
            // user edited.
            data.put("address_origin", address_origin);
            data.put("address_des", address_des);

            new ApiSetService(activity).AddNewService(data, new ApiSetService.AddService() {
                @Override
                public void Success(String service_id, String code_service) {
                    tv_set_service.setVisibility(View.VISIBLE);
                    progress_set_service_address.setVisibility(View.GONE);
                    Intent intent = new Intent(activity, WaitingForDriverActivity.class);
                    intent.putExtra("service_id", service_id);
                    intent.putExtra("code_service", code_service);
                    intent.putExtra("origin_address", address_origin);
                    intent.putExtra("des_address", address_des);
                    // The formatted display string is sent, not the raw number.
                    intent.putExtra("total_price", tv_total_price.getText().toString());
                    activity.startActivity(intent);
                    // Finishing the host means Back from the waiting screen does not return to
                    // this panel.
                    activity.finish();
                }

                @Override
                public void Error(String message) {
                    tv_set_service.setVisibility(View.VISIBLE);
                    progress_set_service_address.setVisibility(View.GONE);
                    // The server's message is ignored; a fixed dialog key is shown instead.
                    new ShowAlert(activity).DialogSupport("service_error");

                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public interface CloseClick {
        void Close();
    }
}
