// Stand-in for the Persian date picker's listener: the chosen date, or the dialog left without one.
package ir.hamsaa.persiandatepicker.api;

public interface PersianPickerListener {

    void onDateSelected(PersianPickerDate persianPickerDate);

    void onDismissed();
}
