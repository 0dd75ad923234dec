// Stand-in for the KAFKA connector's sample-data crawler: the first messages of the table's topic.
package io.milerix.connectors.streaming.kafka.sampledata;

import io.milerix.connectors.streaming.kafka.metacrawler.KafkaMetaCrawler;
import io.milerix.platform.job.dispatcher.core.context.RunTimeContext;
import io.milerix.saas.ingestion.core.job.ingest.sampledata.AbstractSampleDataCrawler;
import io.milerix.saas.ingestion.dao.impl.SourceDAOImpl;
import io.milerix.saas.ingestion.pojo.Table;

import org.apache.hadoop.conf.Configuration;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.json.simple.JSONObject;

public class KafkaSampleDataCrawler extends AbstractSampleDataCrawler {

  public KafkaSampleDataCrawler(Table table, Integer numberOfRows) {
    super(table, numberOfRows);
  }

  @Override
  public JSONObject generateSampleData(Configuration configuration) {
    try {
      Dataset<Row> rows = KafkaMetaCrawler.readTopic(new SourceDAOImpl().getSource(table.getSourceId()),
          table.getTableNameAtSource(), numberOfRows);
      JSONObject sampleData = new JSONObject();
      sampleData.put(ID_KEY, table.getId());
      sampleData.put(TABLE_NAME_KEY, table.getTableName());
      sampleData.put(COLUMNS_KEY, KafkaMetaCrawler.toColumns(rows));
      sampleData.put(DATA_KEY, KafkaMetaCrawler.toJson(rows));
      return sampleData;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public JSONObject generateSampleData(RunTimeContext runTimeContext, Configuration configuration) {
    return generateSampleData(configuration);
  }
}
