// Stand-in for the platform data library's target writer contract.
package io.milerix.data.connector.target.writer;

import io.milerix.data.DataWrapper;
import io.milerix.platform.job.dispatcher.core.context.RunTimeContext;
import io.milerix.platform.job.dispatcher.core.metastore.api.model.BaseTable;

public interface Writer {

    void append(RunTimeContext runTimeContext, DataWrapper dataWrapper, BaseTable target);

    void overwrite(RunTimeContext runTimeContext, DataWrapper dataWrapper, BaseTable target);

    /** Merges the rows into the target on its natural keys (SCD1 or SCD2). */
    void merge(RunTimeContext runTimeContext, DataWrapper dataWrapper, BaseTable target);

    /** Appends CDC rows to the full-load target (de-duplicated first when asked). */
    void appendMerge(RunTimeContext runTimeContext, DataWrapper dataWrapper, BaseTable target);
}
