// Stand-in for the PostgreSQL export connector's controller: export options (connection, merge keys) and the export query.
package io.milerix.exportconnectors.postgres.controller;

import io.milerix.exportconnectors.postgres.querygenerator.PostgresQueryGenerator;
import io.milerix.saas.ingestion.commons.exception.IWException;
import io.milerix.saas.ingestion.commons.services.config.ConfigService;
import io.milerix.saas.ingestion.commons.services.config.ConfigServiceFactory;
import io.milerix.saas.ingestion.commons.services.config.ConfigType;
import io.milerix.saas.ingestion.core.job.arguments.cluster.JobArguments;
import io.milerix.saas.ingestion.core.job.export.controller.cluster.AbstractExportController;
import io.milerix.saas.ingestion.core.job.export.pojo.ExportOptions;

import org.json.simple.JSONObject;

/**
 * The target database is export_postgres_url with export_postgres_user and export_postgres_password,
 * read per table, else from the settings; the target table is the export's table name; merges match
 * on the table's natural keys.
 */
public class PostgresExportController extends AbstractExportController {

    public PostgresExportController(JobArguments jobArguments) {
        super(jobArguments);
    }

    @Override
    protected ExportOptions getExportOptions(JSONObject exportOptions) {
        PostgresExportOptions options = new PostgresExportOptions();
        if (!setCommonExportOptions(options)) {
            throw new IWException("Export options could not be set for table " + tableFromMetaStore.getId());
        }
        options.setUrl(setting("export_postgres_url"));
        options.setUser(setting("export_postgres_user"));
        options.setPassword(setting("export_postgres_password"));
        options.setNaturalKeys(tableFromMetaStore.getConfiguration().getNaturalKey());
        if (overwrite) {
            // a fresh export reads the whole table, not the rows past the last watermark
            tableFromMetaStore.setLastExportedWatermark(null);
        }
        options.setQuery(new PostgresQueryGenerator(tableFromMetaStore).getExportQuery());
        return options;
    }

    private String setting(String key) {
        ConfigService configService = ConfigServiceFactory.getConfigService();
        return configService.getString(key, configService.getString(key, ConfigType.STATIC), ConfigType.ENTITY, "table", tableFromMetaStore.getId());
    }
}
