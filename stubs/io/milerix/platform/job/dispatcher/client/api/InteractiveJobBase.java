// Stand-in for the platform's job dispatcher client API: base of a job run on an interactive cluster.
package io.milerix.platform.job.dispatcher.client.api;

import io.milerix.platform.common.core.EntityType;
import io.milerix.platform.job.dispatcher.commons.configuration.IWConfiguration;

import java.util.List;

public abstract class InteractiveJobBase {
    protected String entityId;
    protected EntityType entityType;

    /** Runs on the cluster: the dispatcher calls it with the run-time context and getMainClassArgs(). */
    public abstract void execute(Context context, IWConfiguration configuration);

    public abstract IWConfiguration getMainClassArgs();

    public abstract IWConfiguration getEngineConfigurations();

    public abstract List<String> getDependentResources(String runtimeResourceBasePath);

    public abstract List<String> getDependentFiles();

    public abstract String getEntityId();

    public abstract EntityType getEntityType();

    public abstract String getEntityName();

    public abstract String getJobName();
}
