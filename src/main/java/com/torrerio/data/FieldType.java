/*
 * Ten field type constants from BOOLEAN to WTEXT, each named by its own field name so Enum.parse
 * can map a server type name such as "DATETIME" back to the same instance; with a private
 * constructor each constant exists once, so comparing references is enough.
 */
package com.torrerio.data;

/**
 * 字段类型。
 */
public final class FieldType extends Enum {

    public static final FieldType BOOLEAN = new FieldType("BOOLEAN");
    public static final FieldType BYTE = new FieldType("BYTE");
    public static final FieldType INT16 = new FieldType("INT16");
    public static final FieldType INT32 = new FieldType("INT32");
    public static final FieldType INT64 = new FieldType("INT64");
    public static final FieldType SINGLE = new FieldType("SINGLE");
    public static final FieldType DOUBLE = new FieldType("DOUBLE");
    public static final FieldType DATETIME = new FieldType("DATETIME");
    public static final FieldType TEXT = new FieldType("TEXT");
    public static final FieldType WTEXT = new FieldType("WTEXT");

    private FieldType(String name) {
        super(name);
    }
}
