/*
 * Looks up columns in a table's column list by name, ignoring case, and reads a null-safe
 * capture-table flag from the table configuration. getSQLType matches on the column's name at the
 * source, while the other lookups match on the column's renamed name. Every lookup returns the
 * first match and throws IWException when nothing matches.
 */
package io.milerix.saas.ingestion.core.connectors.jdbc.utils;

import io.milerix.saas.ingestion.commons.exception.IWException;
import io.milerix.saas.ingestion.pojo.Column;
import io.milerix.saas.ingestion.pojo.Table;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class QueryUtils {
    private QueryUtils() {};

    public static final Logger LOG = Logger.getLogger(QueryUtils.class);

    /**
     * A name that differs only in case still matches, so order_date finds ORDER_DATE; the source
     * SQL type code of that column is returned.
     */
    public static Integer getSQLType(String columnName, List<Column> sourceColumns) {
            for (Column column : sourceColumns) {
                if(StringUtils.equalsIgnoreCase(columnName, column.getColumnNameAtSource())) {
                    return column.getSourceSqlType();
                }
            }
        throw new IWException("Watermark column is not part of the source column list");
    }


    /**
     * Matches on the renamed column name and returns the target SQL type code rather than the
     * source one.
     */
    public static Integer getTargetSQLTypeFromModifiedName(String columnName, List<Column> sourceColumns) {
        for (Column column : sourceColumns) {
            if(StringUtils.equalsIgnoreCase(columnName, column.getColumnName())) {
                return column.getTargetSqlType();
            }
        }
        throw new IWException( "column is not part of the source column list");
    }


    /**
     * @return Source Column Name from the modified name
     */
    public static String getSourceColumnName(String columnName, List<Column> sourceColumns) {

            // Translates a renamed column back to its name at the source, which is the name
            // getSQLType matches on.
            for (Column column : sourceColumns) {
                if(StringUtils.equalsIgnoreCase(columnName, column.getColumnName())) {
                    // Source Column Name
                    return column.getColumnNameAtSource();
                }
            }
        throw new IWException("Watermark column is not part of the source column list");
    }


    /**
     * @return Column matching the modified name
     */
    public static Column getColumn(String columnName, List<Column> sourceColumns) {

        // Returns the whole Column object, so the caller can read both of its names and its types
        // from one lookup.
        for (Column column : sourceColumns) {
            if(StringUtils.equalsIgnoreCase(columnName, column.getColumnName())) {
                return column;
            }
        }
        throw new IWException("Watermark column is not part of the source column list");
    }


    /**
     * Returns false when the table, its configuration or the flag is null, so the Boolean is
     * unboxed only once it is known to be non-null.
     */
    public static boolean useCaptureTableExists(Table table) {
        if(table == null || table.getConfiguration() == null || table.getConfiguration().getUseCaptureTable() == null) {
            return false;
        }
        return table.getConfiguration().getUseCaptureTable();
    }
}
