/*
 * Order status record holding an id, content text and creation time.
 */
package com.renvomex.jinlebao.model.dto;

public class LogisticsDto {
    public String record_id;
    public String content;
    public String create_time;
}
