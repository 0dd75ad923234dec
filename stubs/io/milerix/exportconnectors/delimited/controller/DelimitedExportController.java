// Stand-in for the delimited-file export connector's controller: export options (folder, delimiter) and the export query.
package io.milerix.exportconnectors.delimited.controller;

import io.milerix.exportconnectors.delimited.querygenerator.DelimitedQueryGenerator;
import io.milerix.saas.ingestion.commons.exception.IWException;
import io.milerix.saas.ingestion.commons.services.config.ConfigService;
import io.milerix.saas.ingestion.commons.services.config.ConfigServiceFactory;
import io.milerix.saas.ingestion.commons.services.config.ConfigType;
import io.milerix.saas.ingestion.commons.utils.IWSaasPathUtil;
import io.milerix.saas.ingestion.core.job.arguments.cluster.JobArguments;
import io.milerix.saas.ingestion.core.job.export.controller.cluster.AbstractExportController;
import io.milerix.saas.ingestion.core.job.export.pojo.ExportOptions;

import org.json.simple.JSONObject;

/**
 * Files go to export_delimited_path (default environment_home/exports) / the target table name,
 * fields separated by export_delimiter (default ","); both read per table, else from the settings.
 */
public class DelimitedExportController extends AbstractExportController {

    public DelimitedExportController(JobArguments jobArguments) {
        super(jobArguments);
    }

    @Override
    protected ExportOptions getExportOptions(JSONObject exportOptions) {
        DelimitedExportOptions options = new DelimitedExportOptions();
        if (!setCommonExportOptions(options)) {
            throw new IWException("Export options could not be set for table " + tableFromMetaStore.getId());
        }
        String basePath = setting("export_delimited_path", IWSaasPathUtil.getJoinedPath(IWSaasPathUtil.getEnvironmentHome(), "exports"));
        options.setPath(IWSaasPathUtil.getJoinedPath(basePath, options.getTargetTableName()));
        options.setDelimiter(setting("export_delimiter", ","));
        if (overwrite) {
            // a fresh export reads the whole table, not the rows past the last watermark
            tableFromMetaStore.setLastExportedWatermark(null);
        }
        options.setQuery(new DelimitedQueryGenerator(tableFromMetaStore).getExportQuery());
        return options;
    }

    private String setting(String key, String defaultValue) {
        ConfigService configService = ConfigServiceFactory.getConfigService();
        return configService.getString(key, configService.getString(key, defaultValue), ConfigType.ENTITY, "table", tableFromMetaStore.getId());
    }
}
