/*
 * Invite entry whose red_amount is a double; its other values are strings.
 */
package com.renvomex.jinlebao.model.dto;

public class InviteRecordDto {
    public String user_name;
    public double red_amount;
    public String create_time;
    public String is_regist;

}
