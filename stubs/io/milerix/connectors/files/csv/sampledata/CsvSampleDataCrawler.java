// Stand-in for the CSV connector's sample data crawler: the first rows of a table's smallest file, typed with the table's columns.
package io.milerix.connectors.files.csv.sampledata;

import io.milerix.connectors.files.csv.metacrawler.CsvMetaCrawler;
import io.milerix.platform.job.dispatcher.core.context.RunTimeContext;
import io.milerix.saas.ingestion.commons.SchemaUtils;
import io.milerix.saas.ingestion.core.job.ingest.sampledata.AbstractSampleDataCrawler;
import io.milerix.saas.ingestion.dao.impl.SourceDAOImpl;
import io.milerix.saas.ingestion.pojo.Table;

import org.apache.hadoop.conf.Configuration;
import org.apache.spark.sql.DataFrameReader;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.sql.types.DataType;
import org.apache.spark.sql.types.StructField;
import org.apache.spark.sql.types.StructType;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/** {Id, tableName, columns: [{name, datatype}], data: [[value as text, ...], ...]}. */
public class CsvSampleDataCrawler extends AbstractSampleDataCrawler {

    public CsvSampleDataCrawler(Table table, Integer numberOfRows) {
        super(table, numberOfRows);
    }

    @Override
    public JSONObject generateSampleData(Configuration configuration) {
        return generateSampleData(SparkSession.builder().getOrCreate(), configuration);
    }

    @Override
    public JSONObject generateSampleData(RunTimeContext runTimeContext, Configuration configuration) {
        return generateSampleData(runTimeContext.engine().iwSparkSessionInstance().sparkSession(), configuration);
    }

    private JSONObject generateSampleData(SparkSession spark, Configuration configuration) {
        String file = CsvMetaCrawler.getSmallestFile(new SourceDAOImpl().getSource(table.getSourceId()), table, configuration).getFilePath();
        DataFrameReader reader = CsvMetaCrawler.getReader(spark, table);
        JSONObject schema = SchemaUtils.getSchema(table);
        if (schema != null) {
            reader.schema((StructType) DataType.fromJson(schema.toJSONString()));
        } else {
            reader.option("inferSchema", true);
        }
        org.apache.spark.sql.Dataset<Row> rows = reader.csv(file).limit(numberOfRows);
        JSONArray columns = new JSONArray();
        for (StructField field : rows.schema().fields()) {
            JSONObject column = new JSONObject();
            column.put(COLUMN_NAME_KEY, field.name());
            column.put(DATA_TYPE_KEY, field.dataType().simpleString());
            columns.add(column);
        }
        JSONArray data = new JSONArray();
        for (Row row : rows.collectAsList()) {
            JSONArray values = new JSONArray();
            for (int i = 0; i < row.length(); i++) {
                values.add(row.isNullAt(i) ? null : String.valueOf(row.get(i)));
            }
            data.add(values);
        }
        JSONObject sample = new JSONObject();
        sample.put(ID_KEY, table.getId());
        sample.put(TABLE_NAME_KEY, table.getTableName());
        sample.put(COLUMNS_KEY, columns);
        sample.put(DATA_KEY, data);
        return sample;
    }
}
