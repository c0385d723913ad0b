/*
 * User record extending Bean. Fields under @SerializedName map to fixed JSON keys, so renaming one
 * of those Java fields leaves its key unchanged.
 */
package com.renvomex.jinlebao.model.dto;

import com.google.gson.annotations.SerializedName;
import com.renvomex.jinlebao.model.Bean;

public class UserDto extends Bean {

    /**
     * 登录时使用
     *
     */
    @SerializedName("gender")
    public Integer gender;
    @SerializedName("captcha")
    public String captcha;

    @SerializedName("birthday")
    public String birthday;

    @SerializedName("token")
    public String token;


    @SerializedName("name")
    public String name;
    @SerializedName("phone")
    public String phone;

    /**
     * 个人信息使用
     *
     */
    public String pay_pwd;
    /**
     * red is a primitive boolean that defaults to false, while gender is a boxed Integer that can
     * stay null, and Gson's default serializer leaves null fields out.
     */
    public boolean red;
    public String cost_money;
    public String recharge_money;
    public String red_money;
    public String over;
}
