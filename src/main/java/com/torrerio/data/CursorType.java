/*
 * Two named cursor constants, DYNAMIC and STATIC, whose names come back from toString through the
 * Enum base.
 */
package com.torrerio.data;

/**
 * 游标类型：动态（可编辑）或静态（只读）。
 */
public final class CursorType extends Enum {

    public static final CursorType DYNAMIC = new CursorType("DYNAMIC");
    public static final CursorType STATIC = new CursorType("STATIC");

    private CursorType(String name) {
        super(name);
    }
}
