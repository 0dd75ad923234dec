/*
 * Runs export jobs through ExportManager.main against metadata records and Delta tables built with
 * the local Spark session, then checks the job status, the table record's export bookkeeping and
 * the data at the target. ingested() creates one Delta table and seeds a table record plus a
 * pending export job, both carrying the same configuration and export_configuration. export() runs
 * the job and rereads the job record. Targets are CSV folders under HOME/exports, read back by
 * files(), and a PostgreSQL database read back by postgresRows(). Every test reuses the same TABLE
 * and JOB ids, so the per-test clear keeps one test's records out of the next.
 */
package io.milerix.saas.ingestion.core.job.export;

import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Updates;
import io.milerix.platform.job.dispatcher.core.context.LocalSparkSession;
import io.milerix.saas.ingestion.TestEnvironment;
import io.milerix.saas.ingestion.core.job.export.controller.driver.ExportManager;
import io.milerix.saas.ingestion.core.job.export.querygenerator.AbstractExportQueryGenerator;
import io.milerix.saas.ingestion.dao.impl.TableDAOImpl;
import io.milerix.saas.ingestion.pojo.Table;
import org.apache.commons.io.FileUtils;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Encoders;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;
import org.bson.Document;
import org.bson.types.ObjectId;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * Export jobs as the platform starts them (ExportManager -jobId): an ingested Delta table (made here
 * with Spark SQL, with the table record an ingest leaves) to delimited files and to PostgreSQL.
 */
class ExportManagerTest {

    static final String ENV = "5f00000000000000000e0001";
    static final String SOURCE = "5f00000000000000000e0002";
    static final String TABLE = "5f00000000000000000e0003";
    static final String JOB = "5f00000000000000000e0004";
    static final String PG = "it_export";
    /**
     * The three exported columns as one JSON fragment. It is spliced into both the table's and the
     * job's export_configuration, and the changed-configuration test reparses it to drop a column.
     */
    static final String COLUMNS = "{column_name: 'id', column_name_at_source: 'id', source_sql_type: 4},"
            + " {column_name: 'name', column_name_at_source: 'name', source_sql_type: 12},"
            + " {column_name: 'updated_at', column_name_at_source: 'updated_at', source_sql_type: 93}";
    /**
     * Assigned once in install() and shared by every test and helper.
     */
    static SparkSession spark;

    @BeforeAll
    static void install() throws Exception {
        TestEnvironment.start();
        // The export connectors' folders as installed; the PostgreSQL one holds the driver.
        new File(TestEnvironment.HOME, "export-connectors/delimited").mkdirs();
        // The PostgreSQL export connector folder receives the JDBC driver. The connection settings
        // are placed in system properties before any export runs, and they point at the same
        // database that postgresRows() later queries.
        TestEnvironment.installPostgresDriver("export-connectors/postgres");
        System.setProperty("export_postgres_url", TestEnvironment.postgresUrl(PG));
        System.setProperty("export_postgres_user", "postgres");
        System.setProperty("export_postgres_password", "postgres");
        TestEnvironment.newPostgresDatabase(PG);
        spark = LocalSparkSession.get();
        // it_export is both the Spark database holding the source tables and the
        // target_schema_name in the seeded configuration.
        spark.sql("CREATE DATABASE IF NOT EXISTS it_export");
    }

    @BeforeEach
    void seed() {
        // The environment and source are reseeded before each test. Table and job records come
        // only from ingested(), so a test that never calls it finds no job.
        TestEnvironment.clear();
        TestEnvironment.seed("environments", "[{_id: {$oid: '" + ENV + "'}, compute_type: 'databricks'}]");
        TestEnvironment.seed("sources", "[{_id: {$oid: '" + SOURCE + "'}, name: 'shop', source_type: 'rdbms',"
                + " sourceSubtype: 'postgresql', environment: {id: {$oid: '" + ENV + "'}}}]");
    }

    /** An ingested table it_export.name (Delta, under the table's target base path) and an export job for it. */
    private static void ingested(String name, String syncType, String targetType, String target, String rows) throws Exception {
        // Data goes under base/data, while the table record stores base as target_base_path.
        // Deleting base therefore also removes any Delta log an earlier run left at the same
        // location.
        String base = TestEnvironment.HOME + "/it_export/" + name;
        // Dropping the table and deleting its folder first lets a rerun recreate it empty, instead
        // of finding old rows at the reused location.
        spark.sql("DROP TABLE IF EXISTS it_export." + name);
        FileUtils.deleteDirectory(new File(base));
        spark.sql("CREATE TABLE it_export." + name + " (id INT, name STRING, updated_at TIMESTAMP) USING DELTA LOCATION '" + base + "/data'");
        spark.sql("INSERT INTO it_export." + name + " VALUES " + rows);
        // watermark_column decides which rows later exports pick up. natural_key is what the merge
        // test's target matches rows on.
        String configuration = "{target_schema_name: 'it_export', target_table_name: '" + name + "', watermark_column: 'updated_at',"
                + " natural_key: ['id'], storage_format: 'delta'}";
        // sync_type, either append or merge, and target_type select the export path. table_name is
        // the CSV folder under HOME/exports for delimited targets, or schema.table for PostgreSQL.
        String export = "{sync_type: '" + syncType + "', target_type: '" + targetType + "',"
                + " target_configuration: {table_name: '" + target + "', is_existing: false}, columns: [" + COLUMNS + "]}";
        TestEnvironment.seed("tables", "[{_id: {$oid: '" + TABLE + "'}, source: {$oid: '" + SOURCE + "'}, table: '" + name + "',"
                + " origTableName: '" + name + "', state: 'ready', target_base_path: '" + base + "', full_load_performed: true,"
                + " meta_crawl_performed: true, configuration: " + configuration + ", export_configuration: " + export + "}]");
        // The job's params.tables entry repeats both configuration blocks, so a test that changes
        // one must change both, as the changed-configuration test does.
        TestEnvironment.seed("jobs", "[{_id: {$oid: '" + JOB + "'}, entity_id: {$oid: '" + SOURCE + "'}, entity_type: 'source',"
                + " job_type: 'export', status: 'pending', params: {table_group: {max_parallel_entities: 1}, tables: [{id: {$oid: '"
                + TABLE + "'}, table: '" + name + "', target_base_path: '" + base + "', configuration: " + configuration
                + ", export_configuration: " + export + "}]}}]");
    }

    private static Document export() {
        // The job record is read right after main returns and already carries its final status,
        // which the tests rely on.
        ExportManager.main(new String[]{"-jobId", JOB});
        return TestEnvironment.find("jobs", JOB);
    }

    /** The exported files' rows, each as its column names and values: "id=1 name=a". */
    private static List<String> files(String target) {
        // Reading the folder reads every part file, so rows appended by later exports are counted
        // too. header=true takes the column names from the files, and updated_at is dropped so
        // rows compare on the remaining columns only.
        Dataset<Row> rows = spark.read().option("header", "true").csv(TestEnvironment.HOME + "/exports/" + target).drop("updated_at");
        // Sorting makes the list independent of file and partition order.
        return rows.collectAsList().stream().map(row -> Arrays.stream(rows.columns()).map(c -> c + "=" + row.getAs(c))
                .collect(Collectors.joining(" "))).sorted().collect(Collectors.toList());
    }

    @Test
    void delimitedExportWritesTheTableThenAppendsOnlyRowsPastTheWatermark() throws Exception {
        ingested("orders_csv", "append", "delimited", "orders_csv",
                "(1, 'a', TIMESTAMP'2024-01-01 10:00:00'), (2, 'b', TIMESTAMP'2024-01-02 10:00:00')");

        // The first export has no stored watermark and writes both rows. Afterwards the table
        // record holds a copy of export_configuration as prev_export_configuration, plus the
        // larger of the two updated_at values, written with a trailing .0 fraction.
        assertEquals("completed", export().getString("status"));
        Document table = TestEnvironment.find("tables", TABLE);
        assertEquals(true, table.get("exported"));
        assertEquals(table.get("export_configuration"), table.get("prev_export_configuration"));
        assertEquals("2024-01-02 10:00:00.0", table.get("last_exported_watermark"));
        assertEquals(Arrays.asList("id=1 name=a", "id=2 name=b"), files("orders_csv"));

        export();  // nothing new: nothing appended, the watermark stays
        assertEquals("2024-01-02 10:00:00.0", TestEnvironment.find("tables", TABLE).get("last_exported_watermark"));
        // Only this row's updated_at lies past the stored watermark, so a single row is appended.
        // files() then sees three rows rather than the first two twice.
        spark.sql("INSERT INTO it_export.orders_csv VALUES (3, 'c', TIMESTAMP'2024-01-03 10:00:00')");
        assertEquals("completed", export().getString("status"));
        assertEquals(Arrays.asList("id=1 name=a", "id=2 name=b", "id=3 name=c"), files("orders_csv"));
        assertEquals("2024-01-03 10:00:00.0", TestEnvironment.find("tables", TABLE).get("last_exported_watermark"));
    }

    @Test
    void postgresExportWritesTheTableThenMergesRowsPastTheWatermarkOnTheNaturalKeys() throws Exception {
        // merge with natural_key id means a row past the watermark updates the PostgreSQL row with
        // the same id instead of adding a second one.
        ingested("orders_pg", "merge", "postgres", "public.orders_pg",
                "(1, 'a', TIMESTAMP'2024-01-01 10:00:00'), (2, 'b', TIMESTAMP'2024-01-02 10:00:00')");

        assertEquals("completed", export().getString("status"));
        assertEquals(Arrays.asList("1 a", "2 b"), postgresRows());
        Document table = TestEnvironment.find("tables", TABLE);
        assertEquals(true, table.get("exported"));
        assertEquals(table.get("export_configuration"), table.get("prev_export_configuration"));
        assertEquals("2024-01-02 10:00:00.0", table.get("last_exported_watermark"));

        // Row 2 changes and moves past the watermark, and row 3 is new. After the merge, id 2
        // appears once, as b2, and the watermark becomes row 3's timestamp, the later of the two.
        spark.sql("UPDATE it_export.orders_pg SET name = 'b2', updated_at = TIMESTAMP'2024-01-03 10:00:00' WHERE id = 2");
        spark.sql("INSERT INTO it_export.orders_pg VALUES (3, 'c', TIMESTAMP'2024-01-03 11:00:00')");
        assertEquals("completed", export().getString("status"));
        assertEquals(Arrays.asList("1 a", "2 b2", "3 c"), postgresRows());
        assertEquals("2024-01-03 11:00:00.0", TestEnvironment.find("tables", TABLE).get("last_exported_watermark"));
    }

    @Test
    void aChangedExportConfigurationOverwritesTheTargetWithTheWholeTable() throws Exception {
        ingested("orders_changed", "append", "delimited", "orders_changed",
                "(1, 'a', TIMESTAMP'2024-01-01 10:00:00'), (2, 'b', TIMESTAMP'2024-01-02 10:00:00')");
        export();
        // The name column is no longer exported: a changed configuration, no new rows.
        List<Object> columns = new ArrayList<>(Document.parse("{c: [" + COLUMNS + "]}").getList("c", Object.class));
        // Index 1 is the name column in COLUMNS, so only id and updated_at remain.
        columns.remove(1);
        // Both the table record and the job's table entry carry export_configuration, so both are
        // changed.
        TestEnvironment.collection("tables").updateOne(Filters.eq("_id", new ObjectId(TABLE)), Updates.set("export_configuration.columns", columns));
        TestEnvironment.collection("jobs").updateOne(Filters.eq("_id", new ObjectId(JOB)), Updates.set("params.tables.0.export_configuration.columns", columns));

        // export_configuration now differs from prev_export_configuration, and no row passed the
        // watermark. Even so, the folder ends up holding only id, for both rows and with no
        // leftover name values, so the target was rewritten from the whole table.
        assertEquals("completed", export().getString("status"));
        assertEquals(Arrays.asList("id=1", "id=2"), files("orders_changed"));
    }

    @Test
    void aTableMissingFromTheCatalogFailsTheJobAndIsNotMarkedExported() throws Exception {
        ingested("orders_gone", "append", "delimited", "orders_gone", "(1, 'a', TIMESTAMP'2024-01-01 10:00:00')");
        // The metadata still lists the table, but Spark's catalog no longer has it.
        spark.sql("DROP TABLE it_export.orders_gone");

        Document job = export();
        assertEquals("failed", job.getString("status"));
        // failed_tables holds the table's ObjectId. exported staying unset shows that the success
        // bookkeeping did not run for this table.
        assertEquals(Arrays.asList(new ObjectId(TABLE)), job.getList("failed_tables", Object.class));
        assertNull(TestEnvironment.find("tables", TABLE).get("exported"));
    }

    @Test
    void aSubsetFilterOnTheFirstExportKeepsTheRowsWithoutAWatermark() throws Exception {
        // Row 1 has a NULL watermark, and row 2 has one.
        ingested("orders_nulls", "append", "delimited", "orders_nulls", "(1, 'a', NULL), (2, 'b', TIMESTAMP'2024-01-02 10:00:00')");
        TestEnvironment.seed("entity_configs", "[{entity_type: 'table', entity_id: {$oid: '" + TABLE + "'}, key: 'fetch_null_records', value: 'true'}]");
        Table table = new TableDAOImpl().getTable(TABLE);
        table.setColumns(table.getExportConfiguration().getColumns());
        // The anonymous subclass supplies a subset filter that no row meets, since the ids are 1
        // and 2. Row 1 can come back only through the generated query's handling of null
        // watermarks under fetch_null_records, while row 2 must stay out.
        String query = new AbstractExportQueryGenerator(table) {
            @Override
            public String getSubsetCrawlQuery() {
                return "`id` > 5";
            }
        }.getExportQuery();
        // The generated SQL runs directly in Spark against it_export.orders_nulls. The expected
        // list [1] is exactly the null-watermark row.
        assertEquals(Arrays.asList(1), spark.sql(query).select("id").as(Encoders.INT()).collectAsList());
    }

    private static List<String> postgresRows() throws Exception {
        List<String> rows = new ArrayList<>();
        // Reads the PostgreSQL target over JDBC, ordered by id so the comparison is stable. Each
        // row is rendered as "id name".
        try (Connection connection = DriverManager.getConnection(TestEnvironment.postgresUrl(PG), "postgres", "postgres");
             ResultSet result = connection.createStatement().executeQuery("SELECT id, name FROM public.orders_pg ORDER BY id")) {
            while (result.next()) {
                rows.add(result.getInt(1) + " " + result.getString(2));
            }
        }
        return rows;
    }
}
