package com.rensatra.tick.Util;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Input filter whose pattern is built from the digit counts.
 */
public class DecimalInputFilter implements InputFilter
{
    Pattern pattern;

    public DecimalInputFilter(int integerDigits, int fractionDigits)
    {
        // For integerDigits 5 and fractionDigits 3 this builds [0-9]{0,4}+((\.[0-9]{0,2})?)||(\.)?
        String regexFormat = "[0-9]{0," + (integerDigits-1) + "}+((\\.[0-9]{0," + (fractionDigits-1) + "})?)||(\\.)?";
        pattern = Pattern.compile(regexFormat);
    }


    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
    {
        // Returning "" drops the typed text; returning null accepts it unchanged.
        Matcher matcher = pattern.matcher(dest);
        if(!matcher.matches())
        {
            return "";
        }

        return null;
    }
}
