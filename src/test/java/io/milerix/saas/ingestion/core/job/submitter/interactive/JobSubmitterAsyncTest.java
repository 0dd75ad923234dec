/*
 * Tests how JobSubmitter.submitJobAsync, driven by an InteractiveBrowseSourceJobProgressListener,
 * leaves the interactive_jobs record and its source for three sources. SOURCE_PG has an
 * environment and a working Postgres connection. SOURCE has an environment but no connection, and
 * SOURCE_NO_ENV has no environment. The Postgres database is built once per class, while the Mongo
 * records are wiped and reseeded before every test. Each test submits one job through submit and
 * then reads the resulting records straight from the store.
 */
package io.milerix.saas.ingestion.core.job.submitter.interactive;

import io.milerix.platform.common.core.EntityType;
import io.milerix.platform.common.encryption.EncryptionUtil;
import io.milerix.platform.metadb.core.model.entities.environment.compute.ComputeType;
import io.milerix.saas.ingestion.TestEnvironment;
import io.milerix.saas.ingestion.core.job.browsesource.InteractiveBrowseSourceJob;
import io.milerix.saas.ingestion.core.utils.Pair;
import org.bson.Document;
import org.json.simple.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;


/** submitJobAsync with the browse-source listener: what lands on the interactive_jobs record and the source. */
class JobSubmitterAsyncTest {

    /**
     * Each id is 24 hex characters, so it is valid both as a $oid in the seed JSON and as a key
     * for TestEnvironment.find.
     */
    static final String ENV = "6b0000000000000000000001";
    static final String SOURCE = "6b0000000000000000000002";
    static final String SOURCE_NO_ENV = "6b0000000000000000000003";
    static final String JOB = "6b0000000000000000000011";
    static final String JOB_NO_ENV = "6b0000000000000000000012";
    static final String SOURCE_PG = "6b0000000000000000000004";
    static final String JOB_PG = "6b0000000000000000000013";
    /**
     * SOURCE_PG's connection_string points at this database through
     * TestEnvironment.postgresUrl(DB).
     */
    static final String DB = "it_migrate_async";

    /**
     * Runs once; the items table is the one aCompletedJobStaysCompleted expects to find in
     * source_tables after browsing.
     */
    @BeforeAll
    static void database() throws Exception {
        TestEnvironment.newPostgresDatabase(DB);
        TestEnvironment.postgres(DB, "create table items (id integer)");
    }

    @BeforeEach
    void seed() {
        // Clearing first means each test starts from pending jobs and running snapshots, because
        // the success test writes job status, snapshot and source_tables.
        TestEnvironment.clear();
        TestEnvironment.seed("environments", "[{_id: {$oid: '" + ENV + "'}, compute_type: 'databricks'}]");
        // Only SOURCE_PG has a connection, and its password is stored already encrypted with
        // EncryptionUtil.encrypt; all three sources start at snapshot 'running' so a move to
        // 'ready' or 'blank' can be seen.
        TestEnvironment.seed("sources", "[{_id: {$oid: '" + SOURCE + "'}, source_type: 'rdbms', sourceSubtype: 'mysql',"
                + " source_snapshot: 'running', environment: {id: {$oid: '" + ENV + "'}}},"
                + "{_id: {$oid: '" + SOURCE_NO_ENV + "'}, source_type: 'rdbms', sourceSubtype: 'mysql', source_snapshot: 'running'},"
                + "{_id: {$oid: '" + SOURCE_PG + "'}, source_type: 'rdbms', sourceSubtype: 'postgresql', source_snapshot: 'running',"
                + " environment: {id: {$oid: '" + ENV + "'}}, connection: {connection_string: '" + TestEnvironment.postgresUrl(DB) + "',"
                + " driver_name: 'org.postgresql.Driver', username: 'postgres', password: '" + EncryptionUtil.encrypt("postgres") + "', schema: 'public'}}]");
        // Each job points at its matching source through source_id and starts as 'pending'.
        TestEnvironment.seed("interactive_jobs", "[{_id: {$oid: '" + JOB + "'}, source_id: {$oid: '" + SOURCE + "'}, job_status: 'pending'},"
                + "{_id: {$oid: '" + JOB_NO_ENV + "'}, source_id: {$oid: '" + SOURCE_NO_ENV + "'}, job_status: 'pending'},"
                + "{_id: {$oid: '" + JOB_PG + "'}, source_id: {$oid: '" + SOURCE_PG + "'}, job_status: 'pending'}]");
    }

    /**
     * Builds a browse-source job the way an interactive request would, and passes the same job and
     * source ids to the listener that writes the outcome; the caller casts result.first to
     * Boolean, true on success.
     */
    static Pair submit(String jobId, String sourceId) {
        InteractiveBrowseSourceJob job = new InteractiveBrowseSourceJob();
        JSONObject params = new JSONObject();
        params.put("interactiveJobId", jobId);
        job.setParams(params);
        job.setEntityId(sourceId);
        job.setEntityType(EntityType.source);
        job.setJobName("Browse Source");
        // The tests read the records right after this returns, so they depend on the listener's
        // writes being finished by then.
        return new JobSubmitter().submitJobAsync(job, ComputeType.databricks,
                new InteractiveBrowseSourceJobProgressListener(jobId, sourceId));
    }

    @Test
    void aCompletedJobStaysCompleted() {
        // Taken before submitting, so the recorded job_start_time must be equal to or later than
        // it.
        long start = System.currentTimeMillis();
        Pair result = submit(JOB_PG, SOURCE_PG);

        assertTrue((Boolean) result.first);
        Document record = TestEnvironment.find("interactive_jobs", JOB_PG);
        assertEquals("completed", record.getString("job_status"));
        assertEquals("completed successfully", record.getString("job_response_message"));
        assertTrue(record.getDate("job_start_time").getTime() >= start);
        assertEquals("ready", TestEnvironment.find("sources", SOURCE_PG).getString("source_snapshot"));
        // Only one table exists in the Postgres database, so the first source_tables document must
        // be items.
        assertEquals("items", TestEnvironment.collection("source_tables").find().first().getString("table_name"));
    }

    @Test
    void aJobThatFailsKeepsItsOwnMessage() {
        // SOURCE has an environment but no connection settings; the message expected here differs
        // from the generic one in the next test.
        Pair result = submit(JOB, SOURCE);

        assertFalse((Boolean) result.first);
        Document record = TestEnvironment.find("interactive_jobs", JOB);
        assertEquals("failed", record.getString("job_status"));
        assertEquals("Reflective Operation Exception", record.getString("job_response_message"));
        // On failure the snapshot goes from 'running' back to 'blank'.
        assertEquals("blank", TestEnvironment.find("sources", SOURCE).getString("source_snapshot"));
    }

    @Test
    void aSubmissionThatFailsIsMarkedByTheListenersAndTheSnapshotReset() {
        // With no environment on the source the submission itself fails, and the generic message
        // is expected.
        Pair result = submit(JOB_NO_ENV, SOURCE_NO_ENV);

        assertFalse((Boolean) result.first);
        Document record = TestEnvironment.find("interactive_jobs", JOB_NO_ENV);
        assertEquals("failed", record.getString("job_status"));
        assertEquals("Job Submission Failed, Check Logs", record.getString("job_response_message"));
        assertEquals("blank", TestEnvironment.find("sources", SOURCE_NO_ENV).getString("source_snapshot"));
    }
}
