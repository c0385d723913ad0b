/*
 * Serializable promotion rule. Its discount, price bounds, begin and end times, user level, counts
 * and sort order all arrive as strings, so any numeric or time comparison needs parsing first.
 */
package com.renvomex.jinlebao.model.dto;

import java.io.Serializable;

public class FavourableDto implements Serializable {
    public String favourable_id ;
    public String name ;
    public String type ;
    public String gift_type;
    public String gift_range ;
    public String discount ;
    public String min_price ;
    public String max_price ;
    public String begin_time ;
    public String end_time ;
    public String user_level ;
    public String counts ;
    public String sort_order ;
    public String create_time ;


}
