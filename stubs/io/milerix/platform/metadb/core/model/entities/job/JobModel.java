// Stand-in for the platform's view of a job record: the compute engine it runs on.
package io.milerix.platform.metadb.core.model.entities.job;

import io.milerix.platform.metadb.core.model.entities.environment.compute.ComputeEngineModel;

public class JobModel {
    private final String id;
    private final ComputeEngineModel computeEngineModel;

    public JobModel(String id, ComputeEngineModel computeEngineModel) {
        this.id = id;
        this.computeEngineModel = computeEngineModel;
    }

    public String getId() {
        return id;
    }

    public ComputeEngineModel getComputeEngineModel() {
        return computeEngineModel;
    }
}
