/*
 * Store record with a PointDto center and an isCurrentShop flag that defaults to false.
 */
package com.renvomex.jinlebao.model.dto;

public class ShopDto {

    public String store_id;
    public String store_name;
    public String store_no;
    public String address;
    public PointDto center_point;
    public String center_info;
    public boolean isCurrentShop;
}
