/*
 * Shared plumbing for data services that talk JSON to a REST server: a service keeps a base URL
 * and a Handler, and the helpers here fetch or post JSON, check whether a remote dataset exists,
 * create an empty remote dataset, map server type names to local types and split a dataset URL
 * into its names. Failures are written into the caller's Message as code 163 with a text, and the
 * caller decides when to send it. isDataServiceRunning is volatile so a change made on one thread
 * is seen by others.
 */
package com.torrerio.services;

import android.os.Handler;
import android.os.Message;

import com.torrerio.data.DatasetType;
import com.torrerio.data.Enum;
import com.torrerio.data.Geometry;

import java.net.URI;
import java.util.Arrays;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * 数据服务的基类。服务异步执行，结果通过 Message 发给调用者用 {@link #setHandler} 交来的 Handler：
 * <ul>
 * <li>162：要素下载完成，obj 为 {@link FeatureSet}；</li>
 * <li>163：失败，obj 为异常或错误信息；</li>
 * <li>164：要素下载结束，随后发出 162；</li>
 * <li>165：数据集下载或更新完成，obj 为提示文字（已有任务在运行时也以 165 提示）。</li>
 * </ul>
 */
public abstract class ServiceBase {

    protected String mUrl;
    protected Handler mHandle;
    protected volatile boolean isDataServiceRunning = false;

    /**
     * @param urlString 服务地址，形如 http://localhost:8090/iserver
     */
    public ServiceBase(String urlString) {
        mUrl = urlString;
    }

    public String getUrl() {
        return mUrl;
    }

    /**
     * 设置接收结果消息的 Handler。
     */
    public void setHandler(Handler handler) {
        mHandle = handler;
    }

    /**
     * 判断远程数据集是否存在。
     *
     * @param url     数据集地址。
     * @param message 不存在时填入 163 和说明。
     */
    protected boolean isUrlDatasetExisted(String url, Message message) throws Exception {
        // A GET that returns 200 means the dataset exists; any other status has already put 163 in
        // the message, and its text is then replaced by the plainer one below.
        if (downloadJSONObject(url, "GET", message, null) != null) {
            return true;
        }
        message.obj = "The dataset " + url + " doesn't exist on server.";
        return false;
    }

    /**
     * 以指定的 HTTP 方法请求资源的 JSON 表述（url + ".json"）。
     *
     * @param url     资源地址。
     * @param method  HTTP 方法，如 "GET"、"POST"。
     * @param message 服务器未返回 200 时填入 163 和说明。
     * @param body    请求体，可为 null。
     * @return 解析后的 JSON 对象，服务器未返回 200 时为 null。
     */
    protected JSONObject downloadJSONObject(String url, final String method, Message message, String body)
            throws Exception {
        // An anonymous entity-enclosing request lets one code path send any method name, with or
        // without a body, e.g. "GET" in isUrlDatasetExisted and "POST" in addDatasetOnServer.
        HttpEntityEnclosingRequestBase request = new HttpEntityEnclosingRequestBase() {
            @Override
            public String getMethod() {
                return method;
            }
        };
        // ".json" is always appended, so callers pass the resource URL without an extension.
        request.setURI(new URI(url + ".json"));
        if (body != null) {
            StringEntity entity = new StringEntity(body, "UTF-8");
            entity.setContentType("application/json;charset=UTF-8");
            request.setEntity(entity);
        }
        DefaultHttpClient httpClient = new DefaultHttpClient();
        // 25-second connect and 60-second read limits; a timeout reaches the caller as an
        // exception rather than as a 163 message.
        HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 25000);
        HttpConnectionParams.setSoTimeout(httpClient.getParams(), 60000);
        HttpResponse response = httpClient.execute(request);
        // The body is read before the status check so it is consumed in both cases; a 200 body
        // that isn't a JSON object throws JSONException.
        String data = EntityUtils.toString(response.getEntity(), "UTF-8");
        if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
            message.what = 163;
            // The text names the method, the full URL with ".json" and the status line.
            message.obj = method + " " + url + ".json: " + response.getStatusLine();
            return null;
        }
        return new JSONObject(data);
    }

    /**
     * 在服务器的数据源中新建一个空数据集。
     *
     * @param datasourceUrl 数据源地址。
     * @param name          数据集名称。
     * @param type          数据集类型。
     * @param message       失败时填入 163 和说明。
     * @return 是否创建成功。
     */
    protected boolean addDatasetOnServer(String datasourceUrl, String name, DatasetType type, Message message)
            throws Exception {
        JSONObject body = new JSONObject();
        body.put("datasetName", name);
        // The type is sent as its constant name, e.g. POINT, the same name getDatasetType parses
        // back.
        body.put("datasetType", type.toString());
        // Posting to the datasource's datasets resource creates the dataset; success means only
        // that the reply was 200.
        return downloadJSONObject(datasourceUrl + "/datasets", "POST", message, body.toString()) != null;
    }

    /**
     * 根据服务器的类型名取得数据集类型，未知类型名抛出 IllegalArgumentException。
     */
    protected DatasetType getDatasetType(String typeName) {
        // Goes through Enum.parse, so the accepted names are exactly the DatasetType field names.
        return (DatasetType) Enum.parse(DatasetType.class, typeName);
    }

    /**
     * 根据服务器的几何类型名创建几何对象：POINT、LINE、REGION，其他类型返回 null。
     */
    protected Geometry createGeoByType(String typeName) {
        // TABULAR and any other name give null, so callers must handle features with no geometry.
        if ("POINT".equals(typeName) || "LINE".equals(typeName) || "REGION".equals(typeName)) {
            return new Geometry();
        }
        return null;
    }

    /**
     * 从数据集地址中取出服务名、数据源名、数据集名和数据源地址。地址带或不带 /rest 均可，形如：
     * http://localhost:8090/iserver/services/data-world/rest/data/datasources/World/datasets/cities
     */
    public static class NamesInUrl {

        private String mServiceName;
        private String mDatasourceName;
        private String mDatasetName;
        private String mDatasourceUrl;

        public NamesInUrl(String datasetUrl) {
            // Splitting on "/" keeps empty segments, such as the one after "http:".
            String[] segments = datasetUrl.split("/");
            // The loop stops one short so segments[i + 1] always exists; a marker that is the last
            // segment is ignored.
            for (int i = 0; i + 1 < segments.length; i++) {
                // The first "services" wins, while a later "datasources" or "datasets" marker
                // overwrites an earlier one.
                if ("services".equals(segments[i]) && mServiceName == null) {
                    mServiceName = segments[i + 1];
                } else if ("datasources".equals(segments[i])) {
                    mDatasourceName = segments[i + 1];
                    // Rejoins the segments up to and including the datasource name, so for the
                    // example above the address ends in /datasources/World.
                    mDatasourceUrl = String.join("/", Arrays.copyOf(segments, i + 2));
                } else if ("datasets".equals(segments[i])) {
                    mDatasetName = segments[i + 1];
                }
            }
        }

        public String getseviceName() {
            return mServiceName;
        }

        public String getDatasourceName() {
            return mDatasourceName;
        }

        public String getDatasetName() {
            return mDatasetName;
        }

        public String getDatasourceUrl() {
            return mDatasourceUrl;
        }
    }
}
