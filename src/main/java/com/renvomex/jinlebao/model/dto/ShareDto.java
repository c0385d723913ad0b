/*
 * Share info holding a user id, a url and a nested ShareRedDto.
 */
package com.renvomex.jinlebao.model.dto;

public class ShareDto {
    public String user_id;
    public ShareRedDto red_info;
    public String url;
}
