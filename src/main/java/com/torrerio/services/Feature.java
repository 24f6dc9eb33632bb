/*
 * Holds one feature as parallel arrays of field names and text values, plus its geometry; the
 * arrays are kept as passed, not copied.
 */
package com.torrerio.services;

import com.torrerio.data.Geometry;

/**
 * 从服务器取得的要素：字段名、字段值（文本形式）和几何对象。
 */
public class Feature {

    private final String[] mFieldNames;
    private final String[] mFieldValues;
    private final Geometry mGeometry;

    public Feature(String[] fieldNames, String[] fieldValues, Geometry geometry) {
        mFieldNames = fieldNames;
        mFieldValues = fieldValues;
        mGeometry = geometry;
    }

    public String[] getFieldValues() {
        return mFieldValues;
    }

    public Geometry getGeometry() {
        return mGeometry;
    }
}
