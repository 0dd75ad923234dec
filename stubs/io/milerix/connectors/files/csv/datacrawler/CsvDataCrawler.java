// Stand-in for the CSV connector's data crawler: reads the audited files with the table's schema and writes good rows through DataWriter, bad rows to the error table's path.
package io.milerix.connectors.files.csv.datacrawler;

import io.milerix.saas.ingestion.commons.config.IngestionConfig;
import io.milerix.saas.ingestion.commons.services.config.ConfigServiceFactory;
import io.milerix.saas.ingestion.commons.utils.IWSaasPathUtil;
import io.milerix.saas.ingestion.core.connectors.file.datacrawler.AbstractFileDataCrawler;
import io.milerix.platform.job.dispatcher.core.fs.api.IWFS;
import io.milerix.saas.ingestion.core.job.arguments.cluster.JobArguments;
import io.milerix.saas.ingestion.core.job.ingest.utils.CrawlUtil;
import io.milerix.saas.ingestion.core.job.utils.datawriter.DataWriter;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.spark.sql.DataFrameReader;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.functions;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.StructType;

/**
 * Reader settings: the table's column types (or inferred types), its date and timestamp formats, and
 * the per-table settings "delimiter" (default ",") and "header" (default true). A line that does not
 * parse with these goes to {badRecordsPath}/jobId={jobId} as {path, reason, record}, the error table's
 * layout.
 */
public class CsvDataCrawler extends AbstractFileDataCrawler {

    private static final String CORRUPT_RECORD = "_corrupt_record";

    public CsvDataCrawler(JobArguments jobArguments) {
        super(jobArguments);
    }

    @Override
    public boolean runJob() {
        try {
            spark.sparkContext().setJobDescription(getJobDescription());
            setSparkConfiguration();
            // A value that does not fit its column's format makes the line a bad record instead of failing the read.
            spark.conf().set("spark.sql.legacy.timeParserPolicy", "CORRECTED");
            Map<String, String> fileDetails = getFileDetailsMap(runTimeContext.dataLake().fs());
            registerCustomUDF(fileDetails);
            Dataset<Row> data = read(fileOptions.getSourceFilePaths()).cache();
            Dataset<Row> badRecords = data.filter(functions.col(CORRUPT_RECORD).isNotNull());
            badRecords.select(functions.col("ziw_file_name").as("path"), functions.lit("MALFORMED_RECORD").as("reason"),
                            functions.col(CORRUPT_RECORD).as("record"))
                    .write().mode("append").json(IWSaasPathUtil.getJoinedPath(fileOptions.getBadRecordsPath(), "jobId=" + jobId));
            Dataset<Row> goodRecords = data.filter(functions.col(CORRUPT_RECORD).isNull()).drop(CORRUPT_RECORD);
            if (!fileOptions.isAddFileSpecificAuditColumns()) {
                goodRecords = goodRecords.drop("ziw_file_name", "ziw_file_modified_timestamp");
            }
            new DataWriter(fileOptions, spark, runTimeContext, goodRecords).writeData();
            data.unpersist();
            return true;
        } catch (Exception e) {
            LOG.error(ExceptionUtils.getFullStackTrace(e));
            return false;
        }
    }

    private Dataset<Row> read(String[] paths) {
        DataFrameReader reader = spark.read()
                .option("sep", IngestionConfig.getStringFromTable(jobArguments.getJobObject(), jobArguments.getTableFromJob(), "delimiter", ","))
                .option("header", IngestionConfig.getStringFromTable(jobArguments.getJobObject(), jobArguments.getTableFromJob(), "header", "true"))
                .option("mode", "PERMISSIVE")
                .option("columnNameOfCorruptRecord", CORRUPT_RECORD)
                .option("multiLine", fileOptions.isMultiline());
        if (fileOptions.getDateFormat() != null) {
            reader.option("dateFormat", fileOptions.getDateFormat());
        }
        if (fileOptions.getTimestampFormat() != null) {
            reader.option("timestampFormat", fileOptions.getTimestampFormat());
        }
        StructType schema = fileOptions.getSchema();
        if (schema != null && !fileOptions.isInferSchema()) {
            reader.schema(schema.add(CORRUPT_RECORD, DataTypes.StringType));
        } else {
            reader.option("inferSchema", true);
        }
        Dataset<Row> data = reader.csv(paths);
        if (!Arrays.asList(data.columns()).contains(CORRUPT_RECORD)) {
            data = data.withColumn(CORRUPT_RECORD, functions.lit(null).cast(DataTypes.StringType));
        }
        return addModifiedTimestampColumn(addFileNameColumn(data));
    }

    /**
     * DBFS paths are read where the DBFS stand-in keeps them, under the setting dbfs_local_root, with
     * those files' times: off a cluster whose file system is DBFS the audits give a DBFS file no time,
     * and the core's map refuses a null time.
     */
    @Override
    protected Map<String, String> getFileDetailsMap(IWFS fs) {
        if (!"dbfs".equalsIgnoreCase(fileOptions.getHostType())) {
            return super.getFileDetailsMap(fs);
        }
        String root = ConfigServiceFactory.getConfigService().getString("dbfs_local_root", "/milerix/dbfs");
        fileOptions.setSourceFilePaths(Arrays.stream(fileOptions.getSourceFilePaths()).map(p -> IWSaasPathUtil.getJoinedPath(root, p)).toArray(String[]::new));
        Map<String, String> fileDetails = new HashMap<>();
        for (String path : fileOptions.getSourceFilePaths()) {
            fileDetails.put(path, CrawlUtil.getFileModifiedTimestamp(path));
        }
        return fileDetails;
    }
}
