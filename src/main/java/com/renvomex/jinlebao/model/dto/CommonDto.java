/*
 * Serializable name and id record. The constructor sets only name and id, so content and type stay
 * null until assigned.
 */
package com.renvomex.jinlebao.model.dto;

import java.io.Serializable;

public class CommonDto implements Serializable {
    public String name;
    public int id;
    public String content;
    public String type;

    public CommonDto(String name, int id) {
        this.name = name;
        this.id = id;
    }
}
