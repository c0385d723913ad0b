/*
 * One cart group: a CommonDto heading over a list of goods.
 */
package com.renvomex.jinlebao.model.dto;

import java.util.List;

public class CarDto {
    public CommonDto title;
    public List<GoodDto> list;
}
