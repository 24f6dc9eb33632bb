/*
 * Ordered list of field descriptions, each stored as a copy, with names kept unique ignoring case;
 * lookup is a linear scan.
 */
package com.torrerio.data;

import java.util.ArrayList;
import java.util.List;

/**
 * 字段信息集合。字段名不区分大小写。
 */
public class FieldInfos {

    private final List<FieldInfo> mFieldInfos = new ArrayList<FieldInfo>();

    /**
     * 添加字段信息的副本。
     *
     * @param fieldInfo 字段信息。
     * @return 新字段的索引；字段名已存在时返回 -1。
     */
    public int add(FieldInfo fieldInfo) {
        // The duplicate check ignores case, so "SMUSERID" is refused when "SmUserID" exists, and
        // the refused info isn't stored.
        if (indexOf(fieldInfo.getName()) != -1) {
            return -1;
        }
        mFieldInfos.add(fieldInfo.copy());
        // Index of the appended copy, e.g. 2 after the two system fields.
        return mFieldInfos.size() - 1;
    }

    public FieldInfo get(int index) {
        return mFieldInfos.get(index);
    }

    public int getCount() {
        return mFieldInfos.size();
    }

    /**
     * 查找字段的索引，不区分大小写。
     *
     * @param name 字段名。
     * @return 字段索引，不存在时返回 -1。
     */
    public int indexOf(String name) {
        for (int i = 0; i < mFieldInfos.size(); i++) {
            if (mFieldInfos.get(i).getName().equalsIgnoreCase(name)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * 复制该集合，供数据引擎交给调用者。
     */
    FieldInfos copy() {
        FieldInfos infos = new FieldInfos();
        for (FieldInfo info : mFieldInfos) {
            // Goes through add, so every entry is copied again and the order is kept.
            infos.add(info);
        }
        return infos;
    }

    /**
     * 释放该集合。
     */
    public void dispose() {
        mFieldInfos.clear();
    }
}
