/*
 * Serializable product record that Data, CarDto and OrderInfoDto reuse for hot items, goods lists,
 * cart groups, order lines and collects. Prices, stock and counts are all strings, so callers
 * parse them before doing arithmetic.
 */
package com.renvomex.jinlebao.model.dto;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.List;

public class GoodDto implements Serializable {

    public String goods_name;
    @Expose
    public String goods_id;
    public String thumbnail;
    @Expose
    public String goods_nums;
    public String product_id;
    public String unit;
    public String goods_price;
    public String attrstr;
    public String keywords;
    public String city_price;
    public String comments;
    public String favorite;
    /**
     * Unlike the string fields, this is a primitive boolean that defaults to false.
     */
    public boolean isSelected;
    public String order_id;
    public String description;
    public String status;
    public String content;
    public String remark;
    public String type_id;
    public String sale_price;
    public String stock;
    public String is_cod;
    public String promotion_num;
    public String cost_price;
    public String info;
    public String domain;
    public String brand_id;
    public String promotion_price;
    public String is_comment;
    public List<NormAttDto> attrs;
    public String begin_time;
    public String end_time;
    public String favorites_id;
    public String sale;
    public String points;
    public String goods_code;
    public String server_time;
    public String is_sales;
    public List<String> pics;
    public List<FavourableDto> favourable;
    public CommonDto buy_gifts;
    public List<ActivityDto> activities;
    /**
     * gifts nests more GoodDto records inside this one, and isGift is a separate boolean that
     * defaults to false.
     */
    public List<GoodDto>gifts;
    public boolean isGift;

}
