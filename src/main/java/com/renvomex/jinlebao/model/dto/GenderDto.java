package com.renvomex.jinlebao.model.dto;

/**
 * One row of the gender list: the shown name, the id sent to the server ("1", "2" or "0") and
 * whether the row is the chosen one.
 */
public class GenderDto {
    public String name;
    public String id;
    public boolean isChoose;

    public GenderDto(String name, String id, boolean isChoose) {
        this.name = name;
        this.id = id;
        this.isChoose = isChoose;
    }
}
