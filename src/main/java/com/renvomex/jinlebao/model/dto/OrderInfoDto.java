/*
 * Serializable order record with delivery, amount, payment and review fields. Every amount,
 * including postage, real_amount and use_red_amount, is a string.
 */
package com.renvomex.jinlebao.model.dto;

import java.io.Serializable;
import java.util.List;

public class OrderInfoDto implements Serializable {

    public String order_id;
    public String order_no;
    public String status;
    public String sendtype;
    public String accept_name;
    public String address;
    public String area_name;
    public String mobile;
    public String postage;
    public String order_amount;
    public String create_time;
    public String pay_time;
    public String pay_type;
    public String real_amount;
    public String use_red_amount;
    public String pay_discount;
    public String is_comment;
    /**
     * Order lines reuse GoodDto, the same type the product lists use.
     */
    public List<GoodDto> goods;
    public String remark;
    public String promotions;


}
