package com.renvomex.jinlebao.util;

import com.amap.api.maps.model.LatLng;

import java.util.List;

/**
 * Point-in-polygon test for the store fences.
 */
public class PointUtil {

    /**
     * Ray casting: counts how often a ray from the point towards increasing longitude crosses the
     * polygon's edges; an odd count means the point lies inside. The polygon is given by its
     * vertices in order and is closed implicitly.
     */
    public static boolean PtInPolygon(LatLng point, List<LatLng> polygon) {
        if (point == null || polygon == null || polygon.size() < 3) {
            return false;
        }
        boolean inside = false;
        int n = polygon.size();
        for (int i = 0, j = n - 1; i < n; j = i++) {
            LatLng a = polygon.get(i);
            LatLng b = polygon.get(j);
            if ((a.latitude > point.latitude) != (b.latitude > point.latitude)) {
                double lngAtLat = (b.longitude - a.longitude) * (point.latitude - a.latitude)
                        / (b.latitude - a.latitude) + a.longitude;
                if (point.longitude < lngAtLat) {
                    inside = !inside;
                }
            }
        }
        return inside;
    }
}
