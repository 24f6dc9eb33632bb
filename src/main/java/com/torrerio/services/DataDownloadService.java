/*
 * Fetches dataset fields and features from a remote data service over HTTP and either returns them
 * as an in-memory FeatureSet or writes them into a local datasource. The download methods run on
 * ThreadPool, read each field and each feature from its own URI, then post the resulting
 * FeatureSet or the exception to mHandle. downloadDataset and updateDataset check and set the
 * shared isDataServiceRunning flag, and either one is refused with a what 165 message while it is
 * set. Each of them creates or looks up the local dataset and its _Table companion, stores the
 * highest local ID in maxUserId, and pages through featureResults queries of 1000 features,
 * appending only features whose SMID exceeds that ID. Every request builds its own HttpClient
 * through createHttpClient.
 */
package com.torrerio.services;

import android.os.Message;
import android.util.Log;

import com.torrerio.data.CursorType;
import com.torrerio.data.DatasetType;
import com.torrerio.data.DatasetVector;
import com.torrerio.data.DatasetVectorInfo;
import com.torrerio.data.Datasource;
import com.torrerio.data.EncodeType;
import com.torrerio.data.FieldInfo;
import com.torrerio.data.FieldInfos;
import com.torrerio.data.FieldType;
import com.torrerio.data.Geometry;
import com.torrerio.data.PrjCoordSys;
import com.torrerio.data.PrjCoordSysType;
import com.torrerio.data.QueryParameter;
import com.torrerio.data.Recordset;

import java.net.URI;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 下载数据。该类包括下载数据集（SuperMap iServer 发布的数据源中的）的方法，即异步下载数据集数据的方法
 * {@link DataDownloadService#downloadDataset}，以及更新本地数据集的数据的方法
 * {@link DataDownloadService#updateDataset}。
 */
public class DataDownloadService extends ServiceBase {

    // 本地已有要素的最大 SmUserID（或属性表的最大 SmInnerFeatureID），只追加 SMID 大于该值的要素
    private int maxUserId = -1;

    /**
     * 使用数据服务的网络地址作为参数来初始化该类的一个实例。
     *
     * @param urlString  数据服务地址。 形如：
     *                   http://localhost:8090/iserver
     */
    public DataDownloadService(String urlString) {
        super(urlString);
    }

    /**
     * 根据数据集完整URL，下载远程数据集，所有数据。
     *
     * @param fullUrl 远程数据集对应的完整URL，形如：
     *                http://localhost:8090/iserver/services/data-jingjin/rest/data/datasources
     *                /LRJX_BG/datasets/bou2_4p
     */
    public void downloadAll(String fullUrl) {
        // Forwards 0 and -1 as the range bounds; they reach the fields.json and features.json
        // query strings unchanged, and the result arrives asynchronously through mHandle like any
        // other download call.
        download(fullUrl, 0, -1);
    }

    /**
     * 根据数据源名称以及数据集名称，下载远程数据集，所有数据。
     *
     * @param serviceName    服务名称。
     * @param datasourceName 数据源名称。
     * @param datasetName    数据集名称。
     */
    public void downloadAll(String serviceName, String datasourceName, String datasetName) {
        // Same as the full-URL form with 0 and -1 as bounds, after the URL is assembled from the
        // three names.
        download(serviceName, datasourceName, datasetName, 0, -1);
    }

    /**
     * 根据服务名称，数据源名称，数据集名称，下载远程数据集中指定范围的Feature。
     *
     * @param serviceName    服务名称。
     * @param datasourceName 数据源名称。
     * @param datasetName    数据集名称。
     * @param fromIndex      指定数据集数据范围的起始索引。
     * @param toIndex        指定数据集数据范围的终止索引。
     */
    public void download(String serviceName, String datasourceName, String datasetName, int fromIndex,
                         int toIndex) {
        // All three names are checked before any URL is built, so a null name fails at once on the
        // calling thread instead of being written into the URL.
        if (serviceName == null || datasourceName == null || datasetName == null) {
            throw new NullPointerException(" One or more params are null.");
        }
        String fullUrl = mUrl + "/services/" + serviceName + "/data/datasources/" + datasourceName + "/datasets/"
                + datasetName;
        download(fullUrl, fromIndex, toIndex);
    }

    /**
     * 根据数据集完整URL信息，下载远程数据集中指定范围的Feature。
     *
     * @param fullUrl   数据集完整地址。
     * @param fromIndex 指定数据集数据范围的起始索引。
     * @param toIndex   指定数据集数据范围的终止索引。
     */
    public void download(final String fullUrl, final int fromIndex, final int toIndex) {
        // Null is rejected here, on the caller's thread; every later failure is reported only
        // through a what 163 message.
        if (fullUrl == null) {
            throw new NullPointerException(" The fullUrl is null.");
        }
        // The work runs on ThreadPool, so this method returns before any request is made, and
        // results reach the caller only through mHandle.
        Runnable run = new Runnable() {

            @Override
            public void run() {
                // Each download uses its own client with a 25 second connect timeout and a 60
                // second read timeout; one HttpGet serves both requests by swapping its URI.
                BasicHttpParams httpParameters = new BasicHttpParams();
                HttpConnectionParams.setConnectionTimeout(httpParameters, 25000);
                HttpConnectionParams.setSoTimeout(httpParameters, 60000);
                HttpClient httpclient = createHttpClient(httpParameters);
                HttpGet get = new HttpGet();
                // FI is the field list held by fs; every field is added to it before any feature
                // is converted, since convertFeature reads values by the position of each
                // FieldInfo in it.
                FieldInfos fieldInfos = new FieldInfos();
                FeatureSet fs = new FeatureSet(fieldInfos);
                FieldInfos FI = fs.getFieldInfos();

                try {
                    // 取得数据集字段信息
                    URI url = new URI(fullUrl + "/fields.json?fromIndex=" + fromIndex + "&toIndex="
                            + toIndex);
                    // The field list is requested with the caller's range, for example
                    // .../cities/fields.json?fromIndex=0&toIndex=-1 when called from downloadAll.
                    get.setURI(url);
                    HttpResponse responseDatasetFields = httpclient.execute(get);
                    HttpEntity entity = responseDatasetFields.getEntity();
                    String data = EntityUtils.toString(entity, "UTF-8");
                    JSONObject allFieldInfo = new JSONObject(data);
                    // 字段信息数组
                    JSONArray childUrlList = allFieldInfo.getJSONArray("childUriList");
                    // childUriList holds one URI per field, and each is fetched with its own
                    // request, so a dataset with 12 fields costs 12 extra round trips.
                    int fieldCount = childUrlList.length();
                    for (int i = 0; i < fieldCount; i++) {
                        if (childUrlList.get(i) != null) {
                            String fieldsUrl = childUrlList.get(i).toString();
                            // 获取字段信息
                            FieldInfo fieldInfo = fetchFieldInfo(fieldsUrl);
                            FI.add(fieldInfo);
                        }
                    }
                    // 取得数据集Features
                    url = new URI(fullUrl + "/features.json?fromIndex=" + fromIndex + "&toIndex="
                            + toIndex);
                    get.setURI(url);
                    HttpResponse responseFeatureResults = httpclient.execute(get);
                    entity = responseFeatureResults.getEntity();
                    data = EntityUtils.toString(entity, "UTF-8");
                    JSONObject jsonObject = new JSONObject(data);

                    // Features are listed the same way as fields: childUriList gives one URI per
                    // feature and fetchFeature requests each in turn, so the request count grows
                    // with the number of features in the range.
                    JSONArray childUrlArray = jsonObject.getJSONArray("childUriList");
                    for (int i = 0; i < childUrlArray.length(); i++) {
                        if (childUrlArray.get(i) != null) {
                            String uri = childUrlArray.get(i).toString();
                            // 获取要素信息
                            Feature feature = fetchFeature(uri);
                            // convertFeature pairs the raw strings with the FieldInfo at the same
                            // index, so this relies on the server listing fieldValues in the same
                            // order as the fields from fields.json.
                            fs.addItem(convertFeature(feature, FI));
                        }
                    }
                    // Message 164 carries no object and is queued before message 162, which
                    // carries the finished FeatureSet, so a handler sees them in that order.
                    mHandle.obtainMessage(164).sendToTarget();
                    Message msg = mHandle.obtainMessage(162);
                    msg.obj = fs;
                    mHandle.sendMessage(msg);
                    // The runnable removes itself from ThreadPool on both the success and the
                    // failure path.
                    ThreadPool.getInstance().remove(this);
                } catch (Exception e) {
                    // Any failure, whether network, URI syntax, JSON parsing or a number that
                    // fails to parse in convertFeature, ends the whole download; features already
                    // converted are dropped and only the exception is sent.
                    Message msg = mHandle.obtainMessage(163);
                    msg.obj = e;
                    mHandle.sendMessage(msg);
                    ThreadPool.getInstance().remove(this);
                }
            }
        };
        ThreadPool.getInstance().execute(run);
    }

    /**
     * 提交查询(featureResults.json)请求，获取Feature，最多尝试5次。
     *
     * @param urlString       服务地址。
     * @param datasourceName  数据源名称。
     * @param datasetName     数据集名称。
     * @param startIndex      开始索引。
     * @param endIndex        结束索引。
     * @return List<Feature> 返回Feature集合，5次均失败时返回null。
     */
    List<Feature> fetchFeatures(String urlString, String datasourceName, String datasetName,
                                int startIndex, int endIndex) throws Exception {
        // Calls queryFeatures up to five times and stops at the first non-null list. Only an
        // unparseable response body yields null and leads to another attempt; an exception from
        // the request or from reading the features array leaves this method at once without a
        // retry.
        List<Feature> features = null;
        for (int i = 0; i < 5; i++) {
            List<Feature> featureList = queryFeatures(urlString, datasourceName, datasetName, startIndex, endIndex);
            if (featureList != null) {
                features = featureList;
                break;
            }
        }
        // Null after five unparseable responses; downloadFeatureSet treats that as a failed page.
        return features;
    }

    /**
     * 设置查询条件，提交查询(featureResults.json)请求，获取Feature，存放到List集合。
     *
     * @param urlString       服务地址。
     * @param datasourceName  数据源名称。
     * @param datasetName     数据集名称。
     * @param startIndex      开始索引。
     * @param endIndex        结束索引。
     * @return List<Feature> 返回Feature集合，响应无法解析时返回null。
     */
    List<Feature> queryFeatures(String urlString, String datasourceName, String datasetName,
                                int startIndex, int endIndex) throws Exception {
        BasicHttpParams param = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(param, 25000);
        HttpConnectionParams.setSoTimeout(param, 60000);
        HttpClient httpClient = createHttpClient(param);

        HttpPost httpPost = new HttpPost();

        URI uri = new URI(urlString + "/featureResults.rjson?returnContent=true");
        httpPost.setURI(uri);

        JSONObject object = new JSONObject();
        JSONArray datasetNames = new JSONArray();
        // The dataset is named as datasource:dataset, for example World:cities, both in
        // datasetNames and in the query parameter's name list.
        datasetNames.put(datasourceName + ":" + datasetName);
        object.put("datasetNames", datasetNames);
        object.put("getFeatureMode", "SQL");
        JSONObject queryParameter = new JSONObject();
        // Both bounds are exclusive. For startIndex 1000 and endIndex 2001 the filter reads SMID
        // >1000 and SMID <2001, selecting SMID 1001 through 2000.
        queryParameter.put("attributeFilter", "SMID >" + startIndex + " and SMID <" + endIndex);
        JSONArray names = new JSONArray();
        names.put(datasourceName + ":" + datasetName);
        queryParameter.put("name", names);
        object.put("queryParameter", queryParameter);
        // hasGeometry asks for geometry with each feature so that parseFeature can rebuild it.
        object.put("hasGeometry", true);
        HttpEntity postBody = new StringEntity(object.toString(), "UTF-8");
        // The body is the JSON text encoded as UTF-8, and the Content-Type header states that
        // charset.
        httpPost.addHeader("Content-Type", "application/json;charset=utf-8");
        httpPost.setEntity(postBody);

        // 获取响应
        HttpResponse response = httpClient.execute(httpPost);
        HttpEntity entity = response.getEntity();
        String entityString = EntityUtils.toString(entity);
        JSONObject result;
        // A body that is not a JSON object returns null instead of throwing, which is the only
        // case fetchFeatures retries.
        try {
            result = new JSONObject(entityString);
        } catch (JSONException e) {
            return null;
        }
        // getJSONArray throws JSONException when the response has no features array, and that
        // exception reaches the caller.
        JSONArray features = result.getJSONArray("features");
        List<Feature> featureList = new ArrayList<Feature>();
        for (int i = 0; i < features.length(); i++) {
            JSONObject featureObject = features.getJSONObject(i);
            Feature feature = parseFeature(featureObject);
            featureList.add(feature);
        }
        return featureList;
    }

    /**
     * 解析JSONObject对象中的Feature属性。
     *
     * @param object JSONObject对象。
     * @return JSONObject对象包含的Feature值。
     */
    Feature parseFeature(JSONObject object) throws JSONException {

        // Reads the same fieldNames, fieldValues and geometry layout that fetchFeature reads from
        // a single-feature response, here taken from one element of a query result.
        JSONArray fieldNamesArray = object.getJSONArray("fieldNames");
        String[] fieldNames = new String[fieldNamesArray.length()];
        for (int j = 0; j < fieldNamesArray.length(); j++) {
            if (fieldNamesArray.get(j) != null) {
                fieldNames[j] = fieldNamesArray.get(j).toString();
            }
        }
        // 字段值数组
        JSONArray fieldValuesArray = object.getJSONArray("fieldValues");
        String[] fieldValues = new String[fieldValuesArray.length()];
        for (int j = 0; j < fieldValuesArray.length(); j++) {
            // For a JSON null, org.json's get returns JSONObject.NULL, whose text is the four
            // letters null; convertFeature leaves that text unconverted and appendFeatures skips
            // it for fields that are not required.
            if (fieldValuesArray.get(j) != null) {
                fieldValues[j] = fieldValuesArray.get(j).toString();
            }
        }

        Geometry geo = null;
        // getJSONObject throws JSONException if the object has no geometry member, so every
        // feature in a query result has to carry one.
        JSONObject geo_obj = object.getJSONObject("geometry");
        if (geo_obj != null) {
            if (geo_obj.has("type")) {
                String geo_type = geo_obj.getString("type");
                // When there is no type, or createGeoByType returns null for it, the feature is
                // built with a null geometry.
                geo = createGeoByType(geo_type);
            }
        }
        if (geo != null) {
            // fromJson receives the whole geometry object, type member included.
            geo.fromJson(geo_obj.toString());
        }
        Feature feature = new Feature(fieldNames, fieldValues, geo);
        return feature;
    }

    /**
     * 根据要素URL地址，向服务器提交获取要素的请求，获取要素。
     *
     * @param uri 要素的URL地址。例如：
     *            http://localhost:8090/iserver/services/data-world/rest/data/datasources/World/datasets/cities/features/SMID_1
     * @return Feature
     */
    private Feature fetchFeature(String uri) throws Exception {
        BasicHttpParams param = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(param, 25000);
        HttpConnectionParams.setSoTimeout(param, 60000);
        HttpClient httpClient = createHttpClient(param);

        HttpPost post = new HttpPost();
        // The HTTP method is POST while the query string carries _method=GET, for example
        // .../features/SMID_1.json?_method=GET.
        URI u = new URI(uri + ".json?_method=GET");// 对应的RequestURI
        post.setURI(u);
        HttpResponse response = httpClient.execute(post);
        HttpEntity entity = response.getEntity();
        String s = EntityUtils.toString(entity, "UTF-8");
        JSONObject json = new JSONObject(s);
        // 字段名字数组
        JSONArray fieldNamesArray = json.getJSONArray("fieldNames");
        String[] fieldNames = new String[fieldNamesArray.length()];
        for (int j = 0; j < fieldNamesArray.length(); j++) {
            if (fieldNamesArray.get(j) != null) {
                fieldNames[j] = fieldNamesArray.get(j).toString();
            }
        }
        // 字段值数组
        JSONArray fieldValuesArray = json.getJSONArray("fieldValues");
        String[] fieldValues = new String[fieldValuesArray.length()];
        for (int j = 0; j < fieldValuesArray.length(); j++) {
            if (fieldValuesArray.get(j) != null) {
                fieldValues[j] = fieldValuesArray.get(j).toString();
            }
        }

        Geometry geo = null;
        // As in parseFeature, a response without a geometry member throws JSONException here,
        // which ends the whole download in download(String, int, int).
        JSONObject geo_obj = json.getJSONObject("geometry");
        if (geo_obj != null) {
            if (geo_obj.has("type")) {
                String geo_type = geo_obj.getString("type");
                geo = createGeoByType(geo_type);
                // The geometry is built only when the JSON carries a "type" that createGeoByType
                // maps to a geometry. Otherwise the feature is built with a null geometry.
                if (geo != null) {
                    geo.fromJson(geo_obj.toString());
                }
            }
        }

        Feature feature = new Feature(fieldNames, fieldValues, geo);
        return feature;
    }

    /**
     * 根据字段URL地址，向服务器提交获取字段的请求，获取字段。
     *
     * @param uri
     *            字段的URL地址。例如：
     *            http://localhost:8090/iserver/services/data-world/rest/data/datasources/World/datasets/cities/fields/cityname
     * @return FieldInfo
     */
    private FieldInfo fetchFieldInfo(String uri) throws Exception {

        BasicHttpParams param = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(param, 25000);
        HttpConnectionParams.setSoTimeout(param, 60000);
        HttpClient httpClient = createHttpClient(param);

        HttpPost post = new HttpPost();
        FieldInfo fieldInfo = new FieldInfo();

        // Field details come from the field's own URI with .json?_method=GET appended, sent as
        // POST like in fetchFeature.
        URI u = new URI(uri + ".json?_method=GET");
        post.setURI(u);

        HttpResponse response = httpClient.execute(post);
        HttpEntity entity = response.getEntity();
        String data = EntityUtils.toString(entity, "UTF-8");
        // 字段信息
        JSONObject json = new JSONObject(data);
        // name, isRequired, caption, isZeroLengthAllowed, type and defaultValue are read with
        // throwing getters, so a field description missing any of them fails the download;
        // maxLength is read only for non-TEXT types.
        JSONObject field = json.getJSONObject("fieldInfo");

        fieldInfo.setName(field.getString("name"));
        fieldInfo.setRequired(field.getBoolean("isRequired"));
        fieldInfo.setCaption(field.getString("caption"));
        fieldInfo.setZeroLengthAllowed(field.getBoolean("isZeroLengthAllowed"));
        // 设置字段类型
        String typeName = field.getString("type");
        // The server's type text decides the FieldType, which later selects the conversion in
        // convertFeature and the maxLength rule below.
        FieldType fieldType = (FieldType) FieldType.parse(FieldType.class, typeName);
        fieldInfo.setType(fieldType);

        String defaultValue = field.getString("defaultValue");
        // A required field with an empty server default is given one: 0 for INT16, INT32 and
        // INT64, the four-letter text null for TEXT, and for any other type no default is set, so
        // the FieldInfo keeps the one it was created with.
        if (fieldInfo.isRequired() && defaultValue.isEmpty()) {
            if (fieldInfo.getType() == FieldType.INT16 || fieldInfo.getType() == FieldType.INT32
                    || fieldInfo.getType() == FieldType.INT64) {

                fieldInfo.setDefaultValue("0");

            } else if (fieldInfo.getType() == FieldType.TEXT) {
                defaultValue = "null";
                fieldInfo.setDefaultValue(defaultValue);
            }
        } else {
            // Fields that are not required, and required ones whose default is not empty, take the
            // server's default as is, including an empty string.
            defaultValue = field.getString("defaultValue");
            fieldInfo.setDefaultValue(defaultValue);
        }
        // TEXT fields always get a maximum length of 255, whatever the server reports; any other
        // type, WTEXT included, takes the server's maxLength.
        if (fieldInfo.getType() == FieldType.TEXT) {
            fieldInfo.setMaxLength(255);
        } else {
            int maxLength = field.getInt("maxLength");
            fieldInfo.setMaxLength(maxLength);
        }
        return fieldInfo;
    }

    /**
     * 将网络请求获取到的Feature转换为FeatureSet中的FeatureItem
     *
     * @param feature
     *            从服务器获取到的Feature信息
     * @param fieldInfos
     *            Feature对应的字段信息
     * @return 转换后的FeatureItem
     */
    private FeatureSet.FeatureItem convertFeature(Feature feature, FieldInfos fieldInfos) {
        // Returns null when either argument is null; downloadFeatureSet calls it only with a
        // non-null feature, while download(String, int, int) passes fetchFeature's result
        // directly.
        if (feature != null && fieldInfos != null) {
            // Date text must follow year/month/day hour:minute:second with slashes; a new
            // formatter is created on each call, so pool threads never share one.
            SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            FeatureSet.FeatureItem item = new FeatureSet.FeatureItem();
            // 取得Feature字段值
            String[] fieldVal = feature.getFieldValues();
            Object value = null;
            // Values are paired with fields by position: fieldInfos entry k takes fieldVal[k], so
            // the server's fieldValues must have at least getCount() entries in the same order as
            // the field list.
            for (int k = 0; k < fieldInfos.getCount(); k++) {
                // 取得字段信息
                FieldInfo fi = fieldInfos.get(k);
                FieldType type = fi.getType();
                value = fieldVal[k];
                // Empty strings and a literal "null" or "NULL" are stored as they are, without
                // conversion. For other values a text that does not parse as a number throws
                // NumberFormatException from the valueOf calls.
                if (!value.toString().equals("") && !value.toString().equals("null")
                        && !value.toString().equals("NULL")) {
                    // Example: for an INT32 field the text 42 becomes Integer 42; for an INT16
                    // field the text 40000 throws NumberFormatException, as it is out of Short's
                    // range.
                    if (type.equals(FieldType.INT16)) {
                        value = Short.valueOf(value.toString());
                    } else if (type.equals(FieldType.INT32)) {
                        value = Integer.valueOf(value.toString());
                    } else if (type.equals(FieldType.INT64)) {
                        value = Long.valueOf(value.toString());
                    } else if (type.equals(FieldType.SINGLE)) {
                        value = Float.valueOf(value.toString());
                    } else if (type.equals(FieldType.DOUBLE)) {
                        value = Double.valueOf(value.toString());
                    } else if (type.equals(FieldType.DATETIME)) {
                        try {
                            // A date that does not match the pattern is logged and the raw text is
                            // stored instead of a Date.
                            value = format.parse(value.toString());
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    } else if (type.equals(FieldType.TEXT) || type.equals(FieldType.WTEXT)) {
                        value = value.toString();
                    } else if (type.equals(FieldType.BYTE)) {
                        value = Byte.valueOf(value.toString());
                    } else if (type.equals(FieldType.BOOLEAN)) {
                        // Boolean.valueOf yields true only for the text true, in any letter case,
                        // so 1 or yes become false.
                        value = Boolean.valueOf(value.toString());
                    }
                }
                // Field types not listed above keep the server's text unchanged; each value is
                // stored keyed by its FieldInfo.
                item.put(fi, value);
            }
            // 设置Feature 几何对象
            item.setGeometry(feature.getGeometry());
            return item;
        } else {
            return null;
        }
    }

    /**
     * 下载指定远程数据集到本地数据源，<b>异步</b>进行。 如果发生错误，会通过Message通知调用进程，
     * 并在运行错误中给出错误信息。
     *
     * @param urlDataset 要下载的SuperMap iServer 发布的数据源中的数据集URL
     * @param datasource 要下载的本地数据源。
     */
    public void downloadDataset(final String urlDataset, final Datasource datasource) {
        // isDataServiceRunning is shared with updateDataset, so a download is refused while either
        // operation runs; the refusal is a what 165 message with a text, not an exception.
        if (isDataServiceRunning) {
            Message mes = new Message();
            mes.what = 165;
            mes.obj = "正在下载数据集，下载结束后可以更新数据集";
            mHandle.sendMessage(mes);
        } else {
            // The flag is set on the calling thread before the task is queued, so a second call
            // made right after this one already sees it.
            isDataServiceRunning = true;
            Runnable run = new Runnable() {
                @Override
                public void run() {
                    // downloadDatasetFromServer reports its failures in the returned message
                    // instead of throwing, so the flag is cleared and a message is sent on both
                    // outcomes.
                    Message message = downloadDatasetFromServer(urlDataset, datasource);
                    // The flag is cleared before the result is sent, so a request made on the
                    // result is not refused.
                    isDataServiceRunning = false;
                    mHandle.sendMessage(message);
                    ThreadPool.getInstance().remove(this);
                }
            };
            ThreadPool.getInstance().execute(run);
        }
    }

    /**
     * 更新要素类型的地图服务数据集。更新后，增加新要素，而对本地几何图形进行的任何更改（例如删除或编辑）都不会受到影响。
     *
     * @param urlDataset 待更新本地数据集对应的地图服务数据集URL
     * @param locDataset 待更新的本地数据集
     */
    public void updateDataset(final String urlDataset, final DatasetVector locDataset) {
        // Uses the same flag as downloadDataset, so an update is refused while a download or
        // another update is running.
        if (isDataServiceRunning) {
            Message mes = new Message();
            mes.what = 165;
            mes.obj = "正在下载或更新数据集，请在结束后再次更新";
            mHandle.sendMessage(mes);
        } else {
            isDataServiceRunning = true;
            Runnable run = new Runnable() {
                @Override
                public void run() {
                    // The whole update, including both page loops in downloadFeatureSet, runs on
                    // this pool thread.
                    Message message = updateDatasetFromServer(urlDataset, locDataset);
                    isDataServiceRunning = false;
                    mHandle.sendMessage(message);
                    ThreadPool.getInstance().remove(this);
                }
            };
            ThreadPool.getInstance().execute(run);
        }
    }

    /**
     * 下载地图服务数据集到本地数据源，并封装为Message。
     *
     * @param urlDataset 地图服务数据集URL。
     * @param datasource 本地数据源。
     */
    protected Message downloadDatasetFromServer(String urlDataset, Datasource datasource) {

        // Helpers receive this message and may write what and obj into it; when a step returns
        // false the method returns it with no further change.
        Message message = new Message();

        if (urlDataset != null && datasource != null) {
            try {
                // If the remote dataset is not found, nothing else happens and the message is
                // returned as that check left it.
                if (isUrlDatasetExisted(urlDataset, message)) {
                    ServiceBase.NamesInUrl nameInUrl = new ServiceBase.NamesInUrl(urlDataset);
                    String datasetName = nameInUrl.getDatasetName();
                    // Each spatial dataset is paired with a tabular dataset named after it with
                    // the suffix _Table, for example cities and cities_Table, both on the server
                    // and locally.
                    String srcTBName = datasetName + "_Table";

                    // 判断地图服务是否已经发布有属性表
                    boolean isExisted = isUrlDatasetExisted(urlDataset + "_Table", message);
                    // When the server has no _Table dataset yet, one is created in the remote
                    // datasource before anything is written locally.
                    if (!isExisted) {
                        String sourceUrl = nameInUrl.getDatasourceUrl();
                        addDatasetOnServer(sourceUrl, srcTBName, DatasetType.TABULAR, message);
                    }

                    // createLocalDataset returns false when cities_Table or cities already exists
                    // locally, so this path downloads only into a datasource that lacks both;
                    // existing data goes through updateDataset.
                    boolean isCreated = createLocalDataset(urlDataset, datasource, message);
                    if (!isCreated) {
                        return message;
                    }
                    // 取数据集最大的SMUSERID
                    DatasetVector locDataset = datasource.getDatasets().get(
                            datasetName);
                    QueryParameter qp = new QueryParameter();
                    // The maximum SmUserID bounds what appendFeatures writes: only remote features
                    // with a larger SMID are appended.
                    qp.setResultFields(new String[]{"MAX(SmUserID)"});
                    qp.setCursorType(CursorType.STATIC);
                    qp.setHasGeometry(false);
                    Recordset recordset = locDataset.query(qp);
                    // On an empty result maxUserId stays -1, so all remote features are appended.
                    maxUserId = -1;
                    if (!recordset.isEOF()) {
                        // The aggregate column is read back by the same MAX(SmUserID) text that
                        // was set as the result field.
                        maxUserId = recordset.getInt32("MAX(SmUserID)");
                    }
                    recordset.dispose();
                    qp.dispose();

                    // 向本地数据集插入要素
                    boolean isUpdate = downloadFeatureSet(urlDataset, locDataset, message, true);
                    if (!isUpdate) {
                        return message;
                    }
                    // A new message from mHandle replaces the working one, so success is reported
                    // as what 165 with a text, the same code used for the busy notice.
                    message = mHandle.obtainMessage(165);
                    message.obj = "Download Dataset successfully.";

                }

            } catch (Exception e) {
                e.printStackTrace();
                // The working message is reused, so a failure sets what 163 and the exception as
                // obj, overwriting anything helpers wrote.
                message.what = 163;
                message.obj = e;
            }

        } else {
            message.what = 163;
            message.obj = "IllegalArguments : urlDataset or datasource are null, when downloading dataset";
        }

        return message;
    }

    /**
     * 获取地图服务数据集，更新本地数据集，并封装为Message。
     *
     * @param urlDataset 地图服务数据集URL。
     * @param locDataset 本地数据集。
     */
    protected Message updateDatasetFromServer(String urlDataset, DatasetVector locDataset) {
        // Runs in two phases: features of the spatial dataset, then rows of its _Table companion,
        // each filtered by its own maximum local ID.
        Message message = new Message();
        if (urlDataset != null && locDataset != null) {
            try {
                // 获取地图服务数据集，判断数据集是否存在。
                boolean isExisted = isUrlDatasetExisted(urlDataset, message);
                if (!isExisted) {
                    return message;
                }
                // 数据集存在，下载数据集对象信息。
                JSONObject s = downloadJSONObject(urlDataset, "GET", message, null);
                JSONObject jsonObject = s.getJSONObject("datasetInfo");
                String typeName = jsonObject.getString("type");
                DatasetType type = getDatasetType(typeName);

                // 判断地图服务数据集和本地数据集类型是否相同。
                if (!locDataset.getType().equals(type)) {
                    message.what = 163;
                    message.obj = "Local dataset's type doesn't match with that of which dataset is on server."; //$NON-NLS-1$
                    return message;
                }

                ServiceBase.NamesInUrl nameInUrl = new ServiceBase.NamesInUrl(urlDataset);
                String datasetName = nameInUrl.getDatasetName();
                String srcTBName = datasetName + "_Table";

                // 判断地图服务是否已经发布有属性表
                isExisted = isUrlDatasetExisted(urlDataset + "_Table", message);
                if (!isExisted) {
                    String sourceUrl = nameInUrl.getDatasourceUrl();
                    addDatasetOnServer(sourceUrl, srcTBName, DatasetType.TABULAR, message);
                }

                // 判断或创建地图服务相应的属性表在本地的映射。
                DatasetVectorInfo tblInfo = new DatasetVectorInfo();
                tblInfo.setName(locDataset.getName() + "_Table");
                tblInfo.setEncodeType(EncodeType.NONE);
                tblInfo.setType(DatasetType.TABULAR);
                // The local _Table dataset is looked up first and created only when missing, with
                // an INT32 SMInnerFeatureID field that defaults to 0.
                DatasetVector locDatasetTable = locDataset.getDatasource().getDatasets()
                        .get(locDataset.getName() + "_Table");
                if (locDatasetTable == null) {
                    locDatasetTable = locDataset.getDatasource().getDatasets()
                            .create(tblInfo);
                    FieldInfo fieldInfo = new FieldInfo("SMInnerFeatureID", FieldType.INT32);
                    fieldInfo.setDefaultValue("0");
                    locDatasetTable.getFieldInfos().add(fieldInfo);
                }

                // tblInfo is needed only for create and is disposed right after, whether or not it
                // was used.
                tblInfo.dispose();
                QueryParameter qp = new QueryParameter();

                // 取数据集最大的SMUSERID
                qp.setResultFields(new String[]{"MAX(SmUserID)"});
                qp.setCursorType(CursorType.STATIC);
                qp.setHasGeometry(false);
                Recordset recordset = locDataset.query(qp);
                // maxUserId takes the dataset's maximum SmUserID when the query returns a row.
                if (!recordset.isEOF()) {
                    maxUserId = recordset.getInt32("MAX(SmUserID)");
                }
                recordset.dispose();

                // 取属性表最大的SMUSERID（和数据集的取最大值）
                Recordset recordTable = locDatasetTable.query(qp);
                if (!recordTable.isEOF()) {
                    int maxFromTable = recordTable.getInt32("MAX(SmUserID)");
                    // The larger of the two maxima wins; for example 120 in the dataset and 150 in
                    // the table give 150, so only remote features with SMID above 150 are appended
                    // to the dataset.
                    maxUserId = maxUserId > maxFromTable ? maxUserId : maxFromTable;
                }
                recordTable.dispose();

                // 下载数据集
                boolean isFeatureDownloaded = downloadFeatureSet(urlDataset, locDataset, message,
                        true);
                // If the spatial phase fails, the table phase is skipped and qp is disposed before
                // the message filled by downloadFeatureSet is returned.
                if (!isFeatureDownloaded) {
                    qp.dispose();
                    return message;
                }
                qp.setResultFields(new String[]{"MAX(SmInnerFeatureID)"});
                qp.setCursorType(CursorType.STATIC);
                qp.setHasGeometry(false);

                // 取属性表最大的SmInnerFeatureID。
                recordTable = locDatasetTable.query(qp);
                // maxUserId is reset before the table query, so an empty table yields -1 and every
                // remote table row is appended.
                maxUserId = -1;
                if (!recordTable.isEOF()) {
                    maxUserId = recordTable.getInt32("MAX(SmInnerFeatureID)");
                }
                recordTable.dispose();
                qp.dispose();

                // 下载属性表
                isFeatureDownloaded = downloadFeatureSet(urlDataset + "_Table", locDatasetTable,
                        message, false);
                if (!isFeatureDownloaded) {
                    return message;
                }
                message = mHandle.obtainMessage(165);
                message.obj = "Update Dataset successfully.";

            } catch (Exception e) {
                e.printStackTrace();
                message.what = 163;
                message.obj = e;
            }

        } else {
            message.what = 163;
            message.obj = "IllegalArguments: urlDataset or locDataset are null, when updeating dataset";
        }
        return message;
    }

    /**
     * 根据地图服务数据集信息，创建本地数据集。
     *
     * @param urlDataset 地图服务数据集URL。
     * @param datasource 创建本地数据集所在的本地数据源。
     * @param message    返回消息。
     */
    protected boolean createLocalDataset(String urlDataset, Datasource datasource, Message message) throws Exception {
        if (datasource != null && urlDataset != null) {
            ServiceBase.NamesInUrl nameInUrl = new ServiceBase.NamesInUrl(urlDataset);
            String datasetName = nameInUrl.getDatasetName();
            // d102_c_Table
            String tableName = datasetName + "_Table";

            DatasetVectorInfo tblInfo = new DatasetVectorInfo();
            tblInfo.setName(tableName);
            tblInfo.setEncodeType(EncodeType.NONE);
            tblInfo.setType(DatasetType.TABULAR);

            // 判断本地数据源是否已经存在数据集 ： d102_c_Table
            if (datasource.getDatasets().contains(tableName)) {
                message.what = 163;
                message.obj = "The dataset named " + tableName
                        + " already exists in local Datasource"; //$NON-NLS-1$
                tblInfo.dispose();
                return false;
            }

            // 获取地图服务数据集对象信息
            JSONObject s = downloadJSONObject(urlDataset, "GET", message, null);
            JSONObject jsonObjectNew = s.getJSONObject("datasetInfo");
            String typeName = jsonObjectNew.getString("type");
            String description = jsonObjectNew.getString("description");
            DatasetType type = getDatasetType(typeName); // 获取数据集类型
            JSONObject coordSys = jsonObjectNew.getJSONObject("prjCoordSys");
            String prjCoordSysType = coordSys.getString("type");
            PrjCoordSysType prjType = (PrjCoordSysType) PrjCoordSysType.parse(
                    PrjCoordSysType.class, prjCoordSysType);
            // Only the projection type is carried over; no other member of prjCoordSys is read.
            PrjCoordSys prjCoordSys = new PrjCoordSys(prjType);

            // 创建本地数据源空间数据集
            DatasetVectorInfo datasetInfo = new DatasetVectorInfo();
            datasetInfo.setName(datasetName);
            datasetInfo.setType(type);
            datasetInfo.setEncodeType(EncodeType.NONE);

            // 判断数据源中是否有同名的数据集，如果有则不在建立 //
            if (datasource.getDatasets().contains(datasetName)) {
                message.what = 163;
                message.obj = "The dataset named " + datasetName
                        + " already exists in local Datasource"; //$NON-NLS-1$
                tblInfo.dispose();
                datasetInfo.dispose();
                return false;
            }
            // The table is created first, then the spatial dataset; the two checks above ensure
            // that both names are still free at this point.
            DatasetVector locDatasetTable = datasource.getDatasets().create(tblInfo);
            FieldInfo fieldInfo = new FieldInfo("SmInnerFeatureID", FieldType.INT32);
            fieldInfo.setDefaultValue("0");
            // appendFeatures stores each remote row's SmID in this SmInnerFeatureID column for
            // tabular targets, and updateDatasetFromServer reads its maximum back.
            locDatasetTable.getFieldInfos().add(fieldInfo); // SmInnerFeatureID
            DatasetVector dt = datasource.getDatasets().create(datasetInfo);
            // 设置数据集的一些信息
            dt.setDescription(description);
            dt.setPrjCoordSys(prjCoordSys);
            prjCoordSys.dispose();
            tblInfo.dispose();
            datasetInfo.dispose();
            // true tells the caller that both datasets now exist, after the info and coordinate
            // objects have been disposed.
            return true;

        } else {
            message.what = 163;
            message.obj = "IllegalArguemts: urlDataset or datasource are null, when creating dataset";
            return false;
        }
    }

    /**
     * 把地图服务数据集分批次添加到本地数据集。
     *
     * @param urlDataset 地图服务数据集URL。
     * @param locDataset 本地添加地图服务数据集要素的数据集。
     * @param message    返回消息。
     */
    protected boolean downloadFeatureSet(String urlDataset, DatasetVector locDataset,
                                         Message message, boolean addMore) throws Exception {
        // Passes 0 and -1 as the field range; the feature range comes from the paging in the full
        // method.
        return downloadFeatureSet(urlDataset, locDataset, message, 0, -1, addMore);
    }

    /**
     * 把地图服务数据集分页添加到本地数据集。
     *
     * @param urlDataset 地图服务数据集URL。
     * @param locDataset 本地添加地图服务数据 集要素的数据集。
     * @param message    返回消息。
     * @param fromIndex  起始数值。
     * @param toIndex    结束数值。
     * @param addMore    添加标志。
     */
    protected boolean downloadFeatureSet(String urlDataset, DatasetVector locDataset,
                                         Message message, int fromIndex, int toIndex, boolean addMore) throws Exception {

        FeatureSet.FeatureItem featureItem = null;
        // NamesInUrl splits the dataset URL into service, datasource and dataset names, which are
        // reassembled into the service data root for the featureResults queries.
        ServiceBase.NamesInUrl nameInUrl = new ServiceBase.NamesInUrl(urlDataset);
        String datasetName = nameInUrl.getDatasetName();
        String serviceUrl = getUrl() + "/services/" + nameInUrl.getseviceName() + "/data";
        String datasourceName = nameInUrl.getDatasourceName();
        Recordset recordset = null;
        FieldInfos rsFieldInfos;
        BasicHttpParams param = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(param, 25000);
        HttpConnectionParams.setSoTimeout(param, 60000);
        HttpClient httpClient = createHttpClient(param);
        HttpGet get = new HttpGet();
        FieldInfos fieldInfos = new FieldInfos();
        FeatureSet fs = new FeatureSet(fieldInfos);
        FieldInfos FI = fs.getFieldInfos();

        // 取得数据集字段信息
        URI url = new URI(urlDataset + "/fields.json?fromIndex=" + fromIndex + "&toIndex=" + toIndex);
        get.setURI(url);
        HttpResponse responseDatasetFields = httpClient.execute(get);
        HttpEntity entity = responseDatasetFields.getEntity();
        String data = EntityUtils.toString(entity, "UTF-8");
        JSONObject allFieldInfo = new JSONObject(data);

        // 字段信息数组
        JSONArray childUrlList = allFieldInfo.getJSONArray("childUriList");
        // Fields are fetched with one request per child URI, in server order; convertFeature later
        // pairs them with values by that order.
        int fieldCount = childUrlList.length();
        for (int i = 0; i < fieldCount; i++) {
            if (childUrlList.get(i) != null) {
                String fieldsUrl = childUrlList.get(i).toString();
                // 获取字段信息
                FieldInfo fieldInfo = fetchFieldInfo(fieldsUrl);
                FI.add(fieldInfo);
            }
        }
        // 本地数据集缺少的字段补充添加，失败时记录警告
        for (int i = 0; i < FI.getCount(); i++) {
            FieldInfo info = FI.get(i);
            String fName = info.getName();
            if (locDataset.getFieldInfos().indexOf(fName) == -1) {
                if (locDataset.getFieldInfos().add(FI.get(i)) == -1) {
                    Log.w("DataDownloadService", "字段 “" + fName + "”添加失败"); //$NON-NLS-1$ //$NON-NLS-2$
                }
            }
        }

        // 取得数据集Features
        url = new URI(urlDataset + "/features.json?");
        get.setURI(url);
        HttpResponse responseFeatureResults = httpClient.execute(get);
        entity = responseFeatureResults.getEntity();
        data = EntityUtils.toString(entity, "UTF-8");
        JSONObject jsonObject = new JSONObject(data);
        // 每页1000个要素
        double pageCount = Math.ceil(jsonObject.getInt("featureCount") / 1000.0);

        // One dynamic recordset without a filter is opened on the local dataset and receives every
        // page.
        recordset = locDataset.getRecordset(false, CursorType.DYNAMIC);
        rsFieldInfos = recordset.getFieldInfos();

        for (int i = 0; i < pageCount; i++) {
            Log.i("TAG", "downloadFeatureSet: " + i);
            // Page i asks for SMID above i*1000 and below (i+1)*1000+1, that is SMID i*1000+1
            // through (i+1)*1000; page 0 covers 1 to 1000 and page 2 covers 2001 to 3000, so pages
            // follow SMID values, not row positions.
            List<Feature> featureList = fetchFeatures(serviceUrl, datasourceName, datasetName,
                    i * 1000, (i + 1) * 1000 + 1);
            // A page that is still unreadable after five attempts aborts with a what 163 text;
            // rows from earlier pages were already committed by appendFeatures.
            if (featureList == null) {
                message.what = 163;
                message.obj = "The features of " + datasetName
                        + " could not be read from server.";
                recordset.dispose();
                return false;
            }
            for (Feature feature : featureList) {
                if (feature != null) {
                    featureItem = convertFeature(feature, FI);
                    // Each feature goes into its own one-item FeatureSet over the same field list,
                    // and appendFeatures commits it with its own update call.
                    fs = new FeatureSet(FI);
                    fs.addItem(featureItem);
                    appendFeatures(recordset, fs, rsFieldInfos);
                }
            }
        }

        rsFieldInfos.dispose();
        fs.dispose();
        recordset.dispose();
        return true;
    }

    /*
     * 追加Feature
     */
    private void appendFeatures(Recordset rds, FeatureSet fs, FieldInfos fieldInfos) {
        Geometry geometry = null;
        int fieldCount = 0;
        FieldInfos fields = null;
        Feature feature = null;
        // Remote SmID values go to SmUserID for spatial targets and to SmInnerFeatureID for
        // tabular ones; the ID queries in the callers read those columns back into maxUserId.
        String innerFeatureId = "SmUserID";
        Object value = null;
        // Nothing is written when the recordset or the feature set is null.
        if (rds != null && fs != null) {
            if (rds.getDataset().getType().equals(DatasetType.TABULAR)) {
                innerFeatureId = "SmInnerFeatureID";
            }
        } else {
            return;
        }

        rds.moveFirst();
        fs.moveFirst();
        while (!fs.isEOF()) {
            // Features whose SMID is not above maxUserId are skipped, which is what lets repeated
            // updates append only newer features.
            int obj = fs.getInt32("SMID");
            if (obj > maxUserId) {
                geometry = fs.getGeometry();
                // 取两者字段数的较小值
                fieldCount = ((rds.getFieldCount() < fs.getFieldCount()) ? rds.getFieldCount()
                        : fs.getFieldCount());
                // addNew starts a record holding the geometry, which can be null for tabular data;
                // the field values below are set on that record.
                rds.addNew(geometry);
                for (int i = 0; i < fieldCount; i++) {
                    // 取得字段信息
                    FieldInfo fi = fieldInfos.get(i);
                    String name = fi.getName();
                    value = fs.getFieldValue(name);
                    boolean isSystemField = fi.isSystemField();

                    // System fields are never copied, except SmID, whose value goes to the ID
                    // column chosen above.
                    if (isSystemField && !name.equals("SmID")) {
                        continue;
                    }

                    if (name.equals("SmID")) {
                        rds.setFieldValue(innerFeatureId, value);
                        continue;
                    }

                    // The ID column was already filled from SmID, so a same-named field in the
                    // feature does not overwrite it.
                    if (name.equals(innerFeatureId)) {
                        continue;
                    }

                    // Empty values are never written, and the text null is skipped for fields that
                    // are not required, so those columns keep their defaults; a required field
                    // receives the text null as its value.
                    if (value.toString().equals("")
                            || (!fi.isRequired() && "null".equals(value))) {
                        continue;
                    }
                    rds.setFieldValue(name, value);
                }
                // The geometry is disposed once it has been handed to addNew.
                if (geometry != null) {
                    geometry.dispose();
                }
            }
            fs.moveNext();
        }
        // A single update commits every record added in this call; downloadFeatureSet calls this
        // once per feature.
        rds.update();
    }

    /**
     * 配置 httpclient，返回httpclient，以用来使用 https 的方式连接
     *
     * @param params HttpParams
     * @return 以 https 连接的 httpclient
     */
    private synchronized HttpClient createHttpClient(HttpParams params) {
        // A new client and connection manager are built on every call, and the parameters passed
        // in are also set to HTTP/1.1 with UTF-8 content.
        try {
            SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
            final SchemeRegistry schemeRegistry = new SchemeRegistry();
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
            // Plain http uses port 80, and https uses port 443 with the default SSL socket
            // factory.
            schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            schemeRegistry.register(new Scheme("https", sf, 443));
            final ClientConnectionManager ccm = new ThreadSafeClientConnManager(params,
                    schemeRegistry);
            return new DefaultHttpClient(ccm, params);

        } catch (Exception e) {
            // If building the registry or the connection manager throws, a client with the
            // library's default schemes and the same parameters is returned, so callers always get
            // a client.
            return new DefaultHttpClient(params);
        }
    }
}
