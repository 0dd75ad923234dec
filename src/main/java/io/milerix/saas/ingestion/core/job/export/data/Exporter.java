/*
 * Drives one table export. runExportJob runs the export between preExport and postExport, both of
 * which return true. export resolves a table exporter from the target type in the options, then
 * calls preJob, runJob and postJob in that order, stopping at the first false. It then removes the
 * export listener from the Spark session.
 */
package io.milerix.saas.ingestion.core.job.export.data;

import io.milerix.platform.job.dispatcher.core.context.RunTimeContext;
import io.milerix.saas.ingestion.core.job.export.pojo.ExportOptions;
import io.milerix.saas.ingestion.core.job.export.utils.ExportUtil;
import io.milerix.saas.ingestion.core.job.pojo.TableOptions;
import io.milerix.saas.ingestion.core.job.utils.ClassResolverFactory;

import org.apache.log4j.Logger;
import org.apache.spark.sql.SQLContext;
import org.apache.spark.sql.SparkSession;

public class Exporter {
        public static final Logger LOG = Logger.getLogger(Exporter.class);
        TableOptions tableOptions;
        RunTimeContext runTimeContext;
        ExportOptions exportOptions;
        SparkSession spark;
        SQLContext sqlContext;
        
        public Exporter(TableOptions tableOptions, RunTimeContext runtimeContext){
            this.tableOptions = tableOptions;
            this.runTimeContext = runtimeContext;
            this.exportOptions = tableOptions.getExportOptions();
            this.spark = runTimeContext.engine().iwSparkSessionInstance().sparkSession();
            this.sqlContext = this.spark.sqlContext();
        }


    private static boolean syncSchema(String cdcTable, String cdcTablePath) {
        return true;
    }

    private static boolean preExport(){
        return true;
    }
    
    /**
     * Returns true only if all three steps return true. When preExport fails, neither export nor
     * postExport runs.
     */
    public boolean runExportJob(){
        
        boolean isPreExportSuccessful = preExport();
        boolean isExportSuccessful = false;
        boolean isPostExportSuccessful = false;

        if (isPreExportSuccessful) {
            isExportSuccessful = this.export();
            // postExport receives the export result and runs whether or not the export succeeded.
            isPostExportSuccessful = postExport(isExportSuccessful);
        }
        return isPreExportSuccessful && isExportSuccessful && isPostExportSuccessful;
    }

    private boolean postExport(boolean isExportSuccessful) {
        return true;
    }
    
    public boolean export(){
        boolean status = true;
        ExportListener listener = new ExportListener(tableOptions, exportOptions.getTargetTableName());
        // The resolver is picked by the target type string from the export options.
        AbstractTableExporter tableExporter = ClassResolverFactory.getExportClassResolver(exportOptions.getTargetType(), false).
                getTableExporter(tableOptions, runTimeContext );
        // status starts true, so preJob always runs, and each later step runs only if the one
        // before it returned true.
        if(status){
            status = tableExporter.preJob();
        }
        if(status){
            status = tableExporter.runJob();
        }
        if(status){
            status = tableExporter.postJob();
        }

        // An exception thrown by any exporter step propagates past this line, so the removal runs
        // only when all steps return normally.
        ExportUtil.removeExportListener(listener, spark);
        return status;
    }
}
