/*
 * Builds and shows three kinds of dialogs from a stored Context: a two-button alert chosen by a
 * type key, a one-button notice chosen by a type key, and a form that asks for a name for a
 * favourite location. Each method loads its own layout, fills in the texts and icons for the
 * matching key, and sets click listeners. The two alert-style methods pass the dialog back through
 * a callback interface supplied by the caller, and the caller decides what each button does. Every
 * method calls show() first and only then widens the window to fill its parent.
 */
package com.galvotor.taxiquick.Action;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputEditText;
import com.galvotor.taxiquick.R;

public class ShowAlert {
    /**
     * Builds every Dialog here and is passed to InfoAction for the success notice. It must be able
     * to host a window, such as an Activity.
     */
    Context context;

    public ShowAlert(Context context) {
        this.context = context;
    }

    /**
     * Supported type keys are "wifi", "location", "auth", "update" and "cancel_service". type must
     * not be null, because equals is called on it. An unknown key leaves the image and texts as
     * the layout defines them. A non-null message replaces the default description: for example,
     * "wifi" with "Server down" shows "Server down". The right button calls linear_right and the
     * left button calls linear_left.
     */
    public void AlertDialog(String type, String message, ClickOfLinear clickOfLinear){
        Dialog dialog=new Dialog(context);
        // Must run before setContentView, because requesting a window feature after content is set
        // throws.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.alert_message);
        // A transparent window background lets the layout's own shape show without the default
        // dialog frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        //show alert dialog
        ImageView img_alert=dialog.findViewById(R.id.image_alert);
        TextView tv_title=dialog.findViewById(R.id.tv_title);
        TextView tv_description=dialog.findViewById(R.id.tv_description);
        TextView tv_red_btn=dialog.findViewById(R.id.tv_right);
        TextView tv_green_btn=dialog.findViewById(R.id.tv_left);
        LinearLayout linearRight=dialog.findViewById(R.id.linear_right);
        LinearLayout linearLeft=dialog.findViewById(R.id.linear_left);

        //no internet connection
        if(type.equals("wifi")){
            img_alert.setImageResource(R.drawable.ic_wifi_off);
            tv_title.setText("عدم اتصال به اینترنت");
            if(message!=null){
                tv_description.setText(message);
            }else{
                tv_description.setText("اتصال شما به اینترنت بر قرار نیست. برای استفاده از اپ به اینترنت متصل شوید");
            }
            tv_red_btn.setText("اینترنت وای فای");
            tv_green_btn.setText("اینترنت موبایل");

        }

        if(type.equals("location")){
            img_alert.setImageResource(R.drawable.ic_location_off);
            tv_title.setText("سیستم موقعیت یاب");
            if(message!=null){
                tv_description.setText(message);
            }else{
                tv_description.setText("برای بدست آوردن موقعیت دقیق شما نیاز به روشن کردن لوکشین است. آیا مایل به روشن کردن لوکشین خود هستید؟");
            }
            tv_red_btn.setText("حتما");
            tv_green_btn.setText("فعلا نه");
        }

        if(type.equals("auth")){
            img_alert.setImageResource(R.drawable.ic_account_auth);
            tv_title.setText("اعتبار سنجی");
            if(message!=null){
                tv_description.setText(message);
            }else{
                tv_description.setText("کاربر گرامی مشخصات شما یا مرکز منقضی شده است در صورت مشکل با بخش پشتیبانی تماس بگیرید");
            }
            tv_red_btn.setText("ورود دوباره");
            tv_green_btn.setText("تلاش دوباره");

        }

        if(type.equals("update")){
            img_alert.setImageResource(R.drawable.ic_version_update);
            tv_title.setText("بروزرسانی برنامه");
            if(message!=null){
                tv_description.setText(message);
            }else{
                tv_description.setText("نسخه جدید برنامه موجود است. آیا مایل به بروزرسانی برنامه و استفاده از قابلیت های جدید برنامه هستید ؟ ");
            }
            tv_red_btn.setText("حتما");
            tv_green_btn.setText("بعدا");

        }

        if(type.equals("cancel_service")){
            img_alert.setImageResource(R.drawable.ic_alert_message);
            tv_title.setText("لغو سرویس");
            if(message!=null){
                tv_description.setText(message);
            }else{
                tv_description.setText("آیا از لغو کردن این سرویس مطمئن هستید؟");
            }
            tv_red_btn.setText("بله، لغو شود");
            tv_green_btn.setText("خیر");
        }

        //click on right btn
        linearRight.setOnClickListener(view -> {
            // Dismissing before the callback lets it open another dialog or finish the screen
            // while this one is gone. The dismissed dialog is still passed in.
            dialog.dismiss();
            clickOfLinear.linear_right(dialog);
        });

        //click on left btn
        linearLeft.setOnClickListener(view -> {
            dialog.dismiss();
            clickOfLinear.linear_left(dialog);
        });

        //show dialog
        dialog.show();
        // Sized after show(). copyFrom keeps the current window attributes, such as gravity, flags
        // and animation, and only width and height change to fill the parent.
        WindowManager.LayoutParams layoutParams=new WindowManager.LayoutParams();
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        dialog.getWindow().setAttributes(layoutParams);

    }

    /**
     * Supported type keys are "active_code", "login_active", "password", "no_user", "alert",
     * "off", "security", "service_success" and "service_error". type must not be null. Only the
     * "alert", "off", "security" and "service_success" keys change the image; the rest keep the
     * layout's image. An unknown key shows the layout's default texts. There is no callback,
     * because the single button only dismisses.
     */
    public void DialogSupport(String type) {
        Dialog dialog=new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_support);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        //show support dialog
        TextView tv_title=dialog.findViewById(R.id.tv_title);
        TextView tv_description=dialog.findViewById(R.id.tv_description);
        TextView tv_ok=dialog.findViewById(R.id.tv_btn);
        LinearLayout linear_btn=dialog.findViewById(R.id.linear_call);
        ImageView img_alert =dialog.findViewById(R.id.image_alert);

        if (type.equals("active_code")){
            tv_title.setText("کد فعال سازی");
            tv_description.setText("کد فعال سازی وارد شده اشتباه میباشد بار دیگر تلاش فرمایید");
        }

        if (type.equals("login_active")){
            tv_title.setText("خطا در ورود به حساب");
            tv_description.setText("کاربر شما فعال نشده ابتدا از طریق مرحله ثبت نام ثبت نام خود را انجام دهید با همین اطلاعات");
        }

        if (type.equals("password")){
            tv_title.setText("رمز عبور");
            tv_description.setText("رمز عبور شما اشتباه میباشد بار دیگر تلاش فرمایید");
        }

        if (type.equals("no_user")){
            tv_title.setText("کاربر");
            tv_description.setText("هیچ کاربری با این مشخصات برای ورود پیدا نشد لطفا بار دیگر تلاش فرماید ...");
        }

        if (type.equals("alert")){
            img_alert.setImageResource(R.drawable.ic_alert_message);
            tv_title.setText( "توجه");
            tv_description.setText("حتما برای وارد کردن شماره موبایل اعداد رو به صورت انگلیسی وارد کنید و اگر رمز شما عددی است آن را نیز انگلیسی وارد کنید .");
        }
        if (type.equals("off")){
            img_alert.setImageResource(R.drawable.ic_news);
            tv_title.setText( "کد تخفیف");
            tv_description.setText("به ازای هر ۱۰ سرویس یک سرویس نیم بها از  الوغزال (پیک بزرگ غزال غرب) دریافت کنید !");
        }

        if (type.equals("security")){
            img_alert.setImageResource(R.drawable.ic_news);
            tv_title.setText( "امنیت سرویس");
            tv_description.setText("به ازای هر سرویس با مبلغ بیش از ۵ میلیون تومان ارزش کالای خود حتما با مرکز هماهنگ نمایید و یا میتوانید موقع ثبت سرویس در قسمت گزینه های سرویس تیک امنیت کالای باارزش را بزنید");
        }

        if(type.equals("service_success")){
            img_alert.setImageResource(R.drawable.ic_news);
            tv_title.setText("ثبت سرویس");
            // The description starts with whatever InfoAction returns for the "name" key, followed
            // by the fixed text.
            tv_description.setText(new InfoAction(context).GetInfo("name")+" عزیز سرویس شما با موفقیت در سامانه تاکسی کوئیک ثبت شد. همکاران ما تا چند لحظه دیگر با شما تماس خواهند گرفت از صبر و شکیبایی شما سپاسگزاریم");
        }

        if(type.equals("service_error")){
            tv_title.setText("خطای ثبت سرویس");
            tv_description.setText("خطا در ثبت سرویس شما لطفا بار دیگر برای ثبت سرویس تلاش فرمایید");
        }

        linear_btn.setOnClickListener(view -> {
            dialog.dismiss();
        });

        //show dialog
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimationFade;
        dialog.show();
        WindowManager.LayoutParams layoutParams=new WindowManager.LayoutParams();
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        dialog.getWindow().setAttributes(layoutParams);
    }

    /**
     * Neither button dismisses the dialog here, so both callbacks own closing it. The right button
     * swaps the button row for the progress row and hands over both rows. The callback must
     * dismiss the dialog or swap the rows back when its work ends, otherwise the progress row
     * stays visible.
     */
    public void AlertSetNameFavLoc (ClickOfFavAlert clickOfFavAlert){
        Dialog dialog=new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.alert_show_fav_loc);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        //show alert dialog
        TextInputEditText etNameFav=dialog.findViewById(R.id.Et_name_fav);
        LinearLayout linearRight=dialog.findViewById(R.id.linear_right);
        LinearLayout linearLeft=dialog.findViewById(R.id.linear_left);
        LinearLayout linear_show_btn=dialog.findViewById(R.id.linear_show_btn);
        LinearLayout linear_show_progress=dialog.findViewById(R.id.linear_show_progress);


        //click on right btn
        linearRight.setOnClickListener(view -> {
            // The buttons are hidden before the callback runs, so a second tap cannot start a
            // second save while the first is pending.
            linear_show_btn.setVisibility(View.GONE);
            linear_show_progress.setVisibility(View.VISIBLE);
            // The field is read at click time, so the latest input is sent. It is not validated:
            // an empty field sends an empty string.
            String name=etNameFav.getText().toString();
            clickOfFavAlert.linear_right(dialog,linear_show_btn,linear_show_progress,name);

        });

        //click on left btn
        linearLeft.setOnClickListener(view -> clickOfFavAlert.linear_left(dialog));

        //show dialog
        dialog.show();
        WindowManager.LayoutParams layoutParams=new WindowManager.LayoutParams();
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        dialog.getWindow().setAttributes(layoutParams);

    }


    /**
     * The save callback gets the button and progress rows so it can restore them if saving fails,
     * for example by showing linear_show_btn again and hiding linear_show_progress.
     */
    public interface ClickOfFavAlert{
        void linear_right(Dialog dialog, LinearLayout linear_show_btn,LinearLayout linear_show_progress,String name);
        void linear_left(Dialog dialog);
    }

    /**
     * Both methods receive a dialog that AlertDialog has already dismissed. Which method runs
     * depends on the side of the tapped button, not on its label.
     */
    public interface ClickOfLinear{
        void linear_right(Dialog dialog);
        void linear_left(Dialog dialog);
    }

    public interface NobatResponse{
        void responseBack(String time);
    }

}
