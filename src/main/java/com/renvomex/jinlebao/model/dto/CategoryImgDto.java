/*
 * Category entry with an int commend_id; its name, id and app_img are strings.
 */
package com.renvomex.jinlebao.model.dto;

public class CategoryImgDto {
    public int commend_id;
    public String category_name;
    public String category_id;
    public String app_img;
}
