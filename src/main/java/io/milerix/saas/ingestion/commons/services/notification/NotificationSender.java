package io.milerix.saas.ingestion.commons.services.notification;

import io.milerix.saas.ingestion.commons.services.metadb.MetaDBServiceImpl;
import io.milerix.saas.ingestion.dao.utils.DocumentMapper;
import io.milerix.saas.ingestion.pojo.Job;
import io.milerix.saas.ingestion.pojo.MetricsTableIngestion;
import io.milerix.saas.ingestion.pojo.Source;
import io.milerix.saas.ingestion.pojo.Table;
import org.apache.log4j.Logger;
import org.bson.Document;
import org.bson.types.ObjectId;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The platform's notification service is not here: each notification is recorded as a document in
 * the metadata DB collection "notifications" {kind, job_id, job_type, source_id, source_name,
 * table_id, table_name, status, metrics, created_at}.
 */
public class NotificationSender {

    private static final Logger LOG = Logger.getLogger(NotificationSender.class);
    public static final String COLLECTION = "notifications";

    private static NotificationSender instance;

    private NotificationSender() {
    }

    public static synchronized NotificationSender getInstance(String ip, String port, String delegationToken,
                                                              String protocol, String readTimeoutInMillis,
                                                              String connectTimeoutInMillis) {
        // The platform's notification service is not here: the endpoint is not used.
        return getInstance();
    }

    public static synchronized NotificationSender getInstance() {
        if (instance == null) {
            instance = new NotificationSender();
        }
        return instance;
    }

    /** Schema (metadata) crawl of a source; job and source may be null when the crawl failed early. */
    public void sendCrawlNotification(Job job, Source source, Boolean status) {
        Document doc = base("crawl", job, source);
        doc.append("status", Boolean.TRUE.equals(status) ? "success" : "failed");
        record(doc);
    }

    /** Data crawl, merge or export of one table, with the table's metrics rows of the job. */
    public void sendDataCrawlNotification(Table table, Source source, Job job, List<MetricsTableIngestion> metrics) {
        Document doc = base("data_crawl", job, source);
        if (table != null) {
            doc.append("table_id", toId(table.getId())).append("table_name", table.getTableName());
        }
        List<Document> metricDocs = new ArrayList<>();
        String status = null;
        if (metrics != null) {
            for (MetricsTableIngestion metric : metrics) {
                Document metricDoc = DocumentMapper.toDocument(metric);
                metricDocs.add(metricDoc);
                // Failed when any run of the table failed.
                if ("FAILED".equalsIgnoreCase(String.valueOf(metricDoc.get("job_status")))) {
                    status = "failed";
                } else if (status == null) {
                    status = "success";
                }
            }
        }
        if (status == null && job != null) {
            status = job.getStatus();
        }
        doc.append("status", status).append("metrics", metricDocs);
        record(doc);
    }

    public void sendDeleteSourceNotification(Source source, Job job, boolean success) {
        Document doc = base("delete_source", job, source);
        doc.append("status", success ? "success" : "failed");
        record(doc);
    }

    private Document base(String kind, Job job, Source source) {
        Document doc = new Document("kind", kind);
        if (job != null) {
            doc.append("job_id", toId(job.getId())).append("job_type", job.getJobType());
        }
        if (source != null) {
            doc.append("source_id", toId(source.getId())).append("source_name", source.getName());
        }
        return doc;
    }

    private void record(Document doc) {
        doc.append("created_at", new Date());
        MetaDBServiceImpl.getInstance().getCollection(COLLECTION).insertOne(doc);
        LOG.info("Notification recorded: " + doc.toJson());
    }

    private static Object toId(String id) {
        return id != null && ObjectId.isValid(id) ? new ObjectId(id) : id;
    }
}
