/*
 * Serializable red packet record that Data uses for single results and lists alike. Money, limits,
 * counts and the used flags are all strings.
 */
package com.renvomex.jinlebao.model.dto;

import java.io.Serializable;

public class RedPacketDto implements Serializable {

    public String record_id ;
    public String money ;
    public String msg ;
    public String type ;
    public String red_name ;
    public String use_limit ;
    public String invalid_time ;
    public String count ;
    public String used ;
    public String is_used ;
    public String create_time ;
    public String amount;

    /**
     * The only boolean field here; it defaults to false.
     */
    public boolean isSelected;

}
