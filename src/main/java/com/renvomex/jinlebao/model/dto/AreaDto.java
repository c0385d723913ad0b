/*
 * Serializable area entry linked to a parent area by id, with every value kept as a string.
 */
package com.renvomex.jinlebao.model.dto;

import java.io.Serializable;

public class AreaDto implements Serializable {

    public String area_id;
    public String area_name;
    public String parent_id;
    public String sort;

}
