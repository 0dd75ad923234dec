// Stand-in for the platform's environment record (collection environments: {_id, compute_type}).
package io.milerix.platform.metadb.core.model.entities.environment;

import io.milerix.platform.metadb.core.model.entities.environment.compute.ComputeType;

/**
 * Holds an environment id and compute type, both final.
 */
public class EnvironmentModel {
    private final String id;
    private final ComputeType computeType;

    public EnvironmentModel(String id, ComputeType computeType) {
        this.id = id;
        this.computeType = computeType;
    }

    public String getId() {
        return id;
    }

    public ComputeType getComputeType() {
        return computeType;
    }
}
