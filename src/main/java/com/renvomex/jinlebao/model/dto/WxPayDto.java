/*
 * Payment parameter set kept entirely as strings, timestamp included.
 */
package com.renvomex.jinlebao.model.dto;

public class WxPayDto {
    public String noncestr;
    public String prepayid;
    public String sign;
    public String timestamp;
    public String tn;
    public String mode;
}
