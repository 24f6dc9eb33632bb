/*
 * Keeps a datasource's datasets by exact name in insertion order and creates new ones from a
 * DatasetVectorInfo, each linked back to the owning Datasource.
 */
package com.torrerio.data;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 数据源中的数据集集合。
 */
public class Datasets {

    private final Datasource mDatasource;
    private final Map<String, DatasetVector> mDatasets = new LinkedHashMap<String, DatasetVector>();

    Datasets(Datasource datasource) {
        mDatasource = datasource;
    }

    public boolean contains(String name) {
        return mDatasets.containsKey(name);
    }

    /**
     * 取得指定名称的数据集，不存在时返回 null。
     */
    public DatasetVector get(String name) {
        return mDatasets.get(name);
    }

    /**
     * 根据创建信息创建数据集，新数据集带有系统字段 SmID 和 SmUserID。
     *
     * @param info 数据集创建信息。
     * @return 新数据集；同名数据集已存在时返回 null。
     */
    public DatasetVector create(DatasetVectorInfo info) {
        // Dataset names are matched case-sensitively, unlike field names; creating a second
        // "Cities" returns null and leaves the first one untouched.
        if (contains(info.mName)) {
            return null;
        }
        DatasetVector dataset = new DatasetVector(info.mName, info.mType, mDatasource);
        mDatasets.put(info.mName, dataset);
        return dataset;
    }
}
