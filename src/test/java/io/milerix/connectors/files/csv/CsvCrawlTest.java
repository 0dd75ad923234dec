package io.milerix.connectors.files.csv;

import io.milerix.platform.job.dispatcher.core.context.LocalSparkSession;
import io.milerix.saas.ingestion.TestEnvironment;
import io.milerix.saas.ingestion.core.job.ingest.controller.driver.CrawlManager;
import org.apache.spark.sql.Row;
import org.bson.Document;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** CrawlManager over a CSV table on a local folder: a full load, then a run that ingests only the new file. */
class CsvCrawlTest {

    static final String ENV = "5f00000000000000000c5001";
    static final String SOURCE = "5f00000000000000000c5002";
    static final String TABLE = "5f00000000000000000c5003";
    static final String JOB = "5f00000000000000000c5004";
    static final File FILES = new File(TestEnvironment.HOME, "it_file_src/orders");

    @BeforeEach
    void seed() throws Exception {
        TestEnvironment.clear();
        LocalSparkSession.get().conf().set("spark.sql.shuffle.partitions", "2");
        new File(TestEnvironment.HOME, "connectors/csv").mkdirs();
        org.apache.commons.io.FileUtils.deleteQuietly(FILES.getParentFile());
        FILES.mkdirs();
        TestEnvironment.seed("environments", "[{_id: {$oid: '" + ENV + "'}, compute_type: 'databricks'}]");
        TestEnvironment.seed("sources", "[{_id: {$oid: '" + SOURCE + "'}, name: 'csv', source_type: 'file', sourceSubtype: 'structured',"
                + " source_base_path: '" + FILES.getParent() + "', target_base_path: '" + TestEnvironment.HOME + "/lake/it_file',"
                + " connection: {host_type: 'local_fs'}, environment: {id: {$oid: '" + ENV + "'}}}]");
        TestEnvironment.seed("tables", "[{_id: {$oid: '" + TABLE + "'}, source: {$oid: '" + SOURCE + "'}, table: 'orders',"
                + " target_base_path: '" + TestEnvironment.HOME + "/lake/it_file/orders', meta_crawl_performed: true,"
                + " configuration: {target_schema_name: 'it_file', target_table_name: 'orders', sync_type: 'incremental-append',"
                + " storage_format: 'delta', source_relative_path: 'orders', include_file_name_regex: '.*\\\\.csv'},"
                + " columns: [{column_name: 'id', source_sql_type: 4, target_sql_type: 4}, {column_name: 'item', source_sql_type: 12, target_sql_type: 12},"
                + " {column_name: 'ordered_on', source_sql_type: 91, target_sql_type: 91, format: 'dd/MM/yyyy'}]}]");
        TestEnvironment.seed("jobs", "[{_id: {$oid: '" + JOB + "'}, entity_id: {$oid: '" + SOURCE + "'}, entity_type: 'source',"
                + " job_type: 'source_cdc', status: 'pending', params: {source: {$oid: '" + SOURCE + "'}, tables: [{id: {$oid: '" + TABLE + "'}, table_name: 'orders'}],"
                + " table_group: {max_parallel_entities: 1}}}]");
    }

    private static void write(String name, String text) throws Exception {
        Files.writeString(new File(FILES, name).toPath(), text);
    }

    @Test
    void loadsTheFilesThenOnlyTheNewOne() throws Exception {
        write("a.csv", "id,item,ordered_on\n1,pen,02/01/2024\n2,ink,03/01/2024\n");
        write("b.csv", "id,item,ordered_on\n3,cap,04/01/2024\nx,bad,05/01/2024\n");
        write("notes.txt", "not a table file\n");
        CrawlManager.main(new String[]{"-jobId", JOB});

        List<Row> rows = LocalSparkSession.get().sql("SELECT id, item, ordered_on FROM it_file.orders ORDER BY id").collectAsList();
        assertEquals("[[1,pen,2024-01-02], [2,ink,2024-01-03], [3,cap,2024-01-04]]", rows.toString());
        assertEquals("x,bad,05/01/2024", LocalSparkSession.get().sql("SELECT record FROM it_file.orders_error").first().getString(0));
        assertEquals(2, TestEnvironment.collection("files_ingestion_audit").countDocuments(new Document("ingested", true)));

        write("c.csv", "id,item,ordered_on\n4,pad,06/01/2024\n");
        CrawlManager.main(new String[]{"-jobId", JOB});
        Document pending = TestEnvironment.collection("pending_cdc").find().first();
        assertEquals("[[4,pad,2024-01-06]]", LocalSparkSession.get().sql("SELECT id, item, ordered_on FROM it_file." + pending.getString("table_name")).collectAsList().toString());
        assertEquals(3, TestEnvironment.collection("files_ingestion_audit").countDocuments(new Document("ingested", true)));
    }
}
