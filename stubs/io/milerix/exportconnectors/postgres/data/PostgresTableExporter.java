// Stand-in for the PostgreSQL export connector's table exporter: sets the core exporter's writer, data and target table.
package io.milerix.exportconnectors.postgres.data;

import io.milerix.data.SparkDataWrapper;
import io.milerix.exportconnectors.postgres.controller.PostgresExportOptions;
import io.milerix.exportconnectors.postgres.writer.PostgresTargetWriter;
import io.milerix.platform.job.dispatcher.core.context.RunTimeContext;
import io.milerix.platform.job.dispatcher.core.metastore.impl.spark.model.SparkTable;
import io.milerix.platform.job.dispatcher.core.metastore.impl.spark.model.SparkTableProperties;
import io.milerix.saas.ingestion.core.job.export.data.AbstractTableExporter;
import io.milerix.saas.ingestion.core.job.pojo.TableOptions;
import io.milerix.saas.ingestion.dao.utils.ProgressUtil;

public class PostgresTableExporter extends AbstractTableExporter {

    public PostgresTableExporter(TableOptions tableOptions, RunTimeContext runTimeContext) {
        super(tableOptions, runTimeContext);
        PostgresExportOptions options = (PostgresExportOptions) tableOptions.getExportOptions();
        SparkTableProperties properties = new SparkTableProperties();
        properties.setNaturalKeys(options.getNaturalKeys());
        SparkTable target = new SparkTable();
        target.setName(options.getTargetTableName());
        target.setTableProperties(properties);
        tableProperties = properties;
        baseTable = target;
        writer = new PostgresTargetWriter(options.getUrl(), options.getUser(), options.getPassword(), options.getExistingTable());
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
                + " to PostgreSQL table " + tableOptions.getExportOptions().getTargetTableName());
    }
}
