/*
 * Ingestion merge handler that adds no logic; its constructor passes the runtime context, data
 * wrapper, target table and any Writer implementation unchanged to MergeHandler, so all merge
 * behaviour is inherited.
 */
package io.milerix.saas.ingestion.core.job.merge.data;

import io.milerix.data.DataWrapper;
import io.milerix.data.connector.target.writer.MergeHandler;
import io.milerix.data.connector.target.writer.Writer;
import io.milerix.platform.job.dispatcher.core.context.RunTimeContext;
import io.milerix.platform.job.dispatcher.core.metastore.api.model.BaseTable;

public class IngestionMergeHandler extends MergeHandler {

    public IngestionMergeHandler(final RunTimeContext runTimeContext, final DataWrapper dataWrapper, final BaseTable targetTable, final Writer targetWriter) {
        super(runTimeContext, dataWrapper, targetTable, targetWriter);
    }
}
