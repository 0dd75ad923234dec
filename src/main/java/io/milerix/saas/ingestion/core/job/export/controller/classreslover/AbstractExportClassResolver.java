/*
 * Declares the factory methods that, for one export target type, supply the pieces of an export:
 * the controller, the query generator, parsed export options, the table-level exporter and the
 * source-level exporter. ExportJobController gets a resolver for the table's target type and asks
 * it for the controller, so a new target needs a concrete subclass here.
 */
package io.milerix.saas.ingestion.core.job.export.controller.classreslover;

import io.milerix.platform.job.dispatcher.core.context.RunTimeContext;
import io.milerix.saas.ingestion.core.job.arguments.cluster.JobArguments;
import io.milerix.saas.ingestion.core.job.export.controller.cluster.AbstractExportController;
import io.milerix.saas.ingestion.core.job.export.controller.driver.AbstractSourceExporter;
import io.milerix.saas.ingestion.core.job.export.data.AbstractTableExporter;
import io.milerix.saas.ingestion.core.job.export.pojo.ExportOptions;
import io.milerix.saas.ingestion.core.job.export.querygenerator.AbstractExportQueryGenerator;
import io.milerix.saas.ingestion.core.job.pojo.TableOptions;
import io.milerix.saas.ingestion.pojo.Job;
import io.milerix.saas.ingestion.pojo.Table;

import org.json.simple.JSONObject;

public abstract class AbstractExportClassResolver {

    abstract public AbstractExportController getExportController(JobArguments jobArguments);

    abstract public AbstractExportQueryGenerator getQueryGenerator(Table table);

    /**
     * Builds target-specific options from a JSON configuration for the given target type and table
     * name, and may throw while doing so.
     */
    abstract public ExportOptions getExportOptions(JSONObject configDetails,String targetType, String targetTableName) throws Exception;

    abstract public AbstractTableExporter getTableExporter(TableOptions tableOptions, RunTimeContext runTimeContext);

    abstract public AbstractSourceExporter getSourceExporter(Job job);

}
