/*
 * Serializable attribute value paired with its attribute; disabled is a string, while isSelected
 * is a boolean.
 */
package com.renvomex.jinlebao.model.dto;

import java.io.Serializable;

public class NormAttDto implements Serializable {
    public String attr_id;
    public String attr_name;
    public String val_name;
    public String val_id;

    public boolean isSelected;
    public String disabled;
}
