/*
 * Converts strings to numbers and booleans without throwing for null, empty or malformed text,
 * falling back to zero or false instead. equal compares two strings, with a null or empty first
 * string never counting as equal.
 */
package com.renvomex.jinlebao.util;

import android.text.TextUtils;

public class StrParseUtil {

    public static float parseFloat(String string) {
        float result = 0F;

        // Null and "" skip parsing and return 0f. For example, "1.5" gives 1.5f, while "abc" is
        // caught and also gives 0f.
        if (!TextUtils.isEmpty(string)) {
            try {
                result = Float.parseFloat(string);
            } catch (NumberFormatException ignored) {
            }
        }
        return result;
    }

    public static int parseInt(String string) {
        int result = 0;

        if (!TextUtils.isEmpty(string)) {
            try {
                // Values outside the int range, such as "3000000000", also throw
                // NumberFormatException and therefore return 0.
                result = Integer.parseInt(string);
            } catch (NumberFormatException ignored) {
            }
        }
        return result;
    }

    public static double parseDouble(String string) {
        double result = 0d;

        if (!TextUtils.isEmpty(string)) {
            try {
                result = Double.parseDouble(string);
            } catch (NumberFormatException ignored) {
            }
        }
        return result;
    }

    public static long parseLong(String string) {
        long result = 0L;

        if (!TextUtils.isEmpty(string)) {
            try {
                result = Long.parseLong(string);
            } catch (NumberFormatException ignored) {
            }
        }
        return result;
    }

    public static boolean parseBoolean(String string) {
        boolean result = false;

        if (!TextUtils.isEmpty(string)) {
            try {
                // Boolean.parseBoolean returns true only for "true" in any letter case, so "yes"
                // or "1" give false.
                result = Boolean.parseBoolean(string);
            } catch (NumberFormatException ignored) {
            }
        }
        return result;
    }

    public static boolean equal(String string1, String string2) {
        // Because of this check, equal(null, null) and equal("", "") return false, and equal("a",
        // null) returns false through equals.
        if (TextUtils.isEmpty(string1))
            return false;
        else
            return string1.equals(string2);
    }
}
