/*
 * Four dataset type constants, each named by its own field name, so Enum.parse can map a type name
 * such as "POINT" back to the same instance.
 */
package com.torrerio.data;

/**
 * 数据集类型。
 */
public final class DatasetType extends Enum {

    public static final DatasetType TABULAR = new DatasetType("TABULAR");
    public static final DatasetType POINT = new DatasetType("POINT");
    public static final DatasetType LINE = new DatasetType("LINE");
    public static final DatasetType REGION = new DatasetType("REGION");

    private DatasetType(String name) {
        super(name);
    }
}
