/*
 * Serializable article record. Besides the snake_case keys it has camelCase imageUrl, and
 * is_display and create_time are strings, not boolean or date types.
 */
package com.renvomex.jinlebao.model.dto;

import java.io.Serializable;

public class ArticleDto implements Serializable {
    public String article_id;
    public String type_id;
    public String name;
    public String title;
    public String is_display;
    public String create_time;
    public String content;
    public String imageUrl;
    public String brief;
}
