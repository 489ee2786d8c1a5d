/*
 * Starts a fresh in-memory MongoDB server for each test and seeds database src with collection c1
 * (three documents) and c2 (one). MongoExpMDataTool then exports each listed collection into its
 * own folder under data, with a one-column meta.txt and csv rows that hold each document as JSON
 * text. The tests cover top and resume, stopping a job whose URL cannot connect, and loading the
 * export back into another database with ImpDataJob.
 */
package com.hh.frame.dbmg.exp.data.mdb_mutil;

import static com.hh.frame.dbmg.TestDb.csv;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.base.JdbcBean;
import com.hh.frame.common.base.JobStatus;
import com.hh.frame.dbmg.job.imp.ImpDataJob;
import com.hh.frame.json.JsonObject;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoDatabase;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bson.Document;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** MongoDB on mongo-java-server's in-memory backend, on 127.0.0.1 and a free port. */
class MongoExpMDataToolTest {
    @TempDir
    File tmp;
    private MongoServer server;
    private String url;
    private MongoClient client;

    @BeforeEach
    void start() {
        server = new MongoServer(new MemoryBackend());
        // Port 0 lets the operating system choose a free port, and the client URL is built from
        // the address actually bound.
        server.bind("127.0.0.1", 0);
        url = "mongodb://127.0.0.1:" + server.getLocalAddress().getPort();
        client = MongoClients.create(url);
        MongoDatabase src = client.getDatabase("src");
        for (int i = 1; i <= 3; i++) {
            src.getCollection("c1").insertOne(new Document("_id", i).append("name", "n" + i).append("tags", Arrays.asList("a", i)));
        }
        src.getCollection("c2").insertOne(new Document("_id", "only").append("v", 1.5));
    }

    @AfterEach
    void stop() {
        // The client is closed before the server goes down, so it is not left talking to a closed
        // port.
        client.close();
        server.shutdownNow();
    }

    private List<Document> docs(String db, String coll) {
        return client.getDatabase(db).getCollection(coll).find().into(new ArrayList<>());
    }

    private void export(int top) {
        JdbcBean jdbc = new JdbcBean(DBTypeEnum.mongodb, url, null, null, "src");
        // top is passed last, and -1 exports every document.
        new MongoExpMDataTool(jdbc, new File(tmp, "data"), Arrays.asList("c1", "c2"), 2, 10, 2, top).expData();
    }

    @Test
    void twoCollectionsIntoTwoFoldersWithTopThenResume() throws Exception {
        // With top 2, c1 stops after two documents: 1.csv holds them, and neither 2.csv nor
        // perfect.log exists yet.
        export(2);
        assertEquals(2, csv(new File(tmp, "data/c1/1.csv")).size());
        assertFalse(new File(tmp, "data/c1/2.csv").exists() || new File(tmp, "data/c1/perfect.log").exists());
        // The resumed run adds the third document, so the two files hold three rows between them.
        export(-1);
        assertEquals(Arrays.asList(Arrays.asList("document"), Arrays.asList("DOCUMENT")), csv(new File(tmp, "data/c1/meta.txt")));
        List<List<String>> c1 = csv(new File(tmp, "data/c1/1.csv"));
        c1.addAll(csv(new File(tmp, "data/c1/2.csv")));
        assertEquals(3, c1.size());
        // Parsing the csv cell back must give the stored document, so integer ids and mixed arrays
        // survive the trip through JSON text.
        assertEquals(docs("src", "c1").get(2), Document.parse(c1.get(2).get(0)));
        assertEquals(docs("src", "c2").get(0), Document.parse(csv(new File(tmp, "data/c2/1.csv")).get(0).get(0)));
    }

    @Test
    void stopWhileTheUrlCannotConnectEndsTheJob() throws Exception {
        // The URL "no-url" cannot connect, so expData keeps working until stop() is called from
        // this thread.
        JdbcBean jdbc = new JdbcBean(DBTypeEnum.mongodb, "no-url", null, null, "src");
        MongoExpMDataTool tool = new MongoExpMDataTool(jdbc, tmp, Arrays.asList("c1"), 2, 10, 1);
        PrintStream err = System.err;
        // stderr is silenced while the connection attempts fail and restored in finally.
        System.setErr(new PrintStream(OutputStream.nullOutputStream()));
        try {
            Thread t = new Thread(tool::expData);
            t.start();
            // The sleep lets the thread enter expData before stop() is called. join is bounded at
            // 10 seconds so the test cannot hang, and DONE shows the job ended.
            Thread.sleep(200);
            tool.stop();
            t.join(10000);
        } finally {
            System.setErr(err);
        }
        assertEquals(JobStatus.DONE, tool.getStatus());
    }

    @Test
    void collectionRoundTripThroughImpDataJob() throws Exception {
        export(-1);
        ImpDataJob job = new ImpDataJob();
        JsonObject param = new JsonObject();
        param.add("dir", new File(tmp, "data").getPath());
        // include limits the import to c1, so dst.c2 stays empty even though data/c2 exists.
        param.add("include", "c1");
        job.initData(new JdbcBean(DBTypeEnum.mongodb, url, null, null, "dst"), param);
        job.doJob();

        // A null getErrMsg means success; the log is shown as the failure message.
        assertNull(job.getErrMsg(), job.getLogBean().toString());
        assertEquals(docs("src", "c1"), docs("dst", "c1"));
        assertEquals(0, docs("dst", "c2").size());
    }
}
