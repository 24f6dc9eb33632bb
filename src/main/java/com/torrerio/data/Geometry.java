/*
 * Point, line or region shape read from server JSON: parallel x and y arrays hold the vertices and
 * mParts holds the vertex count of each part. The engine stores copies made by copy, and dispose
 * drops all the arrays.
 */
package com.torrerio.data;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 几何对象：点、线或面，由节点坐标和各部分的节点数组成。
 */
public class Geometry {

    String mType;
    double[] mXs;
    double[] mYs;
    int[] mParts;

    /**
     * 从服务器返回的几何对象 JSON（type、points、parts）读入几何对象。
     *
     * @param json 几何对象的 JSON 字符串。
     * @throws JSONException JSON 格式不正确时抛出。
     */
    public void fromJson(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        JSONArray points = object.getJSONArray("points");
        // parts is optional, while type and points are required and throw JSONException when
        // absent.
        JSONArray parts = object.optJSONArray("parts");
        mType = object.getString("type");
        mXs = new double[points.length()];
        mYs = new double[points.length()];
        // Each point must be an object with numeric x and y members.
        for (int i = 0; i < points.length(); i++) {
            mXs[i] = points.getJSONObject(i).getDouble("x");
            mYs[i] = points.getJSONObject(i).getDouble("y");
        }
        // 没有 parts 时，所有节点属于同一部分
        mParts = new int[parts == null ? 1 : parts.length()];
        // E.g. three points and no parts give mParts {3}; with parts [2, 1] the counts are taken
        // as given.
        for (int i = 0; i < mParts.length; i++) {
            mParts[i] = parts == null ? points.length() : parts.getInt(i);
        }
    }

    /**
     * 复制该几何对象，供数据引擎保存自己的副本。
     */
    Geometry copy() {
        Geometry geometry = new Geometry();
        geometry.mType = mType;
        // Arrays are cloned so changes to one instance don't reach the other; null arrays stay
        // null.
        geometry.mXs = mXs == null ? null : mXs.clone();
        geometry.mYs = mYs == null ? null : mYs.clone();
        geometry.mParts = mParts == null ? null : mParts.clone();
        return geometry;
    }

    /**
     * 释放该几何对象。
     */
    public void dispose() {
        mType = null;
        mXs = null;
        mYs = null;
        mParts = null;
    }
}
