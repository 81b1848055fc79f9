/*
 * Drives the sign-up screen with the same pattern as sign-in: Cast binds views and handlers, the
 * register card swaps its label for a spinner, and RegisterProgress validates before calling
 * ApiAuth.Register. Checks run in a fixed order of first name, family name, mobile and password,
 * and the first one to fail sets its error, restores the label and stops the chain. Both names are
 * joined into one full name for the request, and a successful registration moves to
 * ActiveCodeFragment through a back-stack transaction.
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
import com.galvotor.taxiquick.Auth.ApiAuth;
import com.galvotor.taxiquick.R;

public class RegisterFragment extends Fragment {
    /**
     * Inflated root used by Cast for every findViewById lookup.
     */
    View view;
    CardView card_register;
    TextView tv_card_text, tv_roles, tv_text_toolbar;
    SpinKitView progress_register;
    TextInputEditText edit_phone, edit_password;
    ImageView img_back;
    /**
     * First-name and family-name inputs, validated here by length rather than through ApiAuth.
     */
    TextInputEditText edit_name , edit_nameFamily;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_register, container, false);
        Cast();
        return view;
    }

    /**
     * The toolbar title is set here, so it is applied each time the view is inflated.
     */
    void Cast() {
        card_register = view.findViewById(R.id.card_register);
        tv_card_text = view.findViewById(R.id.tv_card_text);
        progress_register = view.findViewById(R.id.progress_register);
        edit_name = view.findViewById(R.id.edit_name);
        edit_nameFamily = view.findViewById(R.id.edit_nameFamily);
        tv_text_toolbar = view.findViewById(R.id.tv_text_toolbar);
        img_back = view.findViewById(R.id.img_back);
        tv_text_toolbar.setText("ثبت نام کاربر جدید");
        edit_phone = view.findViewById(R.id.edit_phone);
        edit_password = view.findViewById(R.id.edit_password);
        tv_roles = view.findViewById(R.id.tv_roles);
        tv_roles.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://rides.example/terms/user"));
                startActivity(intent);
            }
        });

        // Spinner first, then validation; every path in RegisterProgress that does not navigate
        // ends with ShowText.
        card_register.setOnClickListener(v -> {
            ShowProgress();
            RegisterProgress();
        });
        img_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });
    }

    void ShowProgress() {
        tv_card_text.setVisibility(View.GONE);
        progress_register.setVisibility(View.VISIBLE);
    }

    void ShowText() {
        progress_register.setVisibility(View.GONE);
        tv_card_text.setVisibility(View.VISIBLE);

    }

    void RegisterProgress() {
        String name = edit_name.getText().toString();
        String nameFamily = edit_nameFamily.getText().toString();
        // A name needs at least three characters, counted without trimming. For example "Ab"
        // (length 2) fails and triggers the toast plus the field error, while "Abc" passes, and so
        // would three spaces.
        if (!name.isEmpty() && name.length() >= 3) {
            // Same three-character minimum for the family name, checked only after the first name
            // passes.
            if (!nameFamily.isEmpty() && nameFamily.length() >= 3) {
                if (ApiAuth.validateMobile(getContext(), edit_phone.getText().toString())) {
                    if (ApiAuth.ValidePassword(getContext(), edit_password.getText().toString())) {

                        String mobile = edit_phone.getText().toString();
                        String password = edit_password.getText().toString();
                        // Joined with one space, so "Abc" and "Defg" are sent as "Abc Defg".
                        String fullName = name + " " + nameFamily;

                        // Asynchronous; the label stays hidden until the error callback runs or
                        // the screen is replaced.
                        new ApiAuth(getContext()).Register(fullName, mobile, password, new ApiAuth.ResponseBack() {
                            @Override
                            public void success(String userId) {
                                // As on login, the mobile and user id go to ActiveCodeFragment, and
                                // the back stack allows returning here.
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
                                // Unlike login, every server error type goes straight to a toast
                                // with no dialog mapping.
                                ShowText();
                                ActionClass.CustomToast(getContext(), type);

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
            } else {
                // A family-name failure gives both a toast and an inline error on that field.
                ActionClass.CustomToast(getContext(), "لطفا نام خانوادگی خود را به درستی وارد کنید");
                edit_nameFamily.setError("نام خانوادگی صحیح نمیباشد");
                ShowText();
            }
        } else {
            // Reached when the first name is under three characters; because it is checked first,
            // a short first name hides any problem in the later fields.
            ActionClass.CustomToast(getContext(),"لطفا نام خود را به درستی وارد کنید");
            edit_name.setError("نام صحیح نمیباشد");
            ShowText();
        }

    }
}
