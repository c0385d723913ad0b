/*
 * Nested comment entry used inside CommentDto; it adds reply_time, and points stays a string.
 */
package com.renvomex.jinlebao.model.dto;

public class CommentItemDto {
    public String content;
    public String create_time;
    public String goods_id;
    public String thumbnail;
    public String reply_content;
    public String reply_time;
    public String points;
}
