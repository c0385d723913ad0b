/*
 * Serializable category linked to its parent by id, with a cover and an isSelect flag that
 * defaults to false.
 */
package com.renvomex.jinlebao.model.dto;

import java.io.Serializable;

public class ClassifyDto implements Serializable {

    public String category_id;
    public String category_name;
    public String parent_id;
    public String cover;

    public boolean isSelect;
}
