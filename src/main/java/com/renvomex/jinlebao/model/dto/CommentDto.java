/*
 * Product review holding goods, user, score and reply details as strings. Its comments field nests
 * CommentItemDto entries, which repeat several of the same fields.
 */
package com.renvomex.jinlebao.model.dto;

import java.util.List;

public class CommentDto {
    public String product_id;
    public String goods_id;
    public String content;
    public String points;
    public String create_time;
    public String thumbnail;
    public String goods_name;
    public String url;
    public String reply_content;
    public String user_name;
    public String sale_price;
    public List<CommentItemDto> comments;
}
