/*
 * Holds features that share one field list and walks them with a cursor: moveFirst, moveNext and
 * isEOF move and bound the position, and getFieldValue, getInt32 and getGeometry read the item
 * under it. Values are keyed by field name, ignoring case.
 */
package com.torrerio.services;

import com.torrerio.data.FieldInfo;
import com.torrerio.data.FieldInfos;
import com.torrerio.data.Geometry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * 要素集合：共用一组字段信息的要素，带有游标。字段名不区分大小写。
 */
public class FeatureSet {

    private final FieldInfos mFieldInfos;
    private final List<FeatureItem> mItems = new ArrayList<FeatureItem>();
    /**
     * Starts at 0; reading at or past the feature count throws IndexOutOfBoundsException, so check
     * isEOF first.
     */
    private int mPosition;

    /**
     * @param fieldInfos 要素的字段信息，由该集合直接引用。
     */
    public FeatureSet(FieldInfos fieldInfos) {
        mFieldInfos = fieldInfos;
    }

    public FieldInfos getFieldInfos() {
        return mFieldInfos;
    }

    public void addItem(FeatureItem item) {
        mItems.add(item);
    }

    public int getFeatureCount() {
        return mItems.size();
    }

    public int getFieldCount() {
        return mFieldInfos.getCount();
    }

    public void moveFirst() {
        mPosition = 0;
    }

    public void moveNext() {
        mPosition++;
    }

    public boolean isEOF() {
        return mPosition >= mItems.size();
    }

    /**
     * 取得当前要素指定字段的值，字段不存在时返回 null。
     */
    public Object getFieldValue(String name) {
        return mItems.get(mPosition).mValues.get(name);
    }

    public int getInt32(String name) {
        // Only Number values convert; a value stored as text throws ClassCastException.
        return ((Number) getFieldValue(name)).intValue();
    }

    public Geometry getGeometry() {
        return mItems.get(mPosition).mGeometry;
    }

    /**
     * 释放该集合中的要素。
     */
    public void dispose() {
        // Only the items are cleared; the cursor and field list stay, so isEOF turns true.
        mItems.clear();
    }

    /**
     * 要素集合中的一个要素。
     */
    public static class FeatureItem {

        private final Map<String, Object> mValues = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);
        private Geometry mGeometry;

        public void put(FieldInfo fieldInfo, Object value) {
            // Keyed by the field info's name, so a later put for the same name, in any case,
            // replaces the value.
            mValues.put(fieldInfo.getName(), value);
        }

        public void setGeometry(Geometry geometry) {
            mGeometry = geometry;
        }
    }
}
