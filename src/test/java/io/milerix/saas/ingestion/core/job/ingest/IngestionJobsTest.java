package io.milerix.saas.ingestion.core.job.ingest;

import io.milerix.platform.common.encryption.EncryptionUtil;
import io.milerix.platform.job.dispatcher.core.context.LocalSparkSession;
import io.milerix.saas.ingestion.TestEnvironment;
import io.milerix.saas.ingestion.core.job.ingest.controller.driver.CrawlManager;
import org.apache.commons.io.FileUtils;
import org.apache.spark.sql.SparkSession;
import org.bson.Document;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The JDBC crawl jobs through their driver mains, against the test PostgreSQL. */
class IngestionJobsTest {

    static final String ENV = "6a0000000000000000000001";
    static final String OEM = "6a0000000000000000000002";
    static final String DB = "it_ingest";

    @BeforeAll
    static void setUp() throws Exception {
        TestEnvironment.clear();
        sql("postgres", "DROP DATABASE IF EXISTS " + DB, "CREATE DATABASE " + DB);
        sql(DB, "CREATE TABLE orders (id int PRIMARY KEY, name varchar(40), updated_at timestamp)",
                "INSERT INTO orders VALUES (1, 'a', '2024-01-01 10:00:00'), (2, 'b', '2024-01-02 10:00:00')");
        File driverJar = new File(org.postgresql.Driver.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        for (String connector : new String[]{"postgresql", "redshift"}) {
            FileUtils.copyFileToDirectory(driverJar, new File(TestEnvironment.HOME + "/connectors/" + connector));
        }
        TestEnvironment.seed("environments", "[{_id: {$oid: '" + ENV + "'}, compute_type: 'databricks'}]");
    }

    static void sql(String db, String... statements) throws Exception {
        try (Connection c = DriverManager.getConnection(TestEnvironment.postgresUrl(db), "postgres", "postgres");
             Statement s = c.createStatement()) {
            for (String st : statements) {
                s.execute(st);
            }
        }
    }

    static void seedSource(String id, String subtype) {
        TestEnvironment.seed("sources", "[{_id: {$oid: '" + id + "'}, name: 'src_" + subtype + "', source_type: 'rdbms', sourceSubtype: '" + subtype + "',"
                + " supported_datatypes: [], environment: {id: {$oid: '" + ENV + "'}}, target_base_path: '" + TestEnvironment.HOME + "/data/" + subtype + "',"
                + " connection: {connection_string: '" + TestEnvironment.postgresUrl(DB) + "', driver_name: 'org.postgresql.Driver',"
                + " username: 'postgres', password: '" + EncryptionUtil.encrypt("postgres") + "', schema: 'public'}}]");
    }

    static void seedTable(String id, String sourceId, String pgTable, String target, String configuration) {
        TestEnvironment.seed("tables", "[{_id: {$oid: '" + id + "'}, source: {$oid: '" + sourceId + "'}, table: '" + pgTable + "',"
                + " origTableName: '" + pgTable + "', schema_name_at_source: 'public', meta_crawl_performed: true, state: 'ready',"
                + " target_base_path: '" + TestEnvironment.HOME + "/data/" + target + "',"
                + " columns: [],"
                + " configuration: {target_schema_name: 'it_ingest', target_table_name: '" + target + "', " + configuration + "}}]");
    }

    static void seedJob(String id, String sourceId, String jobType, String tableId, String pgTable) {
        TestEnvironment.seed("jobs", "[{_id: {$oid: '" + id + "'}, entity_id: {$oid: '" + sourceId + "'}, entity_type: 'source',"
                + " job_type: '" + jobType + "', status: 'pending', summary: [], params: {source: {$oid: '" + sourceId + "'},"
                + " table_group: {max_connections: 1, max_parallel_entities: 1},"
                + " tables: [{id: {$oid: '" + tableId + "'}, table_name: '" + pgTable + "', connection_quota: 100}]}}]");
    }

    static SparkSession spark() {
        return LocalSparkSession.get();
    }

    @Test
    void oemCrawlWritesTheFullLoadTable() {
        String table = "6a0000000000000000000011", job = "6a0000000000000000000021";
        seedSource(OEM, "redshift");
        seedTable(table, OEM, "orders", "oem_orders", "sync_type: 'full-load'");
        seedJob(job, OEM, "source_crawl", table, "orders");

        CrawlManager.main(new String[]{"-jobId", job});

        Document jobDoc = TestEnvironment.find("jobs", job);
        assertEquals("completed", jobDoc.getString("status"), String.valueOf(jobDoc));
        assertEquals(2L, spark().sql("SELECT * FROM it_ingest.oem_orders").count());
        assertEquals(2L, ((Number) TestEnvironment.find("tables", table).get("row_count")).longValue());
        assertTrue(TestEnvironment.find("sources", OEM).getBoolean("source_ingested"));
    }
}
