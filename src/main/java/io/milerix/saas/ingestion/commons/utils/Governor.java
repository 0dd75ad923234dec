/*
 * Keeps one state document per table or source in the metadata DB, and uses a field of that same
 * document as a per-table merge lock. Every state method goes through setState, which upserts
 * entity_type, state, job_id and updated_at as built by stateUpdates. Ids pass through toId, so
 * hex ObjectId strings and plain strings both work as keys. tableMergeDelta takes the lock,
 * canMergeDelta checks it and tableMergeDeltaCompleted releases it, all through merge_lock_job_id,
 * so a job must call the completion method after merging or the lock stays held.
 */
package io.milerix.saas.ingestion.commons.utils;

import com.mongodb.ErrorCategory;
import com.mongodb.MongoWriteException;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.UpdateOptions;
import com.mongodb.client.model.Updates;
import com.mongodb.client.result.UpdateResult;
import io.milerix.saas.ingestion.commons.exception.IWException;
import io.milerix.saas.ingestion.commons.services.metadb.MetaDBServiceImpl;
import org.apache.log4j.Logger;
import org.bson.Document;
import org.bson.conversions.Bson;
import org.bson.types.ObjectId;

import java.util.Date;

/**
 * Table and source states and the table merge lock. One document per entity in the metadata DB
 * collection "table_states", keyed by the entity id: {_id, entity_type, state, job_id, updated_at,
 * job_type, merge_lock_job_id, merge_locked_at}.
 */
public class Governor {

    private static final Logger LOG = Logger.getLogger(Governor.class);
    public static final String COLLECTION = "table_states";
    private static final String LOCK = "merge_lock_job_id";

    // Address of the platform's governor service. Here the states live in the metadata DB, so these
    // are only kept.
    private static volatile String governorHost;
    private static volatile String governorPort;
    private static volatile String governorProtocol;

    public static void setGovernorHost(String host) {
        governorHost = host;
    }

    public static void setGovernorPort(String port) {
        governorPort = port;
    }

    public static void setGovernorProtocol(String protocol) {
        governorProtocol = protocol;
    }

    public static void tableCrawl(String jobId, String tableId) {
        setState(jobId, tableId, "table", "crawl", null);
    }

    public static void tableCrawlCompleted(String jobId, String tableId) {
        setState(jobId, tableId, "table", "crawl_completed", null);
    }

    public static void tableCrawlFailed(String jobId, String tableId) {
        setState(jobId, tableId, "table", "crawl_failed", null);
    }

    public static void tableDeltaFetchCompleted(String jobId, String tableId) {
        setState(jobId, tableId, "table", "delta_fetch_completed", null);
    }

    public static void tableSwitchCompleted(String jobId, String tableId) {
        setState(jobId, tableId, "table", "switch_completed", null);
    }

    public static void tableDeleteDataCompleted(String jobId, String tableId) {
        setState(jobId, tableId, "table", "delete_data_completed", null);
    }

    /**
     * This is the only transition that records job_type; the other state methods pass null, which
     * leaves any earlier job_type in place.
     */
    public static void tableDeleteDataFailed(String jobId, String tableId, String jobType) {
        setState(jobId, tableId, "table", "delete_data_failed", jobType);
    }

    public static void sourceMetaFetchCompleted(String jobId, String sourceId) {
        setState(jobId, sourceId, "source", "meta_fetch_completed", null);
    }

    public static void sourceAdditionalMetaFetchCompleted(String jobId, String sourceId) {
        setState(jobId, sourceId, "source", "additional_meta_fetch_completed", null);
    }

    /**
     * Takes the table's merge lock for the job. Throws IWException when another job holds it.
     */
    public static void tableMergeDelta(String jobId, String tableId) {
        Object id = toId(tableId);
        Object job = toId(jobId);
        Date now = new Date();
        // Matches the table only while the lock field is missing or null (MongoDB's eq null
        // matches a missing field) or is already this job's, so the same job can take the lock
        // again and refresh merge_locked_at.
        Bson free = Filters.and(Filters.eq("_id", id),
                Filters.or(Filters.eq(LOCK, null), Filters.eq(LOCK, job)));
        Bson update = Updates.combine(stateUpdates(job, "table", "merge_delta", null, now),
                Updates.set(LOCK, job), Updates.set("merge_locked_at", now));
        UpdateResult result = collection().updateOne(free, update);
        // A match means the lock is now this job's; no match means either that no document exists
        // yet or that another job holds the lock, and the insert below tells these apart.
        if (result.getMatchedCount() > 0) {
            return;
        }
        Document doc = new Document("_id", id).append("entity_type", "table").append("state", "merge_delta")
                .append("job_id", job).append("updated_at", now).append(LOCK, job).append("merge_locked_at", now);
        try {
            // When the document is missing, the insert creates it already locked; if it exists, or
            // another job inserted it between the update and this call, the _id clash raises a
            // duplicate-key error.
            collection().insertOne(doc);
        } catch (MongoWriteException e) {
            // Write errors other than a duplicate key propagate unchanged.
            if (ErrorCategory.fromErrorCode(e.getCode()) != ErrorCategory.DUPLICATE_KEY) {
                throw e;
            }
            // The holder is read again just for the message, so it may already have changed or be
            // null.
            throw new IWException("Table " + tableId + " is locked for merge by job " + lockHolder(id));
        }
    }

    /**
     * Records the end of a merge and releases the lock if this job holds it.
     */
    public static void tableMergeDeltaCompleted(String jobId, String tableId) {
        Object id = toId(tableId);
        Object job = toId(jobId);
        // The state is written even when this job does not hold the lock, but the unlock below
        // matches only when it does, so another job's lock is not cleared here.
        setState(jobId, tableId, "table", "merge_delta_completed", null);
        collection().updateOne(Filters.and(Filters.eq("_id", id), Filters.eq(LOCK, job)),
                Updates.combine(Updates.unset(LOCK), Updates.unset("merge_locked_at")));
    }

    /**
     * True when the table's merge lock is free or already held by this job.
     */
    public static boolean canMergeDelta(String jobId, String tableId) {
        // This read takes no lock, so the answer can be out of date by the time tableMergeDelta
        // runs; only the conditional update there claims the lock.
        Object holder = lockHolder(toId(tableId));
        // Converting jobId with toId keeps the types aligned, because an ObjectId holder never
        // equals a raw string; a null jobId gives false unless the lock is free.
        return holder == null || holder.equals(toId(jobId));
    }

    private static Object lockHolder(Object id) {
        Document doc = collection().find(Filters.eq("_id", id)).first();
        return doc == null ? null : doc.get(LOCK);
    }

    private static void setState(String jobId, String entityId, String entityType, String state, String jobType) {
        LOG.info("Governor: " + entityType + " " + entityId + " -> " + state + " (job " + jobId + ")");
        // The upsert creates the document on an entity's first transition; later calls overwrite
        // only the state fields and keep the lock fields as they are.
        collection().updateOne(Filters.eq("_id", toId(entityId)),
                stateUpdates(toId(jobId), entityType, state, jobType, new Date()),
                new UpdateOptions().upsert(true));
    }

    private static Bson stateUpdates(Object job, String entityType, String state, String jobType, Date now) {
        Bson updates = Updates.combine(Updates.set("entity_type", entityType), Updates.set("state", state),
                Updates.set("job_id", job), Updates.set("updated_at", now));
        // A null jobType adds no $set for job_type, so the stored value is neither cleared nor
        // replaced.
        return jobType == null ? updates : Updates.combine(updates, Updates.set("job_type", jobType));
    }

    private static MongoCollection<Document> collection() {
        return MetaDBServiceImpl.getInstance().getCollection(COLLECTION);
    }

    private static Object toId(String id) {
        // A valid 24-character hex id becomes an ObjectId, and anything else, null included, stays
        // as given; every read and write goes through this so one id always maps to the same _id
        // type.
        return id != null && ObjectId.isValid(id) ? new ObjectId(id) : id;
    }
}
