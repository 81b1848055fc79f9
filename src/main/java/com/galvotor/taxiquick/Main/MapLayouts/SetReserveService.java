package com.galvotor.taxiquick.Main.MapLayouts;

import android.app.Activity;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.galvotor.taxiquick.Action.ActionClass;
import com.galvotor.taxiquick.Main.MainActivity;
import com.galvotor.taxiquick.R;
import com.galvotor.taxiquick.Widget.WheelTimePickerDialog;

import ir.hamsaa.persiandatepicker.PersianDatePickerDialog;
import ir.hamsaa.persiandatepicker.api.PersianPickerDate;
import ir.hamsaa.persiandatepicker.api.PersianPickerListener;

import java.util.Calendar;
import java.util.Locale;

/**
 * The reservation panel (layout_set_reserve): the date comes from the Persian date picker, the time
 * from the wheel time picker. Confirm refuses a date and time before now, else hands both to
 * SetReserve as "1403/09/25" and "14:05"; cancel clears them and calls Cancel. Showing and hiding
 * the panel is the caller's part.
 */
public class SetReserveService {

    Activity activity;
    ClickBtn clickBtn;
    RelativeLayout rel_reserve_date, rel_reserve_time;
    TextView tv_text_reserve_date, tv_text_reserve_time;
    CardView card_set_reserve, cancel_set_reserve;
    int year, month, day, hour, minute;
    String date_reserve = "", time_reserve = "";

    public SetReserveService(Activity activity, ClickBtn clickBtn) {
        this.activity = activity;
        this.clickBtn = clickBtn;
        Cast();
    }

    public interface ClickBtn {
        void SetReserve(String date_reserve_service, String time_reserve_service);

        void Cancel();
    }

    void Cast() {
        rel_reserve_date = activity.findViewById(R.id.rel_reserve_date);
        rel_reserve_time = activity.findViewById(R.id.rel_reserve_time);
        tv_text_reserve_date = activity.findViewById(R.id.tv_text_reserve_date);
        tv_text_reserve_time = activity.findViewById(R.id.tv_text_reserve_time);
        card_set_reserve = activity.findViewById(R.id.card_set_reserve);
        cancel_set_reserve = activity.findViewById(R.id.cancel_set_reserve);

        // A new panel starts with nothing chosen.
        ResetLabels();

        rel_reserve_date.setOnClickListener(view -> ShowDatePicker());
        rel_reserve_time.setOnClickListener(view -> ShowTimePicker());

        card_set_reserve.setOnClickListener(view -> {
            if (date_reserve.isEmpty() || time_reserve.isEmpty()) {
                ActionClass.CustomToast(activity, "تاریخ و ساعت رزرو را انتخاب کنید");
                return;
            }
            // A date and time before now is refused, as a day before today is on the date picker.
            final int[] today = ActionClass.DayDate();
            Calendar now = Calendar.getInstance();
            long chosen = (year * 10000L + month * 100 + day) * 10000 + hour * 100 + minute;
            long current = (today[0] * 10000L + today[1] * 100 + today[2]) * 10000
                    + now.get(Calendar.HOUR_OF_DAY) * 100 + now.get(Calendar.MINUTE);
            if (chosen < current) {
                ActionClass.CustomToast(activity, "زمان رزرو نمی\u200cتواند قبل از اکنون باشد");
                return;
            }
            clickBtn.SetReserve(date_reserve, time_reserve);
        });

        cancel_set_reserve.setOnClickListener(view -> {
            date_reserve = "";
            time_reserve = "";
            ResetLabels();
            clickBtn.Cancel();
        });
    }

    void ResetLabels() {
        tv_text_reserve_date.setText("انتخاب کنید");
        tv_text_reserve_time.setText("انتخاب کنید");
    }

    void ShowDatePicker() {
        final int[] today = ActionClass.DayDate();
        // Opens on the chosen date, or on today before one is chosen.
        if (date_reserve.isEmpty()) {
            year = today[0];
            month = today[1];
            day = today[2];
        }

        new PersianDatePickerDialog(activity)
                .setPositiveButtonString("انتخاب")
                .setNegativeButton("بیخیال")
                .setTodayButton("امروز")
                .setTodayButtonVisible(true)
                .setMinYear(today[0])
                .setMaxYear(today[0] + 1)
                .setInitDate(year, month, day)
                .setTypeFace(MainActivity.getIranianSansFont(activity))
                .setActionTextColor(ContextCompat.getColor(activity, R.color.blue_dark))
                .setTitleType(2)
                .setShowInBottomSheet(true)
                .setListener(new PersianPickerListener() {
                    @Override
                    public void onDateSelected(PersianPickerDate persianPickerDate) {
                        int y = persianPickerDate.getPersianYear();
                        int m = persianPickerDate.getPersianMonth();
                        int d = persianPickerDate.getPersianDay();

                        // A day before today is refused and the previous choice stays.
                        if (y * 10000 + m * 100 + d < today[0] * 10000 + today[1] * 100 + today[2]) {
                            ActionClass.CustomToast(activity, "تاریخ رزرو نمی\u200cتواند قبل از امروز باشد");
                            return;
                        }

                        year = y;
                        month = m;
                        day = d;
                        date_reserve = String.format(Locale.US, "%04d/%02d/%02d", y, m, d);
                        tv_text_reserve_date.setText(ActionClass.SetNumberFa(date_reserve));
                    }

                    @Override
                    public void onDismissed() {

                    }
                })
                .show();
    }

    void ShowTimePicker() {
        // Opens on the chosen time, or on the current time before one is chosen.
        if (time_reserve.isEmpty()) {
            Calendar now = Calendar.getInstance();
            hour = now.get(Calendar.HOUR_OF_DAY);
            minute = now.get(Calendar.MINUTE);
        }

        new WheelTimePickerDialog(activity, hour, minute, (h, m) -> {
            hour = h;
            minute = m;
            time_reserve = String.format(Locale.US, "%02d:%02d", h, m);
            tv_text_reserve_time.setText(ActionClass.SetNumberFa(time_reserve));
        }).show();
    }
}
