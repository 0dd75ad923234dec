/*
 * Periodically writes the current time into the job's document in the "jobs" collection, so the
 * job's liveness can be seen from the metadata DB. init starts a single daemon scheduler once,
 * beat runs on that scheduler, and shutdown stops it. Because shutdown clears the field, a later
 * init starts a new scheduler.
 */
package io.milerix.saas.ingestion.commons.utils;

import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Updates;
import io.milerix.saas.ingestion.commons.services.config.ConfigServiceFactory;
import io.milerix.saas.ingestion.commons.services.metadb.MetaDBServiceImpl;
import org.apache.log4j.Logger;
import org.bson.types.ObjectId;

import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Stamps the job record ("jobs", field heartbeat_at) every heartbeat_interval_sec seconds from a
 * daemon thread, so a driver that never calls shutdown can still exit.
 */
public class HeartBeatJob {

    private static final Logger LOG = Logger.getLogger(HeartBeatJob.class);

    private final String jobId;
    private ScheduledExecutorService executor;

    public HeartBeatJob(String jobId) {
        this.jobId = jobId;
    }

    public synchronized void init() {
        if (executor != null) {
            return;
        }
        // The period comes from heartbeat_interval_sec, 30 when unset; a value of zero or less
        // makes scheduleAtFixedRate throw IllegalArgumentException.
        long interval = ConfigServiceFactory.getConfigService().getInteger("heartbeat_interval_sec", 30);
        executor = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "heartbeat-" + jobId);
            t.setDaemon(true);
            return t;
        });
        // The initial delay is 0, so the first stamp is written at once.
        executor.scheduleAtFixedRate(this::beat, 0, interval, TimeUnit.SECONDS);
    }

    private void beat() {
        // Everything is caught because an exception escaping a scheduleAtFixedRate task cancels
        // all of its later runs.
        try {
            // A valid ObjectId string is converted before matching _id; any other id is matched as
            // the raw string.
            Object id = ObjectId.isValid(jobId) ? new ObjectId(jobId) : jobId;
            MetaDBServiceImpl.getInstance().getCollection("jobs")
                    .updateOne(Filters.eq("_id", id), Updates.set("heartbeat_at", new Date()));
        } catch (Exception e) {
            // A failed beat must not stop the following ones.
            LOG.warn("Heartbeat failed for job " + jobId + ": " + e.getMessage());
        }
    }

    public synchronized void shutdown() {
        if (executor != null) {
            // shutdownNow interrupts a beat in progress, and clearing the field lets init start
            // over.
            executor.shutdownNow();
            executor = null;
        }
    }
}
