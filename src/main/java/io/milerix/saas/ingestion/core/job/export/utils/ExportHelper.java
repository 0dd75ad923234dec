package io.milerix.saas.ingestion.core.job.export.utils;

import io.milerix.saas.ingestion.commons.exception.IWException;
import io.milerix.saas.ingestion.commons.utils.IWSaasPathUtil;
import io.milerix.saas.ingestion.core.utils.CoreHelper;
import io.milerix.saas.ingestion.dao.impl.TableDAOImpl;
import io.milerix.saas.ingestion.pojo.Job;
import io.milerix.saas.ingestion.pojo.Table;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Resolves and loads export-connector jars, one folder per target type.
 */
public class ExportHelper {
    public static final Logger LOG = Logger.getLogger(ExportHelper.class);


    /**
     * Loads the export-connector jars for the target type of each table.
     * @param tables
     * @param runtimeBasePath
     */
    public static void loadRuntimeSpecificJars(List<Table> tables, String runtimeBasePath) {
        // Jars are loaded once for each table, so a target type shared by several tables has its
        // folder loaded again for each of them.
        for (Table table: tables) {
            // The lower-cased target type is used directly as the connector folder name.
            String connectorName = table.getExportConfiguration().getTargetType().toLowerCase();
            loadExportConnectorJars(connectorName, runtimeBasePath);
        }
    }


    /**
     * loads jars specific to the targeted data source.
     * @param connectorName
     * @param runtimeBasePath
     */
    public static void loadExportConnectorJars(String connectorName, String runtimeBasePath) {
        String connectorPath = getConnectorPath(runtimeBasePath, connectorName);

        LOG.info("Loading export-connector specific jars for :" + connectorName);
        ExportHelper.loadJarfromFolder(connectorPath);
    }


    /**
     * Get the connector name for {@link Job.Params.Table}
     */
    public static String getConnectorName(Job.Params.Table table) {
        return table.getExportConfiguration().getTargetType().toLowerCase();
    }


    /**
     * Get the path to the export-connector under the default base path.
     * @param connectorName
     * @return
     */
    public static String getConnectorPath(String connectorName) {
        // The base path and the name are joined with no separator added, so the base path must
        // already end with one.
        return IWSaasPathUtil.getExportConnectorsBasePath() + connectorName;
    }



    /**
     * Get the path to the export-connector under the given runtime resource base path.
     * @param connectorName
     * @return
     */
    public static String getConnectorPath(String runtimeResourceBasePath, String connectorName) {
        return IWSaasPathUtil.getExportConnectorsBasePath(runtimeResourceBasePath) + connectorName;
    }


    public static void loadJarfromFolder(String connectorPath) {
        LOG.info("connector path :" + connectorPath);
        File file = new File(connectorPath);
        // Only the direct entries of the folder are passed on, not a recursive listing. A missing
        // path or a plain file throws IWException.
        if (file.exists() && file.isDirectory()) {
            File[] files = file.listFiles();
            CoreHelper.loadJars(files);
        } else {
            throw new IWException(connectorPath + " does not exist or its not a directory. Could not load connector jars");
        }
    }

    /**
     * Runs one metastore lookup per table. The result keeps the same order as the input list.
     */
    public static List<Table> getTablesFromMetastore(List<Job.Params.Table> tables){
        List<Table> tablesFromMetaStore = new ArrayList<>();
        TableDAOImpl tableDAO = new TableDAOImpl();
        for (Job.Params.Table table: tables){
            tablesFromMetaStore.add(tableDAO.getTable(table.getId()));
        }
        return tablesFromMetaStore;
    }
}
