/*
 * Shows and edits the signed-in user's profile: name, mobile number, a Persian-calendar birth date
 * and a profile photo. On view creation it fills the fields from values read through infoAction
 * and loads the photo with Glide. Save checks the input, then branches on the mobile number. If it
 * differs from the stored number, an SMS code is requested and must be confirmed in a dialog
 * before the update is sent. Otherwise the multipart update goes straight to ApiPanel. The
 * server's reply is written back through infoAction and into the fields, and the navigation header
 * of MainActivity is refreshed.
 */
package com.galvotor.taxiquick.Main.Panel;

import android.app.Activity;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.galvotor.taxiquick.Action.ActionClass;
import com.galvotor.taxiquick.Action.FileUtil;
import com.galvotor.taxiquick.Action.InfoAction;
import com.galvotor.taxiquick.Main.MainActivity;
import com.galvotor.taxiquick.R;
import com.galvotor.taxiquick.Server.ServerData;

import de.hdodenhof.circleimageview.CircleImageView;

import ir.hamsaa.persiandatepicker.PersianDatePickerDialog;
import ir.hamsaa.persiandatepicker.api.PersianPickerDate;
import ir.hamsaa.persiandatepicker.api.PersianPickerListener;

import java.io.File;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

/**
 * selectedBirthDate and selectedProfileImageUri are shared between the pickers and the save flow,
 * so they carry user choices that are not yet saved.
 */
public class ProfileFragment extends Fragment {

    private Activity activity;
    private InfoAction infoAction;

    private CircleImageView imgProfile;
    private CardView cardSelectProfileImage;
    private CardView cardSaveProfile;

    private TextInputLayout tilProfileName;
    private TextInputLayout tilProfileMobile;
    private TextInputLayout tilProfileBirthDate;

    private TextInputEditText etProfileName;
    private TextInputEditText etProfileMobile;
    private TextInputEditText etProfileBirthDate;

    private LinearLayout linearShowProgress;

    /**
     * Registered once in onCreate and reused by both the photo card and the photo itself.
     */
    private ActivityResultLauncher<String> imagePickerLauncher;
    /**
     * Stays null until the user picks an image; a null value means the update is sent without an
     * image part.
     */
    private Uri selectedProfileImageUri;

    /**
     * Kept in year/month/day form without zero padding, and sent as the birth date instead of the
     * text field's contents.
     */
    private String selectedBirthDate = "";
    private PersianDatePickerDialog picker;

    public static ProfileFragment newInstance() {
        return new ProfileFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The launcher is registered here rather than on click because activity result launchers
        // must be registered before the fragment reaches the started state.
        registerImagePicker();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_profile, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // activity must be set before initViews, because InfoAction is built from it there;
        // loadProfileData then needs both the bound views and infoAction, so the order of the
        // three calls matters.
        activity = requireActivity();

        initViews(view);
        loadProfileData();
        initClicks();
    }

    private void initViews(View view) {
        ImageView imgClose = view.findViewById(R.id.img_close_profile);
        if (imgClose != null) {
            // Closing only pops the fragment back stack, so unsaved edits and a picked photo are
            // discarded.
            imgClose.setOnClickListener(v ->
                    requireActivity().getSupportFragmentManager().popBackStack());
        }

        infoAction = new InfoAction(activity);

        imgProfile = view.findViewById(R.id.img_profile);
        cardSelectProfileImage = view.findViewById(R.id.card_select_profile_image);
        cardSaveProfile = view.findViewById(R.id.card_save_profile);

        tilProfileName = view.findViewById(R.id.til_profile_name);
        tilProfileMobile = view.findViewById(R.id.til_profile_mobile);
        tilProfileBirthDate = view.findViewById(R.id.til_profile_birth_date);

        etProfileName = view.findViewById(R.id.et_profile_name);
        etProfileMobile = view.findViewById(R.id.et_profile_mobile);
        etProfileBirthDate = view.findViewById(R.id.et_profile_birth_date);

        linearShowProgress = view.findViewById(R.id.linear_show_progress);
        // The progress overlay starts hidden and the save card starts enabled.
        showLoading(false);
    }

    private void initClicks() {
        cardSelectProfileImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openImagePicker();
            }
        });

        imgProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openImagePicker();
            }
        });

        etProfileBirthDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createBirthDatePicker();
            }
        });

        tilProfileBirthDate.setEndIconOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createBirthDatePicker();
            }
        });

        cardSaveProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveProfile();
            }
        });
    }

    private void registerImagePicker() {
        // GetContent returns null when the user cancels, in which case the previous selection and
        // preview are kept.
        imagePickerLauncher = registerForActivityResult(
                new ActivityResultContracts.GetContent(),
                uri -> {
                    if (uri != null) {
                        selectedProfileImageUri = uri;
                        // Only a local preview; the image is turned into a file and uploaded
                        // later, when the profile is saved.
                        imgProfile.setImageURI(uri);
                    }
                }
        );
    }

    private void openImagePicker() {
        if (imagePickerLauncher != null) {
            // The MIME filter limits the system chooser to images.
            imagePickerLauncher.launch("image/*");
        }
    }

    private void loadProfileData() {
        // safeInfo turns a missing value or the literal text "null" into an empty string, so the
        // fields never show the word null.
        String name = safeInfo(infoAction.GetInfo("name"));
        String mobile = safeInfo(infoAction.GetInfo("mobile"));
        String birthDate = safeInfo(infoAction.GetInfo("birthday"));
        String profileUrl = safeInfo(infoAction.GetInfo("profile"));

        etProfileName.setText(name);
        etProfileMobile.setText(mobile);
        etProfileBirthDate.setText(birthDate);
        // Seeding selectedBirthDate lets the picker open on the stored date, and lets a save
        // without a picker change resend the same date.
        selectedBirthDate = birthDate;

        loadProfileImageFromLocal(profileUrl);
    }

    private void loadProfileImageFromLocal(String profile) {
        // With no stored path, the default icon is shown and Glide is not called.
        if (TextUtils.isEmpty(profile)) {
            imgProfile.setImageResource(R.drawable.ic_person);
            return;
        }

        String profileImageUrl = getProfileImageUrl(profile);
        Glide.with(this)
                .load(profileImageUrl)
                .placeholder(R.drawable.ic_person)
                .error(R.drawable.ic_person)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .centerCrop()
                .into(imgProfile);
    }

    // Resolves relative upload paths against the server's base URL
    private String getProfileImageUrl(String profile) {
        if (TextUtils.isEmpty(profile)) return "";

        String url = profile.trim();
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            if (url.startsWith("/uploads/")) {
                return "https://app.example:2665/" + url.substring(1);
            }
            if (url.startsWith("uploads/")) {
                return "https://app.example:2665/" + url;
            }
            if (url.startsWith("/")) {
                url = url.substring(1);
            }
            url = "https://app.example:2665/uploads/" + url;
        }
        return url;
    }

    private String safeInfo(String value) {
        // Comparison with "null" is exact and case-sensitive; any other value is only trimmed.
        if (value == null || "null".equals(value)) return "";
        return value.trim();
    }

    private void createBirthDatePicker() {
        // The array is read as today's year, month and day at indexes 0 to 2. It is compared with
        // values from the Persian picker, so it must be in the same calendar.
        final int[] dayDate = ActionClass.DayDate();

        int selectedYear = dayDate[0];
        int selectedMonth = dayDate[1];
        int selectedDay = dayDate[2];

        if (!TextUtils.isEmpty(selectedBirthDate)) {
            try {
                // Example: "1370/5/12" gives 1370, 5, 12. Fewer than three parts or a non-number
                // throws, and all three values go back to today, because the try block may already
                // have overwritten some of them.
                String[] parts = selectedBirthDate.split("/");
                selectedYear = Integer.parseInt(parts[0]);
                selectedMonth = Integer.parseInt(parts[1]);
                selectedDay = Integer.parseInt(parts[2]);
            } catch (Exception ignored) {
                selectedYear = dayDate[0];
                selectedMonth = dayDate[1];
                selectedDay = dayDate[2];
            }
        }

        picker = new PersianDatePickerDialog(activity)
                .setPositiveButtonString("انتخاب")
                .setNegativeButton("بیخیال")
                .setTodayButton("امروز")
                .setTodayButtonVisible(true)
                .setMinYear(1300)
                .setMaxYear(-1)
                .setInitDate(selectedYear, selectedMonth, selectedDay)
                .setTypeFace(MainActivity.getIranianSansFont(activity))
                .setActionTextColor(activity.getResources().getColor(R.color.blue_dark))
                .setTitleType(2)
                .setShowInBottomSheet(true)
                .setListener(new PersianPickerListener() {
                    @Override
                    public void onDateSelected(PersianPickerDate persianPickerDate) {
                        int year = persianPickerDate.getPersianYear();
                        int month = persianPickerDate.getPersianMonth();
                        int day = persianPickerDate.getPersianDay();

                        // A future date is rejected with a toast, and the stored date and text
                        // field stay as they were.
                        if (isFutureDate(year, month, day, dayDate)) {
                            ActionClass.CustomToast(
                                    activity,
                                    "تاریخ تولد نمی\u200cتواند از امروز بزرگتر باشد"
                            );
                            return;
                        }

                        // No zero padding is added, so 1370/5/9 is stored as "1370/5/9"; the split
                        // on "/" above reads that form back.
                        selectedBirthDate = year + "/" + month + "/" + day;
                        etProfileBirthDate.setText(selectedBirthDate);
                        tilProfileBirthDate.setError(null);
                    }

                    @Override
                    public void onDismissed() {

                    }
                });

        picker.show();
    }

    /**
     * Compares year first, then month, then day. With today 1402/3/10, 1402/3/11 is future, while
     * 1402/2/30 and 1402/3/10 itself are not, so today is accepted.
     */
    private boolean isFutureDate(int year, int month, int day, int[] today) {
        int todayYear = today[0];
        int todayMonth = today[1];
        int todayDay = today[2];

        if (year > todayYear) return true;
        if (year == todayYear && month > todayMonth) return true;

        return year == todayYear
                && month == todayMonth
                && day > todayDay;
    }

    private void saveProfile() {
        // Errors from an earlier attempt are cleared first, so only problems with the current
        // input stay visible.
        clearErrors();

        String name = getText(etProfileName);
        String newMobile = getText(etProfileMobile);

        if (!validateProfile(name, newMobile)) return;

        // The new number is compared with the stored value, not with what the field first showed.
        // Example: stored "09121234567" and the same text in the field skips SMS verification and
        // updates directly.
        String oldMobile = safeInfo(infoAction.GetInfo("mobile"));
        boolean mobileChanged = !newMobile.equals(oldMobile);

        if (mobileChanged) {
            sendVerifyCodeAndShowDialog(name, newMobile);
        } else {
            updateProfileAfterMobileVerified(name, newMobile);
        }
    }

    private void sendVerifyCodeAndShowDialog(String name, String mobile) {
        // The loading state also disables the save card, which blocks a second request while this
        // one is pending.
        showLoading(true);

        ApiPanel apiPanel = new ApiPanel(activity);
        apiPanel.sendMobileVerifyCode(mobile, new ApiPanel.SimpleCallback() {
            @Override
            public void onSuccess() {
                showLoading(false);
                showMobileVerifyDialog(name, mobile);
            }

            @Override
            public void onError(String message) {
                showLoading(false);
                handleMobileVerifyError(message);
            }
        });
    }

    private void showMobileVerifyDialog(String name, String mobile) {
        View dialogView = LayoutInflater.from(activity)
                .inflate(R.layout.dialog_verify_mobile, null, false);

        TextInputLayout tilVerifyCode = dialogView.findViewById(R.id.til_verify_code);
        TextInputEditText etVerifyCode = dialogView.findViewById(R.id.et_verify_code);

        Typeface iranSans = MainActivity.getIranianSansFont(activity);

        // The dialog cannot be cancelled, and the positive button gets no listener here; its click
        // handler is attached in the show listener so a wrong code does not close the dialog
        // automatically.
        AlertDialog dialog = new MaterialAlertDialogBuilder(activity)
                .setTitle("تایید شماره موبایل")
                .setMessage("کد تایید ارسال شده به شماره " +
                        ActionClass.SetNumberFa(mobile) +
                        " را وارد کنید.")
                .setView(dialogView)
                .setCancelable(false)
                .setPositiveButton("تایید", null)
                .setNegativeButton("انصراف", null)
                .create();

        dialog.setOnShowListener(dialogInterface -> {
            // Fonts and button styling are applied in the show listener because the dialog's
            // window views and buttons exist only once it is shown.
            applyFontToView(dialog.getWindow().getDecorView(), iranSans);

            Button btnConfirm = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            Button btnCancel = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);

            if (btnConfirm != null) {
                btnConfirm.setTypeface(iranSans);
                btnConfirm.setTextColor(ContextCompat.getColor(activity, R.color.blue_dark));
            }

            if (btnCancel != null) {
                btnCancel.setTypeface(iranSans);
                btnCancel.setTextColor(ContextCompat.getColor(activity, R.color.gray));
            }

            btnConfirm.setOnClickListener(v -> {
                String code = getText(etVerifyCode);

                if (TextUtils.isEmpty(code)) {
                    tilVerifyCode.setError("کد تایید را وارد کنید");
                    return;
                }

                // Only the length is checked (exactly four characters); whether they are digits is
                // left to the server.
                if (code.length() != 4) {
                    tilVerifyCode.setError("کد تایید باید ۴ رقمی باشد");
                    return;
                }

                tilVerifyCode.setError(null);
                // The dialog is passed along so it is closed only after the server accepts the
                // code.
                verifyMobileCode(dialog, name, mobile, code);
            });
        });

        dialog.show();
    }

    /**
     * Walks the view tree depth-first and sets the typeface on every TextView, including buttons
     * and text inputs, since they extend TextView.
     */
    private void applyFontToView(View view, Typeface typeface) {
        if (view == null || typeface == null) return;

        if (view instanceof TextView) {
            ((TextView) view).setTypeface(typeface);
        }

        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;

            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                applyFontToView(viewGroup.getChildAt(i), typeface);
            }
        }
    }

    private void verifyMobileCode(AlertDialog dialog, String name, String mobile, String code) {
        showLoading(true);

        ApiPanel apiPanel = new ApiPanel(activity);
        apiPanel.verifyMobileCode(mobile, code, new ApiPanel.SimpleCallback() {
            @Override
            public void onSuccess() {
                showLoading(false);

                // On error the dialog stays open so the user can retry; the isShowing check avoids
                // dismissing a dialog that is already gone.
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }

                updateProfileAfterMobileVerified(name, mobile);
            }

            @Override
            public void onError(String message) {
                showLoading(false);

                // The server error codes "code" and "active_code" both mean a wrong code and
                // "expired" means an expired one; any other value gives a generic failure toast.
                if ("code".equals(message) || "active_code".equals(message)) {
                    ActionClass.CustomToast(activity, "کد تایید اشتباه است");
                } else if ("expired".equals(message)) {
                    ActionClass.CustomToast(activity, "کد تایید منقضی شده است");
                } else {
                    ActionClass.CustomToast(activity, "خطا در تایید شماره موبایل");
                }
            }
        });
    }

    /**
     * Reached both after SMS verification and directly when the number did not change. The birth
     * date comes from selectedBirthDate, not from the text field.
     */
    private void updateProfileAfterMobileVerified(String name, String mobile) {
        showLoading(true);

        RequestBody nameBody = createTextPart(name);
        RequestBody mobileBody = createTextPart(mobile);
        RequestBody birthDateBody = createTextPart(selectedBirthDate);
        // Null when no image was picked or no file could be made from it; the update is still sent
        // in that case.
        MultipartBody.Part profileImagePart = createImagePart(selectedProfileImageUri);

        ApiPanel apiPanel = new ApiPanel(activity);
        apiPanel.updateProfile(
                nameBody,
                mobileBody,
                birthDateBody,
                profileImagePart,
                new ApiPanel.UpdateProfileCallback() {
                    @Override
                    public void onSuccess(ServerData.ProfileData data) {
                        showLoading(false);

                        // A null response body skips the local write-back, but the success toast
                        // is still shown.
                        if (data != null) {
                            saveProfileInfoToLocal(data);
                        }

                        ActionClass.CustomToast(activity, "پروفایل با موفقیت ذخیره شد");
                    }

                    @Override
                    public void onError(String message) {
                        showLoading(false);
                        handleUpdateProfileError(message);
                    }
                }
        );
    }

    /**
     * The server's values overwrite the stored info and the fields, so what is shown afterward
     * matches what the server saved. The returned image path goes through the same URL resolution
     * as at load time.
     */
    private void saveProfileInfoToLocal(ServerData.ProfileData data) {
        if (data == null) return;

        String name = safeInfo(data.name);
        String mobile = safeInfo(data.mobile);
        String birthDate = safeInfo(data.birth_date);
        String profileImage = safeInfo(data.profile_image);

        infoAction.SetValue("name", name);
        infoAction.SetValue("mobile", mobile);
        infoAction.SetValue("birthday", birthDate);
        infoAction.SetValue("profile", profileImage);

        etProfileName.setText(name);
        etProfileMobile.setText(mobile);
        selectedBirthDate = birthDate;
        etProfileBirthDate.setText(birthDate);
        loadProfileImageFromLocal(profileImage);

        // The navigation header is refreshed only when this fragment is hosted by MainActivity.
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).refreshNavHeaderProfile();
        }
    }

    /**
     * Both checks always run instead of stopping at the first failure, so name and mobile errors
     * can appear together. The birth date is optional and never blocks saving.
     */
    private boolean validateProfile(String name, String mobile) {
        boolean valid = true;

        if (TextUtils.isEmpty(name)) {
            tilProfileName.setError("نام و نام خانوادگی را وارد کنید");
            valid = false;
        } else if (name.length() < 3) {
            tilProfileName.setError("نام وارد شده کوتاه است");
            valid = false;
        }

        if (TextUtils.isEmpty(mobile)) {
            tilProfileMobile.setError("شماره موبایل را وارد کنید");
            valid = false;
        } else if (!isValidIranMobile(mobile)) {
            tilProfileMobile.setError("شماره موبایل معتبر نیست");
            valid = false;
        }

        tilProfileBirthDate.setError(null);

        return valid;
    }

    /**
     * Example: "09121234567" (11 characters, starting with 09) passes, while "9121234567" fails.
     * Other characters are not checked for being digits.
     */
    private boolean isValidIranMobile(String mobile) {
        return !TextUtils.isEmpty(mobile) && mobile.length() == 11 && mobile.startsWith("09");
    }

    /**
     * Returns trimmed text, or an empty string when the field or its text is null, so callers can
     * use isEmpty and equals without a null check.
     */
    private String getText(TextInputEditText editText) {
        if (editText == null || editText.getText() == null) return "";
        return editText.getText().toString().trim();
    }

    private void clearErrors() {
        tilProfileName.setError(null);
        tilProfileMobile.setError(null);
        tilProfileBirthDate.setError(null);
    }

    private void showLoading(boolean isLoading) {
        // Does nothing if the views are not bound.
        if (linearShowProgress == null || cardSaveProfile == null) return;

        if (isLoading) {
            linearShowProgress.setVisibility(View.VISIBLE);
            cardSaveProfile.setEnabled(false);
            cardSaveProfile.setAlpha(0.6f);
        } else {
            linearShowProgress.setVisibility(View.GONE);
            cardSaveProfile.setEnabled(true);
            cardSaveProfile.setAlpha(1f);
        }
    }

    /**
     * A null value is sent as an empty text part, so the field is still present in the request.
     */
    private RequestBody createTextPart(String value) {
        return RequestBody.create(
                MediaType.parse("text/plain"),
                value == null ? "" : value
        );
    }

    /**
     * FileUtil.from supplies a File for the content URI. A null result, a missing file or any
     * exception yields null, so a failed image never stops the text fields from being sent.
     */
    private MultipartBody.Part createImagePart(Uri uri) {
        if (uri == null) return null;

        try {
            File file = FileUtil.from(requireContext(), uri);

            if (file == null || !file.exists()) {
                return null;
            }

            RequestBody requestFile = RequestBody.create(
                    MediaType.parse("image/*"),
                    file
            );

            // The part is sent under the form field name profile_image, using the file's own name
            // as the file name.
            return MultipartBody.Part.createFormData(
                    "profile_image",
                    file.getName(),
                    requestFile
            );
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Mobile-related codes are shown as an error on the mobile input. Codes about the session,
     * file, user, required fields and server are shown as toasts. Each pair of codes with the same
     * meaning maps to one message, and unknown codes get a generic save-failure toast.
     */
    private void handleUpdateProfileError(String errorCode) {
        if ("token".equals(errorCode)) {
            ActionClass.CustomToast(activity, "نشست کاربری نامعتبر است");
        } else if ("mobile_invalid".equals(errorCode) || "mobile".equals(errorCode)) {
            tilProfileMobile.setError("شماره موبایل معتبر نیست");
        } else if ("duplicate_mobile".equals(errorCode) || "mobile_exists".equals(errorCode)) {
            tilProfileMobile.setError("این شماره موبایل قبلاً ثبت شده است");
        } else if ("file_type".equals(errorCode)) {
            ActionClass.CustomToast(activity, "فرمت عکس معتبر نیست");
        } else if ("file_size".equals(errorCode)) {
            ActionClass.CustomToast(activity, "حجم عکس زیاد است");
        } else if ("no_user".equals(errorCode)) {
            ActionClass.CustomToast(activity, "کاربر یافت نشد");
        } else if ("fields_required".equals(errorCode) || "data".equals(errorCode)) {
            ActionClass.CustomToast(activity, "نام و شماره موبایل را وارد کنید");
        } else if ("server".equals(errorCode) || "server_error".equals(errorCode)) {
            ActionClass.CustomToast(activity, "خطا در سرور");
        } else {
            ActionClass.CustomToast(activity, "خطا در ذخیره پروفایل");
        }
    }

    /**
     * Mobile-related codes go to the mobile input, as in the profile update handler. Any code
     * other than sms, token or a mobile code gets a generic toast saying the verification code
     * could not be sent.
     */
    private void handleMobileVerifyError(String errorCode) {
        if ("mobile_invalid".equals(errorCode) || "mobile".equals(errorCode)) {
            tilProfileMobile.setError("شماره موبایل معتبر نیست");
        } else if ("duplicate_mobile".equals(errorCode) || "mobile_exists".equals(errorCode)) {
            tilProfileMobile.setError("این شماره موبایل قبلاً ثبت شده است");
        } else if ("sms".equals(errorCode)) {
            ActionClass.CustomToast(activity, "خطا در ارسال پیامک");
        } else if ("token".equals(errorCode)) {
            ActionClass.CustomToast(activity, "نشست کاربری نامعتبر است");
        } else {
            ActionClass.CustomToast(activity, "خطا در ارسال کد تایید");
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The picker is released along with the view.
        picker = null;
    }
}
