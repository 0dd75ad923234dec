// Stand-in for the platform's job store: reads a job record (collection jobs) and the compute it runs on.
package io.milerix.platform.metadb.core.repository;

import io.milerix.platform.common.core.EntityType;
import io.milerix.platform.metadb.core.model.entities.environment.compute.ComputeEngineModel;
import io.milerix.platform.metadb.core.model.entities.environment.compute.ComputeType;
import io.milerix.platform.metadb.core.model.entities.job.JobModel;

import org.bson.Document;

public class JobRepository {

    private JobRepository() {
    }

    /**
     * The compute type is the job's own compute_type when the record has one, else that of the
     * environment its entity (entity_id, entity_type; default source) runs in.
     */
    public static JobModel findOne(String jobId) {
        Document job = EnvironmentRepository.findById("jobs", jobId);
        String computeType = job.getString("compute_type");
        ComputeType type;
        if (computeType != null) {
            type = ComputeType.valueOf(computeType);
        } else {
            String entityType = job.getString("entity_type");
            type = EnvironmentRepository.findOneForEntity(EnvironmentRepository.idOf(job.get("entity_id")),
                    entityType == null ? EntityType.source : EntityType.valueOf(entityType)).getComputeType();
        }
        return new JobModel(jobId, new ComputeEngineModel(type));
    }
}
