/*
 * Payment method entry with an int id and a float discount.
 */
package com.renvomex.jinlebao.model.dto;

public class PayDiscountDto {
    public int payment_id;
    public String payment_type;
    public float payment_discount;
}
