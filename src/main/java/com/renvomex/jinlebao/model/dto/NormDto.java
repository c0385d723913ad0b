/*
 * Serializable attribute group: one attribute id and name with its NormAttDto values.
 */
package com.renvomex.jinlebao.model.dto;

import java.io.Serializable;
import java.util.List;

public class NormDto implements Serializable {

    public String attr_name;
    public String attr_id;
    public List<NormAttDto> vals;
}
