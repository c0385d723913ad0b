/*
 * Serializable delivery address with a PointDto coordinate. is_default is a string rather than a
 * boolean, and the area is referenced only by area_id.
 */
package com.renvomex.jinlebao.model.dto;

import java.io.Serializable;

public class ConsigneeAddressDto implements Serializable {

    public String address_id;
    public String user_id;
    public String contact;
    public String telephone;
    public String area_id;
    public String address;
    public String create_time;
    public PointDto point;
    public String is_default;
    public String ainfo;
}
