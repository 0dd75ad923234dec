// Stand-in for the CSV connector's cluster crawler: lists the table's files into the file audits and builds the file crawl options.
package io.milerix.connectors.files.csv.crawler;

import io.milerix.saas.ingestion.commons.SchemaUtils;
import io.milerix.saas.ingestion.core.connectors.file.crawler.AbstractFileCrawler;
import io.milerix.saas.ingestion.core.connectors.file.datacrawler.AbstractFileOptions;
import io.milerix.saas.ingestion.core.connectors.file.utils.FileHelper;
import io.milerix.saas.ingestion.core.job.arguments.cluster.JobArguments;
import io.milerix.saas.ingestion.core.job.ingest.data.SourceType;
import io.milerix.saas.ingestion.core.job.ingest.pojo.CrawlOptions;
import io.milerix.saas.ingestion.core.job.ingest.utils.CrawlHelper;
import io.milerix.saas.ingestion.core.job.ingest.utils.CrawlUtil;
import io.milerix.saas.ingestion.core.job.ingest.utils.HostType;
import io.milerix.saas.ingestion.core.job.ingest.utils.SourceFileDetails;
import io.milerix.saas.ingestion.core.job.utils.RunType;
import io.milerix.saas.ingestion.core.utils.CoreHelper;
import io.milerix.saas.ingestion.pojo.Source;
import io.milerix.saas.ingestion.pojo.Table;

import java.io.IOException;
import java.text.ParseException;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.spark.sql.types.DataType;
import org.apache.spark.sql.types.StructType;
import org.json.simple.JSONObject;

public class CsvCrawler extends AbstractFileCrawler {

    private int numberOfFilesToCrawl;

    public CsvCrawler(JobArguments jobArguments) {
        super(jobArguments);
    }

    /**
     * Stages the file list: a full load starts the table's audits afresh, a later run drops only the
     * files a failed run left unprocessed; then the files not ingested yet (new, or changed since their
     * audit) are recorded.
     */
    @Override
    public boolean runStageData() {
        if (CrawlHelper.getRunType(job, tableFromMetaStore) == RunType.FULL_LOAD) {
            clearAllFileAuditsForTable(tableFromMetaStore.getId(), source.getId());
        } else {
            deleteUnprocessedFilesFromIngestionAudit();
        }
        Configuration conf = FileHelper.getConfiguration(runTimeContext, jobArguments.getCrawlOptions(), job.getId(), tableFromMetaStore.getId());
        numberOfFilesToCrawl = addAuditEntries(conf);
        updateProgress(numberOfFilesToCrawl + " files to crawl for table " + tableFromMetaStore.getTableName());
        return true;
    }

    @Override
    public boolean shouldRunJob() {
        return numberOfFilesToCrawl > 0;
    }

    @Override
    public void setParams() {
        jobArguments.setTableOptions(getTableOptions(tableFromMetaStore));
    }

    @Override
    protected CrawlOptions getCrawlOptions(Table tableFromMetaStore, JSONObject crawlOptionsFromParams) {
        AbstractFileOptions fileOptions = new AbstractFileOptions(getCommonCrawlOptions());
        addCommonFileOptions(fileOptions, crawlOptionsFromParams);
        fileOptions.setSource(SourceType.CSV);
        fileOptions.setJobId(job.getId());
        fileOptions.setSourceId(source.getId());
        fileOptions.setTableId(tableFromMetaStore.getId());
        fileOptions.setInferSchema(CoreHelper.getInferSchema(tableFromMetaStore.getConfiguration()));
        if (!areValidFormatsForFile(tableFromMetaStore.getColumns())) {
            throw new IllegalArgumentException("The columns of table " + tableFromMetaStore.getTableName() + " name more than one date or timestamp format");
        }
        fileOptions.setDateFormat(dateFormat);
        fileOptions.setTimestampFormat(timestampFormat);
        JSONObject schema = SchemaUtils.getSchema(tableFromMetaStore);
        if (schema != null) {
            fileOptions.setSchema((StructType) DataType.fromJson(schema.toJSONString()));
        }
        Map<String, String> sourceFileDetails = getSourceFileDetails(tableFromMetaStore.getId(), hostType, false, null);
        fileOptions.setSourceFileDetails(sourceFileDetails);
        fileOptions.setSourceFilePaths(CrawlUtil.getFilePaths(sourceFileDetails));
        return fileOptions;
    }

    /**
     * A local folder is listed through Hadoop like cloud storage, its times kept in seconds as for an SFTP
     * host (the unit addAuditEntries stores for a host without cloud type); DBFS through the DBFS client
     * (workspace URL in the connection string, token in the password); the other hosts as the core lists
     * them.
     */
    @Override
    protected List<SourceFileDetails> getFilesTobeIngested(String sourceFilesPath, Source.Connection connection, boolean ingestSubDirectories, String includeFileNameRegex, String excludeFileNameRegex, Configuration configuration) throws IOException, ParseException {
        if (hostType == HostType.LOCAL_FS) {
            List<SourceFileDetails> files = CoreHelper.getSourceFileDetailsFromCloud(CoreHelper.getFileSystem(sourceFilesPath, configuration), sourceFilesPath, ingestSubDirectories, includeFileNameRegex, excludeFileNameRegex);
            files.forEach(file -> file.setFileModifiedTimestamp(file.getFileModifiedTimestamp() / 1000));
            return filterFiles(files, HostType.REMOTE, null);
        }
        if (hostType == HostType.DBFS) {
            return getFilesToBeIngestedFromDbfs(connection.getConnectionString(), connection.getPassword(), sourceFilesPath, ingestSubDirectories, includeFileNameRegex, excludeFileNameRegex);
        }
        return super.getFilesTobeIngested(sourceFilesPath, connection, ingestSubDirectories, includeFileNameRegex, excludeFileNameRegex, configuration);
    }
}
