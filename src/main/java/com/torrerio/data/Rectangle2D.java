/*
 * Immutable rectangle given by left, bottom, right and top, e.g. (-180, -90, 180, 90) for the
 * whole longitude-latitude range; the constructor doesn't reorder or check the values.
 */
package com.torrerio.data;

/**
 * 二维矩形范围。
 */
public class Rectangle2D {

    private final double mLeft;
    private final double mBottom;
    private final double mRight;
    private final double mTop;

    public Rectangle2D(double left, double bottom, double right, double top) {
        mLeft = left;
        mBottom = bottom;
        mRight = right;
        mTop = top;
    }

    public double getLeft() {
        return mLeft;
    }

    public double getBottom() {
        return mBottom;
    }

    public double getRight() {
        return mRight;
    }

    public double getTop() {
        return mTop;
    }
}
