/*
 * Before each test, clears the test environment and seeds a databricks environment, a
 * local-filesystem CSV source, its orders table with typed columns, two pending source_cdc jobs,
 * one pending interactive job and an empty source folder. Each test writes CSV files into that
 * folder, or serves them over SFTP, and then runs either CrawlManager.main with a job id or an
 * interactive job through submit() and JobSubmitter. It then checks the Spark tables, the metadata
 * collections, and the files that lake() reads under the source's target base path. Tests needing
 * other settings change the seeded source or table documents in place first.
 */
package io.milerix.connectors.files.csv;

import io.milerix.platform.common.core.EntityType;
import io.milerix.platform.common.encryption.EncryptionUtil;
import io.milerix.platform.job.dispatcher.commons.configuration.IWConfiguration;
import io.milerix.platform.job.dispatcher.core.context.LocalSparkSession;
import io.milerix.platform.metadb.core.model.entities.environment.compute.ComputeType;
import io.milerix.saas.ingestion.core.connectors.file.filepreview.InteractiveFilePreviewGenerator;
import io.milerix.saas.ingestion.core.connectors.file.metacrawler.InteractiveMetaCrawler;
import io.milerix.saas.ingestion.core.connectors.file.sampledata.InteractiveSampleDataGenerator;
import io.milerix.saas.ingestion.core.connectors.file.utils.FileHelper;
import io.milerix.saas.ingestion.core.job.submitter.interactive.AbstractInteractiveJob;
import io.milerix.saas.ingestion.core.job.submitter.interactive.JobSubmitter;
import io.milerix.saas.ingestion.TestEnvironment;
import io.milerix.saas.ingestion.core.job.ingest.controller.driver.CrawlManager;
import io.milerix.saas.ingestion.dao.impl.SourceDAOImpl;
import org.apache.spark.sql.Row;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.bson.Document;
import org.bson.types.ObjectId;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The CSV connector's jobs on a local folder: CrawlManager (a full load, then a run that ingests only the new file) and the file interactive jobs. */
class CsvFileJobsTest {

    /**
     * Fixed hex ObjectId strings shared by the seeded documents, the job arguments and submit();
     * changing one means changing every seed and parameter that embeds it.
     */
    static final String ENV = "5f00000000000000000c5001";
    static final String SOURCE = "5f00000000000000000c5002";
    static final String TABLE = "5f00000000000000000c5003";
    static final String JOB = "5f00000000000000000c5004";
    static final String JOB2 = "5f00000000000000000c5006";
    static final String IJ = "5f00000000000000000c5005";
    /**
     * The table's folder: the source base path is its parent, and the table's source_relative_path
     * orders leads back here.
     */
    static final File FILES = new File(TestEnvironment.HOME, "it_file_src/orders");

    @BeforeEach
    void seed() throws Exception {
        TestEnvironment.clear();
        // Two shuffle partitions instead of Spark's default 200 keep each local Spark job to a
        // handful of tasks.
        LocalSparkSession.get().conf().set("spark.sql.shuffle.partitions", "2");
        new File(TestEnvironment.HOME, "connectors/csv").mkdirs();
        // Removes the whole it_file_src tree, including any archive folder left by an earlier
        // test, so archive assertions see only this test's files.
        org.apache.commons.io.FileUtils.deleteQuietly(FILES.getParentFile());
        FILES.mkdirs();
        TestEnvironment.seed("environments", "[{_id: {$oid: '" + ENV + "'}, compute_type: 'databricks'}]");
        // A local-filesystem source whose target_base_path is HOME/lake/it_file; lake() reads
        // output files under that same folder.
        TestEnvironment.seed("sources", "[{_id: {$oid: '" + SOURCE + "'}, name: 'csv', source_type: 'file', sourceSubtype: 'structured',"
                + " source_base_path: '" + FILES.getParent() + "', target_base_path: '" + TestEnvironment.HOME + "/lake/it_file',"
                + " connection: {host_type: 'local_fs'}, environment: {id: {$oid: '" + ENV + "'}}}]");
        // The table starts with meta_crawl_performed true and three typed columns, using
        // java.sql.Types codes 4 INTEGER, 12 VARCHAR and 91 DATE with format dd/MM/yyyy, so
        // ingestion and sampling parse ordered_on as a date. The include regex admits only names
        // ending in .csv.
        TestEnvironment.seed("tables", "[{_id: {$oid: '" + TABLE + "'}, source: {$oid: '" + SOURCE + "'}, table: 'orders',"
                + " target_base_path: '" + TestEnvironment.HOME + "/lake/it_file/orders', meta_crawl_performed: true,"
                + " configuration: {target_schema_name: 'it_file', target_table_name: 'orders', sync_type: 'incremental-append',"
                + " storage_format: 'delta', source_relative_path: 'orders', include_file_name_regex: '.*\\\\.csv'},"
                + " columns: [{column_name: 'id', source_sql_type: 4, target_sql_type: 4}, {column_name: 'item', source_sql_type: 12, target_sql_type: 12},"
                + " {column_name: 'ordered_on', source_sql_type: 91, target_sql_type: 91, format: 'dd/MM/yyyy'}]}]");
        // Two pending jobs for the same table let a test run CrawlManager twice, once per job id.
        TestEnvironment.seed("jobs", "[" + job(JOB) + ", " + job(JOB2) + "]");
        TestEnvironment.seed("interactive_jobs", "[{_id: {$oid: '" + IJ + "'}, source_id: {$oid: '" + SOURCE + "'}, job_status: 'pending'}]");
    }

    /**
     * Builds a pending source_cdc job document for SOURCE whose params list only TABLE, with at
     * most one entity processed in parallel.
     */
    private static String job(String id) {
        return "{_id: {$oid: '" + id + "'}, entity_id: {$oid: '" + SOURCE + "'}, entity_type: 'source', job_type: 'source_cdc', status: 'pending',"
                + " params: {source: {$oid: '" + SOURCE + "'}, tables: [{id: {$oid: '" + TABLE + "'}, table: 'orders'}], table_group: {max_parallel_entities: 1}}}";
    }

    /**
     * Submits an interactive job synchronously for TABLE and returns whether it succeeded. params
     * must be extra JSON members such as "maxNumOfRows": 2, spliced after crawlOptions, so a
     * malformed fragment makes the parse throw before anything is submitted.
     */
    private static boolean submit(AbstractInteractiveJob job, String params) throws Exception {
        job.setParams((JSONObject) new JSONParser().parse("{\"interactiveJobId\": \"" + IJ + "\", \"sourceSubType\": \"structured\", \"tableId\": \"" + TABLE
                + "\", \"crawlOptions\": {\"hostType\": \"local_fs\"}, " + params + "}"));
        job.setEntityId(TABLE);
        job.setEntityType(EntityType.table);
        job.setJobName(job.getClass().getSimpleName());
        // The pair's first element holds the success flag; Boolean.TRUE.equals maps a null there
        // to false instead of throwing.
        return Boolean.TRUE.equals(new JobSubmitter().submitJobSync(job, ComputeType.databricks).first);
    }

    /**
     * Reads a text file under the source's target base path; for example, lake("preview/" + TABLE
     * + ".json") reads HOME/lake/it_file/preview/<TABLE>.json.
     */
    private static String lake(String path) throws Exception {
        return Files.readString(new File(TestEnvironment.HOME, "lake/it_file/" + path).toPath());
    }

    private static void write(String name, String text) throws Exception {
        Files.writeString(new File(FILES, name).toPath(), text);
    }

    @Test
    void loadsTheFilesThenOnlyTheNewOne() throws Exception {
        // Audits read a page of one row at a time; every ingested file is copied to <source_base_path>/archive/orders.
        TestEnvironment.seed("entity_configs", "[{entity_type: 'table', entity_id: {$oid: '" + TABLE + "'}, key: 'meta_db_limit', value: '1'}]");
        TestEnvironment.collection("sources").updateOne(new Document("_id", new ObjectId(SOURCE)), new Document("$set", Document.parse("{file_archive_settings: {enable_file_archive: true,"
                + " file_archive_properties: {archive_base_path: 'archive', archive_behaviour: 'copy', archive_files_with_error_records: true}}}")));
        write("a.csv", "id,item,ordered_on\n1,pen,02/01/2024\n2,ink,03/01/2024\n");
        write("b.csv", "id,item,ordered_on\n3,cap,04/01/2024\nx,bad,05/01/2024\n");
        // notes.txt does not match the include regex, so only a.csv and b.csv are ingested.
        write("notes.txt", "not a table file\n");
        TimeZone zone = TimeZone.getDefault();
        // Runs the crawl under a zone ahead of UTC and restores the previous default in finally,
        // so the DATE values below must still read as written and later tests keep their own zone.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        try {
            CrawlManager.main(new String[]{"-jobId", JOB});
        } finally {
            TimeZone.setDefault(zone);
        }

        // b.csv's second row has id x, which is not an INTEGER, so it is left out here and only
        // ids 1 to 3 remain.
        List<Row> rows = LocalSparkSession.get().sql("SELECT id, item, ordered_on FROM it_file.orders ORDER BY id").collectAsList();
        assertEquals("[[1,pen,2024-01-02], [2,ink,2024-01-03], [3,cap,2024-01-04]]", rows.toString());
        // lastModified() is in milliseconds, while a Spark timestamp cast to LONG gives whole
        // seconds, so the milliseconds are divided by 1000; for example, 1700000000123 becomes
        // 1700000000.
        assertEquals(new File(FILES, "a.csv").lastModified() / 1000,
                LocalSparkSession.get().sql("SELECT CAST(ziw_file_modified_timestamp AS LONG) FROM it_file.orders WHERE id = 1").first().getLong(0));
        // The rejected row is kept whole, as its original CSV text, in the orders_error table.
        assertEquals("x,bad,05/01/2024", LocalSparkSession.get().sql("SELECT record FROM it_file.orders_error").first().getString(0));
        // Two files are marked ingested, a.csv and b.csv; b.csv counts even though it had an error
        // row.
        assertEquals(2, TestEnvironment.collection("files_ingestion_audit").countDocuments(new Document("ingested", true)));

        // The new file is added only after the first run, so the second run should pick it up on
        // its own.
        write("c.csv", "id,item,ordered_on\n4,pad,06/01/2024\n");
        CrawlManager.main(new String[]{"-jobId", JOB2});
        // The second run's rows are read from the table named in the pending_cdc document rather
        // than it_file.orders. Finding only id 4 there shows that a.csv and b.csv were not read
        // again.
        Document pending = TestEnvironment.collection("pending_cdc").find().first();
        assertEquals("[[4,pad,2024-01-06]]", LocalSparkSession.get().sql("SELECT id, item, ordered_on FROM it_file." + pending.getString("table_name")).collectAsList().toString());
        // One more audit document is marked ingested, for c.csv.
        assertEquals(3, TestEnvironment.collection("files_ingestion_audit").countDocuments(new Document("ingested", true)));
        // File.list returns names in no set order, so they are sorted before comparing; all three
        // CSVs were copied to archive/orders and notes.txt was not.
        assertEquals("[a.csv, b.csv, c.csv]", List.of(new File(FILES.getParentFile(), "archive/orders").list((dir, name) -> name.endsWith(".csv"))).stream().sorted().collect(Collectors.toList()).toString());
    }

    @Test
    void setsTheSparkConfigurationOfAGcsSourceWithSystemAccess() {
        // Switches the source to a cloud host of type gs with system access before reading it back
        // through SourceDAOImpl.
        TestEnvironment.collection("sources").updateOne(new Document("_id", new ObjectId(SOURCE)),
                new Document("$set", Document.parse("{connection: {host_type: 'cloud'}, cloud_settings: {cloud_type: 'gs', access_type: 'system'}}")));
        IWConfiguration conf = new IWConfiguration();
        FileHelper.setSparkConfiguration(conf, new SourceDAOImpl().getSource(SOURCE));
        // setSparkConfiguration must map the gs scheme to the GCS connector's Hadoop FileSystem
        // class.
        assertEquals("com.google.cloud.hadoop.fs.gcs.GoogleHadoopFileSystem", conf.get("spark.hadoop.fs.gs.impl"));
    }

    @Test
    void metaCrawlInfersTheColumnsAndWritesSampleData() throws Exception {
        // Resets the table so the crawler starts with no columns and must infer them.
        TestEnvironment.collection("tables").updateOne(new Document("_id", new ObjectId(TABLE)),
                new Document("$set", new Document("meta_crawl_performed", false)).append("$unset", new Document("columns", "")));
        write("a.csv", "id,item,ordered_on\n1,pen,02/01/2024\n2,ink,03/01/2024\n3,cap,04/01/2024\n");
        // maxNumOfRows 2 limits the sample to the first two of the three data rows.
        assertTrue(submit(new InteractiveMetaCrawler(), "\"maxNumOfRows\": 2"));

        Document table = TestEnvironment.find("tables", TABLE);
        assertEquals(true, table.get("meta_crawl_performed"));
        // The types are java.sql.Types codes. id infers as 4 INTEGER, but ordered_on only as 12
        // VARCHAR, since dd/MM/yyyy text is not inferred as a date. The crawler also appends
        // ziw_target_timestamp (93 TIMESTAMP) and ziw_is_deleted (16 BOOLEAN).
        assertEquals("[id 4, item 12, ordered_on 12, ziw_target_timestamp 93, ziw_is_deleted 16]", table.getList("columns", Document.class).stream()
                .map(c -> c.get("column_name") + " " + c.get("target_sql_type")).collect(Collectors.toList()).toString());
        // Sample values stay raw strings, with slashes escaped as \/ in the written JSON; row 3 is
        // absent because of the two-row limit.
        assertTrue(lake("orders/sample_data/orders_" + TABLE + ".json").contains("[[\"1\",\"pen\",\"02\\/01\\/2024\"],[\"2\",\"ink\",\"03\\/01\\/2024\"]]"));
        // The interactive job document itself ends marked completed.
        assertEquals("completed", TestEnvironment.find("interactive_jobs", IJ).get("job_status"));

        // A legacy audit column (ziw...) while the table's configuration leaves exclude_legacy_audit_columns unset.
        write("a.csv", "id,ziw_batch\n1,b1\n");
        // Runs the meta crawl again, now on the two-column file.
        assertTrue(submit(new InteractiveMetaCrawler(), "\"maxNumOfRows\": 2"));
        // Index 1 is the column after id; the clashing name is kept with the suffix ___1 rather
        // than dropped.
        assertEquals("ziw_batch___1", TestEnvironment.find("tables", TABLE).getList("columns", Document.class).get(1).get("column_name"));
    }

    @Test
    void previewsTheSmallestFile() throws Exception {
        write("a.csv", "id,item,ordered_on\n1,pen,02/01/2024\n2,ink,03/01/2024\n");
        write("b.csv", "id,item,ordered_on\n3,cap,04/01/2024\n");
        // a.csv is 53 bytes (19 for the header line plus 17 for each row) and b.csv is 36, so
        // b.csv is the file previewed.
        assertTrue(submit(new InteractiveFilePreviewGenerator(), "\"maxNumOfRows\": 5"));
        // The preview lists raw lines with the header included; maxNumOfRows 5 exceeds b.csv's two
        // lines, so the whole file appears.
        assertEquals("[\"id,item,ordered_on\",\"3,cap,04\\/01\\/2024\"]", lake("preview/" + TABLE + ".json"));
    }

    @Test
    void samplesTheTableWithItsTypes() throws Exception {
        write("a.csv", "id,item,ordered_on\n1,pen,02/01/2024\n2,ink,03/01/2024\n");
        // Uses the seeded columns, so ordered_on is parsed with dd/MM/yyyy and written out as
        // yyyy-MM-dd.
        assertTrue(submit(new InteractiveSampleDataGenerator(), "\"maxNumOfRows\": 1"));
        String sample = lake("orders/sample_data/orders_" + TABLE + ".json");
        // Passing sample as the message prints the whole file if the check fails.
        assertTrue(sample.contains("\"data\":[[\"1\",\"pen\",\"2024-01-02\"]]"), sample);
        // The column's seeded DATE type (91) is reported as datatype date.
        assertTrue(sample.contains("{\"datatype\":\"date\",\"name\":\"ordered_on\"}"), sample);
    }

    @Test
    void crawlsAnSftpHostWithTheTablesFileRules() throws Exception {
        // Served as the root of an in-process SFTP server, so paths the source sees start at /.
        File root = new File(TestEnvironment.HOME, "it_file_sftp");
        org.apache.commons.io.FileUtils.deleteQuietly(root);
        // old/c.csv sits one level down and is skipped once subdirectories are turned off below;
        // skip_b.csv is skipped by the exclude regex.
        new File(root, "orders/old").mkdirs();
        Files.writeString(new File(root, "orders/a.csv").toPath(), "id,item,ordered_on\n1,pen,02/01/2024\n");
        Files.writeString(new File(root, "orders/skip_b.csv").toPath(), "id,item,ordered_on\n2,ink,03/01/2024\n");
        Files.writeString(new File(root, "orders/old/c.csv").toPath(), "id,item,ordered_on\n3,cap,04/01/2024\n");
        SshServer server = SshServer.setUpDefaultServer();
        server.setHost("127.0.0.1");
        // The host key is generated into a file beside root, outside the served tree.
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(new File(root.getParentFile(), "it_file_hostkey").toPath()));
        // Only user reader with password secret is accepted; the source below stores that password
        // encrypted with EncryptionUtil.
        server.setPasswordAuthenticator((user, password, session) -> "reader".equals(user) && "secret".equals(password));
        server.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
        // Makes root the SFTP /, so source_base_path / plus the relative path orders reaches
        // root/orders.
        server.setFileSystemFactory(new VirtualFileSystemFactory(root.toPath()));
        server.start();
        try {
            // sftp_port takes server.getPort(), so the source connects to this server.
            TestEnvironment.collection("sources").updateOne(new Document("_id", new ObjectId(SOURCE)), new Document("$set", new Document("source_base_path", "/")
                    .append("connection", new Document("host_type", "remote").append("sftp_host", "127.0.0.1").append("sftp_port", server.getPort())
                            .append("username", "reader").append("password", EncryptionUtil.encrypt("secret")))));
            TestEnvironment.collection("tables").updateOne(new Document("_id", new ObjectId(TABLE)), new Document("$set",
                    new Document("configuration.exclude_file_name_regex", "skip_.*").append("configuration.ingest_sub_directories", false)));
            CrawlManager.main(new String[]{"-jobId", JOB});
        } finally {
            // stop(true) stops the server at once, and the finally block runs it even when the
            // crawl throws.
            server.stop(true);
        }
        // Only a.csv's row arrives: skip_b.csv matches skip_.* and old/c.csv is in a subdirectory.
        assertEquals("[[1,pen,2024-01-02]]", LocalSparkSession.get().sql("SELECT id, item, ordered_on FROM it_file.orders").collectAsList().toString());
        Document audit = TestEnvironment.collection("files_ingestion_audit").find().first();
        // 36 is a.csv's size in bytes, 19 for the header line and 17 for the row; the path is as
        // the SFTP server presents it.
        assertEquals("[remote, /orders/a.csv, 36, true]", List.of(audit.get("host"), audit.get("source_file_path"), audit.get("file_size"), audit.get("ingested")).toString());
        // Exactly one audit document exists, so the excluded files leave no audit document at all.
        assertEquals(1, TestEnvironment.collection("files_ingestion_audit").countDocuments());
    }

    @Test
    void failsTheTableWhenErrorRowsReachTheThreshold() throws Exception {
        TestEnvironment.seed("entity_configs", "[{entity_type: 'table', entity_id: {$oid: '" + TABLE + "'}, key: 'error_record_threshold', value: '2'}]");
        // Two rows are bad: id x is not an INTEGER, and 31/02/2024x does not parse as dd/MM/yyyy;
        // the other three rows are valid.
        write("a.csv", "id,item,ordered_on\n1,pen,02/01/2024\nx,bad,03/01/2024\n2,ink,31/02/2024x\n3,cap,04/01/2024\n4,pad,05/01/2024\n");
        CrawlManager.main(new String[]{"-jobId", JOB});
        Document job = TestEnvironment.find("jobs", JOB);
        // With 2 error rows against a limit of 2 the job fails, so reaching the limit is enough,
        // even though the message says exceeded.
        assertEquals("failed", job.get("status"));
        // job.toJson() is the failure message, so a failure prints the whole job document.
        assertTrue(job.getList("summary", String.class).contains("Crawl failed for table orders. The number of error records (2) has exceeded the configured error limit (2)."), job.toJson());
    }
}
