/*
 * Carries the name, type and encoding that Datasets.create reads from the package-private fields;
 * encoding starts as NONE, and dispose nulls all three.
 */
package com.torrerio.data;

/**
 * 矢量数据集的创建信息：名称、类型和编码方式。
 */
public class DatasetVectorInfo {

    String mName;
    DatasetType mType;
    EncodeType mEncodeType = EncodeType.NONE;

    public void setName(String name) {
        mName = name;
    }

    public void setType(DatasetType type) {
        mType = type;
    }

    public void setEncodeType(EncodeType encodeType) {
        mEncodeType = encodeType;
    }

    /**
     * 释放该对象。
     */
    public void dispose() {
        mName = null;
        mType = null;
        mEncodeType = null;
    }
}
