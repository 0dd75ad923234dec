package io.milerix.saas.ingestion.core.job.export.utils;

import io.milerix.saas.ingestion.dao.impl.TableDAOImpl;
import io.milerix.saas.ingestion.pojo.Table;

/**
 * Each method reads the table by id, changes a single field and then writes the whole table record
 * back.
 */
public class ExportProgressUtil {

    /**
     * Set the last exported value for the table.
     * @param tableId
     */
    public static void setLastExportedValue(String tableId, String timestamp) {
        TableDAOImpl tableDAOImpl = new TableDAOImpl();
        Table table = tableDAOImpl.getTable(tableId);
        table.setLastExportedWatermark(timestamp);
        tableDAOImpl.updateTable(table);
    }


    /**
     * Set the export status for the table
     * @param tableId
     */
    public static void setExported(String tableId, boolean exported) {
        TableDAOImpl tableDAOImpl = new TableDAOImpl();
        Table table = tableDAOImpl.getTable(tableId);
        table.setExported(exported);
        tableDAOImpl.updateTable(table);
    }

}
