// Stand-in for the CSV connector's meta crawler: infers a table's columns from the smallest of its files and previews that file.
package io.milerix.connectors.files.csv.metacrawler;

import io.milerix.platform.job.dispatcher.core.context.RunTimeContext;
import io.milerix.saas.ingestion.commons.exception.IWException;
import io.milerix.saas.ingestion.commons.services.config.ConfigServiceFactory;
import io.milerix.saas.ingestion.commons.services.config.ConfigType;
import io.milerix.saas.ingestion.commons.utils.IWSaasPathUtil;
import io.milerix.saas.ingestion.core.job.ingest.metadata.SemiStructuredMetaCrawler;
import io.milerix.saas.ingestion.core.job.ingest.metadata.utils.MetaCrawlUtils;
import io.milerix.saas.ingestion.core.job.ingest.utils.SourceFileDetails;
import io.milerix.saas.ingestion.core.utils.CoreHelper;
import io.milerix.saas.ingestion.pojo.Column;
import io.milerix.saas.ingestion.pojo.FileMapping;
import io.milerix.saas.ingestion.pojo.Source;
import io.milerix.saas.ingestion.pojo.Table;
import io.milerix.saas.ingestion.pojo.TopicMapping;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.spark.sql.DataFrameReader;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.sql.types.StructField;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Files are found under sourceBasePath/sourceBasePathRelative/sourceRelativePath with the table's
 * include and exclude patterns, through Hadoop (local folder or cloud storage). Only the Table forms
 * are offered; file mappings and topics belong to other connectors.
 */
public class CsvMetaCrawler extends SemiStructuredMetaCrawler {

    public CsvMetaCrawler(Source source) {
        super(source);
    }

    @Override
    public boolean doMetaCrawlForTable(Table table, Integer sampleSize, Configuration hadoopConfig) {
        SourceFileDetails smallest = getSmallestFile(source, table, hadoopConfig);
        DataFrameReader reader = getReader(SparkSession.builder().getOrCreate(), table).option("inferSchema", true);
        String dateFormat = getFormat(table, Types.DATE);
        String timestampFormat = getFormat(table, Types.TIMESTAMP);
        List<Column> columns = new ArrayList<>();
        int position = 0;
        for (StructField field : reader.csv(smallest.getFilePath()).schema().fields()) {
            Column column = MetaCrawlUtils.toColumn(field.name(), MetaCrawlUtils.toDataType(field.dataType()), true, table, position++,
                    field.dataType().json(), false);
            // A type inferred with the table's own format keeps that format.
            if (column.getTargetSqlType() == Types.DATE && dateFormat != null) {
                column.setFormat(dateFormat);
            } else if (column.getTargetSqlType() == Types.TIMESTAMP && timestampFormat != null) {
                column.setFormat(timestampFormat);
            }
            columns.add(column);
        }
        MetaCrawlUtils.addAuditColumns(columns, table);
        table.setColumns(columns);
        MetaCrawlUtils.importSchema(source, Collections.singletonList(table));
        return true;
    }

    /** The first sampleSize lines of the table's smallest file, each as it stands. */
    @Override
    public JSONArray getSmallestFilePreview(Table table, Integer sampleSize, Configuration hadoopConfig) throws IWException {
        SourceFileDetails smallest = getSmallestFile(source, table, hadoopConfig);
        JSONArray lines = new JSONArray();
        Path path = new Path(smallest.getFilePath());
        try (BufferedReader in = new BufferedReader(new InputStreamReader(path.getFileSystem(hadoopConfig).open(path), StandardCharsets.UTF_8))) {
            String line;
            while (lines.size() < sampleSize && (line = in.readLine()) != null) {
                lines.add(line);
            }
        } catch (Exception e) {
            throw new IWException("Could not preview " + path, e);
        }
        return lines;
    }

    /**
     * A CSV reader with the table's settings "delimiter" (default ",") and "header" (default true), and
     * the formats of its date and timestamp columns.
     */
    public static DataFrameReader getReader(SparkSession spark, Table table) {
        DataFrameReader reader = spark.read()
                .option("sep", ConfigServiceFactory.getConfigService().getString("delimiter", ",", ConfigType.ENTITY, "table", table.getId()))
                .option("header", ConfigServiceFactory.getConfigService().getString("header", "true", ConfigType.ENTITY, "table", table.getId()));
        if (getFormat(table, Types.DATE) != null) {
            reader.option("dateFormat", getFormat(table, Types.DATE));
        }
        if (getFormat(table, Types.TIMESTAMP) != null) {
            reader.option("timestampFormat", getFormat(table, Types.TIMESTAMP));
        }
        return reader;
    }

    private static String getFormat(Table table, int sqlType) {
        for (Column column : table.getColumns() == null ? Collections.<Column>emptyList() : table.getColumns()) {
            if (column.getFormat() != null && column.getSourceSqlType() != null && column.getSourceSqlType() == sqlType) {
                return column.getFormat();
            }
        }
        return null;
    }

    public static SourceFileDetails getSmallestFile(Source source, Table table, Configuration hadoopConfig) {
        String path = IWSaasPathUtil.getJoinedPath(IWSaasPathUtil.getJoinedPath(source.getSourceBasePath(), source.getSourceBasePathRelative()),
                table.getConfiguration().getSourceRelativePath());
        String exclude = table.getConfiguration().getExcludeFileNameRegex();
        try {
            FileSystem fileSystem = CoreHelper.getFileSystem(path, hadoopConfig);
            List<SourceFileDetails> files = CoreHelper.getSourceFileDetailsFromCloud(fileSystem, path, !Boolean.FALSE.equals(table.getConfiguration().getIngestSubDirectories()),
                    CoreHelper.validateGetIncludeFileNameRegex(table.getConfiguration()), exclude == null ? "" : exclude);
            return files.stream().min(Comparator.comparing(SourceFileDetails::getSize))
                    .orElseThrow(() -> new IWException("No files found under " + path));
        } catch (java.io.IOException e) {
            throw new IWException("Could not list " + path, e);
        }
    }

    @Override
    public JSONArray getSmallestFilePreview(FileMapping fileMappingRecord, Integer sampleSize, Configuration hadoopConfig) throws IWException {
        throw new IWException("File mappings are not read by the CSV connector");
    }

    @Override
    public JSONArray doMetaCrawlForTable(FileMapping fileMappingRecord, boolean preserveFieldLevelsInSchema, Integer sampleSize, List<String> exceptionFields, Configuration hadoopConfig) {
        throw new IWException("File mappings are not read by the CSV connector");
    }

    @Override
    public JSONArray geTopicPreview(TopicMapping topicMappingRecord, Integer sampleSize) {
        throw new IWException("Topics are not read by the CSV connector");
    }

    @Override
    public JSONArray doMetaCrawlForTopic(TopicMapping topic, boolean preserveFieldLevels, Integer sampleSize) {
        throw new IWException("Topics are not read by the CSV connector");
    }

    @Override
    public JSONObject getTopicList(String sourceId, String topicFilter) {
        throw new IWException("Topics are not read by the CSV connector");
    }

    @Override
    public JSONObject getTable(JSONObject requestParams) {
        throw new IWException("Not offered by the CSV connector");
    }

    @Override
    protected Boolean runMetaCrawl() {
        throw new IWException("The CSV connector crawls one table at a time (doMetaCrawlForTable)");
    }

    @Override
    protected Boolean runMetaCrawl(RunTimeContext context, JSONObject crawlOptions) {
        throw new IWException("The CSV connector crawls one table at a time (doMetaCrawlForTable)");
    }

    @Override
    protected void generateSampleData() {
        throw new IWException("Sample data comes from the CSV sample data crawler");
    }

    @Override
    protected void getRowCount() {
        throw new IWException("Not offered by the CSV connector");
    }
}
