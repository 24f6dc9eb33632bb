/*
 * Wraps one coordinate system type; dispose clears it.
 */
package com.torrerio.data;

/**
 * 投影坐标系。
 */
public class PrjCoordSys {

    PrjCoordSysType mType;

    public PrjCoordSys(PrjCoordSysType type) {
        mType = type;
    }

    /**
     * 释放该对象。
     */
    public void dispose() {
        mType = null;
    }
}
