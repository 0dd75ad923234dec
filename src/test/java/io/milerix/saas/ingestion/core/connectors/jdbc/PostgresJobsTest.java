/*
 * Runs the JDBC jobs against a PostgreSQL database holding customers, a table and columns with
 * quoted names containing spaces, and a view. The database is built once per class, and the
 * PostgreSQL driver jar is copied into the connector folder. Before each test the metadata DB is
 * emptied and re-seeded with one environment, a source with an encrypted password, two table
 * documents and a pending interactive job. Batch jobs run through their main method with -jobId,
 * which needs a seeded job document from seedJob. Interactive jobs go through submit and
 * JobSubmitter. Assertions read the updated metadata documents and the files written under BASE.
 */
package io.milerix.saas.ingestion.core.connectors.jdbc;

import io.milerix.platform.common.core.EntityType;
import io.milerix.platform.common.encryption.EncryptionUtil;
import io.milerix.platform.metadb.core.model.entities.environment.compute.ComputeType;
import io.milerix.saas.ingestion.TestEnvironment;
import io.milerix.saas.ingestion.core.connectors.file.sampledata.InteractiveSampleDataGenerator;
import io.milerix.saas.ingestion.core.connectors.jdbc.sampledata.InteractivePreviewAndSchemaGenerator;
import io.milerix.saas.ingestion.core.job.browsesource.InteractiveBrowseSourceJob;
import io.milerix.saas.ingestion.core.job.ingest.chunkload.InteractiveChunkLoadJob;
import io.milerix.saas.ingestion.core.job.ingest.metadata.MetaCrawlRunner;
import io.milerix.saas.ingestion.core.job.ingest.testconnection.TestConnectionManager;
import io.milerix.saas.ingestion.core.job.submitter.interactive.AbstractInteractiveJob;
import io.milerix.saas.ingestion.core.job.submitter.interactive.JobSubmitter;
import io.milerix.saas.ingestion.core.utils.Pair;
import org.bson.Document;
import org.bson.types.ObjectId;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The JDBC jobs against a PostgreSQL database of two tables and a view, through the PostgreSQL connector. */
class PostgresJobsTest {

    /**
     * Also the catalog name the browse results are expected to carry.
     */
    static final String DB = "it_jdbc_jobs";
    static final String ENV = "5f0000000000000000000901", SOURCE = "5f0000000000000000000902", CUSTOMERS = "5f0000000000000000000903",
            LINES = "5f0000000000000000000904", JOB = "5f0000000000000000000905", IJ = "5f0000000000000000000906", BROWSED = "5f0000000000000000000907";
    /**
     * Used as the source's target_base_path; each table writes under BASE/table id.
     */
    static final String BASE = TestEnvironment.HOME + "/it_jdbc";

    @BeforeAll
    static void database() throws Exception {
        // Drops and recreates the database, so reruns start from the same rows.
        TestEnvironment.newPostgresDatabase(DB);
        // customers has 3 rows. balance numeric(12,2) exercises precision and scale, and big is an
        // unconstrained numeric. "Order Lines" has 4 rows whose regions split into east 2, west 1
        // and null 1 for the chunk test, and the view is for the browse tests.
        TestEnvironment.postgres(DB, "create table customers (id integer primary key, name varchar(40), balance numeric(12,2), big numeric)",
                "insert into customers values (1, 'Ann', 10.50, 1), (2, 'Bob', 20.25, 2), (3, 'Cy', 0, 3)",
                "create table \"Order Lines\" (\"Line No\" integer, region varchar(10))",
                "insert into \"Order Lines\" values (1, 'east'), (2, 'east'), (3, 'west'), (4, null)",
                "create view customer_names as select name from customers");
        TestEnvironment.installPostgresDriver("connectors/postgresql");
    }

    @BeforeEach
    void seed() {
        // Runs before every test, so a test that changes the source or settings never leaks into
        // the next.
        TestEnvironment.clear();
        TestEnvironment.seed("environments", "[{_id: {$oid: '" + ENV + "'}, compute_type: 'databricks'}]");
        seedSource(SOURCE, "postgres", "");
        // LINES maps the source column "Line No" to the target name Line_No; both table documents
        // reuse SOURCE and the same chunk configuration.
        TestEnvironment.seed("tables", "[" + table(CUSTOMERS, "customers", "{column_name: 'id', column_name_at_source: 'id', target_sql_type: 4},"
                + "{column_name: 'name', column_name_at_source: 'name', target_sql_type: 12}") + ","
                + table(LINES, "Order Lines", "{column_name: 'Line_No', column_name_at_source: 'Line No', target_sql_type: 4},"
                + "{column_name: 'region', column_name_at_source: 'region', target_sql_type: 12}") + "]");
        TestEnvironment.seed("interactive_jobs", "[{_id: {$oid: '" + IJ + "'}, source_id: {$oid: '" + SOURCE + "'}, job_status: 'pending'}]");
    }

    /**
     * extra is inserted raw before connection, so a non-empty value must end with a comma. Callers
     * delete the sources first, because the same _id is reused. The password is stored encrypted,
     * as the jobs decrypt it.
     */
    static void seedSource(String id, String password, String extra) {
        TestEnvironment.seed("sources", "[{_id: {$oid: '" + id + "'}, name: 'pg', source_type: 'rdbms', sourceSubtype: 'postgresql',"
                + " target_base_path: '" + BASE + "', environment: {id: {$oid: '" + ENV + "'}}, supported_datatypes: [], " + extra
                + " connection: {connection_string: '" + TestEnvironment.postgresUrl(DB) + "', driver_name: 'org.postgresql.Driver',"
                + " username: 'postgres', password: '" + EncryptionUtil.encrypt(password) + "', schema: 'public'}}]");
    }

    /**
     * Every table gets a chunk_loads entry on region, typed 12 (VARCHAR), although only "Order
     * Lines" has that column.
     */
    static String table(String id, String name, String columns) {
        return "{_id: {$oid: '" + id + "'}, source: {$oid: '" + SOURCE + "'}, table: '" + name + "', origTableName: '" + name + "',"
                + " schema_name_at_source: 'public', target_base_path: '" + BASE + "/" + id + "', columns: [" + columns + "],"
                + " configuration: {chunk_loads: [{chunk_column: {column_name: 'region', column_sql_type: 12}}]}}";
    }

    /**
     * entity_type is always 'source'; the job lists both seeded tables.
     */
    static void seedJob(String entity, String jobType) {
        TestEnvironment.seed("jobs", "[{_id: {$oid: '" + JOB + "'}, entity_id: {$oid: '" + entity + "'}, entity_type: 'source', job_type: '" + jobType + "',"
                + " status: 'pending', params: {tables: [{id: {$oid: '" + CUSTOMERS + "'}}, {id: {$oid: '" + LINES + "'}}]}}]");
    }

    /**
     * Returns the pair without asserting it, so tests can check a failure as well as a success;
     * the job name is the class's simple name.
     */
    static Pair<Boolean, Exception> submit(AbstractInteractiveJob job, String params, EntityType type, String entity) throws Exception {
        job.setParams((JSONObject) new JSONParser().parse(params));
        job.setEntityId(entity);
        job.setEntityType(type);
        job.setJobName(job.getClass().getSimpleName());
        return new JobSubmitter().submitJobSync(job, ComputeType.databricks);
    }

    static Document column(String tableId, String name) {
        List<Document> columns = TestEnvironment.find("tables", tableId).getList("columns", Document.class);
        // Matches on the source-side name and throws if no column matches, failing the test.
        return columns.stream().filter(c -> name.equals(c.get("column_name_at_source"))).findFirst().orElseThrow();
    }

    @Test
    void testConnectionVerifiesTheSourceAndSavesWhatItLearns() throws Exception {
        seedJob(SOURCE, "test_connection");
        TestConnectionManager.main(new String[]{"-jobId", JOB});

        Document source = TestEnvironment.find("sources", SOURCE);
        assertEquals(true, source.get("source_connection_verified"));
        // PostgreSQL quotes identifiers with a double quote.
        assertEquals("\"", source.get("quoted_identifier"));
        assertEquals(true, source.get("catalog_is_database"));
        // The seeded empty list is replaced by the types read from the driver.
        assertTrue(source.getList("supported_datatypes", Document.class).stream().anyMatch(t -> "numeric".equals(t.get("type_name"))));
        assertEquals("completed", TestEnvironment.find("jobs", JOB).get("status"));
    }

    @Test
    void aWrongPasswordFailsTheJobWithTheDriversMessage() throws Exception {
        // The sources are removed first so the same _id can be seeded again with a wrong password.
        TestEnvironment.collection("sources").deleteMany(new Document());
        seedSource(SOURCE, "wrong", "");
        seedJob(SOURCE, "test_connection");
        TestConnectionManager.main(new String[]{"-jobId", JOB});

        Document job = TestEnvironment.find("jobs", JOB);
        assertEquals("failed", job.get("status"));
        // The failure text from the driver appears both in error_message and in the summary.
        assertTrue(job.getString("error_message").contains("password authentication failed"), job.getString("error_message"));
        assertTrue(job.getList("summary", Object.class).toString().contains("password authentication failed"));
        // A failed check leaves the verified flag unset rather than writing false.
        assertEquals(null, TestEnvironment.find("sources", SOURCE).get("source_connection_verified"));
    }

    @Test
    void metaCrawlImportsTheColumnsAndRowCounts() {
        seedJob(SOURCE, "source_metacrawl");
        // These settings turn on row counts and sample data for this crawl.
        TestEnvironment.seed("entity_configs", "[{entity_type: 'source', entity_id: '" + SOURCE + "', key: 'get_row_count_during_schema_crawl', value: 'true'},"
                + "{entity_type: 'source', entity_id: '" + SOURCE + "', key: 'get_sample_data_during_schema_crawl', value: 'true'}]");
        MetaCrawlRunner.main(new String[]{"-jobId", JOB});

        assertEquals("completed", TestEnvironment.find("jobs", JOB).get("status"));
        Document customers = TestEnvironment.find("tables", CUSTOMERS);
        assertEquals(true, customers.get("meta_crawl_performed"));
        assertEquals(3L, ((Number) customers.get("row_count")).longValue());
        // The quoted, spaced names are read through the generator's quoting; the column gets a target name without the space.
        assertEquals(4L, ((Number) TestEnvironment.find("tables", LINES).get("row_count")).longValue());
        assertTrue(!column(LINES, "Line No").getString("column_name").contains(" "));
        // Sample data is written under the table's own folder as table name, underscore, table id,
        // .json.
        assertTrue(Files.exists(Paths.get(BASE, LINES, "sample_data", "Order Lines_" + LINES + ".json")));
    }

    @Test
    void typeMappingAndPrecisionFollowTheSourceAndTheDefaults() {
        TestEnvironment.collection("sources").deleteMany(new Document());
        // Maps source type int4, sql type 4 (INTEGER), to target -5 (BIGINT), which the assertion
        // below checks.
        seedSource(SOURCE, "postgres", "supported_datatypes: [{type_name: 'int4', sql_type: 4, target_sql_type: -5}],");
        seedJob(SOURCE, "source_metacrawl");
        MetaCrawlRunner.main(new String[]{"-jobId", JOB});

        assertEquals(-5, column(CUSTOMERS, "id").get("target_sql_type"));
        Document balance = column(CUSTOMERS, "balance");
        // Precision and scale are stored as strings.
        assertEquals(List.of("12", "2"), List.of(balance.get("target_precision"), balance.get("target_scale")));
        // An unconstrained numeric has no precision at the source: the default precision 38 applies.
        assertEquals("38", column(CUSTOMERS, "big").get("target_precision"));

        // A later crawl in the same process reads the source's settings as they are now: columns from the driver's metadata, another default.
        TestEnvironment.seed("entity_configs", "[{entity_type: 'source', entity_id: '" + SOURCE + "', key: 'use_query_for_meta_crawl_generic_jdbc', value: 'false'},"
                + "{entity_type: 'source', entity_id: '" + SOURCE + "', key: 'default_precision', value: '30'}]");
        // Same job document, run again after the new settings are seeded.
        MetaCrawlRunner.main(new String[]{"-jobId", JOB});
        assertEquals(List.of("12", "2"), List.of(column(CUSTOMERS, "balance").get("target_precision"), column(CUSTOMERS, "balance").get("target_scale")));
        // The unconstrained column now takes the configured default of 30 instead of 38.
        assertEquals("30", column(CUSTOMERS, "big").get("target_precision"));
    }

    static List<String> browsed() {
        // Sorting by natural String order puts uppercase first, so "Order Lines" precedes
        // customers, and TABLE precedes VIEW.
        return TestEnvironment.collection("source_tables").find().into(new java.util.ArrayList<>()).stream()
                .map(d -> d.get("catalog_name") + ":" + d.get("table_type") + ":" + d.get("table_name")).sorted().collect(Collectors.toList());
    }

    @Test
    void browseSourceListsTheTablesAndViewsOfTheDatabaseFilteredOrNot() throws Exception {
        // Lets the test check that job_start_time was set during this run.
        long start = System.currentTimeMillis();
        assertTrue(submit(new InteractiveBrowseSourceJob(), "{\"interactiveJobId\":\"" + IJ + "\"}", EntityType.source, SOURCE).first);
        assertEquals(List.of(DB + ":TABLE:Order Lines", DB + ":TABLE:customers", DB + ":VIEW:customer_names"), browsed());

        TestEnvironment.collection("sources").deleteMany(new Document());
        // With tables_filter cust%, only customers and the view customer_names remain, both names
        // starting with cust.
        seedSource(SOURCE, "postgres", "filter_tables_properties: {filter_enabled: true, catalogs_filter: '" + DB + "', schemas_filter: 'public', tables_filter: 'cust%'},");
        Pair<Boolean, Exception> outcome = submit(new InteractiveBrowseSourceJob(), "{\"interactiveJobId\":\"" + IJ + "\"}", EntityType.source, SOURCE);

        // On failure, the returned exception becomes the assertion message.
        assertTrue(outcome.first, String.valueOf(outcome.second));
        assertEquals(List.of(DB + ":TABLE:customers", DB + ":VIEW:customer_names"), browsed());
        assertEquals("ready", TestEnvironment.find("sources", SOURCE).get("source_snapshot"));
        assertEquals("completed", TestEnvironment.find("interactive_jobs", IJ).get("job_status"));
        assertTrue(TestEnvironment.find("interactive_jobs", IJ).getDate("job_start_time").getTime() >= start);
    }

    @Test
    void theDatabaseFilterTakesJdbcPatternsAndAFailedBrowseLeavesTheSnapshotBlank() throws Exception {
        TestEnvironment.collection("sources").deleteMany(new Document());
        // With regex filtering turned off, Order% is a JDBC LIKE pattern in which % matches any
        // run of characters, so it matches "Order Lines".
        seedSource(SOURCE, "postgres", "filter_tables_properties: {filter_enabled: true, catalogs_filter: '" + DB + "', schemas_filter: 'public', tables_filter: 'Order%'},");
        TestEnvironment.seed("entity_configs", "[{entity_type: 'source', entity_id: '" + SOURCE + "', key: 'use_regex_filter_browse_source', value: 'false'}]");
        assertTrue(submit(new InteractiveBrowseSourceJob(), "{\"interactiveJobId\":\"" + IJ + "\"}", EntityType.source, SOURCE).first);
        assertEquals("Order Lines", TestEnvironment.collection("source_tables").find().first().get("table_name"));

        TestEnvironment.collection("sources").deleteMany(new Document());
        seedSource(SOURCE, "wrong", "");
        // A wrong password makes the browse fail, and the source snapshot is then set to blank.
        assertTrue(!submit(new InteractiveBrowseSourceJob(), "{\"interactiveJobId\":\"" + IJ + "\"}", EntityType.source, SOURCE).first);
        assertEquals("blank", TestEnvironment.find("sources", SOURCE).get("source_snapshot"));
        assertEquals("failed", TestEnvironment.find("interactive_jobs", IJ).get("job_status"));
    }

    @Test
    void chunkLoadStoresOneSegmentPerChunkValue() throws Exception {
        // Chunks the LINES table on region, reading up to 10 rows.
        Pair<Boolean, Exception> outcome = submit(new InteractiveChunkLoadJob(), "{\"tableId\":\"" + LINES + "\",\"sourceId\":\"" + SOURCE
                + "\",\"interactiveJobId\":\"" + IJ + "\",\"maxNumOfRows\":10}", EntityType.table, LINES);

        assertTrue(outcome.first, String.valueOf(outcome.second));
        Document chunks = TestEnvironment.collection("table_segments").find().first();
        List<String> segments = chunks.getList("segment_list", Document.class).stream()
                .map(s -> s.getList("chunks", Document.class).get(0).get("value") + "=" + s.get("count")).collect(Collectors.toList());
        // One segment per distinct region with its row count: 2 east, 1 west and 1 null make up
        // the 4 rows.
        assertEquals(List.of("east=2", "west=1", "null=1"), segments);
        assertEquals(true, TestEnvironment.find("tables", LINES).get("is_table_segments_meta_crawled"));

        // A chunk query that the database refuses fails the job and leaves no connection open.
        TestEnvironment.collection("tables").updateOne(new Document("_id", new ObjectId(LINES)), new Document("$set", new Document("configuration.chunk_loads.0.chunk_column.column_name", "gone")));
        // Counted before the failing run, so an equal count afterwards shows the job closed its
        // connection.
        long connections = connections();
        assertTrue(!submit(new InteractiveChunkLoadJob(), "{\"tableId\":\"" + LINES + "\",\"sourceId\":\"" + SOURCE
                + "\",\"interactiveJobId\":\"" + IJ + "\",\"maxNumOfRows\":10}", EntityType.table, LINES).first);
        // The counting connection is opened to database postgres, so it is not included in the
        // count for DB.
        assertEquals(connections, connections());
    }

    static long connections() throws Exception {
        try (Connection connection = DriverManager.getConnection(TestEnvironment.postgresUrl("postgres"), "postgres", "postgres");
             ResultSet count = connection.createStatement().executeQuery("select count(*) from pg_stat_activity where datname = '" + DB + "'")) {
            count.next();
            return count.getLong(1);
        }
    }

    @Test
    void sampleDataWritesTheTablesRows() throws Exception {
        // Reads at most 2 rows of customers, with no crawl options.
        Pair<Boolean, Exception> outcome = submit(new InteractiveSampleDataGenerator(), "{\"tableId\":\"" + CUSTOMERS
                + "\",\"interactiveJobId\":\"" + IJ + "\",\"maxNumOfRows\":2,\"crawlOptions\":{}}", EntityType.table, CUSTOMERS);

        assertTrue(outcome.first, String.valueOf(outcome.second));
        String json = Files.readString(Paths.get(BASE, CUSTOMERS, "sample_data", "customers_" + CUSTOMERS + ".json"));
        assertTrue(json.contains("\"data\":[\"Ann\",\"Bob\"]"), json);
    }

    @Test
    void previewAndSchemaWritesBothFilesOfABrowsedTable() throws Exception {
        // Seeds a browsed-table entry, as browse source would, for the generator to look up by id.
        TestEnvironment.seed("source_tables", "[{_id: {$oid: '" + BROWSED + "'}, source_id: {$oid: '" + SOURCE + "'}, schema_name: 'public', table_name: 'Order Lines'}]");
        // Sets the quote character, as test connection would, so the spaced table name can be
        // quoted in the query.
        TestEnvironment.collection("sources").updateOne(new Document("_id", new org.bson.types.ObjectId(SOURCE)), new Document("$set", new Document("quoted_identifier", "\"")));
        // The timestamp t1 names the output folder BASE/tmp/t1.
        Pair<Boolean, Exception> outcome = submit(new InteractivePreviewAndSchemaGenerator(), "{\"sourceId\":\"" + SOURCE + "\",\"sourceTableId\":\"" + BROWSED
                + "\",\"maxNumOfRows\":\"3\",\"timestamp\":\"t1\"}", EntityType.source, SOURCE);

        assertTrue(outcome.first, String.valueOf(outcome.second));
        String schema = Files.readString(Paths.get(BASE, "tmp", "t1", "schema.json"));
        String preview = Files.readString(Paths.get(BASE, "tmp", "t1", "preview.json"));
        assertTrue(schema.contains("\"columnName\":\"Line No\"") && schema.contains("\"columnCount\":2"), schema);
        // maxNumOfRows "3" limits the preview to 3 of the 4 rows, with values written as strings.
        assertTrue(preview.contains("\"data\":[\"1\",\"2\",\"3\"]") && preview.contains("\"rowCount\":3"), preview);
    }
}
