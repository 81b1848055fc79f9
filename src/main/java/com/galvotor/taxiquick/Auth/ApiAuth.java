/*
 * Wraps three asynchronous Retrofit calls to the server (register, login and activation-code
 * check) and reports each one through the ResponseBack callback. It also holds two static input
 * checks that show a toast and return false on bad input. Register and Login pass the server's
 * user id to success when its auth field is "ok", and pass its error text otherwise. An
 * unsuccessful HTTP status and a transport failure both map to one fixed connection message.
 * CheckActiveCode, on status "success", stores the returned token and profile fields through
 * InfoAction before signalling success with an empty string.
 */
package com.galvotor.taxiquick.Auth;

import android.content.Context;

import com.galvotor.taxiquick.Action.ActionClass;
import com.galvotor.taxiquick.Action.InfoAction;
import com.galvotor.taxiquick.Server.ApiInterface;
import com.galvotor.taxiquick.Server.NetworkClient;
import com.galvotor.taxiquick.Server.ServerData;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ApiAuth {
    Context context;

    /**
     * Built in the constructor and used only by CheckActiveCode to store the session data the
     * server returns.
     */
    InfoAction infoAction;

    public ApiAuth(Context context) {
        this.context = context;
        infoAction = new InfoAction(context);
    }


    public void Register(String name, String mobile, String password, ResponseBack responseBack) {


        // A new ApiInterface proxy is created on every call, and enqueue returns at once, so
        // Register returns before either callback runs.
        NetworkClient.getRetrofit().create(ApiInterface.class).register(name, mobile, password).enqueue(new Callback<ServerData.register>() {
            @Override
            public void onResponse(Call<ServerData.register> call, Response<ServerData.register> response) {
                if (response.isSuccessful()) {

                    // A 2xx reply whose auth is anything other than "ok" counts as a server-side
                    // rejection, and its error text is passed through unchanged.
                    if (response.body().getAuth().equals("ok")) {

                        responseBack.success(response.body().getId_user());
                    } else {
                        responseBack.error(response.body().getError());
                    }
                } else {
                    // Non-2xx statuses and network failures below get the same fixed message, so
                    // the caller cannot tell them apart.
                    responseBack.error("خطا در اتصال با سرور بار دیگر تلاش فرمایید");
                }
            }

            @Override
            public void onFailure(Call<ServerData.register> call, Throwable t) {
                responseBack.error("خطا در اتصال با سرور بار دیگر تلاش فرمایید");
            }
        });


    }


    public void Login(String mobile, String password, ResponseBack responseBack) {
        NetworkClient.getRetrofit().create(ApiInterface.class).login(mobile, password).enqueue(new Callback<ServerData.login>() {
            @Override
            public void onResponse(Call<ServerData.login> call, Response<ServerData.login> response) {
                if (response.isSuccessful()) {
                    if (response.body().getAuth().equals("ok")) {

                        responseBack.success(response.body().getId_user());
                    } else {
                        responseBack.error(response.body().getError());
                    }
                } else {
                    responseBack.error("خطا در اتصال با سرور بار دیگر تلاش فرمایید");
                }
            }

            @Override
            public void onFailure(Call<ServerData.login> call, Throwable t) {
                responseBack.error("خطا در اتصال با سرور بار دیگر تلاش فرمایید");
            }
        });

    }

    public void CheckActiveCode(String id_user, String active_code, String type_service, ResponseBack responseBack) {
        // The code is passed before the user id, the reverse of this method's own parameter order;
        // type_service is not passed on.
        NetworkClient.getRetrofit().create(ApiInterface.class).activeCode(active_code, id_user).enqueue(new Callback<ServerData.activeCode>() {
            @Override
            public void onResponse(Call<ServerData.activeCode> call, Response<ServerData.activeCode> response) {
                if (response.isSuccessful()) {
                    if (response.body().getStatus().equals("success")) {

                        // The info is stored before success is signalled, so it is already saved
                        // when the caller reacts; the last argument is a literal 0.
                        infoAction.SetInfo(response.body().getToken(), response.body().getName(), response.body().getMobile(),
                                response.body().getBirth_date(), response.body().getProfile_image(), 0);

                        responseBack.success("");

                    } else {
                        responseBack.error(response.body().getMessage());
                    }

                } else {
                    responseBack.error("خطا در اتصال با سرور بار دیگر تلاش فرمایید");
                }
            }

            @Override
            public void onFailure(Call<ServerData.activeCode> call, Throwable t) {
                // A transport failure here reports the literal "error" rather than the fixed
                // connection message, and ActiveCodeFragment shows that text in a toast.
                responseBack.error("error");
            }
        });
    }


    /**
     * For each request exactly one of these two methods is called, once.
     */
    public interface ResponseBack {
        void success(String data);

        void error(String data);
    }


    /**
     * The value must be non-null. Only digits pass, either 11 characters starting "09" (such as
     * 09123456789) or 10 characters starting "9" (such as 9123456789). An empty value, non-digits
     * and every other length show a toast and return false.
     */
    public static boolean validateMobile(Context context, String mobile) {
        if (mobile.isEmpty()) {
            ActionClass.CustomToast(context, "لطفا شماره تلفن همراه را وارد نمایید");
            return false;
        } else if (mobile.matches("[0-9]+")) {

            // The empty branches mean an accepted value falls through to the final return true.
            if (mobile.length() == 11) {
                if (mobile.substring(0, 2).equals("09")) {


                } else {
                    ActionClass.CustomToast(context, "شماره تلفن همراه وارد شده معتبر نمی باشد.");
                    return false;
                }
            } else if (mobile.length() == 10) {
                if (mobile.substring(0, 1).equals("9")) {

                } else {
                    ActionClass.CustomToast(context, "شماره تلفن همراه وارد شده معتبر نمی باشد.");
                    return false;
                }
            } else {
                ActionClass.CustomToast(context, "شماره تلفن همراه وارد شده معتبر نمی باشد.");
                return false;
            }
        } else {

            ActionClass.CustomToast(context, "شماره تلفن همراه را به درستی وارد نمایید");

            return false;

        }


        return true;
    }

    /**
     * The value must be non-null. Empty shows a toast, 1 to 5 characters return false with no
     * toast, and 6 or more return true.
     */
    public static boolean ValidePassword(Context context, String password) {
        if (password.isEmpty()) {
            ActionClass.CustomToast(context, "لطفا رمز عبور خود را وارد نمایید");
            return false;
        } else if (password.length() < 6) {

            return false;
        }

        return true;
    }

}
