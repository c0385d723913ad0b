/*
 * Article category linked to a parent by id, with a boolean isSelected that defaults to false.
 */
package com.renvomex.jinlebao.model.dto;

public class ArticleClassifyDto {
    public String type_id;
    public String name;
    public String sort;
    public String parent_id;
    public String description;

   public boolean isSelected;
}
