// Stand-in for the platform's cloud of an environment (only azure is compared against by the ingestion code).
package io.milerix.platform.metadb.core.model.entities.environment;

public enum Platform {
    azure
}
