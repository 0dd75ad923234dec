// Stand-in for the KAFKA connector's meta crawler: topic list, topic schema and topic preview.
package io.milerix.connectors.streaming.kafka.metacrawler;

import io.milerix.platform.job.dispatcher.core.context.LocalSparkSession;
import io.milerix.platform.job.dispatcher.core.context.RunTimeContext;
import io.milerix.saas.ingestion.core.job.ingest.metadata.SemiStructuredMetaCrawler;
import io.milerix.saas.ingestion.pojo.FileMapping;
import io.milerix.saas.ingestion.pojo.Source;
import io.milerix.saas.ingestion.pojo.Table;
import io.milerix.saas.ingestion.pojo.TopicMapping;

import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

import org.apache.hadoop.conf.Configuration;
import org.apache.kafka.clients.admin.AdminClient;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Encoders;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.sql.types.StructField;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class KafkaMetaCrawler extends SemiStructuredMetaCrawler {

  public KafkaMetaCrawler(Source source) {
    super(source);
  }

  /** The first sampleSize messages of the topic (from its earliest offset), read as JSON. */
  public static Dataset<Row> readTopic(Source source, String topic, Integer sampleSize) {
    SparkSession spark = LocalSparkSession.get();
    Dataset<String> messages = spark.read().format("kafka")
        .option("kafka.bootstrap.servers", source.getConnection().getConnectionString())
        .option("subscribe", topic)
        .load()
        .selectExpr("CAST(value AS STRING)")
        .limit(sampleSize)
        .as(Encoders.STRING());
    return spark.read().json(messages);
  }

  /** Each row as a JSON object. */
  public static JSONArray toJson(Dataset<Row> rows) throws Exception {
    JSONArray data = new JSONArray();
    for (String row : rows.toJSON().collectAsList()) {
      data.add(new JSONParser().parse(row));
    }
    return data;
  }

  /** One {"name", "datatype"} per column. */
  public static JSONArray toColumns(Dataset<Row> rows) {
    JSONArray columns = new JSONArray();
    for (StructField field : rows.schema().fields()) {
      JSONObject column = new JSONObject();
      column.put("name", field.name());
      column.put("datatype", field.dataType().simpleString());
      columns.add(column);
    }
    return columns;
  }

  @Override
  public JSONArray geTopicPreview(TopicMapping topicMappingRecord, Integer sampleSize) {
    try {
      return toJson(readTopic(source, topicMappingRecord.getTopicName(), sampleSize));
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public JSONArray doMetaCrawlForTopic(TopicMapping topic, boolean preserveFieldLevels, Integer sampleSize) {
    return toColumns(readTopic(source, topic.getTopicName(), sampleSize));
  }

  /**
   * InteractiveTopicList passes (brokerId, sourceId) where the base names (sourceId, topicFilter);
   * neither is needed: the brokers are the source's connection string. Returns {"topics": [..]}.
   */
  @Override
  public JSONObject getTopicList(String brokerId, String sourceId) {
    try (AdminClient admin = AdminClient.create(Collections.singletonMap("bootstrap.servers",
        source.getConnection().getConnectionString()))) {
      JSONArray topics = new JSONArray();
      topics.addAll(new TreeSet<>(admin.listTopics().names().get()));
      JSONObject result = new JSONObject();
      result.put("topics", topics);
      return result;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public JSONObject getTable(JSONObject requestParams) {
    return null;
  }

  @Override
  public JSONArray getSmallestFilePreview(Table tablefromMetastore, Integer sampleSize, Configuration hadoopConfig) {
    return null;
  }

  @Override
  public JSONArray getSmallestFilePreview(FileMapping fileMappingRecord, Integer sampleSize, Configuration hadoopConfig) {
    return null;
  }

  @Override
  public boolean doMetaCrawlForTable(Table tablefromMetastore, Integer sampleSize, Configuration hadoopConfig) {
    return false;
  }

  @Override
  public JSONArray doMetaCrawlForTable(FileMapping fileMappingRecord, boolean preserveFieldLevelsInSchema,
      Integer sampleSize, List<String> exceptionFields, Configuration hadoopConfig) {
    return null;
  }

  @Override
  protected Boolean runMetaCrawl() {
    return false;
  }

  @Override
  protected Boolean runMetaCrawl(RunTimeContext context, JSONObject crawlOptions) {
    return false;
  }

  @Override
  protected void generateSampleData() {
  }

  @Override
  protected void getRowCount() {
  }
}
