/*
 * Runs the Kafka streaming crawl and the Kafka interactive jobs end to end against a loopback
 * broker and the in-memory metadata DB. Each test calls seed first, which empties the metadata DB
 * and inserts one source, table, job, interactive job and topic mapping. It then writes JSON
 * messages with produce and starts the crawl either on a thread of this JVM or as a separate JVM
 * through bin/run. A streaming crawl is ended by writing the job id into a _cancel_job file under
 * BASE/topic. The assertions read the Delta output under BASE and the documents the crawl wrote
 * back. The broker address set in startBroker is shared by every seeded source and every producer.
 */
package io.milerix.connectors.streaming.kafka;

import io.milerix.platform.kafka.server.KafkaBrokerServer;
import io.milerix.saas.ingestion.TestEnvironment;
import io.milerix.saas.ingestion.core.job.ingest.controller.driver.CrawlManager;
import io.milerix.platform.common.core.EntityType;
import io.milerix.platform.job.dispatcher.core.context.LocalSparkSession;
import io.milerix.platform.metadb.core.model.entities.environment.compute.ComputeType;
import io.milerix.saas.ingestion.core.connectors.file.filepreview.InteractiveFilePreviewGenerator;
import io.milerix.saas.ingestion.core.connectors.file.metacrawler.InteractiveMetaCrawler;
import io.milerix.saas.ingestion.core.connectors.streaming.topiclist.InteractiveTopicList;
import io.milerix.saas.ingestion.core.job.submitter.interactive.AbstractInteractiveJob;
import io.milerix.saas.ingestion.core.job.submitter.interactive.JobSubmitter;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.StringSerializer;
import org.bson.Document;
import org.json.simple.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** KAFKA streaming crawl through CrawlManager against a broker on loopback. */
class KafkaStreamingTest {

    /**
     * Fixed ObjectId hex strings, seeded as $oid values so the documents can reference each other;
     * JOB is also the -jobId argument and the content of every cancel file.
     */
    static final String ENV = "5f0000000000000000001301";
    static final String SOURCE = "5f0000000000000000001302";
    static final String TABLE = "5f0000000000000000001303";
    static final String JOB = "5f0000000000000000001304";
    static final String IJ = "5f0000000000000000001305";
    static final String MAPPING = "5f0000000000000000001306";
    /**
     * Lies under TestEnvironment.HOME, which start() deletes once per JVM, so files stay between
     * tests; each test uses its own topic name so their folders under BASE do not meet.
     */
    static final String BASE = TestEnvironment.HOME + "/it_stream";
    /**
     * Bootstrap address returned by the broker at startup, used both as the seeded
     * connection_string and by produce.
     */
    static String brokers;

    @BeforeAll
    static void startBroker() throws Exception {
        // Set before anything in this JVM touches Spark, since Spark picks up spark.* system
        // properties when its configuration is built; the child JVM gets the same value through
        // JAVA_OPTS.
        System.setProperty("spark.sql.shuffle.partitions", "2");
        brokers = KafkaBrokerServer.start(0);
        // Must come before the mkdirs below, because start() wipes HOME and sets the
        // environment_home and metadbip properties the crawl reads.
        TestEnvironment.start();
        new File(TestEnvironment.HOME, "connectors/kafka").mkdirs();
        new File(TestEnvironment.HOME, "connectors/json").mkdirs();
    }

    /** One KAFKA source, one table reading topic {@code topic} into it_stream.{@code topic} (merged into {@code topic}_merged every batch). */
    static void seed(String topic) {
        // The same configuration goes into the table document and into the job's tables entry.
        // With natural key id and a merge after every batch, the messages pen then pad for id 1
        // leave a single merged row holding pad.
        String configuration = "{target_schema_name: 'it_stream', target_table_name: '" + topic + "', merged_target_table_name: '" + topic + "_merged',"
                + " natural_key: ['id'], storage_format: 'delta', number_of_batches_before_merge: 1, sync_type: 'incremental-merge'}";
        // Drops the whole metadata DB, so anything a test adds, such as entity_configs, must be
        // seeded after this call.
        TestEnvironment.clear();
        TestEnvironment.seed("environments", "[{_id: {$oid: '" + ENV + "'}, compute_type: 'databricks'}]");
        TestEnvironment.seed("sources", "[{_id: {$oid: '" + SOURCE + "'}, name: 'events', source_type: 'streaming', sourceSubtype: 'kafka',"
                + " target_base_path: '" + BASE + "', connection: {connection_string: '" + brokers + "'}, environment: {id: '" + ENV + "'}}]");
        // origTableName carries the topic name. Columns use java.sql.Types codes: 4 is INTEGER and
        // 12 is VARCHAR.
        TestEnvironment.seed("tables", "[{_id: {$oid: '" + TABLE + "'}, source: {$oid: '" + SOURCE + "'}, table: 'orders',"
                + " origTableName: '" + topic + "', target_base_path: '" + BASE + "/" + topic + "', meta_crawl_performed: true,"
                + " columns: [{column_name: 'id', target_sql_type: 4}, {column_name: 'item', target_sql_type: 12}],"
                + " configuration: " + configuration + "}]");
        // Pending interactive job that submit() expects to see as completed.
        TestEnvironment.seed("interactive_jobs", "[{_id: {$oid: '" + IJ + "'}, job_status: 'pending'}]");
        // The mapping names topic 'mapped', so it has messages only in the test that seeds and
        // produces that topic.
        TestEnvironment.seed("topic_mappings", "[{_id: {$oid: '" + MAPPING + "'}, source_id: {$oid: '" + SOURCE + "'}, topic_name: 'mapped'}]");
        // Source crawl job holding one table and limited to one parallel entity and one
        // connection.
        TestEnvironment.seed("jobs", "[{_id: {$oid: '" + JOB + "'}, entity_id: {$oid: '" + SOURCE + "'}, entity_type: 'source',"
                + " job_type: 'source_crawl', status: 'pending', params: {source: {$oid: '" + SOURCE + "'}, table_group: {max_parallel_entities: 1, max_connections: 1},"
                + " tables: [{id: {$oid: '" + TABLE + "'}, table: 'orders', target_base_path: '" + BASE + "/" + topic + "',"
                + " configuration: " + configuration + "}]}}]");
    }

    static void produce(String topic, String... messages) {
        // Closing the producer at the end of try-with-resources waits for the sends already made.
        // The records, which have null keys, are therefore in the topic when produce returns.
        try (KafkaProducer<String, String> producer = new KafkaProducer<>(Map.of("bootstrap.servers", brokers),
                new StringSerializer(), new StringSerializer())) {
            for (String message : messages) {
                producer.send(new ProducerRecord<>(topic, message));
            }
        }
    }

    /** Waits for the crawl up to the given time, then ends it through its cancel file. */
    static void finish(Thread crawl, String topic, long millis) throws Exception {
        // If the crawl ends within millis, no cancel file is written.
        crawl.join(millis);
        if (crawl.isAlive()) {
            // Writes the job id into the cancel file, then waits up to five more minutes; whether
            // the thread ended is left to the caller's assertions.
            Files.writeString(new File(BASE + "/" + topic + "/_cancel_job").toPath(), JOB);
            crawl.join(300_000);
        }
    }

    /** Runs the crawl on its own thread; the caller ends it. */
    static Thread crawl() {
        // Runs in this JVM, so it sees the system properties set by TestEnvironment.start and the
        // same Spark session.
        Thread crawl = new Thread(() -> CrawlManager.main(new String[]{"-jobId", JOB}));
        crawl.start();
        return crawl;
    }

    /** Runs the crawl as the README does, CrawlManager in a JVM of its own through bin/run (environment_home HOME/cluster); the caller ends it. */
    static Process crawlProcess() throws Exception {
        // The child's environment_home is HOME/cluster. The seeded target paths are absolute under
        // BASE, so the output still lands where this JVM reads it.
        String home = TestEnvironment.HOME + "/cluster";
        new File(home, "connectors/kafka").mkdirs();
        new File(home, "connectors/json").mkdirs();
        // Both streams of the child go to crawl.log under HOME/cluster.
        ProcessBuilder run = new ProcessBuilder("bin/run", CrawlManager.class.getName(), "-jobId", JOB)
                .redirectErrorStream(true).redirectOutput(new File(home, "crawl.log"));
        // Passes metadbip so the child JVM connects to the same in-memory metadata DB as this one.
        run.environment().put("JAVA_OPTS", "-Denvironment_home=" + home + " -Dmetadbip=" + System.getProperty("metadbip") + " -Dspark.sql.shuffle.partitions=2");
        return run.start();
    }

    static Map<Object, Object> merged() {
        // Reads the merged Delta table of topic orders. Collectors.toMap throws on a repeated id,
        // so this also checks that the merge left one row per natural key.
        return LocalSparkSession.get().read().format("delta").load(BASE + "/orders/data").collectAsList().stream()
                .collect(Collectors.toMap(row -> row.getAs("id"), row -> row.getAs("item")));
    }

    static Object watermark() {
        // Watermark the crawl stores on the table document after a merge; the test compares it as
        // a string.
        return TestEnvironment.find("tables", TABLE).get("last_merged_watermark");
    }

    @Test
    void streamsTheTopicIntoTheTableAndMergesUntilTheCancelFile() throws Exception {
        seed("orders");
        produce("orders", "{\"id\": 1, \"item\": \"pen\"}", "{\"id\": 2, \"item\": \"ink\"}", "{\"id\": 1, \"item\": \"pad\"}");
        // Runs in a separate JVM, so the end state is observed only through the metadata DB and
        // the files under BASE.
        Process crawl = crawlProcess();
        // One deadline of 400 seconds covers both polling loops below.
        long deadline = System.currentTimeMillis() + 400_000;
        while (System.currentTimeMillis() < deadline && !hasMerged()) {
            Thread.sleep(1000);
        }
        // Taken once the first merge is recorded, so the later watermark can be checked as having
        // advanced.
        Object firstWatermark = watermark();
        // Updates id 2 and adds id 3, bringing the records produced to 5.
        produce("orders", "{\"id\": 2, \"item\": \"nib\"}", "{\"id\": 3, \"item\": \"cap\"}");
        // An idle batch's merge may show id 3 first; the batch that fetched it counts it only after its own merge.
        while (System.currentTimeMillis() < deadline && fetched() < 5) {
            Thread.sleep(1000);
        }
        Files.writeString(new File(BASE + "/orders/_cancel_job").toPath(), JOB);
        // waitFor returns false if the child is still running after 300 seconds.
        assertTrue(crawl.waitFor(300, TimeUnit.SECONDS));

        // The cdc table keeps every fetched record: 3 plus 2 gives 5, including both versions of
        // ids 1 and 2.
        assertEquals(5, LocalSparkSession.get().read().format("delta").load(BASE + "/orders/cdc").count());
        Map<Object, Object> merged = merged();
        // Latest versions win: ink is replaced by nib, and cap is newly added.
        assertEquals(List.of("nib", "cap"), List.of(merged.get(2), merged.get(3)));
        // Compares the string forms, so the watermark format must order correctly as text.
        assertTrue(String.valueOf(watermark()).compareTo(String.valueOf(firstWatermark)) > 0, watermark() + " after " + firstWatermark);
        assertEquals(5L, fetched());
        Document job = TestEnvironment.find("jobs", JOB);
        assertEquals("completed", job.getString("status"));
        assertFalse(job.getList("summary", String.class).stream().anyMatch(line -> line.contains("Failed")), String.valueOf(job.get("summary")));
        assertEquals(5L, ((Number) TestEnvironment.find("tables", TABLE).get("row_count")).longValue());
        assertEquals(1, TestEnvironment.collection("metrics_table_ingestion").countDocuments());
        assertEquals("ready", TestEnvironment.find("tables", TABLE).getString("state"));
        // The crawl removes the cancel file when it stops.
        assertFalse(new File(BASE + "/orders/_cancel_job").exists());
    }

    static long fetched() {
        // The applications document is written by the crawl, not seeded; this takes the first one
        // found.
        Document details = (Document) TestEnvironment.collection("applications").find().first().get("streaming_details");
        return ((Number) details.get("number_of_records_fetched")).longValue();
    }

    static boolean hasMerged() {
        Document application = TestEnvironment.collection("applications").find().first();
        // Returns false until the crawl has written its application document, so polling can start
        // before the crawl does.
        return application != null && ((Number) ((Document) application.get("streaming_details")).get("total_merge_jobs_ran")).longValue() > 0;
    }

    @Test
    void stopsWhenABatchPassesTheErrorThreshold() throws Exception {
        seed("bad_orders");
        // Seeded after seed(), which clears the DB. The test expects the batch of one valid and
        // one unparsable record to pass this threshold.
        TestEnvironment.seed("entity_configs", "[{entity_type: 'table', entity_id: {$oid: '" + TABLE + "'}, key: 'error_record_threshold', value: '10'}]");
        produce("bad_orders", "{\"id\": 1, \"item\": \"pen\"}", "not json");
        finish(crawl(), "bad_orders", 400_000);

        assertEquals("failed", TestEnvironment.find("jobs", JOB).getString("status"));
        // Rejected records are written as .json files under error/jobId=JOB.
        File[] errors = new File(BASE + "/bad_orders/error/jobId=" + JOB).listFiles((dir, name) -> name.endsWith(".json"));
        assertEquals(1, errors.length);
        // The raw message text is kept under the record key.
        assertTrue(Files.readString(errors[0].toPath()).contains("\"record\":\"not json\""));
    }

    @Test
    void aCancelFileNamingTheJobKeepsItFromStarting() throws Exception {
        seed("early_orders");
        produce("early_orders", "{\"id\": 1, \"item\": \"pen\"}");
        // The topic folder does not exist before the first crawl, so it is created to hold the
        // cancel file.
        new File(BASE + "/early_orders").mkdirs();
        Files.writeString(new File(BASE + "/early_orders/_cancel_job").toPath(), JOB);
        Thread crawl = crawl();
        crawl.join(300_000);

        assertFalse(crawl.isAlive());
        assertFalse(new File(BASE + "/early_orders/_cancel_job").exists());
        // No checkpoint folder shows that streaming never started.
        assertFalse(new File(BASE + "/early_orders/checkpoint").exists());
        assertEquals("failed", TestEnvironment.find("jobs", JOB).getString("status"));
    }

    /** Submits an interactive job for the KAFKA source as the platform does; true when it completed. */
    static void submit(AbstractInteractiveJob job, Map<String, Object> params) {
        // The given params are merged with the interactive job id and the subtype. The first value
        // of the returned pair is the success flag, and the interactive_jobs document must also
        // read completed.
        JSONObject json = new JSONObject(params);
        json.put("interactiveJobId", IJ);
        json.put("sourceSubType", "kafka");
        job.setEntityId(SOURCE);
        job.setEntityType(EntityType.source);
        job.setJobName("kafka interactive job");
        job.setParams(json);
        assertTrue((Boolean) new JobSubmitter().submitJobSync(job, ComputeType.databricks).first);
        assertEquals("completed", TestEnvironment.find("interactive_jobs", IJ).getString("job_status"));
    }

    @Test
    void listsTheTopicsOfTheSource() throws Exception {
        seed("listed");
        produce("listed", "{\"id\": 1}");
        submit(new InteractiveTopicList(), Map.of("brokerId", "broker", "sourceId", SOURCE));
        // The source's target_base_path is BASE, so the topic list is written to
        // BASE/tmp/topics.json.
        assertTrue(Files.readString(Path.of(BASE, "tmp/topics.json")).contains("\"listed\""));
    }

    @Test
    void writesTheSchemaAndThePreviewOfAMappedTopic() throws Exception {
        seed("mapped");
        produce("mapped", "{\"id\": 1, \"item\": \"pen\"}", "{\"id\": 2, \"item\": \"ink\"}", "{\"id\": 3, \"item\": \"pad\"}");
        // JSON integers are inferred as bigint; the schema file is named after the mapping id.
        submit(new InteractiveMetaCrawler(), Map.of("topicMappingId", MAPPING, "maxNumOfRows", 2));
        assertEquals("[{\"datatype\":\"bigint\",\"name\":\"id\"},{\"datatype\":\"string\",\"name\":\"item\"}]",
                Files.readString(Path.of(BASE, "schema/" + MAPPING + ".json")));
        submit(new InteractiveFilePreviewGenerator(), Map.of("topicMappingId", MAPPING, "maxNumOfRows", 2));
        // With maxNumOfRows 2, only pen and ink out of the three messages appear, with item before
        // id in each object.
        assertEquals("[{\"item\":\"pen\",\"id\":1},{\"item\":\"ink\",\"id\":2}]",
                Files.readString(Path.of(BASE, "preview/" + MAPPING + ".json")));
    }
}
