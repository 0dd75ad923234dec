package io.milerix.saas.ingestion.commons.services.schedular;

import com.mongodb.client.model.Filters;
import com.mongodb.client.model.UpdateOptions;
import com.mongodb.client.model.Updates;
import io.milerix.saas.ingestion.commons.services.metadb.MetaDBServiceImpl;
import org.apache.log4j.Logger;
import org.bson.Document;
import org.bson.conversions.Bson;
import org.json.simple.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * The platform's scheduler service is not here: a submitted status change is applied to the
 * schedule's document in the metadata DB collection "schedules" (keyed by schedule_id) and appended
 * to its status_changes list.
 */
public class SchedulerServiceImpl {

    private static final Logger LOG = Logger.getLogger(SchedulerServiceImpl.class);
    public static final String COLLECTION = "schedules";

    private static SchedulerServiceImpl instance;

    private SchedulerServiceImpl() {
    }

    public static synchronized SchedulerServiceImpl getInstance(String ip, String port, String delegationToken,
                                                                String protocol, String readTimeoutInMillis,
                                                                String connectTimeoutInMillis) {
        // The platform's scheduler service is not here: the endpoint is not used.
        return getInstance();
    }

    public static synchronized SchedulerServiceImpl getInstance() {
        if (instance == null) {
            instance = new SchedulerServiceImpl();
        }
        return instance;
    }

    /**
     * Payload {"schedule_id": "<kind>:<id>", "schedule_status": "disabled", ...}. Answers
     * {"result": "success", "schedule_id", "schedule_status"}; without a schedule_id the answer has
     * no "result", which callers treat as a failure.
     */
    @SuppressWarnings("unchecked")
    public JSONObject submit(JSONObject payload) {
        JSONObject response = new JSONObject();
        Object scheduleId = payload == null ? null : payload.get("schedule_id");
        if (scheduleId == null) {
            response.put("error", "schedule_id is missing");
            return response;
        }
        Date now = new Date();
        Object status = payload.get("schedule_status");
        List<Bson> updates = new ArrayList<>();
        for (Map.Entry<String, Object> field : Document.parse(payload.toJSONString()).entrySet()) {
            if (!"schedule_id".equals(field.getKey())) {
                updates.add(Updates.set(field.getKey(), field.getValue()));
            }
        }
        updates.add(Updates.set("updated_at", now));
        updates.add(Updates.push("status_changes", new Document("schedule_status", status).append("changed_at", now)));
        MetaDBServiceImpl.getInstance().getCollection(COLLECTION)
                .updateOne(Filters.eq("schedule_id", scheduleId), Updates.combine(updates), new UpdateOptions().upsert(true));
        LOG.info("Schedule " + scheduleId + " set to " + status);
        response.put("result", "success");
        response.put("schedule_id", scheduleId);
        response.put("schedule_status", status);
        return response;
    }
}
