/*
 * Drives the sign-in screen: onCreateView inflates the layout and calls Cast, which looks up the
 * views and attaches the click handlers. Tapping the login card swaps its label for a spinner.
 * LoginProgress then checks the phone and, only if that passes, the password through ApiAuth's
 * static validators before any request is made. A failed check or a server error restores the
 * label, while a successful login replaces this fragment in the activity's container and records
 * the transaction on the back stack.
 */
package com.galvotor.taxiquick.Auth.Fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.github.ybq.android.spinkit.SpinKitView;
import com.google.android.material.textfield.TextInputEditText;
import com.galvotor.taxiquick.Action.ActionClass;
import com.galvotor.taxiquick.Action.ShowAlert;
import com.galvotor.taxiquick.Auth.ApiAuth;
import com.galvotor.taxiquick.R;

/**
 * Login screen. It checks the phone and password on the device, sends them through ApiAuth.Login,
 * and on success hands the mobile and the returned user id to ActiveCodeFragment.
 */
public class LoginFragment extends Fragment {
    /**
     * Root of the inflated layout; Cast reads every view from it, so it must be assigned before
     * Cast runs.
     */
    View view;
    CardView card_login;
    TextView tv_card_text, tv_text_toolbar, tv_roles;
    SpinKitView progress_login;
    ImageView img_back;
    TextInputEditText edit_phone, edit_password;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_login, container, false);
        Cast();
        return view;

    }

    /**
     * Binds every view field and its listener; it runs on each onCreateView, so each newly
     * inflated view gets its own handlers.
     */
    void Cast() {
        card_login = view.findViewById(R.id.card_login);
        tv_card_text = view.findViewById(R.id.tv_card_text);
        progress_login = view.findViewById(R.id.progress_login);
        tv_text_toolbar = view.findViewById(R.id.tv_text_toolbar);
        img_back = view.findViewById(R.id.img_back);
        edit_phone = view.findViewById(R.id.edit_phone);
        edit_password = view.findViewById(R.id.edit_password);
        tv_text_toolbar.setText("ورود به حساب کاربری");
        tv_roles = view.findViewById(R.id.tv_roles);
        tv_roles.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the terms page in whichever app handles ACTION_VIEW for a web address.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://rides.example/terms/user"));
                startActivity(intent);
            }
        });

        // The spinner is shown before validation, so each branch of LoginProgress that does not
        // navigate has to call ShowText to bring the label back.
        card_login.setOnClickListener(v -> {
            ShowProgress();
            LoginProgress();
        });
        img_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pops the previous back-stack entry rather than finishing the activity.
                getFragmentManager().popBackStack();
            }
        });

    }

    /**
     * ShowProgress and ShowText toggle the same two views in opposite directions, so after either
     * call only one of label and spinner is visible.
     */
    void ShowProgress() {
        tv_card_text.setVisibility(View.GONE);
        progress_login.setVisibility(View.VISIBLE);
    }

    void ShowText() {
        progress_login.setVisibility(View.GONE);
        tv_card_text.setVisibility(View.VISIBLE);
    }

    /**
     * Reads the fields afresh on each tap; the password is checked only once the phone passes, so
     * at most one field error is set per attempt.
     */
    void LoginProgress() {
        if (ApiAuth.validateMobile(getContext(), edit_phone.getText().toString())) {
            if (ApiAuth.ValidePassword(getContext(), edit_password.getText().toString())) {

                String mobile = edit_phone.getText().toString();
                String password = edit_password.getText().toString();
                // Asynchronous; the callback decides whether the label comes back (error) or the
                // screen is left (success), and success leaves the spinner showing because the
                // fragment is replaced.
                new ApiAuth(getContext()).Login(mobile, password, new ApiAuth.ResponseBack() {
                    @Override
                    public void success(String userId) {
                        // The user id from the login response travels with the mobile into
                        // ActiveCodeFragment's constructor.
                        ActiveCodeFragment activeCodeFragment = new ActiveCodeFragment(mobile, userId);
                        getActivity().getSupportFragmentManager()
                                .beginTransaction()
                                .setCustomAnimations(R.anim.slide_in, R.anim.fade_out_fragment,
                                        R.anim.fade_in_fragment, R.anim.slide_out)
                                .replace(R.id.fragmentContainer, activeCodeFragment)
                                .addToBackStack(null)
                                .commit();
                    }

                    @Override
                    public void error(String type) {
                        ShowText();
                        // Three server error types map to support dialogs, with active_user shown
                        // under the dialog key login_active; any other type string is shown
                        // verbatim as a toast, so a type of timeout would appear as that word.
                        switch (type) {
                            case "password":
                                new ShowAlert(getActivity()).DialogSupport("password");
                                break;
                            case "no_user":
                                new ShowAlert(getActivity()).DialogSupport("no_user");
                                break;
                            case "active_user":
                                new ShowAlert(getActivity()).DialogSupport("login_active");
                                break;

                            default:
                                ActionClass.CustomToast(getContext(), type);
                                break;
                        }


                    }
                });


            } else {
                ShowText();
                edit_password.setError("رمز عبور صحیح نمیباشد");
            }


        } else {
            edit_phone.setError("شماره تلفن همراه صحیح نمیباشد");
            ShowText();
        }
    }

}
