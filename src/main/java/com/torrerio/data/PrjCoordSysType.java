/*
 * Two coordinate system constants, longitude-latitude and non-earth, found by name through
 * Enum.parse.
 */
package com.torrerio.data;

/**
 * 投影坐标系类型。
 */
public final class PrjCoordSysType extends Enum {

    public static final PrjCoordSysType PCS_EARTH_LONGITUDE_LATITUDE = new PrjCoordSysType("PCS_EARTH_LONGITUDE_LATITUDE");
    public static final PrjCoordSysType PCS_NON_EARTH = new PrjCoordSysType("PCS_NON_EARTH");

    private PrjCoordSysType(String name) {
        super(name);
    }
}
