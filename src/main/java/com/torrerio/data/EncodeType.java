/*
 * A single encoding constant, NONE, the default in DatasetVectorInfo.
 */
package com.torrerio.data;

/**
 * 数据集的压缩编码方式。
 */
public final class EncodeType extends Enum {

    public static final EncodeType NONE = new EncodeType("NONE");

    private EncodeType(String name) {
        super(name);
    }
}
