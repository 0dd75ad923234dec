package io.milerix.saas.ingestion.commons.utils;

import io.milerix.saas.ingestion.commons.services.config.ConfigServiceFactory;
import io.milerix.saas.ingestion.commons.services.config.ConfigType;

import org.apache.commons.lang.StringUtils;

/**
 * Path layout. Installation folders sit under the STATIC setting environment_home:
 * <pre>
 *   connectors/&lt;name&gt;/{target,lib}   export-connectors/&lt;name&gt;   lib/ingestion-core
 *   mappings/sfdc_mappings.json
 * </pre>
 * Runtime folders sit under the runtime resource base path r: data-connector-commons, dataproc,
 * emr, databricks, export-connectors/&lt;name&gt;.
 * A table's folders sit under its target base path p: data (full load), merged, cdc/&lt;yyyyMMddHHmmss&gt;,
 * history, tmp, sample_data, and segment folders. A source's interactive outputs sit under its
 * target base path s: preview, schema and tmp.
 */
public class IWSaasPathUtil {

    public static final String SEPARATOR = "/";
    public static final String ENVIRONMENT_HOME_DEFAULT = "/milerix";

    private IWSaasPathUtil() {
    }

    public static String getEnvironmentHome() {
        return ConfigServiceFactory.getConfigService().getString("environment_home", ENVIRONMENT_HOME_DEFAULT,
                ConfigType.STATIC);
    }

    /**
     * Joins with exactly one "/" between the parts and keeps a trailing "/" of the child. An empty
     * base gives the child; an empty or null child gives the base; a base that is only a scheme
     * ("file://") is prefixed as is; a child that carries its own scheme is returned unchanged.
     */
    public static String getJoinedPath(String base, String child) {
        if (StringUtils.isEmpty(child)) {
            return base == null ? "" : base;
        }
        if (StringUtils.isEmpty(base) || child.contains("://")) {
            return child;
        }
        if (base.endsWith("://")) {
            return base + child;
        }
        return StringUtils.stripEnd(base, SEPARATOR) + SEPARATOR + StringUtils.stripStart(child, SEPARATOR);
    }

    public static String addSeparatorIfNotExists(String path) {
        if (path == null) {
            return SEPARATOR;
        }
        return path.endsWith(SEPARATOR) ? path : path + SEPARATOR;
    }

    // Installation folders (environment_home)

    public static String getConnectorsBasePath() {
        return addSeparatorIfNotExists(getJoinedPath(getEnvironmentHome(), "connectors"));
    }

    public static String getConnectorFullPath(String connectorName) {
        return getConnectorsBasePath() + connectorName;
    }

    public static String getExportConnectorsBasePath() {
        return addSeparatorIfNotExists(getJoinedPath(getEnvironmentHome(), "export-connectors"));
    }

    public static String getCoreIngestionLibrariesPath() {
        return getJoinedPath(getEnvironmentHome(), "lib/ingestion-core");
    }

    public static String getSfdcMappingsPath() {
        return getJoinedPath(getEnvironmentHome(), "mappings/sfdc_mappings.json");
    }

    // Runtime folders (runtime resource base path)

    public static String getExportConnectorsBasePath(String runtimeResourceBasePath) {
        if (StringUtils.isEmpty(runtimeResourceBasePath)) {
            return getExportConnectorsBasePath();
        }
        return addSeparatorIfNotExists(getJoinedPath(runtimeResourceBasePath, "export-connectors"));
    }

    public static String getDataConnectorCommonsPath(String runtimeResourceBasePath) {
        return getJoinedPath(runtimeResourceBasePath, "data-connector-commons");
    }

    public static String getDataProcPath(String runtimeResourceBasePath) {
        return getJoinedPath(runtimeResourceBasePath, "dataproc");
    }

    public static String getEMRPath(String runtimeResourceBasePath) {
        return getJoinedPath(runtimeResourceBasePath, "emr");
    }

    public static String getDatabricksPath(String runtimeResourceBasePath) {
        return getJoinedPath(runtimeResourceBasePath, "databricks");
    }

    // Table folders (table target base path)

    public static String getTargetTableBasePath(String tableTargetBasePath) {
        return tableTargetBasePath;
    }

    public static String getTargetTableFullLoadPath(String tableTargetBasePath) {
        return getJoinedPath(tableTargetBasePath, "data");
    }

    public static String getTargetTableMergedPath(String tableTargetBasePath) {
        return getJoinedPath(tableTargetBasePath, "merged");
    }

    public static String getCDCTablePath(String tableTargetBasePath) {
        return getJoinedPath(tableTargetBasePath, "cdc");
    }

    public static String getTargetTableCDCPath(String tableTargetBasePath, String timestamp) {
        return getJoinedPath(getCDCTablePath(tableTargetBasePath), timestamp);
    }

    public static String getTableHistoryPath(String tableTargetBasePath) {
        return getJoinedPath(tableTargetBasePath, "history");
    }

    public static String getTargetTableTempPath(String tableTargetBasePath) {
        return getJoinedPath(tableTargetBasePath, "tmp");
    }

    public static String getSampleDataTargetFilePath(String tableTargetBasePath, String tableName, String tableId) {
        return getJoinedPath(tableTargetBasePath, "sample_data/" + tableName + "_" + tableId + ".json");
    }

    // Interactive outputs (source target base path)

    public static String getFilePreviewTargetFilePath(String sourceTargetBasePath, String id) {
        return getJoinedPath(sourceTargetBasePath, "preview/" + id + ".json");
    }

    public static String getSchemaPath(String sourceTargetBasePath, String id) {
        return getJoinedPath(sourceTargetBasePath, "schema/" + id + ".json");
    }

    public static String getTempPathForTablePreview(String sourceTargetBasePath, String timestamp) {
        return getJoinedPath(sourceTargetBasePath, "tmp/" + timestamp + "/preview.json");
    }

    public static String getTempPathForTableSchema(String sourceTargetBasePath, String timestamp) {
        return getJoinedPath(sourceTargetBasePath, "tmp/" + timestamp + "/schema.json");
    }

    public static String getTempPathForTopicsList(String sourceTargetBasePath) {
        return getJoinedPath(sourceTargetBasePath, "tmp/topics.json");
    }
}
