/*
 * Serializable coordinate holding double lng and lat.
 */
package com.renvomex.jinlebao.model.dto;

import java.io.Serializable;

public class PointDto implements
Serializable { public double lng; public double lat; }
