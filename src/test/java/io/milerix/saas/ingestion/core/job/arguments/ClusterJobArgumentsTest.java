/*
 * Checks that JobArguments, built from the -paramJson and -appConf command line the cluster side
 * receives, resolves its job, table and source from records seeded in the metadata store. It also
 * checks that a tableId absent from the job's params is refused. The seeded job lists only TABLE
 * in params.tables, so the second test passes SOURCE's id as the tableId to reach that refusal.
 * The records are seeded once and shared by both tests.
 */
package io.milerix.saas.ingestion.core.job.arguments;

import io.milerix.saas.ingestion.TestEnvironment;
import io.milerix.saas.ingestion.core.job.arguments.cluster.JobArguments;
import io.milerix.saas.ingestion.core.job.utils.ClusterJobType;
import io.milerix.saas.ingestion.core.utils.CoreHelper;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The cluster side's entry: DistJobsDriver's arguments load the job, table and source from the metadata DB. */
class ClusterJobArgumentsTest {

    static final String SOURCE = "5f0000000000000000000001";
    static final String TABLE = "5f0000000000000000000002";
    static final String JOB = "5f0000000000000000000003";

    @BeforeAll
    static void seed() {
        // Clearing first means the fixed ids below can only match the records seeded here.
        TestEnvironment.clear();
        TestEnvironment.seed("sources", "[{_id: {$oid: '" + SOURCE + "'}, name: 'pg', source_type: 'rdbms', sourceSubtype: 'postgresql'}]");
        TestEnvironment.seed("tables", "[{_id: {$oid: '" + TABLE + "'}, source: {$oid: '" + SOURCE + "'}, table: 'orders'}]");
        TestEnvironment.seed("jobs", "[{_id: {$oid: '" + JOB + "'}, entity_id: {$oid: '" + SOURCE + "'}, entity_type: 'source',"
                + " job_type: 'source_crawl', params: {tables: [{id: {$oid: '" + TABLE + "'}, table: 'orders'}]}}]");
    }

    private static String[] args(String json) throws Exception {
        // The JSON text is parsed into a JSONObject because CoreHelper.getEncodedParams encodes an
        // object, and JobArguments reads its parameters from that encoded form after -paramJson.
        JSONObject params = (JSONObject) new JSONParser().parse(json);
        return new String[]{"-paramJson", CoreHelper.getEncodedParams(params), "-appConf", "databricks"};
    }

    @Test
    void loadsTheRecordsOfTheJobsTable() throws Exception {
        // jobId and tableId name the seeded job and table, and cluster_job_type MERGE must come
        // back as ClusterJobType.MERGE. The assertions below reach the table record's name, the
        // source id and the job's table entry through three different lookups, all resolved from
        // these two ids.
        JobArguments arguments = new JobArguments(args("{\"cluster_job_type\":\"MERGE\",\"runCrawl\":false,\"runMerge\":true,"
                + "\"runExport\":false,\"jobId\":\"" + JOB + "\",\"tableId\":\"" + TABLE + "\",\"computeType\":\"databricks\","
                + "\"proxyServerConfiguration\":{\"ip\":\"127.0.0.1\",\"port\":\"8080\",\"delegationToken\":\"t\",\"proxy_server_scheme\":\"http\"}}"));

        assertEquals(ClusterJobType.MERGE, arguments.getClusterJobType());
        assertTrue(arguments.isRunMerge());
        assertEquals("orders", arguments.getTableFromMetaStore().getTableName());
        assertEquals(SOURCE, arguments.getSource().getId());
        assertEquals(TABLE, arguments.getTableFromJob().getId());
    }

    @Test
    void refusesATableThatIsNotInTheJob() {
        // tableId carries the source's id, which no entry of the job's params.tables uses, so
        // building the arguments must throw.
        assertThrows(RuntimeException.class, () -> new JobArguments(args("{\"runCrawl\":true,\"runMerge\":false,\"runExport\":false,"
                + "\"jobId\":\"" + JOB + "\",\"tableId\":\"" + SOURCE + "\",\"computeType\":\"databricks\","
                + "\"proxyServerConfiguration\":{\"ip\":\"127.0.0.1\",\"port\":\"8080\",\"delegationToken\":\"t\",\"proxy_server_scheme\":\"http\"}}")));
    }
}
