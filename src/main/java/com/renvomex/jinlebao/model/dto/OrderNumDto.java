/*
 * Four int order counters by state, each zero unless set.
 */
package com.renvomex.jinlebao.model.dto;

public class OrderNumDto {
    public int un_pay;
    public int un_ship;
    public int un_sign;
    public int un_comment;
}
