/*
 * Base for generators that build a preview and a schema for one browsed source table and write
 * them to given target paths. Subclasses implement generatePreviewAndSchema and can call
 * writeToTarget, which stores a JSON object's text at a path on the data lake file system reached
 * through the run-time context.
 */
package io.milerix.saas.ingestion.core.job.ingest.previewandschema;

import io.milerix.platform.job.dispatcher.core.context.RunTimeContext;
import io.milerix.platform.job.dispatcher.core.fs.api.IWFS;
import io.milerix.saas.ingestion.commons.exception.IWException;
import io.milerix.saas.ingestion.pojo.BrowseSourceTable;
import io.milerix.saas.ingestion.pojo.Source;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;

public abstract class AbstractPreviewAndSchemaGenerator {

    public static final Logger LOG = Logger.getLogger(AbstractPreviewAndSchemaGenerator.class);

    public abstract void generatePreviewAndSchema(RunTimeContext runTimeContext, Source source,
                                                  BrowseSourceTable table, String targetPreviewFile,
                                                  String targetSchemaFile);

    protected void writeToTarget(RunTimeContext runTimeContext, JSONObject data, String targetLocation) {
        try {
            IWFS fs = runTimeContext.dataLake().fs();
            fs.write(targetLocation, data.toString());
        } catch (Exception e) {
            LOG.error(e);
            throw new IWException(e);
        }
    }
}
