// Stand-in for the delimited-file export connector's table exporter: sets the core exporter's writer, data and target (files only, no catalog table).
package io.milerix.exportconnectors.delimited.data;

import io.milerix.data.SparkDataWrapper;
import io.milerix.exportconnectors.delimited.controller.DelimitedExportOptions;
import io.milerix.exportconnectors.delimited.writer.DelimitedTargetWriter;
import io.milerix.platform.job.dispatcher.core.context.RunTimeContext;
import io.milerix.platform.job.dispatcher.core.metastore.impl.spark.model.SparkTable;
import io.milerix.platform.job.dispatcher.core.metastore.impl.spark.model.SparkTableProperties;
import io.milerix.saas.ingestion.core.job.export.data.AbstractTableExporter;
import io.milerix.saas.ingestion.core.job.pojo.TableOptions;
import io.milerix.saas.ingestion.dao.utils.ProgressUtil;

public class DelimitedTableExporter extends AbstractTableExporter {

    public DelimitedTableExporter(TableOptions tableOptions, RunTimeContext runTimeContext) {
        super(tableOptions, runTimeContext);
        DelimitedExportOptions options = (DelimitedExportOptions) tableOptions.getExportOptions();
        SparkTableProperties properties = new SparkTableProperties();
        properties.setLocation(options.getPath());
        properties.setFileFormat("csv");
        SparkTable target = new SparkTable();
        target.setTableProperties(properties);
        tableProperties = properties;
        baseTable = target;
        writer = new DelimitedTargetWriter(options.getDelimiter());
    }

    @Override
    public boolean preJob() {
        boolean passed = super.preJob();
        dataWrapper = new SparkDataWrapper(dataset);
        return passed;
    }

    @Override
    protected void addExportStartProgressUtil() {
        ProgressUtil.addToJobSummary(tableOptions.getJobId(), "Exporting table " + tableOptions.getExportOptions().getSourceTableName()
                + " to " + ((DelimitedExportOptions) tableOptions.getExportOptions()).getPath());
    }
}
