/*
 * Tests DataDownloadService against an in-process HTTP server that is started fresh for each test
 * on a free port and fed a newly loaded copy of the JSON data file. mWorld is the very JSON object
 * the server reads, so a test can add features or datasets on the remote side just by editing it
 * before calling the service. Each service call reports through MessageCollector, and the
 * assertions read its messages in arrival order by their what code and obj. The max helper checks
 * local results with a MAX aggregate query on a local dataset.
 */
package com.torrerio.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Message;

import com.torrerio.data.CursorType;
import com.torrerio.data.DatasetType;
import com.torrerio.data.DatasetVector;
import com.torrerio.data.DatasetVectorInfo;
import com.torrerio.data.Datasource;
import com.torrerio.data.QueryParameter;
import com.torrerio.data.Recordset;
import com.torrerio.stubs.ServerStub;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataDownloadServiceTest {

    private JSONObject mData;
    private JSONObject mWorld;
    private ServerStub mServer;
    private MessageCollector mMessages;
    private DataDownloadService mService;
    private String mUrl;
    private String mCapitalsUrl;

    @Before
    public void setUp() throws Exception {
        // The file is loaded again for each test, so edits made through mWorld do not reach later
        // tests.
        mData = ServerStub.load();
        mWorld = mData.getJSONObject("services").getJSONObject("data-world").getJSONObject("World");
        // Port 0 lets the server take any free port, and mUrl is built from the port it actually
        // got.
        mServer = new ServerStub(mData, 0);
        mUrl = "http://localhost:" + mServer.getPort() + "/iserver";
        mCapitalsUrl = mUrl + "/services/data-world/rest/data/datasources/World/datasets/Capitals";
        mMessages = new MessageCollector();
        mService = new DataDownloadService(mUrl);
        mService.setHandler(mMessages);
    }

    @After
    public void tearDown() {
        // Stopping the server frees its port before the next setUp starts another one.
        mServer.stop();
    }

    @Test
    public void downloadAllGivesEveryFeatureWithConvertedValues() throws Exception {
        // Addresses the dataset by service, datasource and dataset names instead of by URL. The
        // test expects a 164 message first, then a 162 message carrying the FeatureSet.
        mService.downloadAll("data-world", "World", "Capitals");
        assertEquals(164, mMessages.next().what);
        Message result = mMessages.next();
        assertEquals(162, result.what);
        FeatureSet features = (FeatureSet) result.obj;
        // The data file holds five Capitals features with six fields. Values come back as typed
        // objects: POP equals an Integer, AREA a Double, and FOUNDED is a Date.
        assertEquals(5, features.getFeatureCount());
        assertEquals(6, features.getFieldCount());
        features.moveFirst();
        assertEquals(1, features.getInt32("SMID"));
        assertEquals("Beijing", features.getFieldValue("NAME"));
        assertEquals(21540000, features.getFieldValue("POP"));
        assertEquals(16410.54, features.getFieldValue("AREA"));
        assertTrue(features.getFieldValue("FOUNDED") instanceof Date);
    }

    @Test
    public void downloadKeepsNullNumbersAndUnknownGeometries() throws Exception {
        // Adds a sixth feature with SmID 6. Its fifth value, AREA, is JSON null, and its geometry
        // has type TEXT. The value order follows the data file's fields, with SmID first.
        mWorld.getJSONObject("Capitals").getJSONArray("features").put(new JSONObject()
                .put("fieldValues", new JSONArray().put("6").put("0").put("Atlantis").put("1")
                        .put(JSONObject.NULL).put(""))
                .put("geometry", new JSONObject("{type: TEXT, points: [{x: 1, y: 2}], parts: [1]}")));
        mService.downloadAll(mCapitalsUrl);
        assertEquals(164, mMessages.next().what);
        FeatureSet features = (FeatureSet) mMessages.next().obj;
        assertEquals(6, features.getFeatureCount());
        features.moveFirst();
        // Five moveNext calls from the first feature reach the sixth one, the feature added above.
        for (int i = 1; i < 6; i++) {
            features.moveNext();
        }
        // A null AREA is expected as the text "null", not as a Java null, and the TEXT geometry
        // gives a null geometry.
        assertEquals("null", features.getFieldValue("AREA"));
        assertNull(features.getGeometry());
    }

    @Test
    public void downloadRangeGivesOnlyThatRange() throws Exception {
        // Starts at zero-based position 1 of the feature list, so the set holds the features with
        // SmID 2 and 3, and a third moveNext reaches EOF.
        mService.download(mCapitalsUrl, 1, 2);
        assertEquals(164, mMessages.next().what);
        FeatureSet features = (FeatureSet) mMessages.next().obj;
        assertEquals(2, features.getFeatureCount());
        features.moveFirst();
        assertEquals(2, features.getInt32("SmID"));
        features.moveNext();
        assertEquals(3, features.getInt32("SmID"));
        features.moveNext();
        assertTrue(features.isEOF());
    }

    @Test
    public void downloadOfUnknownDatasetFails() throws Exception {
        // The server answers 404 for the unknown dataset, and the service is expected to send a
        // single 163 message.
        mService.downloadAll(mCapitalsUrl.replace("Capitals", "Nowhere"));
        assertEquals(163, mMessages.next().what);
    }

    @Test
    public void downloadDatasetCopiesRemoteDatasetOnce() throws Exception {
        Datasource datasource = new Datasource();
        // Two calls in a row on the same datasource: the first message must be a 165 message
        // without the success text, and the next one must carry the success text.
        mService.downloadDataset(mCapitalsUrl, datasource);
        mService.downloadDataset(mCapitalsUrl, datasource);
        Message busy = mMessages.next();
        assertEquals(165, busy.what);
        assertNotEquals("Download Dataset successfully.", busy.obj);
        Message done = mMessages.next();
        // done.obj is passed as the assertion message, so a failure shows the text that came back.
        assertEquals(done.obj.toString(), 165, done.what);
        assertEquals("Download Dataset successfully.", done.obj);

        // The local copy must be a point dataset with the remote attribute fields, and its largest
        // SmUserID must equal the largest remote SmID, 5.
        DatasetVector capitals = datasource.getDatasets().get("Capitals");
        assertEquals(DatasetType.POINT, capitals.getType());
        for (String field : new String[]{"NAME", "POP", "AREA", "FOUNDED"}) {
            assertNotEquals(field, -1, capitals.getFieldInfos().indexOf(field));
        }
        assertEquals(5, max(capitals, "SmUserID"));
        // Besides the local Capitals_Table, a dataset of that name must now exist on the server
        // side, which the test reads through mWorld.
        assertTrue(datasource.getDatasets().contains("Capitals_Table"));
        assertTrue(mWorld.has("Capitals_Table"));

        // A third download into the same datasource is expected to fail with 163.
        mService.downloadDataset(mCapitalsUrl, datasource);
        assertEquals(163, mMessages.next().what);
    }

    @Test
    public void updateDatasetAppendsOnlyNewFeatures() throws Exception {
        Datasource datasource = new Datasource();
        mService.downloadDataset(mCapitalsUrl, datasource);
        assertEquals(165, mMessages.next().what);
        JSONArray features = mWorld.getJSONObject("Capitals").getJSONArray("features");
        // Appends remote features with SmID 6 and 7 after the five from the data file, using the
        // same six-value layout.
        for (int smId = 6; smId <= 7; smId++) {
            features.put(new JSONObject().put("fieldValues", new JSONArray(new String[]{
                    String.valueOf(smId), "0", "City" + smId, "1000", "1.5", ""}))
                    .put("geometry", new JSONObject("{type: POINT, points: [{x: 1, y: 2}], parts: [1]}")));
        }

        DatasetVector capitals = datasource.getDatasets().get("Capitals");
        mService.updateDataset(mCapitalsUrl, capitals);
        Message done = mMessages.next();
        assertEquals(done.obj.toString(), 165, done.what);
        assertEquals("Update Dataset successfully.", done.obj);
        // SmUserID follows the remote SmIDs, so it reaches 7. If all seven remote features were
        // appended again, the local SmID maximum would be 12 rather than 7.
        assertEquals(7, max(capitals, "SmUserID"));
        // SmID counts the local rows: the first five are not appended again
        assertEquals(7, max(capitals, "SmID"));
    }

    @Test
    public void downloadDatasetAfterUpdateTakesEveryFeature() throws Exception {
        Datasource first = new Datasource();
        mService.downloadDataset(mCapitalsUrl, first);
        assertEquals(165, mMessages.next().what);
        // Adds a row with SmInnerFeatureID 3 to the local Capitals_Table before the update runs.
        Recordset table = first.getDatasets().get("Capitals_Table").getRecordset(false, CursorType.DYNAMIC);
        table.addNew(null);
        table.setFieldValue("SmInnerFeatureID", 3);
        table.update();
        mService.updateDataset(mCapitalsUrl, first.getDatasets().get("Capitals"));
        assertEquals("Update Dataset successfully.", mMessages.next().obj);

        Datasource second = new Datasource();
        mService.downloadDataset(mCapitalsUrl, second);
        assertEquals("Download Dataset successfully.", mMessages.next().obj);
        // A fresh datasource downloaded after that update must still reach SmID 5, so all five
        // remote features arrive.
        assertEquals(5, max(second.getDatasets().get("Capitals"), "SmID"));
    }

    @Test
    public void updateDatasetOfAnotherTypeFails() throws Exception {
        DatasetVectorInfo info = new DatasetVectorInfo();
        info.setName("Capitals");
        info.setType(DatasetType.REGION);
        // Creates a REGION dataset named Capitals in a new datasource while the remote Capitals is
        // a point dataset; updating it is expected to give 163.
        DatasetVector regions = new Datasource().getDatasets().create(info);
        mService.updateDataset(mCapitalsUrl, regions);
        assertEquals(163, mMessages.next().what);
    }

    @Test
    public void downloadDatasetPagesThroughLargeDataset() throws Exception {
        // The toString round trip makes a separate copy that keeps the fields and type of
        // Capitals, so replacing its features leaves Capitals untouched.
        JSONObject many = new JSONObject(mWorld.getJSONObject("Capitals").toString());
        JSONArray features = new JSONArray();
        // Builds 2500 features with SmID 1 to 2500 and no geometry.
        for (int smId = 1; smId <= 2500; smId++) {
            features.put(new JSONObject().put("fieldValues", new JSONArray(new String[]{
                    String.valueOf(smId), "0", "P" + smId, "1", "1", ""})));
        }
        mWorld.put("Many", many.put("features", features));

        Datasource datasource = new Datasource();
        mService.downloadDataset(mCapitalsUrl.replace("Capitals", "Many"), datasource);
        assertEquals(165, mMessages.next().what);
        DatasetVector local = datasource.getDatasets().get("Many");
        // Both maxima at 2500 show that every feature arrived and that each was added locally
        // exactly once, however many requests the download makes.
        assertEquals(2500, max(local, "SmUserID"));
        assertEquals(2500, max(local, "SmID"));
    }

    private static int max(DatasetVector dataset, String field) {
        QueryParameter parameter = new QueryParameter();
        parameter.setResultFields(new String[]{"MAX(" + field + ")"});
        // Uses a STATIC cursor. The aggregate query must return a row, otherwise the assertion
        // fails before getInt32 runs.
        parameter.setCursorType(CursorType.STATIC);
        Recordset recordset = dataset.query(parameter);
        assertFalse(recordset.isEOF());
        int max = recordset.getInt32("MAX(" + field + ")");
        recordset.dispose();
        return max;
    }
}
