package io.milerix.saas.ingestion.commons.config;

import io.milerix.saas.ingestion.commons.services.config.ConfigServiceFactory;
import io.milerix.saas.ingestion.commons.services.config.ConfigType;
import io.milerix.saas.ingestion.pojo.Job;

import org.apache.commons.lang.StringUtils;

/**
 * Per-job settings over a default the caller computed. The *FromTable variants look at the
 * table's ENTITY settings, then the job's, then the job's source; the *FromSource variants at the
 * source's only. The first value found replaces the default.
 */
public class IngestionConfig {

    public static final String ENTITY_TABLE = "table";
    public static final String ENTITY_JOB = "job";
    public static final String ENTITY_SOURCE = "source";

    private IngestionConfig() {
    }

    public static boolean getBooleanFromTable(Job job, Job.Params.Table tableFromJob, String key, boolean defaultValue) {
        return toBoolean(getFromTable(job, tableFromJob, key), defaultValue);
    }

    public static int getIntFromTable(Job job, Job.Params.Table tableFromJob, String key, int defaultValue) {
        String value = getFromTable(job, tableFromJob, key);
        try {
            return value == null ? defaultValue : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static String getStringFromTable(Job job, Job.Params.Table tableFromJob, String key, String defaultValue) {
        String value = getFromTable(job, tableFromJob, key);
        return value == null ? defaultValue : value;
    }

    public static Boolean getBooleanFromSource(Job job, String key, Boolean defaultValue) {
        return toBoolean(job == null ? null : getEntityValue(key, ENTITY_SOURCE, job.getEntityId()), defaultValue);
    }

    private static String getFromTable(Job job, Job.Params.Table tableFromJob, String key) {
        String value = tableFromJob == null ? null : getEntityValue(key, ENTITY_TABLE, tableFromJob.getId());
        if (value == null && job != null) {
            value = getEntityValue(key, ENTITY_JOB, job.getId());
        }
        if (value == null && job != null) {
            value = getEntityValue(key, ENTITY_SOURCE, job.getEntityId());
        }
        return value;
    }

    private static String getEntityValue(String key, String entityType, String entityId) {
        if (entityId == null) {
            return null;
        }
        String value = ConfigServiceFactory.getConfigService().getString(key, null, ConfigType.ENTITY, entityType, entityId);
        return StringUtils.isEmpty(value) ? null : value;
    }

    private static Boolean toBoolean(String value, Boolean defaultValue) {
        if ("true".equalsIgnoreCase(StringUtils.trim(value))) {
            return Boolean.TRUE;
        }
        if ("false".equalsIgnoreCase(StringUtils.trim(value))) {
            return Boolean.FALSE;
        }
        return defaultValue;
    }
}
