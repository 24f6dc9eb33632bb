/*
 * Owns a single Datasets collection created with this datasource as its owner.
 */
package com.torrerio.data;

/**
 * 本地数据源，数据保存在内存中。
 */
public class Datasource {

    private final Datasets mDatasets = new Datasets(this);

    public Datasets getDatasets() {
        return mDatasets;
    }
}
