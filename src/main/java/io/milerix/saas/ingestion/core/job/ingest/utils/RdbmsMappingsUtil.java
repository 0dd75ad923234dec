/*
 * Resolves where the column mappings for a source subtype are stored. A static map of lowercased
 * subtype names gives the known paths, and the configured custom_mappings value covers every other
 * subtype.
 */
package io.milerix.saas.ingestion.core.job.ingest.utils;

import io.milerix.saas.ingestion.commons.services.config.ConfigServiceFactory;
import io.milerix.saas.ingestion.commons.utils.IWSaasPathUtil;
import io.milerix.saas.ingestion.commons.utils.SourceSubType;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class RdbmsMappingsUtil {
    public static final Logger LOG = Logger.getLogger(RdbmsMappingsUtil.class);

    public static Map<String, String> rdbmsSourceToMappingPath= new HashMap<>();

    static {
        // Keys must be lowercase because getMappingPath lowercases its argument before the lookup.
        // Salesforce is the only subtype registered here.
        rdbmsSourceToMappingPath.put(SourceSubType.SALESFORCE.name().toLowerCase(),
                IWSaasPathUtil.getSfdcMappingsPath());
    }

    public static String getMappingPath(String sourceSubType) {
        // A null sourceSubType throws NullPointerException here. A missing key or an empty path
        // falls back to config, whose default is an empty string.
        String path = rdbmsSourceToMappingPath.get(sourceSubType.toLowerCase());
        if(StringUtils.isEmpty(path)) {
            path = ConfigServiceFactory.getConfigService().getString("custom_mappings", "");
        }
        LOG.info("RDBMS mappings path : " + path);
        return path;
    }
}
