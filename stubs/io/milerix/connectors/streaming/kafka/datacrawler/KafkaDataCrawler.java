// Stand-in for the KAFKA connector's data crawler: streams the table's topic into the table.
package io.milerix.connectors.streaming.kafka.datacrawler;

import io.milerix.saas.ingestion.commons.services.config.ConfigServiceFactory;
import io.milerix.saas.ingestion.commons.services.config.ConfigType;
import io.milerix.saas.ingestion.commons.utils.IWSaasPathUtil;
import io.milerix.saas.ingestion.core.connectors.streaming.datacrawler.AbstractStreamingDataCrawler;
import io.milerix.saas.ingestion.core.connectors.streaming.utils.StreamingErrorRecord;
import io.milerix.saas.ingestion.core.connectors.streaming.utils.StreamingUtils;
import io.milerix.saas.ingestion.core.job.arguments.cluster.JobArguments;
import io.milerix.saas.ingestion.core.job.ingest.metadata.utils.MetaCrawlUtils;
import io.milerix.saas.ingestion.core.job.ingest.utils.ErrorRecords;
import io.milerix.saas.ingestion.core.job.utils.datawriter.DataWriter;
import io.milerix.saas.ingestion.core.job.utils.datawriter.StreamingFrequencyType;
import io.milerix.saas.ingestion.core.job.utils.datawriter.StreamingMode;
import io.milerix.saas.ingestion.pojo.Column;
import io.milerix.saas.ingestion.pojo.Table;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.math.NumberUtils;
import org.apache.spark.api.java.function.MapPartitionsFunction;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.catalyst.encoders.RowEncoder;
import org.apache.spark.sql.functions;
import org.apache.spark.sql.streaming.StreamingQuery;
import org.apache.spark.sql.types.StructType;
import org.apache.spark.util.LongAccumulator;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class KafkaDataCrawler extends AbstractStreamingDataCrawler {

  public KafkaDataCrawler(JobArguments jobArguments) {
    super(jobArguments);
  }

  /**
   * Reads the topic from its earliest offset; a message that is not a JSON object is counted in
   * errorCount and written to the bad-records path, the rest are parsed with the table's schema.
   * Runs until the cancel file or the error threshold stops the query.
   */
  @Override
  public boolean runJob() throws Exception {
    Table table = jobArguments.getTableFromMetaStore();
    Dataset<Row> messages = spark.readStream().format("kafka")
        .option("kafka.bootstrap.servers", jobArguments.getSource().getConnection().getConnectionString())
        .option("subscribe", table.getTableNameAtSource())
        .option("startingOffsets", "earliest")
        .load()
        .selectExpr("CAST(key AS STRING) key", "CAST(value AS STRING) message", "topic",
            "CAST(partition AS STRING) partition", "CAST(offset AS STRING) offset", "timestamp");
    LongAccumulator errors = errorCount;
    ErrorRecords badRecords = errorRecords;
    MapPartitionsFunction<Row, Row> validMessages = rows -> {
      List<Row> valid = new ArrayList<>();
      while (rows.hasNext()) {
        Row row = rows.next();
        try {
          JSONObject parsed = (JSONObject) new JSONParser().parse(StreamingUtils.getMessageFromRow(row));
          valid.add(row);
        } catch (Exception e) {
          errors.add(1);
          badRecords.addErrorRecord(new StreamingErrorRecord("Message is not a JSON object",
              StreamingUtils.getTopicFromRow(row), StreamingUtils.getPartitionFromRow(row),
              StreamingUtils.getOffsetFromRow(row), StreamingUtils.getMessageFromRow(row), e).toJsonString());
        }
      }
      badRecords.writeErrorRecordsToDisk();
      return valid.iterator();
    };
    Dataset<Row> records = messages.mapPartitions(validMessages, RowEncoder.apply(messages.schema()))
        .select(functions.from_json(functions.col("message"), getSchema(table)).as("record"))
        .select("record.*");
    String checkpointLocation = IWSaasPathUtil.getJoinedPath(crawlOptions.getTargetBasePath(), "checkpoint");
    StreamingQuery query = new DataWriter(crawlOptions, spark, runTimeContext, records)
        .writeStreamingData(checkpointLocation, StreamingMode.MICRO_BATCH, 2L, StreamingFrequencyType.SECS);
    stopStreamingJob(query, 1);
    query.awaitTermination();
    return streamingListener.isSuccess();
  }

  /**
   * Percentage of a micro-batch's messages that may fail: the per-table "error_record_threshold",
   * then the global "error_record_threshold_default", then 1000 (never stops).
   */
  @Override
  public long getErrorThreshold() {
    return Long.parseLong(ConfigServiceFactory.getConfigService().getString("error_record_threshold",
        ConfigServiceFactory.getConfigService().getString("error_record_threshold_default", "1000"),
        ConfigType.ENTITY, "table", tableId));
  }

  /** The table's columns, audit columns left out. */
  public static StructType getSchema(Table table) throws Exception {
    StructType schema = new StructType();
    for (Column column : table.getColumns()) {
      if (!Boolean.TRUE.equals(column.getAuditCol())) {
        schema = schema.add(column.getColumnName(), MetaCrawlUtils.getCatalystType(column.getTargetSqlType(),
            NumberUtils.toInt(column.getTargetPrecision()), NumberUtils.toInt(column.getTargetScale()), true));
      }
    }
    return schema;
  }
}
