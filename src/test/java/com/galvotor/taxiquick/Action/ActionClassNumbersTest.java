/*
 * Checks ActionClass's number helpers: GetformatInteger accepts Latin, Persian or Arabic-Indic
 * digits, drops any fraction and surrounding text, and groups by thousands in Latin digits.
 * SetNumberFa and persianToEnglishNumbers swap digits each way and leave other characters alone.
 */
package com.galvotor.taxiquick.Action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

/** The digit conversion and price formatting that the screens show amounts and mobiles with. */
public class ActionClassNumbersTest {

    @Test
    public void amountsAreGroupedByThousandsInLatinDigitsWithoutDecimals() {
        assertEquals("12,500", ActionClass.GetformatInteger("12500"));
        assertEquals("12,500", ActionClass.GetformatInteger("12500.0"));
        assertEquals("12,500", ActionClass.GetformatInteger("۱۲,۵۰۰ ریال"));
        // The fraction is cut, not rounded, so 12500.99 still shows 12,500.
        assertEquals("12,500", ActionClass.GetformatInteger("12500.99"));
        assertEquals("1,250,000", ActionClass.GetformatInteger("١٢٥٠٠٠٠"));
        // Text with no digits cannot be parsed, and the NumberFormatException reaches the caller.
        assertThrows(NumberFormatException.class, () -> ActionClass.GetformatInteger("رایگان"));
    }

    @Test
    public void digitsTurnPersianAndBackLeavingOtherCharacters() {
        assertEquals("۰۹۱۲ ۳۴۵-۶۷۸۹", ActionClass.SetNumberFa("0912 345-6789"));
        assertEquals("", ActionClass.SetNumberFa(null));
        // Persian, Arabic-Indic and Latin digits mixed in one string all come back Latin.
        assertEquals("0912 345-6789", ActionClass.persianToEnglishNumbers("۰۹۱۲ ٣٤٥-6789"));
        // SetNumberFa answers an empty string for null, while persianToEnglishNumbers passes null
        // through.
        assertNull(ActionClass.persianToEnglishNumbers(null));
    }
}
