/*
 * Pair of strings holding a server time and a red time.
 */
package com.renvomex.jinlebao.model.dto;

public class RedTimeDto {
    public String server_time;
    public String red_time;
}
