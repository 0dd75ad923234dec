// Stand-in for the PostgreSQL export connector's class resolver: its controller, query generator, options and table exporter on the core's export classes.
package io.milerix.exportconnectors.postgres.classresolver;

import io.milerix.exportconnectors.postgres.controller.PostgresExportController;
import io.milerix.exportconnectors.postgres.controller.PostgresExportOptions;
import io.milerix.exportconnectors.postgres.data.PostgresTableExporter;
import io.milerix.exportconnectors.postgres.querygenerator.PostgresQueryGenerator;
import io.milerix.platform.job.dispatcher.core.context.RunTimeContext;
import io.milerix.saas.ingestion.core.job.arguments.cluster.JobArguments;
import io.milerix.saas.ingestion.core.job.export.controller.classreslover.AbstractExportClassResolver;
import io.milerix.saas.ingestion.core.job.export.controller.cluster.AbstractExportController;
import io.milerix.saas.ingestion.core.job.export.controller.driver.AbstractSourceExporter;
import io.milerix.saas.ingestion.core.job.export.data.AbstractTableExporter;
import io.milerix.saas.ingestion.core.job.export.pojo.ExportOptions;
import io.milerix.saas.ingestion.core.job.export.querygenerator.AbstractExportQueryGenerator;
import io.milerix.saas.ingestion.core.job.pojo.TableOptions;
import io.milerix.saas.ingestion.pojo.Job;
import io.milerix.saas.ingestion.pojo.Table;

import org.json.simple.JSONObject;

public class ClassResolver extends AbstractExportClassResolver {

    @Override
    public AbstractExportController getExportController(JobArguments jobArguments) {
        return new PostgresExportController(jobArguments);
    }

    @Override
    public AbstractExportQueryGenerator getQueryGenerator(Table table) {
        return new PostgresQueryGenerator(table);
    }

    @Override
    public ExportOptions getExportOptions(JSONObject configDetails, String targetType, String targetTableName) {
        ExportOptions exportOptions = new PostgresExportOptions();
        exportOptions.setTargetType(targetType);
        exportOptions.setTargetTableName(targetTableName);
        return exportOptions;
    }

    @Override
    public AbstractTableExporter getTableExporter(TableOptions tableOptions, RunTimeContext runTimeContext) {
        return new PostgresTableExporter(tableOptions, runTimeContext);
    }

    @Override
    public AbstractSourceExporter getSourceExporter(Job job) {
        return new AbstractSourceExporter(job);
    }
}
