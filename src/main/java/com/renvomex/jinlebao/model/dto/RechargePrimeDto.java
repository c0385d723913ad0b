/*
 * Recharge option with an int type, string amounts and a selection flag.
 */
package com.renvomex.jinlebao.model.dto;

public class RechargePrimeDto {
    public int type;
    public String recharge;
    public String giveaway;
    public boolean isSelected;
}
