/*
 * DatasetVector.query reads mResultFields; setResultFields keeps a clone, so later edits to the
 * caller's array don't change it. dispose resets to an empty array, so a later query gives a row
 * with no columns, or no row on an empty dataset.
 */
package com.torrerio.data;

/**
 * 查询参数。结果字段只支持 "MAX(字段名)" 的形式。
 */
public class QueryParameter {

    String[] mResultFields = new String[0];
    CursorType mCursorType = CursorType.STATIC;
    boolean mHasGeometry = true;

    public void setResultFields(String[] resultFields) {
        mResultFields = resultFields.clone();
    }

    public void setCursorType(CursorType cursorType) {
        mCursorType = cursorType;
    }

    public void setHasGeometry(boolean hasGeometry) {
        mHasGeometry = hasGeometry;
    }

    /**
     * 释放该对象。
     */
    public void dispose() {
        mResultFields = new String[0];
    }
}
