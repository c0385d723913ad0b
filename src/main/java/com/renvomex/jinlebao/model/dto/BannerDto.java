/*
 * Banner entry whose id, title, cover and type are all strings.
 */
package com.renvomex.jinlebao.model.dto;

public class BannerDto {
    public String id;
    public String title;
    public String cover;
    public String type;
}
