/*
 * Cursor over a list of dataset rows that also buffers new rows: addNew and setFieldValue fill
 * mAdded, and update moves those rows into the dataset with fresh SmIDs. Reads use mPosition
 * against the list given at construction, which may be the dataset's live row list or a separate
 * one.
 */
package com.torrerio.data;

import java.util.ArrayList;
import java.util.List;

/**
 * 记录集：数据集记录的游标，可追加新记录。
 */
public class Recordset {

    private DatasetVector mDataset;
    private FieldInfos mFieldInfos;
    private List<DatasetVector.Row> mRows;
    /**
     * Rows added but not yet committed; query can't see them until update.
     */
    private final List<DatasetVector.Row> mAdded = new ArrayList<DatasetVector.Row>();
    private int mPosition;

    Recordset(DatasetVector dataset, FieldInfos fieldInfos, List<DatasetVector.Row> rows) {
        mDataset = dataset;
        mFieldInfos = fieldInfos;
        mRows = rows;
    }

    public void moveFirst() {
        mPosition = 0;
    }

    public boolean isEOF() {
        return mPosition >= mRows.size();
    }

    /**
     * 取得当前记录指定字段的整型值。
     */
    public int getInt32(String name) {
        Object value = mRows.get(mPosition).mValues.get(name);
        // Numbers are narrowed with intValue; anything else, such as the "0" default text, is
        // parsed as an int, throwing NumberFormatException on other text.
        return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(value.toString());
    }

    public int getFieldCount() {
        return mFieldInfos.getCount();
    }

    /**
     * 取得字段信息的副本，由调用者释放。
     */
    public FieldInfos getFieldInfos() {
        // Each call builds fresh copies, so the caller may dispose them without touching this
        // recordset's own list.
        return mFieldInfos.copy();
    }

    public DatasetVector getDataset() {
        return mDataset;
    }

    /**
     * 追加一条新记录，各字段取默认值，几何对象保存副本。调用 {@link #update()} 后才写入数据集。
     *
     * @param geometry 新记录的几何对象，可为 null。
     */
    public boolean addNew(Geometry geometry) {
        DatasetVector.Row row = new DatasetVector.Row();
        for (int i = 0; i < mFieldInfos.getCount(); i++) {
            FieldInfo info = mFieldInfos.get(i);
            // Only non-empty defaults are filled in, e.g. SmUserID's "0"; fields without one stay
            // absent from the row.
            if (info.getDefaultValue() != null && !info.getDefaultValue().isEmpty()) {
                row.mValues.put(info.getName(), info.getDefaultValue());
            }
        }
        row.mGeometry = geometry == null ? null : geometry.copy();
        mAdded.add(row);
        return true;
    }

    /**
     * 设置最近追加的记录的字段值。
     *
     * @return 没有追加中的记录或字段不存在时返回 false。
     */
    public boolean setFieldValue(String name, Object value) {
        if (mAdded.isEmpty() || mFieldInfos.indexOf(name) == -1) {
            return false;
        }
        // Writes only to the newest added row; the name must exist in the field list ignoring
        // case, and the value is stored as given, with no type check.
        mAdded.get(mAdded.size() - 1).mValues.put(name, value);
        return true;
    }

    /**
     * 把上次提交之后追加的所有记录写入数据集，并为其分配 SmID。
     */
    public boolean update() {
        for (DatasetVector.Row row : mAdded) {
            // SmID is written last, so it replaces any value set earlier; e.g. with mLastId 0,
            // three rows get 1, 2 and 3.
            row.mValues.put("SmID", ++mDataset.mLastId);
            mDataset.mRows.add(row);
        }
        // Clearing makes a second update do nothing rather than append the same rows twice.
        mAdded.clear();
        return true;
    }

    /**
     * 释放该记录集，未提交的记录被丢弃。
     */
    public void dispose() {
        // Uncommitted rows are dropped; rows already committed stay in the dataset.
        mAdded.clear();
        mDataset = null;
        mFieldInfos = null;
        mRows = null;
    }
}
