/*
 * Shows a five-box one-time-code screen for the mobile number and user id held in its arguments,
 * with a 60-second countdown. Each box keeps one character, moves focus forward as it fills and
 * back on delete. Filling the last box or pressing Done builds the code and, if every box is
 * filled, sends it through ApiAuth.CheckActiveCode. isCheckingCode blocks repeat submissions and
 * the back button while a check runs, and internalTextChange marks edits made by this code so the
 * text watchers ignore them. On success it starts MainActivity and finishes the host activity; on
 * error it re-enables the boxes and usually clears them and refocuses the first.
 */
package com.galvotor.taxiquick.Auth.Fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.github.ybq.android.spinkit.SpinKitView;
import com.google.android.material.textfield.TextInputEditText;
import com.galvotor.taxiquick.Action.ActionClass;
import com.galvotor.taxiquick.Action.ShowAlert;
import com.galvotor.taxiquick.Auth.ApiAuth;
import com.galvotor.taxiquick.Main.MainActivity;
import com.galvotor.taxiquick.R;

import java.util.Locale;

public class ActiveCodeFragment extends Fragment {

    /**
     * The inflated root, which Cast searches for child views; it is set to null in onDestroyView.
     */
    private View view;

    private ImageView img_back;
    private TextView tv_text_toolbar;

    private TextView phone_info;
    // شناسه فیلدهای OTP در لیآئوت
    private final int[] otpFieldIds = new int[]{
            R.id.Et_1, R.id.Et_2, R.id.Et_3, R.id.Et_4, R.id.Et_5
    };

    // آرایه‌ای برای نگهداری فیلدهای OTP
    private final TextInputEditText[] otpFields = new TextInputEditText[otpFieldIds.length];

    private TextView Tv_title, Tv_timer;

    /**
     * At most one timer runs: startCountdown cancels any earlier one, and the timer is cancelled
     * on success and cancelled and cleared in onDestroyView.
     */
    private CountDownTimer countDownTimer;
    private String mobile;

    private String id_user;
    private SpinKitView progress_active_code;

    /**
     * True from verifyCode until an error callback or clearOtpFields resets it; while true,
     * submission, the back button and the delayed keyboard are suppressed.
     */
    private boolean isCheckingCode = false;
    /**
     * Set around setText calls made by this code so afterTextChanged returns at once instead of
     * moving focus or submitting.
     */
    private boolean internalTextChange = false;

    private ApiAuth apiAuth;

    private String code_send = "";

    /**
     * The framework needs a no-argument constructor to recreate the fragment, and it then relies
     * on the saved arguments.
     */
    public ActiveCodeFragment() {
    }

    /** The mobile and user id go into the arguments, so the fragment keeps them when it is recreated. */
    public ActiveCodeFragment(String mobile, String id_user) {
        Bundle arguments = new Bundle();
        arguments.putString("mobile", mobile);
        arguments.putString("id_user", id_user);
        setArguments(arguments);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // requireArguments throws if no arguments were set, so the fragment must be created
        // through the two-argument constructor.
        mobile = requireArguments().getString("mobile");
        id_user = requireArguments().getString("id_user");

        view = inflater.inflate(R.layout.fragment_active_code, container, false);

        Cast();

        return view;
    }

    /**
     * Runs once per created view, after inflation, because it looks up child views. The boxes are
     * wired before the countdown starts and before the first box takes focus.
     */
    private void Cast() {
        tv_text_toolbar = view.findViewById(R.id.tv_text_toolbar);
        img_back = view.findViewById(R.id.img_back);
        if (tv_text_toolbar != null) {
            tv_text_toolbar.setText("کد فعال سازی");
        }

        apiAuth = new ApiAuth(requireContext());

        phone_info = view.findViewById(R.id.phone_info);
        if (phone_info != null) {
            phone_info.setText("کد فعال\u200cسازی برای شماره " + ActionClass.SetNumberFa(mobile) + " ارسال شده است.");
        }

        Tv_title = view.findViewById(R.id.Tv_title_active);
        Tv_timer = view.findViewById(R.id.Tv_timer);
        progress_active_code = view.findViewById(R.id.progress_active_code);

        if (img_back != null) {
            img_back.setOnClickListener(v -> {
                // Back is ignored while a code check is running.
                if (isCheckingCode) return;
                requireActivity().getSupportFragmentManager().popBackStack();
            });
        }

        setupOtpFields();
        startCountdown();
        focusFirstField();
    }

    private void setupOtpFields() {
        // Every box is resolved before any listener is attached, because the listeners reach their
        // neighbours by index.
        for (int i = 0; i < otpFieldIds.length; i++) {
            otpFields[i] = view.findViewById(otpFieldIds[i]);
        }

        for (int i = 0; i < otpFields.length; i++) {

            final int index = i;
            final TextInputEditText field = otpFields[i];

            if (field == null) continue;

            field.setSingleLine(true);
            field.setSelectAllOnFocus(false);

            field.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {

                    // Skips edits made by this code, including the setText just below.
                    if (internalTextChange) return;

                    String text = s.toString();

                    // اگر کاربر چند عدد وارد کرد فقط آخرین عدد نگه داشته شود
                    if (text.length() > 1) {
                        // Only the last character typed, the one before the cursor, is kept. For
                        // example, typing "7" before or after the "3" a field holds gives "7".
                        int end = Math.max(1, field.getSelectionEnd());
                        String newValue = text.substring(end - 1, end);

                        // Without the flag, the nested afterTextChanged from this setText would
                        // also run the focus-advance logic, and the outer call would then run it
                        // again.
                        internalTextChange = true;
                        field.setText(newValue);
                        field.setSelection(field.length());
                        internalTextChange = false;
                    }

                    // اگر عدد وارد شده، رفتن به فیلد بعدی
                    if (!field.getText().toString().isEmpty()) {

                        // Moves forward one box. On the last box it hides the keyboard and tries
                        // to submit, which does nothing unless all five boxes hold text.
                        if (index < otpFields.length - 1) {
                            otpFields[index + 1].requestFocus();
                        } else {
                            // آخرین فیلد بود
                            hideKeyboard();
                            checkCodeIfComplete();
                        }
                    }
                }
            });

            // مدیریت Backspace برای برگشت به فیلد قبلی
            field.setOnKeyListener((v, keyCode, event) -> {

                // Only delete key-down events are handled; returning false lets the editor process
                // every other key normally.
                if (keyCode != KeyEvent.KEYCODE_DEL) return false;
                if (event.getAction() != KeyEvent.ACTION_DOWN) return false;

                // This only applies when the focused box is already empty: it moves back, clears
                // the previous box and consumes the event. For example, with boxes "1","2","" and
                // focus on the third, delete moves focus to the second box and clears the "2". A
                // non-empty box returns false, so the editor deletes its character and the
                // watcher, seeing empty text, does not move focus.
                if (field.getText().toString().isEmpty() && index > 0) {
                    TextInputEditText previousField = otpFields[index - 1];

                    previousField.requestFocus();
                    previousField.setSelection(previousField.length());

                    // پاک کردن فیلد قبلی
                    if (previousField.length() > 0) {
                        internalTextChange = true;
                        previousField.setText("");
                        internalTextChange = false;
                    }

                    return true;
                }

                return false;
            });

            // اگر کاربر روی Done در کیبورد زد
            field.setOnEditorActionListener((v, actionId, event) -> {

                // Done runs the same check as filling the last box, so an incomplete code is
                // ignored quietly.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    hideKeyboard();
                    checkCodeIfComplete();
                    return true;
                }

                return false;
            });
        }
    }

    /**
     * Returns quietly while a check is running or when any box is blank.
     */
    private void checkCodeIfComplete() {
        if (isCheckingCode) return;

        String code = buildCode();

        // buildCode skips blank boxes, so a short result means a gap. For example, boxes
        // 1,2,'',4,5 give "1245", which has length 4, so nothing is sent.
        if (code.length() != otpFields.length) return;

        for (TextInputEditText field : otpFields) {
            if (field == null || field.getText() == null || field.getText().toString().trim().isEmpty()) {
                return;
            }
        }

        verifyCode(code);
    }

    private String buildCode() {
        StringBuilder code = new StringBuilder();

        for (TextInputEditText field : otpFields) {
            if (field != null && field.getText() != null) {
                String value = field.getText().toString().trim();

                if (!value.isEmpty()) {
                    code.append(value);
                }
            }
        }

        return code.toString();
    }

    /**
     * The flag is set and the boxes are disabled before the request starts, so a second Done or a
     * last-box edit cannot send another request; "register" is passed as the type.
     */
    private void verifyCode(String code) {
        if (isCheckingCode) return;

        isCheckingCode = true;
        code_send = code;
        setLoading(true);

        apiAuth.CheckActiveCode(
                id_user,
                code,
                "register",
                new ApiAuth.ResponseBack() {
                    @Override
                    public void success(String data) {
                        // The reply can arrive after the fragment is detached, and requireActivity
                        // would then throw, so the reply is dropped.
                        if (!isAdded()) return;

                        Intent intent = new Intent(requireActivity(), MainActivity.class);
                        // The host activity is finished after MainActivity starts, so the sign-in
                        // screens do not stay in the back stack beneath it.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);

                        if (countDownTimer != null) {
                            countDownTimer.cancel();
                        }

                        requireActivity().finish();
                    }

                    @Override
                    public void error(String data) {
                        if (!isAdded()) return;

                        isCheckingCode = false;
                        setLoading(false);

                        // "active_code" and "no_user" open support dialogs, and a "no_user" reply
                        // leaves the typed digits in place. Any other text, including the "error"
                        // from a network failure, is shown as a toast before the boxes are cleared
                        // and refocused.
                        if ("active_code".equals(data)) {
                            new ShowAlert(requireActivity()).DialogSupport("active_code");
                            clearOtpFields();
                            focusFirstField();

                        } else if ("no_user".equals(data)) {
                            new ShowAlert(requireActivity()).DialogSupport("no_user");

                        } else {
                            ActionClass.CustomToast(requireContext(), data);
                            clearOtpFields();
                            focusFirstField();
                        }
                    }
                }
        );
    }

    /**
     * Disabling the boxes while loading stops edits that would otherwise change the code during
     * the request.
     */
    private void setLoading(boolean loading) {
        if (progress_active_code != null) {
            progress_active_code.setVisibility(loading ? View.VISIBLE : View.GONE);
        }

        for (TextInputEditText field : otpFields) {
            if (field != null) {
                field.setEnabled(!loading);
            }
        }
    }

    /**
     * This also resets isCheckingCode, so callers may use it to re-arm submission.
     */
    private void clearOtpFields() {
        internalTextChange = true;

        for (TextInputEditText field : otpFields) {
            if (field != null) {
                field.setText("");
            }
        }

        internalTextChange = false;
        isCheckingCode = false;
    }

    /**
     * The keyboard is shown after a 250 ms delay. The check is repeated then because the fragment
     * may have been removed or a code check started in the meantime.
     */
    private void focusFirstField() {
        if (!isAdded()) return;

        if (otpFields.length <= 0 || otpFields[0] == null) return;

        otpFields[0].requestFocus();

        otpFields[0].postDelayed(() -> {
            if (isAdded() && !isCheckingCode) {
                showKeyboard(otpFields[0]);
            }
        }, 250);
    }

    private void showKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) requireContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);

        if (imm != null) {
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    private void hideKeyboard() {
        if (!isAdded()) return;

        InputMethodManager imm = (InputMethodManager) requireContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);

        if (imm != null && getView() != null) {
            imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        }
    }

    /**
     * Counts 60 seconds in one-second ticks and only updates the label. For example, 9400 ms
     * remaining gives 9 seconds, shown as "09".
     */
    private void startCountdown() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }

        countDownTimer = new CountDownTimer(60000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                long secondsRemaining = millisUntilFinished / 1000;

                if (Tv_timer != null) {
                    Tv_timer.setText("امکان درخواست مجدد کد تا "
                            + String.format(Locale.ENGLISH, "%02d", secondsRemaining)
                            + " ثانیه دیگر");
                }
            }

            @Override
            public void onFinish() {
                if (Tv_timer != null) {
                    Tv_timer.setText("زمان دریافت کد جدید فرا رسیده است");
                }
            }
        };

        countDownTimer.start();
    }

    /**
     * Hides the keyboard whenever the screen pauses, so it does not stay open over the next
     * screen.
     */
    @Override
    public void onPause() {
        super.onPause();
        hideKeyboard();
    }

    /**
     * The timer is cancelled before the view is torn down so no later tick writes into a destroyed
     * view.
     */
    @Override
    public void onDestroyView() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }

        super.onDestroyView();

        view = null;
    }
}
