/*
 * Serves the JSON held in one in-memory object through the JDK's built-in HTTP server on
 * localhost. It answers only paths under /iserver/services/ that end in .json or .rjson, and a
 * _method query parameter overrides the HTTP method. Feature lists, single features and feature
 * queries are all selected by each feature's SmID value, and featureResults accepts only a filter
 * of the form SMID > a and SMID < b, with both ends excluded. Each refusal, JSON error or runtime
 * error becomes a body with succeed false, sent with its status code; that code is 400 unless a
 * refusal names another.
 */
package com.torrerio.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 替身（stand-in），不属于本库：代替远程 GIS REST 服务器——数据服务、登录和分布式分析服务，
 * 只提供本库调用的资源，结果由数据文件 remote-data.json 中的数据算出。分析服务只检查任务参数并返回任务地址，
 * 不生成任何瓦片。数据集地址中服务名后面带或不带 /rest 均可。
 * <p>
 * 启动：ServerStub &lt;端口&gt;；测试中以 new ServerStub(ServerStub.load(), 0) 在进程内启动。
 */
public class ServerStub {

    /** 数据文件，相对于项目根目录。 */
    public static final String DATA_FILE = "stubs/com/torrerio/stubs/remote-data.json";
    private static final String PREFIX = "/iserver/services/";
    private static final String BUILD_CACHE = "distributedanalyst/rest/v1/jobs/mapping/buildCache";
    private static final Pattern SMID_RANGE = Pattern.compile(
            "SMID\\s*>\\s*(-?\\d+)\\s+and\\s+SMID\\s*<\\s*(-?\\d+)", Pattern.CASE_INSENSITIVE);

    private final JSONObject mData;
    private final HttpServer mServer;
    private int mJobCount;

    /**
     * 在本机指定端口启动服务。
     *
     * @param data 服务器的数据（users、services），测试可直接修改。
     * @param port 端口，0 表示任选空闲端口。
     */
    public ServerStub(JSONObject data, int port) throws IOException {
        mData = data;
        mServer = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        mServer.createContext("/iserver", this::handle);
        mServer.start();
    }

    public static JSONObject load() throws IOException, JSONException {
        return new JSONObject(new String(Files.readAllBytes(Paths.get(DATA_FILE)), StandardCharsets.UTF_8));
    }

    public static void main(String[] args) throws Exception {
        ServerStub stub = new ServerStub(load(), Integer.parseInt(args[0]));
        System.out.println("Server stand-in listening on http://localhost:" + stub.getPort() + "/iserver");
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    /** 请求失败：HTTP 状态码和原因。 */
    private static class Refusal extends Exception {
        final int mStatus;

        Refusal(int status, String reason) {
            super(reason);
            mStatus = status;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject answer;
        try {
            answer = route(exchange);
        } catch (Refusal refusal) {
            status = refusal.mStatus;
            answer = failure(status, refusal.getMessage());
        } catch (JSONException | RuntimeException e) {
            status = 400;
            answer = failure(status, e.toString());
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static JSONObject failure(int status, String reason) {
        JSONObject error = new JSONObject();
        try {
            error.put("code", status).put("errorMsg", reason);
            return new JSONObject().put("succeed", false).put("error", error);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private JSONObject route(HttpExchange exchange) throws IOException, JSONException, Refusal {
        Map<String, String> query = new HashMap<String, String>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] keyValue = pair.split("=", 2);
            query.put(keyValue[0], keyValue.length > 1 ? keyValue[1] : "");
        }
        String method = query.containsKey("_method") ? query.get("_method") : exchange.getRequestMethod();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String path = exchange.getRequestURI().getPath();
        String resource = path.replaceAll("\\.r?json$", "");
        // 子资源地址以请求的主机和去掉扩展名的路径为前缀
        String self = "http://" + exchange.getRequestHeaders().getFirst("Host") + resource;
        if (!path.startsWith(PREFIX) || resource.equals(path)) {
            throw new Refusal(404, "No resource at " + path);
        }
        List<String> segments = new ArrayList<String>(Arrays.asList(
                resource.substring(PREFIX.length()).split("/")));
        String route = String.join("/", segments);
        if (route.equals("security/login") && method.equals("POST")) {
            return login(new JSONObject(body));
        }
        if (route.equals(BUILD_CACHE) && method.equals("POST")) {
            return buildCache(new JSONObject(body), self);
        }
        JSONObject service = mData.getJSONObject("services").optJSONObject(segments.get(0));
        if (segments.size() > 1 && segments.get(1).equals("rest")) {
            segments.remove(1);
        }
        if (service == null || segments.size() < 3 || !segments.get(1).equals("data")) {
            throw new Refusal(404, "No resource at " + path);
        }
        List<String> rest = segments.subList(2, segments.size());
        if (rest.size() == 1 && rest.get(0).equals("featureResults") && method.equals("POST")) {
            return featureResults(service, new JSONObject(body));
        }
        if (rest.size() < 3 || !rest.get(0).equals("datasources") || !rest.get(2).equals("datasets")
                || !service.has(rest.get(1))) {
            throw new Refusal(404, "No resource at " + path);
        }
        JSONObject datasource = service.getJSONObject(rest.get(1));
        if (rest.size() == 3 && method.equals("POST")) {
            return createDataset(datasource, new JSONObject(body), self);
        }
        JSONObject dataset = rest.size() > 3 ? datasource.optJSONObject(rest.get(3)) : null;
        if (dataset == null || !method.equals("GET")) {
            throw new Refusal(404, "No resource at " + path);
        }
        String child = rest.size() > 4 ? rest.get(4) : "";
        if (rest.size() == 4) {
            JSONObject info = new JSONObject().put("name", rest.get(3)).put("type", dataset.getString("type"))
                    .put("description", dataset.optString("description"))
                    .put("prjCoordSys", new JSONObject().put("type", dataset.getString("prjCoordSys")));
            return new JSONObject().put("datasetInfo", info)
                    .put("childUriList", new JSONArray().put(self + "/fields").put(self + "/features"));
        } else if (rest.size() == 5 && child.equals("fields")) {
            JSONArray uris = new JSONArray();
            JSONArray fields = dataset.getJSONArray("fields");
            for (int i = 0; i < fields.length(); i++) {
                uris.put(self + "/" + fields.getJSONObject(i).getString("name"));
            }
            return new JSONObject().put("childUriList", uris);
        } else if (rest.size() == 6 && child.equals("fields")) {
            JSONArray fields = dataset.getJSONArray("fields");
            for (int i = 0; i < fields.length(); i++) {
                if (fields.getJSONObject(i).getString("name").equals(rest.get(5))) {
                    return new JSONObject().put("fieldInfo", fields.getJSONObject(i));
                }
            }
        } else if (rest.size() == 5 && child.equals("features")) {
            return featureList(dataset, query, self);
        } else if (rest.size() == 6 && child.equals("features")) {
            int smId = Integer.parseInt(rest.get(5));
            List<JSONObject> found = features(dataset, smId - 1, smId + 1);
            if (!found.isEmpty()) {
                return found.get(0);
            }
        }
        throw new Refusal(404, "No resource at " + path);
    }

    private JSONObject login(JSONObject user) throws JSONException, Refusal {
        String password = mData.getJSONObject("users").optString(user.optString("username"), null);
        if (password == null || !password.equals(user.optString("password"))) {
            throw new Refusal(401, "Wrong user name or password");
        }
        return new JSONObject().put("succeed", true);
    }

    /** 分析集群的替身：检查数据集、范围和级别，登记一个新任务并返回其地址，不生成瓦片。 */
    private JSONObject buildCache(JSONObject job, String self) throws JSONException, Refusal {
        String datasetName = job.getJSONObject("input").getString("datasetName");
        boolean found = false;
        JSONObject services = mData.getJSONObject("services");
        for (String service : names(services)) {
            for (String datasource : names(services.getJSONObject(service))) {
                JSONObject dataset = services.getJSONObject(service).getJSONObject(datasource)
                        .optJSONObject(datasetName);
                found |= dataset != null && dataset.getString("type").equals("POINT");
            }
        }
        if (!found) {
            throw new Refusal(400, "No point dataset named " + datasetName);
        }
        JSONObject drawing = job.getJSONObject("drawing");
        String[] bounds = drawing.getString("bounds").split(",");
        if (bounds.length != 4) {
            throw new Refusal(400, "bounds must hold four numbers");
        }
        for (String bound : bounds) {
            Double.parseDouble(bound);
        }
        if (!drawing.getString("level").matches("0*[1-9]\\d*")) {
            throw new Refusal(400, "level must be a positive whole number");
        }
        String id = String.valueOf(++mJobCount);
        return new JSONObject().put("succeed", true).put("newResourceID", id)
                .put("newResourceLocation", self + "/" + id);
    }

    private JSONObject createDataset(JSONObject datasource, JSONObject request, String self)
            throws JSONException, Refusal {
        String name = request.getString("datasetName");
        if (datasource.has(name)) {
            throw new Refusal(400, "The dataset " + name + " already exists");
        }
        JSONArray fields = new JSONArray();
        for (String fieldName : new String[]{"SmID", "SmUserID"}) {
            fields.put(new JSONObject().put("name", fieldName).put("caption", fieldName).put("type", "INT32")
                    .put("isRequired", fieldName.equals("SmID")).put("isZeroLengthAllowed", true)
                    .put("defaultValue", "").put("maxLength", 4));
        }
        datasource.put(name, new JSONObject().put("type", request.getString("datasetType"))
                .put("description", "").put("prjCoordSys", "PCS_NON_EARTH")
                .put("fields", fields).put("features", new JSONArray()));
        return new JSONObject().put("succeed", true).put("newResourceLocation", self + "/" + name);
    }

    /** features.json：要素总数和 fromIndex 到 toIndex（含，-1 表示到末尾）的要素地址。 */
    private JSONObject featureList(JSONObject dataset, Map<String, String> query, String self)
            throws JSONException {
        JSONArray features = dataset.getJSONArray("features");
        int from = Integer.parseInt(query.getOrDefault("fromIndex", "0"));
        int to = Integer.parseInt(query.getOrDefault("toIndex", "-1"));
        to = to < 0 || to >= features.length() ? features.length() - 1 : to;
        int smIdIndex = smIdIndex(dataset);
        JSONArray uris = new JSONArray();
        for (int i = Math.max(from, 0); i <= to; i++) {
            uris.put(self + "/" + features.getJSONObject(i).getJSONArray("fieldValues").getString(smIdIndex));
        }
        return new JSONObject().put("featureCount", features.length()).put("childUriList", uris);
    }

    /** featureResults.rjson：按 attributeFilter 中的 SMID 范围（两端不含）查询要素。 */
    private JSONObject featureResults(JSONObject service, JSONObject request) throws JSONException, Refusal {
        String[] names = request.getJSONArray("datasetNames").getString(0).split(":");
        JSONObject datasource = service.optJSONObject(names[0]);
        JSONObject dataset = datasource == null || names.length < 2 ? null : datasource.optJSONObject(names[1]);
        Matcher range = SMID_RANGE.matcher(request.getJSONObject("queryParameter").getString("attributeFilter"));
        if (dataset == null || !range.matches()) {
            throw new Refusal(400, "Unknown dataset or unsupported attributeFilter");
        }
        JSONArray result = new JSONArray();
        for (JSONObject feature : features(dataset, Integer.parseInt(range.group(1)), Integer.parseInt(range.group(2)))) {
            result.put(feature);
        }
        return new JSONObject().put("featureCount", result.length()).put("totalCount", result.length())
                .put("features", result);
    }

    /** 数据集中 SmID 在 (above, below) 之间的要素，带字段名。 */
    private static List<JSONObject> features(JSONObject dataset, int above, int below) throws JSONException {
        JSONArray fields = dataset.getJSONArray("fields");
        JSONArray fieldNames = new JSONArray();
        for (int i = 0; i < fields.length(); i++) {
            fieldNames.put(fields.getJSONObject(i).getString("name"));
        }
        int smIdIndex = smIdIndex(dataset);
        List<JSONObject> result = new ArrayList<JSONObject>();
        JSONArray features = dataset.getJSONArray("features");
        for (int i = 0; i < features.length(); i++) {
            JSONObject feature = features.getJSONObject(i);
            int smId = Integer.parseInt(feature.getJSONArray("fieldValues").getString(smIdIndex));
            if (smId > above && smId < below) {
                result.add(new JSONObject().put("ID", smId).put("fieldNames", fieldNames)
                        .put("fieldValues", feature.getJSONArray("fieldValues"))
                        .put("geometry", feature.optJSONObject("geometry") == null
                                ? new JSONObject() : feature.getJSONObject("geometry")));
            }
        }
        return result;
    }

    private static int smIdIndex(JSONObject dataset) throws JSONException {
        JSONArray fields = dataset.getJSONArray("fields");
        for (int i = 0; i < fields.length(); i++) {
            if (fields.getJSONObject(i).getString("name").equalsIgnoreCase("SmID")) {
                return i;
            }
        }
        throw new JSONException("The dataset has no SmID field");
    }

    private static List<String> names(JSONObject object) {
        List<String> names = new ArrayList<String>();
        object.keys().forEachRemaining(names::add);
        return names;
    }
}
