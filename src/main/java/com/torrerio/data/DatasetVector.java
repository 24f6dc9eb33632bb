/*
 * Holds one vector dataset's fields and rows in memory and hands out Recordset views over them.
 * Every dataset starts with the SmID and SmUserID fields. Recordset.update appends committed rows
 * to mRows and numbers them through mLastId; both are package-private so Recordset can write them.
 * query supports only MAX over a field and builds a Recordset of at most one row with its own
 * field list.
 */
package com.torrerio.data;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 矢量数据集（点、线、面或属性表），记录保存在内存中。
 */
public class DatasetVector {

    /**
     * Must match the whole trimmed result field, ignoring case, and captures the field name; e.g.
     * "max(Pop)" gives "Pop".
     */
    private static final Pattern MAX_FIELD = Pattern.compile("MAX\\((\\w+)\\)", Pattern.CASE_INSENSITIVE);

    private final String mName;
    private final DatasetType mType;
    private final Datasource mDatasource;
    private final FieldInfos mFieldInfos = new FieldInfos();
    final List<Row> mRows = new ArrayList<Row>();
    /**
     * The last SmID handed out; Recordset.update pre-increments it, so the first committed row
     * gets 1 and ids don't repeat within this dataset.
     */
    int mLastId;
    private String mDescription;
    private PrjCoordSys mPrjCoordSys;

    DatasetVector(String name, DatasetType type, Datasource datasource) {
        mName = name;
        mType = type;
        mDatasource = datasource;
        // SmID is added first and SmUserID second, so they sit at indexes 0 and 1; SmUserID's
        // default "0" is what Recordset.addNew puts into every new row.
        mFieldInfos.add(new FieldInfo("SmID", FieldType.INT32));
        FieldInfo userId = new FieldInfo("SmUserID", FieldType.INT32);
        userId.setDefaultValue("0");
        mFieldInfos.add(userId);
    }

    public String getName() {
        return mName;
    }

    public DatasetType getType() {
        return mType;
    }

    public Datasource getDatasource() {
        return mDatasource;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    /**
     * 设置投影坐标系，数据集保存其副本。
     */
    public void setPrjCoordSys(PrjCoordSys prjCoordSys) {
        mPrjCoordSys = new PrjCoordSys(prjCoordSys.mType);
    }

    /**
     * 数据集的字段信息。添加字段即为数据集增加一列。
     */
    public FieldInfos getFieldInfos() {
        return mFieldInfos;
    }

    /**
     * 取得数据集的记录集。
     *
     * @param isEmpty    为 true 时记录集不含已有记录，只用于追加。
     * @param cursorType 游标类型。
     */
    public Recordset getRecordset(boolean isEmpty, CursorType cursorType) {
        // With isEmpty false the Recordset shares the live mRows list, so rows committed later
        // show up in it; with true it reads a fresh empty list, but update still writes into
        // mRows.
        return new Recordset(this, mFieldInfos, isEmpty ? new ArrayList<Row>() : mRows);
    }

    /**
     * 查询。结果字段只支持 "MAX(字段名)"：数据集非空时返回一条记录，各列为该字段的最大值；数据集为空时不返回记录。
     *
     * @param parameter 查询参数。
     * @throws IllegalArgumentException 结果字段不是 MAX(字段名) 或字段不存在时抛出。
     */
    public Recordset query(QueryParameter parameter) {
        FieldInfos resultInfos = new FieldInfos();
        Row result = new Row();
        for (String resultField : parameter.mResultFields) {
            Matcher matcher = MAX_FIELD.matcher(resultField.trim());
            // A non-matching expression and an unknown field name both end as -1; the field lookup
            // ignores case, and so does the row map read below.
            int index = matcher.matches() ? mFieldInfos.indexOf(matcher.group(1)) : -1;
            if (index == -1) {
                throw new IllegalArgumentException("Unsupported result field: " + resultField);
            }
            // The result column is named by the full expression, e.g. "MAX(Pop)", and takes the
            // source field's type.
            resultInfos.add(new FieldInfo(resultField, mFieldInfos.get(index).getType()));
            Object max = null;
            for (Row row : mRows) {
                Object value = row.mValues.get(matcher.group(1));
                // Values are compared as doubles parsed from toString, and the original object is
                // kept; e.g. rows 30, 70 and 50 keep 70. Null values are skipped, so a field with
                // no values gives null.
                if (value != null && (max == null
                        || Double.parseDouble(value.toString()) > Double.parseDouble(max.toString()))) {
                    max = value;
                }
            }
            result.mValues.put(resultField, max);
        }
        List<Row> rows = new ArrayList<Row>();
        // An empty dataset gives no row, so isEOF is true at once; a non-empty dataset whose rows
        // all lack the field still gives one row holding null.
        if (!mRows.isEmpty()) {
            rows.add(result);
        }
        return new Recordset(this, resultInfos, rows);
    }

    /**
     * 一条记录：字段值（字段名不区分大小写）和几何对象。
     */
    static class Row {
        /**
         * Case-insensitive keys let "pop" set and "POP" read the same value.
         */
        final Map<String, Object> mValues = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);
        Geometry mGeometry;
    }
}
