// Stand-in for the platform's record of the compute engine a job runs on.
package io.milerix.platform.metadb.core.model.entities.environment.compute;

public class ComputeEngineModel {
    private final ComputeType computeType;

    public ComputeEngineModel(ComputeType computeType) {
        this.computeType = computeType;
    }

    public ComputeType getComputeType() {
        return computeType;
    }
}
