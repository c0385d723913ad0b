/*
 * Brand record with logo, domain and description, plus a boolean selection flag that defaults to
 * false.
 */
package com.renvomex.jinlebao.model.dto;

public class BrandDto {

    public String brand_id;
    public String brand_name;
    public String logo;
    public String domain;
    public String description;

    public boolean isSelected;
}
