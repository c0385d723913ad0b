/*
 * Money record per user, with money and time kept as strings.
 */
package com.renvomex.jinlebao.model.dto;

public class RecordDto {
    public String user_id;
    public String money;
    public String add_time;
    public String opty;
    public String pay_type;
}
