/*
 * Serializable pair of a type string and a list of content strings.
 */
package com.renvomex.jinlebao.model.dto;

import java.io.Serializable;
import java.util.List;

public class ActivityDto implements Serializable{
    public String type;
    public List<String> content;
}
