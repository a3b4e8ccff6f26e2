/*
 * Computes the great-circle distance in meters between two latitude and longitude points, using
 * the haversine formula on a sphere.
 */
package kd.occ.ocpos.common.util;

import java.math.BigDecimal;

/**
 * 两个经纬度之间的距离（米，按地球平均半径 6371000 米的球面大圆距离）
 */
public final class DistanceUitl {

    /**
     * Mean Earth radius in meters; every result scales linearly with it.
     */
    private static final double EARTH_RADIUS = 6371000;

    private DistanceUitl() {
    }

    public static double GetDistance(BigDecimal latitude1, BigDecimal longitude1, BigDecimal latitude2, BigDecimal longitude2) {
        // Inputs are decimal degrees and are read through doubleValue before conversion to
        // radians.
        double lat1 = Math.toRadians(latitude1.doubleValue());
        double lat2 = Math.toRadians(latitude2.doubleValue());
        double dLat = lat1 - lat2;
        double dLng = Math.toRadians(longitude1.doubleValue()) - Math.toRadians(longitude2.doubleValue());
        // Haversine central angle in radians. Two points on the same meridian one degree apart
        // give about 0.017453 rad, or about 111195 m.
        double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(dLat / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLng / 2), 2)));
        return s * EARTH_RADIUS;
    }
}
