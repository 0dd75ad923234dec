// Stand-in for the platform's job dispatcher client API: base of a job whose main class runs on a cluster.
package io.milerix.platform.job.dispatcher.client.api;

import io.milerix.platform.common.core.EntityType;
import io.milerix.platform.job.dispatcher.commons.configuration.IWConfiguration;

import java.util.List;

public abstract class BatchJobBase {
    protected final String jobId;
    protected final String jobName;
    protected String subEntityId;
    protected EntityType subEntityType;

    public BatchJobBase(String jobId, String jobName) {
        this.jobId = jobId;
        this.jobName = jobName;
    }

    public String getJobId() {
        return jobId;
    }

    public String getJobName() {
        return jobName;
    }

    public String getSubEntityId() {
        return subEntityId;
    }

    public EntityType getSubEntityType() {
        return subEntityType;
    }

    public abstract String getMainClass();

    public abstract IWConfiguration getMainClassArgs();

    public abstract List<String> getDependentResources(String runtimeResourceBasePath);

    public abstract List<String> getDependentFiles();

    /** A fresh, mutable configuration on each call; subclasses add their own entries to it. */
    public IWConfiguration getEngineConfigurations() {
        return new IWConfiguration();
    }

    public boolean isCancelJobUsingFileEnabled() {
        return false;
    }

    public String getCancelFileBasePath() {
        return null;
    }
}
