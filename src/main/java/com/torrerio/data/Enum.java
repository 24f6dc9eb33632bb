/*
 * Base for the named-constant classes: each constant keeps its name for toString, and parse finds
 * a constant by reflecting on the public static field of that name.
 */
package com.torrerio.data;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * 类型常量类（数据集类型、字段类型等）的基类。常量的名称即发送给服务器的类型名。
 */
public abstract class Enum {

    private final String mName;

    protected Enum(String name) {
        mName = name;
    }

    /**
     * 根据名称取得指定类型的常量。
     *
     * @param type 常量所属的类型。
     * @param name 常量名称，例如 "POINT"。
     * @return 该名称的常量。
     * @throws IllegalArgumentException 该类型没有此名称的常量时抛出。
     */
    public static Enum parse(Class<? extends Enum> type, String name) {
        try {
            // getField sees only public fields, and the field's declared type must be exactly the
            // requested class; e.g. "CAD" on DatasetType finds no field and ends in the
            // IllegalArgumentException below.
            Field field = type.getField(name);
            if (Modifier.isStatic(field.getModifiers()) && field.getType() == type) {
                return (Enum) field.get(null);
            }
        } catch (NoSuchFieldException | IllegalAccessException e) {
            // 落到下面的异常
        }
        throw new IllegalArgumentException("No " + type.getSimpleName() + " named " + name);
    }

    @Override
    public String toString() {
        return mName;
    }
}
