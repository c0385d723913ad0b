/*
 * Configuration holder pairing a RedImgDto under regimg with a loadimg string.
 */
package com.renvomex.jinlebao.model.dto;

public class ConfDto {
    public RedImgDto regimg;
    public String loadimg;
}
