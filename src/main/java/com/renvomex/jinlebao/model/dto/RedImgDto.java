/*
 * Image string with a boolean is_active flag.
 */
package com.renvomex.jinlebao.model.dto;

public class RedImgDto {
    public String regimg;
    public boolean is_active;
}
