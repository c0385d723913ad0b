/*
 * Single holder for reply payload fields across screens: home, red packet, goods, cart, order,
 * article, user, recharge, share and update data each have their own fields. Field names keep
 * their snake_case form because Gson's default name matching fills each field from the key of the
 * same name.
 */
package com.renvomex.jinlebao.model;

import com.renvomex.jinlebao.model.dto.AreaDto;
import com.renvomex.jinlebao.model.dto.ArticleClassifyDto;
import com.renvomex.jinlebao.model.dto.ArticleDto;
import com.renvomex.jinlebao.model.dto.BannerDto;
import com.renvomex.jinlebao.model.dto.BrandDto;
import com.renvomex.jinlebao.model.dto.CarDto;
import com.renvomex.jinlebao.model.dto.CategoryImgDto;
import com.renvomex.jinlebao.model.dto.ClassifyDto;
import com.renvomex.jinlebao.model.dto.CommentDto;
import com.renvomex.jinlebao.model.dto.ConfDto;
import com.renvomex.jinlebao.model.dto.ConsigneeAddressDto;
import com.renvomex.jinlebao.model.dto.FenceDto;
import com.renvomex.jinlebao.model.dto.GoodDto;
import com.renvomex.jinlebao.model.dto.InviteRecordDto;
import com.renvomex.jinlebao.model.dto.LogisticsDto;
import com.renvomex.jinlebao.model.dto.NormAttDto;
import com.renvomex.jinlebao.model.dto.NormDto;
import com.renvomex.jinlebao.model.dto.OrderInfoDto;
import com.renvomex.jinlebao.model.dto.OrderNumDto;
import com.renvomex.jinlebao.model.dto.PayDiscountDto;
import com.renvomex.jinlebao.model.dto.PriceDto;
import com.renvomex.jinlebao.model.dto.RechargePrimeDto;
import com.renvomex.jinlebao.model.dto.RecordDto;
import com.renvomex.jinlebao.model.dto.RedPacketDto;
import com.renvomex.jinlebao.model.dto.RedTimeDto;
import com.renvomex.jinlebao.model.dto.ShareDto;
import com.renvomex.jinlebao.model.dto.ShopDto;
import com.renvomex.jinlebao.model.dto.UserDto;
import com.renvomex.jinlebao.model.dto.WxPayDto;

import java.util.List;

public class Data {

    /**
     * 区域 供应商
     */
    public List<BrandDto> brands;
    public List<AreaDto> areas;

    /***
     * 首页
     */
    public List<FenceDto> fence;
    public List<ShopDto> store_list;
    /**
     * server_time, time and sign are plain strings; nothing here turns them into numbers or dates.
     */
    public String server_time;
    public String time;
    public String sign;
    public List<CategoryImgDto> category_commend;
    public List<BannerDto> banner;
    public List<GoodDto> hots;

    /***
     * 获取红包
     */
    public RedPacketDto get_red;
    /**
     * get_red and expire_red share RedPacketDto, and red_list and use_red hold lists of it, so a
     * change to that class affects all four fields.
     */
    public RedPacketDto expire_red;
    public WxPayDto pay_info;

    /***
     * 商品详情
     */
    /**
     * 商品属性信息
     */
    public List<NormDto> specs;
    /**
     * 商品评价
     */
    public List<CommentDto> comments;
    public List<GoodDto> goods_list;
    /**
     * 用户选择的商品
     */
    public GoodDto goods_info;

    /**
     * 商品分类详情
     */
    public List<ClassifyDto> category;
    /**
     * goods is a plain String, unlike goods_list, hots and order_goods, which are lists of
     * GoodDto.
     */
    public String goods;

    /**
     * 购物车
     */
    public List<CarDto> car_list;

    /**
     * 订单详情（提交订单）
     */
    public List<ConsigneeAddressDto> address_list;
    public List<RedPacketDto> red_list;
    public PriceDto counts;
    public List<PayDiscountDto> payment;
    /**
     * order_goods and collects reuse GoodDto, the same type the goods lists use.
     */
    public List<GoodDto> order_goods;

    public List<GoodDto> collects;

    public List<OrderInfoDto> order_list;

    public OrderInfoDto order_info;
    /**
     * A list of LogisticsDto entries, each with its own content and creation time, rather than a
     * single status code.
     */
    public List<LogisticsDto> order_status;

    /**
     * order is an OrderNumDto of four int counters, not an order record; counters that are never
     * set stay 0.
     */
    public OrderNumDto order;
    public List<ArticleClassifyDto>article_sorts;
    public List<ArticleDto>articles;

    public UserDto user;
    public List<RedPacketDto>  use_red;

    public ConfDto confinfo;

    /**
     * can_use holds NormAttDto values, the same type that NormDto.vals uses.
     */
    public List<NormAttDto> can_use;
    public List<RechargePrimeDto> recharge;
    public List<RecordDto> cost_record;

    public ShareDto info;
    /**
     * res holds InviteRecordDto entries; the field name alone does not show that.
     */
    public List<InviteRecordDto> res;
    public String update_file;
    public String update_info;
    /**
     * has_red is a RedTimeDto that pairs a server time with a red time, both as strings.
     */
    public RedTimeDto has_red;
    /**
     * Kept as a String, the same type as the recharge_money field on UserDto.
     */
    public String recharge_money;

}
