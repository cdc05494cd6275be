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
        // For integerDigits 5 and fractionDigits 3 this builds [0-9]{0,5}+((\.[0-9]{0,3})?)||(\.)?
        String regexFormat = "[0-9]{0," + integerDigits + "}+((\\.[0-9]{0," + fractionDigits + "})?)||(\\.)?";
        pattern = Pattern.compile(regexFormat);
    }


    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
    {
        // Returning "" drops the typed text; returning null accepts it unchanged. The text as it
        // would be after the edit is checked.
        Matcher matcher = pattern.matcher(dest.subSequence(0, dstart) + source.subSequence(start, end).toString()
                + dest.subSequence(dend, dest.length()));
        if(!matcher.matches())
        {
            return "";
        }

        return null;
    }
}
