/*
 * Delta variant of the ingestion merge handler that adds no behaviour of its own; its constructor
 * passes the runtime context, data wrapper, target table and Delta writer unchanged to
 * DeltaMergeHandler.
 */
package io.milerix.saas.ingestion.core.job.merge.data;

import io.milerix.data.DataWrapper;
import io.milerix.data.connector.target.writer.DeltaMergeHandler;
import io.milerix.data.connector.target.writer.impl.DeltaTargetWriter;
import io.milerix.platform.job.dispatcher.core.context.RunTimeContext;
import io.milerix.platform.job.dispatcher.core.metastore.api.model.BaseTable;

public class IngestionDeltaMergeHandler extends DeltaMergeHandler {

    public IngestionDeltaMergeHandler(final RunTimeContext runTimeContext, final DataWrapper dataWrapper, final BaseTable targetTable, final DeltaTargetWriter writer) {
        super(runTimeContext, dataWrapper, targetTable, writer);
    }
}
