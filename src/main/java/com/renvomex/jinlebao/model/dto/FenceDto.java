/*
 * Serializable fence: a custom id with an ordered list of PointDto coordinates.
 */
package com.renvomex.jinlebao.model.dto;

import java.io.Serializable;
import java.util.List;

public class FenceDto implements Serializable {

    public String customId;
    public List<PointDto> points;
}
