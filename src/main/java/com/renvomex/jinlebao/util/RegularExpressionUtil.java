package com.renvomex.jinlebao.util;

import android.text.TextUtils;

import java.util.regex.Pattern;

/**
 * Input checks that match the app's messages: R.string.phone_auth_fail ("请输入正确的手机号") and
 * R.string.pwd_auth_fail ("密码为6到16位字母或数字").
 */
public class RegularExpressionUtil {

    /** A mainland mobile number: 11 digits, starting with 1 and then 3 to 9. */
    private static final Pattern CELLPHONE = Pattern.compile("^1[3-9]\\d{9}$");
    /** 6 to 16 letters or digits. */
    private static final Pattern PASSWORD = Pattern.compile("^[A-Za-z0-9]{6,16}$");

    public static boolean isCellphone(String phone) {
        return !TextUtils.isEmpty(phone) && CELLPHONE.matcher(phone).matches();
    }

    public static boolean isPassword(String password) {
        return !TextUtils.isEmpty(password) && PASSWORD.matcher(password).matches();
    }
}
