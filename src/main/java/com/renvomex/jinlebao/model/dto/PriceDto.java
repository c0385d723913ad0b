/*
 * Serializable price summary whose amounts and postage figures are strings, with promotions listed
 * as FavourableDto entries under favlist.
 */
package com.renvomex.jinlebao.model.dto;

import java.io.Serializable;
import java.util.List;

public class PriceDto implements Serializable {

    public String favprice;
    public String amount;
    public String postage_old;
    public String postage_count;
    public String postage;
    public String count;
    public List<FavourableDto> favlist;
}
