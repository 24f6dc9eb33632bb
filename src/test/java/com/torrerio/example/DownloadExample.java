/*
 * Runs the library's download calls one after another against a server already listening on
 * localhost, and prints what comes back instead of asserting it. Every service call reports
 * through one shared MessageCollector. Each call is therefore followed by as many next() calls as
 * the tests expect messages from it: one for downloadDataset and updateDataset, two for download.
 * The update step runs only when the dataset download left a local Capitals dataset. The heat map
 * step reports through a listener, and its answer reaches this thread through a blocking queue.
 */
package com.torrerio.example;

import android.os.Message;

import com.torrerio.data.DatasetVector;
import com.torrerio.data.Datasource;
import com.torrerio.data.FieldInfos;
import com.torrerio.data.QueryParameter;
import com.torrerio.data.Recordset;
import com.torrerio.data.Rectangle2D;
import com.torrerio.distributeanalystservices.DistributeAnalystListener;
import com.torrerio.distributeanalystservices.HeatMapOnline;
import com.torrerio.services.DataDownloadService;
import com.torrerio.services.FeatureSet;
import com.torrerio.services.MessageCollector;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * 调用者的示例：对运行中的服务器（或其替身）依次下载数据集、更新数据集、下载一段要素、生成热度图缓存，并打印结果。
 * 服务器端口由 -Dstub.port 给出，默认 8090。
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadExample {

    @Test
    public void run() throws Exception {
        // The port comes from the stub.port system property, and the same value is reused for the
        // heat map connection, so both parts talk to one server.
        String port = System.getProperty("stub.port", "8090");
        String url = "http://localhost:" + port + "/iserver";
        String datasetUrl = url + "/services/data-world/rest/data/datasources/World/datasets/Capitals";
        // One collector serves every call below and hands messages out in arrival order, so an
        // unexpected extra message from one call shifts every later print by one.
        MessageCollector messages = new MessageCollector();

        Datasource datasource = new Datasource();
        DataDownloadService download = new DataDownloadService(url);
        download.setHandler(messages);
        download.downloadDataset(datasetUrl, datasource);
        print("downloadDataset", messages.next());
        // A null here means the dataset download created no local Capitals dataset, and the field
        // listing and update step are skipped.
        DatasetVector capitals = datasource.getDatasets().get("Capitals");
        if (capitals != null) {
            FieldInfos fields = capitals.getFieldInfos();
            StringBuilder names = new StringBuilder();
            for (int i = 0; i < fields.getCount(); i++) {
                // Each field is appended as a space followed by name:type, so the line reads "
                // NAME:TYPE NAME:TYPE ...".
                names.append(' ').append(fields.get(i).getName()).append(':').append(fields.get(i).getType());
            }
            System.out.println("  local fields:" + names);
            // This value is printed before and after updateDataset so the two lines show whether
            // rows were appended; -1 means the query returned no row.
            System.out.println("  MAX(SmUserID) = " + maxUserId(capitals));

            download.updateDataset(datasetUrl, capitals);
            print("updateDataset", messages.next());
            System.out.println("  MAX(SmUserID) = " + maxUserId(capitals));
        }

        download.download(datasetUrl, 1, 3);
        print("download features 1..3", messages.next());
        Message result = messages.next();
        print("download features 1..3", result);
        // The second message is only cast after the instanceof check, so a message carrying an
        // error text is printed without a ClassCastException.
        if (result.obj instanceof FeatureSet) {
            FeatureSet features = (FeatureSet) result.obj;
            System.out.println("  feature count = " + features.getFeatureCount());
            // Walks the set as a cursor: moveFirst, then moveNext until isEOF. SMID is read as an
            // int and the other fields as objects.
            for (features.moveFirst(); !features.isEOF(); features.moveNext()) {
                System.out.println("  SmID " + features.getInt32("SMID") + ": " + features.getFieldValue("NAME")
                        + ", POP " + features.getFieldValue("POP") + ", FOUNDED " + features.getFieldValue("FOUNDED"));
            }
        }

        // The listener may be called on another thread, so its answer is passed through a
        // thread-safe queue.
        final BlockingQueue<String> answers = new LinkedBlockingQueue<String>();
        HeatMapOnline heatMap = new HeatMapOnline();
        heatMap.setIp("localhost");
        heatMap.setPort(Integer.parseInt(port));
        heatMap.setUser("admin", "iserver123");
        heatMap.setDatasetSource("Capitals");
        // Covers longitude -180 to 180 and latitude -90 to 90, the whole world.
        heatMap.setBounds(new Rectangle2D(-180, -90, 180, 90));
        heatMap.setScaleLevel(6);
        heatMap.addDistributeAnalystListener(new DistributeAnalystListener() {
            @Override
            public void onPostExecute(boolean bSucceed, String address) {
                answers.add("onPostExecute(" + bSucceed + ", " + address + ")");
            }
        });
        heatMap.execute();
        // poll gives null after 60 seconds without a callback, so a missing answer prints as "heat
        // map: null" instead of blocking forever.
        System.out.println("heat map: " + answers.poll(60, TimeUnit.SECONDS));
    }

    private static void print(String job, Message message) {
        // Prints the what code and obj of the message through string concatenation, so a null obj
        // prints as "null".
        System.out.println(job + ": " + message.what + " " + message.obj);
    }

    private static int maxUserId(DatasetVector dataset) {
        QueryParameter parameter = new QueryParameter();
        // The aggregate expression serves as the result field name, and the same text is used to
        // read the value back.
        parameter.setResultFields(new String[]{"MAX(SmUserID)"});
        Recordset recordset = dataset.query(parameter);
        // The value is read into max before the recordset and parameter are disposed.
        int max = recordset.isEOF() ? -1 : recordset.getInt32("MAX(SmUserID)");
        recordset.dispose();
        parameter.dispose();
        return max;
    }
}
