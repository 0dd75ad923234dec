/*
 * Drives the JDBC ingestion jobs end to end against a PostgreSQL test database. Each test creates
 * source tables there and seeds source, table, entity config and job records in the metadata
 * store. It then runs a driver main (CrawlManager, MergeManager or PurgeEntities) or JobSubmitter,
 * and checks the job record, the Spark tables written under DATA and the bookkeeping collections.
 * seedSource, seedTable, seedJob and config build those records from short strings. setUp runs
 * once, so every test shares one PostgreSQL database, the Spark database it_ingest and the two
 * sources, and each test keeps to its own ids, table names and target names.
 */
package io.milerix.saas.ingestion.core.job.ingest;

import io.milerix.platform.common.encryption.EncryptionUtil;
import io.milerix.platform.job.dispatcher.core.context.LocalSparkSession;
import io.milerix.saas.ingestion.TestEnvironment;
import io.milerix.platform.common.core.EntityType;
import io.milerix.platform.metadb.core.model.entities.environment.compute.ComputeType;
import io.milerix.saas.ingestion.core.job.ingest.chunkload.InteractiveChunkLoadJob;
import io.milerix.saas.ingestion.core.job.ingest.controller.driver.CrawlManager;
import io.milerix.saas.ingestion.core.job.purge.PurgeEntities;
import io.milerix.saas.ingestion.core.job.submitter.interactive.JobSubmitter;
import io.milerix.saas.ingestion.core.job.merge.controller.driver.MergeManager;
import org.apache.commons.io.FileUtils;
import org.apache.spark.sql.Encoders;
import org.apache.spark.sql.SparkSession;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.bson.Document;
import org.bson.types.ObjectId;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The JDBC crawl jobs through their driver mains, against the test PostgreSQL. */
class IngestionJobsTest {

    static final String ENV = "6a0000000000000000000001";
    static final String OEM = "6a0000000000000000000002";
    static final String PG = "6a0000000000000000000003";
    static final String DB = "it_ingest";
    /**
     * Root of all written data. Sources get DATA/<subtype> and tables get DATA/<target table name>
     * as target_base_path.
     */
    static final String DATA = TestEnvironment.HOME + "/it_ingest";

    @BeforeAll
    static void setUp() throws Exception {
        // clear() runs once here, not per test, so the sources and environment seeded below remain
        // for every test. Leftovers that one test leaves in shared collections can therefore
        // affect the next.
        TestEnvironment.clear();
        // CASCADE drops the tables an earlier run left in it_ingest. The folder is deleted as well
        // because the table data lives under DATA.
        spark().sql("DROP DATABASE IF EXISTS it_ingest CASCADE");
        FileUtils.deleteDirectory(new File(DATA));
        TestEnvironment.newPostgresDatabase(DB);
        // orders serves both OEM table records. The other tests create their own PostgreSQL
        // tables.
        TestEnvironment.postgres(DB, "CREATE TABLE orders (id int PRIMARY KEY, name varchar(40), updated_at timestamp)",
                "INSERT INTO orders VALUES (1, 'a', '2024-01-01 10:00:00'), (2, 'b', '2024-01-02 10:00:00')");
        TestEnvironment.installPostgresDriver("connectors/postgresql");
        // Both subtype connector folders receive the PostgreSQL driver, since the two sources
        // connect to the same PostgreSQL database with org.postgresql.Driver and differ only in
        // subtype.
        TestEnvironment.installPostgresDriver("connectors/redshift");
        seedSource(OEM, "redshift");
        seedSource(PG, "postgresql");
        TestEnvironment.seed("environments", "[{_id: {$oid: '" + ENV + "'}, compute_type: 'databricks'}]");
    }

    static void seedSource(String id, String subtype) {
        // The password is stored through EncryptionUtil.encrypt rather than as plain text.
        // connection_string and schema public point every source at the test database, and
        // supported_datatypes is left empty.
        TestEnvironment.seed("sources", "[{_id: {$oid: '" + id + "'}, name: 'src_" + subtype + "', source_type: 'rdbms', sourceSubtype: '" + subtype + "',"
                + " supported_datatypes: [], environment: {id: {$oid: '" + ENV + "'}}, target_base_path: '" + DATA + "/" + subtype + "',"
                + " connection: {connection_string: '" + TestEnvironment.postgresUrl(DB) + "', driver_name: 'org.postgresql.Driver',"
                + " username: 'postgres', password: '" + EncryptionUtil.encrypt("postgres") + "', schema: 'public'}}]");
    }

    /** columns: "name:sqlType,..." as the meta crawl stores them (sizes are not compared: column_size_check off). */
    static void seedTable(String id, String sourceId, String pgTable, String target, String columns, String configuration) {
        StringBuilder cols = new StringBuilder();
        // An empty column string would split into one empty entry, and nt[1] would then throw. An
        // empty array is used instead, so the gone table gets only the audit columns.
        for (String c : columns.isEmpty() ? new String[0] : columns.split(",")) {
            String[] nt = c.split(":");
            // Each "name:type" pair becomes a non-audit column whose type is used as both its
            // source and target sql type. The comma is added only before the second and later
            // columns.
            cols.append(cols.length() > 0 ? "," : "").append("{column_name: '").append(nt[0]).append("', column_name_at_source: '").append(nt[0])
                    .append("', source_sql_type: ").append(nt[1]).append(", target_sql_type: ").append(nt[1]).append(", audit_col: false}");
        }
        // Every seeded table gets this entity config, so sizes never take part in the checks.
        config(id, "column_size_check", "false");
        // Two audit columns, ziw_target_timestamp and ziw_is_deleted, are always appended after
        // the user columns, with a separating comma only when user columns exist. The
        // configuration argument is raw JSON text inserted after the fixed target schema and table
        // names, so it must not end with a comma.
        TestEnvironment.seed("tables", "[{_id: {$oid: '" + id + "'}, source: {$oid: '" + sourceId + "'}, table: '" + pgTable + "',"
                + " origTableName: '" + pgTable + "', schema_name_at_source: 'public', meta_crawl_performed: true, state: 'ready',"
                + " target_base_path: '" + DATA + "/" + target + "',"
                + " columns: [" + cols + (cols.length() > 0 ? "," : "") + "{column_name: 'ziw_target_timestamp', column_name_at_source: 'ziw_target_timestamp',"
                + " source_sql_type: 93, target_sql_type: 93, audit_col: true}, {column_name: 'ziw_is_deleted', column_name_at_source: 'ziw_is_deleted',"
                + " source_sql_type: 16, target_sql_type: 16, audit_col: true}],"
                + " configuration: {target_schema_name: 'it_ingest', target_table_name: '" + target + "', " + configuration + "}}]");
    }

    /** tables: "tableId:name" */
    static void seedJob(String id, String sourceId, String jobType, String... tables) {
        StringBuilder list = new StringBuilder();
        // Each "tableId:name" entry gets connection_quota 100. The table_group below allows one
        // connection and one table at a time unless a test raises it.
        for (String t : tables) {
            list.append(list.length() > 0 ? "," : "").append("{id: {$oid: '").append(t.split(":")[0]).append("'}, table: '")
                    .append(t.split(":")[1]).append("', connection_quota: 100}");
        }
        // summary starts as an empty list, so the tests' summary checks see only lines the job
        // itself writes.
        TestEnvironment.seed("jobs", "[{_id: {$oid: '" + id + "'}, entity_id: {$oid: '" + sourceId + "'}, entity_type: 'source',"
                + " job_type: '" + jobType + "', status: 'pending', summary: [], params: {source: {$oid: '" + sourceId + "'},"
                + " table_group: {max_connections: 1, max_parallel_entities: 1}, tables: [" + list + "]}}]");
    }

    static void config(String tableId, String key, String value) {
        // A table-scoped setting whose value is always stored as a string, including booleans and
        // numbers such as the threshold 0.
        TestEnvironment.seed("entity_configs", "[{entity_type: 'table', entity_id: {$oid: '" + tableId + "'}, key: '" + key + "', value: '" + value + "'}]");
    }

    static long count(String sql) {
        return spark().sql(sql).count();
    }

    static List<String> rows(String sql) {
        // Encoders.STRING needs a single string column, so every query passed here concatenates
        // its columns into one.
        return spark().sql(sql).as(Encoders.STRING()).collectAsList();
    }

    static SparkSession spark() {
        // The session is looked up on each call rather than kept in a field.
        return LocalSparkSession.get();
    }

    @Test
    void oemCrawlWritesTheTableAndFailsTheTableGoneFromTheSource() {
        String table = "6a0000000000000000000011", gone = "6a0000000000000000000013", job = "6a0000000000000000000021";
        String recent = "6a0000000000000000000018";
        // Stored columns without target types give the reader no schema to check the split column against.
        seedTable(table, OEM, "orders", "oem_orders", "id:4,name:12,updated_at:93", "sync_type: 'full-load', split_by_key: {split_column: 'id'}");
        // Removes target_sql_type from the three user columns only; the audit columns keep theirs.
        // split_by_key on id must still load both rows without a schema to check it against.
        TestEnvironment.collection("tables").updateOne(new Document("_id", new ObjectId(table)), new Document("$unset",
                new Document("columns.0.target_sql_type", "").append("columns.1.target_sql_type", "").append("columns.2.target_sql_type", "")));
        // gone exists in no PostgreSQL table, so its pre-job steps fail. The job then ends failed
        // with only this table in failed_tables, while the two other tables still load.
        seedTable(gone, OEM, "gone", "oem_gone", "", "sync_type: 'full-load'");
        // A custom select clause with its own WHERE, on a table with a last ingested value.
        seedTable(recent, OEM, "orders", "oem_recent", "id:4,name:12,updated_at:93", "sync_type: 'incremental-append', watermark_column: 'updated_at',"
                + " select_clause: 'select ${columnList} from public.orders where id > 1'");
        // With last_ingested_cdc_value set to row 1's timestamp and the select clause's where id >
        // 1, only row 2 qualifies, so oem_recent holds one row.
        TestEnvironment.collection("tables").updateOne(new Document("_id", new ObjectId(recent)), new Document("$set", new Document("last_ingested_cdc_value", "2024-01-01 10:00:00")));
        seedJob(job, OEM, "source_crawl", table + ":orders", gone + ":gone", recent + ":orders");
        // Two tables may now run in parallel, but max_connections stays 1. The summary check below
        // verifies that only one table holds the connection at a time.
        TestEnvironment.collection("jobs").updateOne(new Document("_id", new ObjectId(job)), new Document("$set", new Document("params.table_group.max_parallel_entities", 2)));

        CrawlManager.main(new String[]{"-jobId", job});

        Document jobDoc = TestEnvironment.find("jobs", job);
        assertEquals("failed", jobDoc.getString("status"));
        assertEquals(List.of(new ObjectId(gone)), jobDoc.getList("failed_tables", ObjectId.class));
        assertTrue(jobDoc.getList("summary", String.class).contains("Pre-job steps for table gone could not be completed, skipping this table, Please check logs"));
        // The job's one connection admits the next table only after the running one has ended.
        assertFalse(jobDoc.getList("summary", String.class).stream().filter(s -> s.startsWith("Submitting job") || s.startsWith("Job "))
                .map(s -> s.substring(0, 1)).collect(Collectors.joining()).contains("SS"));
        // Progress reaches 100 even though one table failed.
        assertEquals(100.0, jobDoc.getDouble("progress"));
        // orders was fully loaded with both rows, and the row_count stored on its table record
        // agrees.
        assertEquals(2L, count("SELECT * FROM it_ingest.oem_orders"));
        assertEquals(1L, count("SELECT * FROM it_ingest.oem_recent"));
        assertEquals(2L, ((Number) TestEnvironment.find("tables", table).get("row_count")).longValue());
        // source_ingested is set on the source even though the job failed.
        assertTrue(TestEnvironment.find("sources", OEM).getBoolean("source_ingested"));
    }

    @Test
    void deDupOnFullLoadThenScd2MergeInTheSameClusterJob() throws Exception {
        String table = "6a0000000000000000000014";
        // Two rows share id 1. With should_run_de_dup_on_full_load, the full load keeps only the
        // later one, a2, giving the first assertion "1 a2", "2 b".
        TestEnvironment.postgres(DB, "CREATE TABLE members (id int, name varchar(40), updated_at timestamp)",
                "INSERT INTO members VALUES (1, 'a', '2024-01-01 10:00:00'), (1, 'a2', '2024-01-05 10:00:00'), (2, 'b', '2024-01-02 10:00:00')");
        // scd2_table keeps history: a changed key gets a new active row, and its previous row is
        // closed.
        seedTable(table, PG, "members", "members", "id:4,name:12,updated_at:93",
                "sync_type: 'incremental-merge', watermark_column: 'updated_at', natural_key: ['id'], scd2_table: true");
        config(table, "should_run_de_dup_on_full_load", "true");
        seedJob("6a0000000000000000000026", PG, "source_crawl", table + ":members");
        CrawlManager.main(new String[]{"-jobId", "6a0000000000000000000026"});
        assertEquals(List.of("1 a2", "2 b"), rows("SELECT concat(id, ' ', name) FROM it_ingest.members ORDER BY id"));

        TestEnvironment.postgres(DB, "UPDATE members SET name = 'b2', updated_at = '2024-02-01 10:00:00' WHERE id = 2");
        // After the full load, this single source_all job fetches row 2's change and merges it.
        // That is why pending_cdc is expected to be empty afterwards.
        seedJob("6a0000000000000000000027", PG, "source_all", table + ":members");
        CrawlManager.main(new String[]{"-jobId", "6a0000000000000000000027"});
        assertEquals("completed", TestEnvironment.find("jobs", "6a0000000000000000000027").getString("status"));
        // Id 1 has only its active row a2. Id 2 has the closed row b, with ziw_is_active false,
        // and the active row b2. The closed row's ziw_end_timestamp equals the update's
        // updated_at.
        assertEquals(List.of("1 a2 true", "2 b false", "2 b2 true"),
                rows("SELECT concat_ws(' ', id, name, ziw_is_active) FROM it_ingest.members ORDER BY id, name"));
        assertEquals(List.of("2024-02-01 10:00:00"), rows("SELECT string(ziw_end_timestamp) FROM it_ingest.members WHERE NOT ziw_is_active"));
        assertEquals(0L, TestEnvironment.collection("pending_cdc").countDocuments());
    }

    @Test
    void fullLoadThenCdcThenMergeManagerThenNothingNew() throws Exception {
        String table = "6a0000000000000000000012";
        // ziw_is_deleted exists at the source, so with handle_deletes_during_merge row 3 can be
        // removed at merge time.
        TestEnvironment.postgres(DB, "CREATE TABLE customers (id int, name varchar(40), updated_at timestamp, ziw_is_deleted boolean)",
                "INSERT INTO customers VALUES (1, 'a', '2024-01-01 10:00:00', false), (2, 'b', '2024-01-02 10:00:00', false),"
                        + " (3, 'c', '2024-01-03 10:00:00', false)");
        seedTable(table, PG, "customers", "customers", "id:4,name:12,updated_at:93,ziw_is_deleted:-7", "sync_type: 'incremental-merge', watermark_column: 'updated_at', natural_key: ['id']");
        config(table, "handle_deletes_during_merge", "true");
        seedJob("6a0000000000000000000022", PG, "source_crawl", table + ":customers");
        CrawlManager.main(new String[]{"-jobId", "6a0000000000000000000022"});
        Document afterFullLoad = TestEnvironment.find("tables", table);
        // After the full load, the watermark is the largest updated_at, which is row 3's.
        assertEquals("2024-01-03 10:00:00", afterFullLoad.getString("last_ingested_cdc_value"));
        assertEquals(3L, count("SELECT * FROM it_ingest.customers"));

        // Three changes lie past that watermark: row 2 is renamed, row 3 is flagged deleted, and
        // row 4 is new.
        TestEnvironment.postgres(DB, "UPDATE customers SET name = 'b2', updated_at = '2024-02-01 10:00:00' WHERE id = 2",
                "UPDATE customers SET ziw_is_deleted = true, updated_at = '2024-02-01 11:00:00' WHERE id = 3",
                "INSERT INTO customers VALUES (4, 'd', '2024-02-02 10:00:00', false)");
        seedJob("6a0000000000000000000023", PG, "source_cdc", table + ":customers");
        CrawlManager.main(new String[]{"-jobId", "6a0000000000000000000023"});
        // source_cdc leaves the main table as it is and writes the three changed rows to a
        // separate table named by the pending_cdc record. The watermark moves to row 4's
        // timestamp.
        Document pending = TestEnvironment.collection("pending_cdc").find().first();
        assertEquals(3L, count("SELECT * FROM it_ingest." + pending.getString("table_name")));
        assertEquals("2024-02-02 10:00:00", TestEnvironment.find("tables", table).getString("last_ingested_cdc_value"));

        seedJob("6a0000000000000000000024", PG, "source_merge", table + ":customers");
        // The merge applies the pending rows to customers and removes the pending record. Row 2 is
        // updated, row 3 is dropped as deleted, and row 4 is added.
        MergeManager.main(new String[]{"-jobId", "6a0000000000000000000024"});
        assertEquals("completed", TestEnvironment.find("jobs", "6a0000000000000000000024").getString("status"));
        assertEquals(0L, TestEnvironment.collection("pending_cdc").countDocuments());
        assertEquals(List.of("1 a", "2 b2", "4 d"), rows("SELECT concat(id, ' ', name) FROM it_ingest.customers ORDER BY id"));

        seedJob("6a0000000000000000000025", PG, "source_all", table + ":customers");
        // Nothing changed past the watermark, so source_all completes without crawling and records
        // the skip in its summary.
        CrawlManager.main(new String[]{"-jobId", "6a0000000000000000000025"});
        Document skipped = TestEnvironment.find("jobs", "6a0000000000000000000025");
        assertEquals("completed", skipped.getString("status"));
        assertTrue(skipped.getList("summary", String.class).contains("There are no new records to fetch so skipping the crawl."));
    }

    @Test
    void mergeFailsAndKeepsTheCdcWhenTheSchemaCannotSync() throws Exception {
        String table = "6a0000000000000000000019";
        TestEnvironment.postgres(DB, "CREATE TABLE stock (id int, qty int, updated_at timestamp)", "INSERT INTO stock VALUES (1, 5, '2024-01-01 10:00:00')");
        seedTable(table, PG, "stock", "stock", "id:4,qty:4,updated_at:93", "sync_type: 'incremental-merge', watermark_column: 'updated_at', natural_key: ['id']");
        seedJob("6a0000000000000000000032", PG, "source_crawl", table + ":stock");
        CrawlManager.main(new String[]{"-jobId", "6a0000000000000000000032"});
        // qty turns to text at the source, and the meta crawl records it
        TestEnvironment.postgres(DB, "ALTER TABLE stock ALTER COLUMN qty TYPE varchar(10)", "UPDATE stock SET qty = 'many', updated_at = '2024-02-01 10:00:00'");
        // columns.1 is qty. Its type is set to the code seedTable gives text columns such as name,
        // so the metadata now disagrees with the integer column already written.
        TestEnvironment.collection("tables").updateOne(new Document("_id", new ObjectId(table)), new Document("$set", new Document("columns.1.source_sql_type", 12).append("columns.1.target_sql_type", 12)));
        seedJob("6a0000000000000000000033", PG, "source_cdc", table + ":stock");
        // The CDC crawl reads qty as text into the pending table.
        CrawlManager.main(new String[]{"-jobId", "6a0000000000000000000033"});
        seedJob("6a0000000000000000000034", PG, "source_merge", table + ":stock");
        // The merge fails, and the pending_cdc record stays. deleteMany returning 1 shows exactly
        // one record was kept for this table. It also removes that record, which matters because
        // other tests expect pending_cdc to be empty.
        MergeManager.main(new String[]{"-jobId", "6a0000000000000000000034"});
        assertEquals("failed", TestEnvironment.find("jobs", "6a0000000000000000000034").getString("status"));
        assertEquals(1L, TestEnvironment.collection("pending_cdc").deleteMany(new Document("table_id", new ObjectId(table))).getDeletedCount());
    }

    @Test
    void segmentLoadOverTheSegmentsTheChunkJobComputed() throws Exception {
        String table = "6a0000000000000000000015", job = "6a0000000000000000000028";
        // region takes two values, east and west, and the test expects two segments to be computed
        // from them.
        TestEnvironment.postgres(DB, "CREATE TABLE sales (id int, region varchar(10), updated_at timestamp)",
                "INSERT INTO sales VALUES (1, 'east', '2024-01-01'), (2, 'east', '2024-01-02'), (3, 'west', '2024-01-03')");
        seedTable(table, PG, "sales", "sales", "id:4,region:12,updated_at:93",
                "sync_type: 'full-load', chunk_loads: [{chunk_column: {column_name: 'region', column_sql_type: 12}}]");
        // The chunk job runs synchronously through JobSubmitter and writes the computed segments
        // into table_segments, the only source of the segment list used below.
        InteractiveChunkLoadJob chunks = new InteractiveChunkLoadJob();
        chunks.setParams((JSONObject) new JSONParser().parse("{\"tableId\":\"" + table + "\",\"sourceId\":\"" + PG
                + "\",\"interactiveJobId\":\"6a0000000000000000000031\",\"maxNumOfRows\":10}"));
        chunks.setEntityId(table);
        chunks.setEntityType(EntityType.table);
        // first is the success flag of the returned pair. It must be TRUE before table_segments is
        // read.
        assertEquals(Boolean.TRUE, new JobSubmitter().submitJobSync(chunks, ComputeType.databricks).first);
        List<Document> segments = TestEnvironment.collection("table_segments").find().first().getList("segment_list", Document.class);
        // The segments read back become the job's segment_list. run_segments_in_single_job makes
        // one crawl load all of them, after which each segment's status is expected to be
        // ingested.
        TestEnvironment.collection("jobs").insertOne(new Document("_id", new ObjectId(job)).append("entity_id", new ObjectId(PG))
                .append("entity_type", "source").append("job_type", "source_crawl_chunk_load").append("status", "pending")
                .append("params", new Document("source", new ObjectId(PG)).append("run_segments_in_single_job", true)
                        .append("table_group", new Document("max_connections", 1).append("max_parallel_entities", 1))
                        .append("tables", List.of(new Document("id", new ObjectId(table)).append("table", "sales")
                                .append("connection_quota", 100).append("segment_list", segments)))));

        CrawlManager.main(new String[]{"-jobId", job});

        assertEquals("completed", TestEnvironment.find("jobs", job).getString("status"));
        assertEquals(List.of("1 east", "2 east", "3 west"), rows("SELECT concat(id, ' ', region) FROM it_ingest.sales ORDER BY id"));
        assertEquals(List.of("ingested", "ingested"), TestEnvironment.collection("table_segments").find().first()
                .getList("segment_list", Document.class).stream().map(d -> d.getString("status")).collect(Collectors.toList()));

        // The same job without a table group fails before any segment is recorded failed: the job is failed.
        Document noGroup = TestEnvironment.find("jobs", job).append("_id", new ObjectId("6a000000000000000000002d"));
        noGroup.get("params", Document.class).remove("table_group");
        TestEnvironment.collection("jobs").insertOne(noGroup);
        CrawlManager.main(new String[]{"-jobId", "6a000000000000000000002d"});
        assertEquals("failed", TestEnvironment.find("jobs", "6a000000000000000000002d").getString("status"));
    }

    @Test
    void hiveCompatibleFullLoadThenPurgeOfTheTableThenOfTheSourceMetadata() throws Exception {
        // A separate source is used so the metadata purge at the end removes its records and not
        // those of the shared sources.
        String source = "6a0000000000000000000004", table = "6a0000000000000000000016";
        seedSource(source, "postgresql");
        TestEnvironment.postgres(DB, "CREATE TABLE products (id int, name varchar(10))", "INSERT INTO products VALUES (1, 'p')");
        // storage_format parquet together with create_hive_compatible_target_table is expected to
        // give a table whose Provider in DESCRIBE TABLE EXTENDED is hive.
        seedTable(table, source, "products", "products", "id:4,name:12", "sync_type: 'full-load', storage_format: 'parquet'");
        config(table, "create_hive_compatible_target_table", "true");
        // Lists the table on the source record. The final metadata purge is expected to remove
        // both the source and this table.
        TestEnvironment.collection("sources").updateOne(new Document("_id", new ObjectId(source)), new Document("$set", new Document("tables", List.of(new ObjectId(table)))));
        seedJob("6a0000000000000000000029", source, "source_crawl", table + ":products");
        CrawlManager.main(new String[]{"-jobId", "6a0000000000000000000029"});
        assertEquals(List.of("hive"), spark().sql("DESCRIBE TABLE EXTENDED it_ingest.products").filter("col_name = 'Provider'")
                .select("data_type").as(Encoders.STRING()).collectAsList());

        seedJob("6a000000000000000000002a", source, "source_purge", table + ":products");
        // sub_entity_type table purges only the listed table. The Spark table and its folder go
        // away, row_count becomes 0, full_load_performed becomes false, the table's merge schedule
        // is disabled, and the metric records one deleted record, the single products row.
        TestEnvironment.collection("jobs").updateOne(new Document("_id", new ObjectId("6a000000000000000000002a")), new Document("$set", new Document("sub_entity_type", "table")));
        PurgeEntities.main(new String[]{"-jobId", "6a000000000000000000002a"});
        assertEquals("completed", TestEnvironment.find("jobs", "6a000000000000000000002a").getString("status"));
        assertFalse(spark().catalog().tableExists("it_ingest", "products"));
        assertFalse(new File(DATA + "/products").exists());
        Document purged = TestEnvironment.find("tables", table);
        assertEquals(0L, ((Number) purged.get("row_count")).longValue());
        assertFalse(purged.getBoolean("full_load_performed"));
        assertEquals("disabled", TestEnvironment.collection("schedules").find(new Document("schedule_id", "source_table_merge:" + table)).first().getString("schedule_status"));
        assertEquals(1L, ((Number) TestEnvironment.collection("metrics_table_ingestion").find(new Document("job_id", new ObjectId("6a000000000000000000002a")))
                .first().get("records_deleted")).longValue());

        seedJob("6a000000000000000000002b", source, "source_purge");
        // This job lists no tables. purge_meta_data true deletes the source and table records
        // themselves, so both lookups then return null.
        TestEnvironment.collection("jobs").updateOne(new Document("_id", new ObjectId("6a000000000000000000002b")), new Document("$set", new Document("params.purge_meta_data", true)));
        PurgeEntities.main(new String[]{"-jobId", "6a000000000000000000002b"});
        assertEquals("completed", TestEnvironment.find("jobs", "6a000000000000000000002b").getString("status"));
        assertNull(TestEnvironment.find("sources", source));
        assertNull(TestEnvironment.find("tables", table));
    }

    @Test
    void errorRecordThresholdFailsTheCrawl() throws Exception {
        String table = "6a0000000000000000000017", job = "6a000000000000000000002c";
        TestEnvironment.postgres(DB, "CREATE TABLE notes (id int)", "INSERT INTO notes VALUES (1)");
        seedTable(table, PG, "notes", "notes", "id:4", "sync_type: 'full-load'");
        // error_record_threshold 0 on the single-row notes table. The crawl is expected to fail
        // with the summary line asserted below.
        config(table, "error_record_threshold", "0");
        seedJob(job, PG, "source_crawl", table + ":notes");

        CrawlManager.main(new String[]{"-jobId", job});

        Document jobDoc = TestEnvironment.find("jobs", job);
        assertEquals("failed", jobDoc.getString("status"));
        assertTrue(jobDoc.getList("summary", String.class).contains("Crawl failed for table notes. The number of error records (0) has exceeded the configured error limit (0)."));
    }
}
