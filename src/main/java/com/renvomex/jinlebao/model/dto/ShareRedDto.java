/*
 * Share red packet details; amounts, validity days and invite times are all strings.
 */
package com.renvomex.jinlebao.model.dto;

public class ShareRedDto {
    public String id;
    public String title;
    public String img;
    public String red_amount;
    public String use_limit;
    public String valid_day;
    public String ihimg;
    public String invite_times;
}
