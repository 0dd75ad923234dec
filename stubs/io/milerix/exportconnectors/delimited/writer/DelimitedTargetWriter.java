// Stand-in for the delimited-file export connector's writer: delimited text files with a header line in the target folder.
package io.milerix.exportconnectors.delimited.writer;

import io.milerix.data.DataWrapper;
import io.milerix.data.connector.target.writer.impl.TableTargetWriter;
import io.milerix.platform.job.dispatcher.core.context.RunTimeContext;
import io.milerix.platform.job.dispatcher.core.metastore.api.model.BaseTable;
import io.milerix.platform.job.dispatcher.core.metastore.impl.spark.model.SparkTable;

import org.apache.spark.sql.DataFrameWriter;
import org.apache.spark.sql.SaveMode;
import org.apache.spark.sql.SparkSession;

public class DelimitedTargetWriter extends TableTargetWriter {

    private final String delimiter;

    public DelimitedTargetWriter(String delimiter) {
        this.delimiter = delimiter;
    }

    @Override
    public void write(SparkSession sparkSession, DataFrameWriter writer, SaveMode saveMode, SparkTable target) {
        super.write(sparkSession, writer.option("header", "true").option("sep", delimiter), saveMode, target);
    }

    @Override
    public void merge(RunTimeContext runTimeContext, DataWrapper dataWrapper, BaseTable target) {
        throw new UnsupportedOperationException("Delimited files are appended or overwritten, not merged");
    }
}
