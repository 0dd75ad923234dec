/*
 * Base for cluster job controllers, holding the parsed arguments and declaring three phases, pre,
 * run and post, that each return a DistJobStatus. ClusterJobRunner.runJob calls them in that order
 * and stops at the first status that is not SUCCESS.
 */
package io.milerix.saas.ingestion.core.job.controller.cluster;

import io.milerix.saas.ingestion.core.job.arguments.cluster.JobArguments;
import io.milerix.saas.ingestion.core.job.utils.DistJobStatus;

public abstract class AbstractClusterJobController {
    protected JobArguments jobArguments;

    public AbstractClusterJobController(JobArguments jobArguments) {
        this.jobArguments = jobArguments;
    }

    public abstract DistJobStatus preClusterJob();
    public abstract DistJobStatus runClusterJob();
    public abstract DistJobStatus postClusterJob();

}
