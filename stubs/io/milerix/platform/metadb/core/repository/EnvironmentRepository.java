// Stand-in for the platform's environment store: reads environments ({_id, compute_type}) from the metadata DB.
package io.milerix.platform.metadb.core.repository;

import io.milerix.platform.common.core.EntityType;
import io.milerix.platform.metadb.core.model.entities.environment.EnvironmentModel;
import io.milerix.platform.metadb.core.model.entities.environment.compute.ComputeType;
import io.milerix.saas.ingestion.dao.utils.DAOHelper;

import org.bson.Document;
import org.bson.types.ObjectId;

public class EnvironmentRepository {

    private EnvironmentRepository() {
    }

    public static EnvironmentModel findOne(String environmentId) {
        Document environment = findById("environments", environmentId);
        String computeType = environment.getString("compute_type");
        if (computeType == null) {
            throw new IllegalStateException("Environment " + environmentId + " has no compute_type");
        }
        return new EnvironmentModel(environmentId, ComputeType.valueOf(computeType));
    }

    /**
     * The environment an entity runs in: a source's own (field environment, a reference or an embedded
     * record with its id), a table's through its source, a segment's through its table.
     */
    public static EnvironmentModel findOneForEntity(String entityId, EntityType entityType) {
        switch (entityType) {
            case table_segment:
                return findOneForEntity(idOf(findById("table_segments", entityId).get("table_id")), EntityType.table);
            case table:
                return findOneForEntity(idOf(findById("tables", entityId).get("source")), EntityType.source);
            default:
                Document source = findById("sources", entityId);
                String environmentId = idOf(source.get("environment"));
                if (environmentId == null) {
                    throw new IllegalStateException("Source " + entityId + " has no environment");
                }
                return findOne(environmentId);
        }
    }

    static Document findById(String collection, String id) {
        if (id == null || !ObjectId.isValid(id)) {
            throw new IllegalArgumentException("Not a record id in " + collection + ": " + id);
        }
        Document document = DAOHelper.collection(collection).find(new Document("_id", DAOHelper.idValue(id))).first();
        if (document == null) {
            throw new IllegalStateException("No record " + id + " in " + collection);
        }
        return document;
    }

    /** A stored reference: an ObjectId, its hex string, or an embedded record carrying _id or id. */
    static String idOf(Object reference) {
        if (reference instanceof Document) {
            Document embedded = (Document) reference;
            return idOf(embedded.containsKey("_id") ? embedded.get("_id") : embedded.get("id"));
        }
        return DAOHelper.idString(reference);
    }
}
