/*
 * Describes one field: name, caption, type, default text, maximum length and the required and
 * zero-length flags. FieldInfos stores copies made by copy, so later changes to the caller's
 * instance don't reach the stored one.
 */
package com.torrerio.data;

/**
 * 字段信息：名称、别名、类型、默认值、最大长度、是否必填、是否允许零长度。
 */
public class FieldInfo {

    private String mName;
    private String mCaption;
    private FieldType mType;
    /**
     * An empty default means none: Recordset.addNew skips null or empty defaults.
     */
    private String mDefaultValue = "";
    private int mMaxLength;
    private boolean mRequired;
    /**
     * Zero-length values count as allowed until this is turned off.
     */
    private boolean mZeroLengthAllowed = true;

    public FieldInfo() {
    }

    public FieldInfo(String name, FieldType type) {
        mName = name;
        // The caption starts out equal to the name.
        mCaption = name;
        mType = type;
    }

    /**
     * 复制该字段信息，供数据引擎保存自己的副本。
     */
    FieldInfo copy() {
        // Every member is copied one by one; they are strings, numbers, flags or the shared type
        // constant, so the copy shares no mutable state with this one.
        FieldInfo info = new FieldInfo(mName, mType);
        info.mCaption = mCaption;
        info.mDefaultValue = mDefaultValue;
        info.mMaxLength = mMaxLength;
        info.mRequired = mRequired;
        info.mZeroLengthAllowed = mZeroLengthAllowed;
        return info;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public void setCaption(String caption) {
        mCaption = caption;
    }

    public FieldType getType() {
        return mType;
    }

    public void setType(FieldType type) {
        mType = type;
    }

    public String getDefaultValue() {
        return mDefaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        mDefaultValue = defaultValue;
    }

    public void setMaxLength(int maxLength) {
        mMaxLength = maxLength;
    }

    public boolean isRequired() {
        return mRequired;
    }

    public void setRequired(boolean required) {
        mRequired = required;
    }

    public void setZeroLengthAllowed(boolean zeroLengthAllowed) {
        mZeroLengthAllowed = zeroLengthAllowed;
    }

    /**
     * 是否为系统字段（名称以 "Sm" 开头，不区分大小写）。
     */
    public boolean isSystemField() {
        // Only the first two characters are compared, ignoring case, so "SmID", "SMUSERID" and
        // "smFoo" count and "POP" doesn't; a name shorter than two characters gives false.
        return mName != null && mName.regionMatches(true, 0, "Sm", 0, 2);
    }
}
