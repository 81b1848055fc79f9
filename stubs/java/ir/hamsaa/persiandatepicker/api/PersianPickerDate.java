// Stand-in for the Persian date picker's date: a Jalali year, month (1-12) and day.
package ir.hamsaa.persiandatepicker.api;

public class PersianPickerDate {

    private final int persianYear;
    private final int persianMonth;
    private final int persianDay;

    public PersianPickerDate(int persianYear, int persianMonth, int persianDay) {
        this.persianYear = persianYear;
        this.persianMonth = persianMonth;
        this.persianDay = persianDay;
    }

    public int getPersianYear() {
        return persianYear;
    }

    public int getPersianMonth() {
        return persianMonth;
    }

    public int getPersianDay() {
        return persianDay;
    }
}
