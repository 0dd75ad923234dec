// Stand-in for the platform's dispatcher helpers: runtime version, runtime resource folder and job cancel file.
package io.milerix.platform.job.dispatcher.commons.util;

import io.milerix.platform.common.core.EntityType;
import io.milerix.platform.metadb.core.model.entities.environment.compute.ComputeEngineModel;
import io.milerix.saas.ingestion.commons.services.config.ConfigServiceFactory;

import org.apache.commons.lang.StringUtils;

public class JobDispatcherCommonsUtil {
    public static final String JOB_CANCEL_FILE_NAME = "_cancel_job";

    private JobDispatcherCommonsUtil() {
    }

    /** One local runtime: the Spark of this build. */
    public static String getRuntimeVersion(ComputeEngineModel computeEngineModel) {
        return "local";
    }

    /** The runtime resources (export connectors, data connector commons, ...) live under environment_home. */
    public static String getRuntimeVersionBasePath(String jobId, EntityType entityType) {
        return ConfigServiceFactory.getConfigService().getString("environment_home", "/milerix");
    }

    /** The file a canceller writes the job id into; the same base always gives the same file. */
    public static String getJobCancelFilePath(String schemeJoinedTargetBasePath) {
        return StringUtils.stripEnd(schemeJoinedTargetBasePath, "/") + "/" + JOB_CANCEL_FILE_NAME;
    }
}
