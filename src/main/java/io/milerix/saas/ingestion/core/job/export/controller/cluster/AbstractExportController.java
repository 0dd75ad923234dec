/*
 * Drives the export of one table. The constructor copies the job, table, source and runtime
 * details out of JobArguments. preJob decides whether the target must be overwritten, setParams
 * builds TableOptions and stores them back on JobArguments, and runJob hands them to an Exporter.
 * postJob or failAction then sends a notification. Subclasses supply the target-specific
 * ExportOptions, usually starting from the shared fields that getCommonExportOptions or
 * setCommonExportOptions fill in. The overwrite flag links the steps, so preJob must run before
 * setParams for a changed configuration to take effect.
 */
package io.milerix.saas.ingestion.core.job.export.controller.cluster;

import io.milerix.platform.job.dispatcher.core.context.RunTimeContext;
import io.milerix.platform.metadb.core.model.entities.environment.compute.ComputeType;
import io.milerix.saas.ingestion.commons.services.config.ConfigServiceFactory;
import io.milerix.saas.ingestion.commons.services.notification.NotificationSender;
import io.milerix.saas.ingestion.commons.utils.IWDefaultConfigurations;
import io.milerix.saas.ingestion.core.job.arguments.cluster.JobArguments;
import io.milerix.saas.ingestion.core.job.export.data.Exporter;
import io.milerix.saas.ingestion.core.job.export.pojo.ExportOptions;
import io.milerix.saas.ingestion.core.job.pojo.ProxyServerConfiguration;
import io.milerix.saas.ingestion.core.job.pojo.TableOptimizeOptions;
import io.milerix.saas.ingestion.core.job.pojo.TableOptions;
import io.milerix.saas.ingestion.dao.impl.MetricsTableIngestionDAOImpl;
import io.milerix.saas.ingestion.dao.impl.SourceDAOImpl;
import io.milerix.saas.ingestion.dao.impl.TableDAOImpl;
import io.milerix.saas.ingestion.dao.utils.ProgressUtil;
import io.milerix.saas.ingestion.pojo.Job;
import io.milerix.saas.ingestion.pojo.MetricsTableIngestion;
import io.milerix.saas.ingestion.pojo.Source;
import io.milerix.saas.ingestion.pojo.Table;
import io.milerix.saas.ingestion.pojo.export.ExportConfiguration;
import io.milerix.saas.ingestion.pojo.export.TargetConfiguration;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.log4j.Logger;
import org.json.simple.JSONObject;

public abstract class AbstractExportController {
    public static final Logger LOG = Logger.getLogger(AbstractExportController.class);

    protected JSONObject params;
    protected Job job;
    /**
     * Table as stored in the metadata store; it supplies the exported flag, the last exported
     * watermark, the watermark column and the previous export configuration.
     */
    protected Table tableFromMetaStore;
    /**
     * Table entry from the job parameters; it supplies the current export and target configuration
     * and the source schema and table names.
     */
    protected Job.Params.Table tableFromJob;
    protected Source source;
    protected ComputeType computeType;
    protected String schemeForPath;
    protected RunTimeContext runTimeContext;
    protected JobArguments jobArguments;
    protected ProxyServerConfiguration proxyServerConfiguration;
    /**
     * Set to TRUE by preJob when the export configuration changed; getTableOptions reads it to
     * force a full rewrite.
     */
    protected Boolean overwrite;


    public AbstractExportController(JobArguments jobArguments){
        this.jobArguments = jobArguments;
        job = jobArguments.getJobObject();
        tableFromMetaStore = jobArguments.getTableFromMetaStore();
        tableFromJob = jobArguments.getTableFromJob();
        source = jobArguments.getSource();
        // Starts empty and is not filled anywhere in this class.
        params = new JSONObject();
        computeType = jobArguments.getComputeType();
        runTimeContext = jobArguments.getRunTimeContext();
        schemeForPath = jobArguments.getSchemeForPath();
        proxyServerConfiguration = jobArguments.getProxyServerConfiguration();
        // Defaults to incremental behaviour until preJob finds a configuration change.
        overwrite = Boolean.FALSE;
    }

    /**
     * Returns false instead of throwing, so the caller can report the failure. On success the
     * TableOptions are stored on jobArguments, where runClusterJob reads them back for runJob.
     */
    public boolean setParams() {
        try {
            TableOptions tableOptions = getTableOptions(tableFromMetaStore);
            jobArguments.setTableOptions(tableOptions);
            return true;
        } catch (Exception e) {
            AbstractExportController.LOG.error("Error while setting params : ", e);
            return false;
        }
    }

    /**
     * Points the optimize step at the metastore table's target schema and target table, under the
     * keys "database" and "fullLoadTable".
     */
    protected JSONObject getOptimizeOptions() {
        JSONObject optimizeOptions = new JSONObject();
        optimizeOptions.put("database", tableFromMetaStore.getConfiguration().getTargetSchemaName());
        optimizeOptions.put("fullLoadTable", tableFromMetaStore.getConfiguration().getTargetTableName());
        return optimizeOptions;
    }

    /**
     * The table id is taken from the argument, but the optimize options read the
     * tableFromMetaStore field. The job start time is the wall clock at the moment this method
     * runs.
     */
    public TableOptions getTableOptions(Table tableFromMetaStore){
        TableOptions tableOptions = new TableOptions();
        // The subclass parses the raw JSON export options held on jobArguments.
        ExportOptions exportOptions = getExportOptions(jobArguments.getExportOptions());
        // Example: if the target type changed since the last export, preJob sets overwrite, so
        // here the sync type becomes "overwrite" and the watermark is cleared. With no watermark
        // the export starts from the beginning instead of from the last exported point.
        if (overwrite) {
            exportOptions.setSyncType("overwrite");
            exportOptions.setLastExportedWatermark(null);
        }
        tableOptions.setExportOptions(exportOptions);
        tableOptions.setJobId(job.getId());
        tableOptions.setTableId(tableFromMetaStore.getId());
        tableOptions.setSourceId(job.getEntityId());
        tableOptions.setJobStartTime(System.currentTimeMillis());
        // Optimize options are attached only when the job arguments request an optimize run;
        // otherwise none are set.
        if(jobArguments.isRunOptimizeTable()) {
            JSONObject optimizeOptionsObject = getOptimizeOptions();
            TableOptimizeOptions optimizeOptions = new TableOptimizeOptions(optimizeOptionsObject);
            tableOptions.setTableOptimizeOptions(optimizeOptions);
        }
        return  tableOptions;
    }

    /**
     * Returns true on both paths: a table that was never exported keeps isUnchangedExportConf at
     * true, and an exported table returns true whether or not its configuration changed. The
     * comparison uses ExportConfiguration.equals, so any difference that equals detects triggers
     * the overwrite.
     */
    public boolean preJob(){
        boolean isUnchangedExportConf = true;
        // A null exported flag counts as not exported, so a first export never forces an
        // overwrite.
        if (tableFromMetaStore.getExported() != null && tableFromMetaStore.getExported()) {
            // A changed export configuration forces an overwrite of the target
            ExportConfiguration previousConfig = tableFromMetaStore.getPrevExportConfiguration();
            ExportConfiguration currentConfig = tableFromMetaStore.getExportConfiguration();
            isUnchangedExportConf = currentConfig.equals(previousConfig);
            if (!isUnchangedExportConf) {
                overwrite = Boolean.TRUE;
                // A changed target type is logged as an error and reported as a fresh export. Any
                // other change is logged at info level; both cases set overwrite.
                if (!previousConfig.getTargetType().equals(currentConfig.getTargetType())) {
                    LOG.error("Export target has changed, performing fresh export");
                    updateProgress("Export target has changed, performing fresh export");
                } else {
                    LOG.info("Export Configuration has been changed since last export");
                    updateProgress("Export Configuration has been changed since last export");
                }
            }
            return true;
        }
        return isUnchangedExportConf;

    }

    /**
     * Always returns true: notification problems are logged and never fail the job.
     */
    public boolean postJob() {
        try {
            sendNotification();
        } catch (Exception e) {
            LOG.error("Error while sending notification");
        }
        return true;
    }

    /**
     * Sends nothing unless the "should_send_notifications" setting parses as true. Boolean.valueOf
     * accepts only "true" in any letter case, so "yes" or "1" turn notifications off. Any
     * exception is logged at info level and swallowed, so callers' catch blocks do not see it.
     */
    private void sendNotification() {
        try {
            // Now check if we have to send notification on that.
            String shouldSendNotifications = ConfigServiceFactory.getConfigService().getString("should_send_notifications",
                    IWDefaultConfigurations.SHOULD_SEND_NOTIFICATIONS_DEFAULT);

            if (Boolean.valueOf(shouldSendNotifications)) {
                String tableId = tableFromJob.getId();
                // Reloads the table and its source from the DAOs by id. The local source shadows
                // the field of the same name.
                Table table = new TableDAOImpl().getTable(tableId);
                String sourceId = table.getSourceId();
                Source source = new SourceDAOImpl().getSource(sourceId);
                String jobId = job.getId();
                MetricsTableIngestionDAOImpl db = new MetricsTableIngestionDAOImpl();
                // Fetches the ingestion metrics recorded for this job and table, which go into the
                // notification.
                List<MetricsTableIngestion> metricsTableIngestionList = db.getMetricsTableIngestionList(jobId, tableId);
                NotificationSender notificationSender = NotificationSender.getInstance();
                notificationSender.sendDataCrawlNotification(table, source, job, metricsTableIngestionList);
            }
        } catch (Exception e) {
            LOG.info("Send notification failed with : ", e);
        }
    }

    /**
     * Runs after a failed export and sends the same notification as postJob. It also always
     * returns true.
     */
    public boolean failAction() {
        try {
            sendNotification();
        } catch (Exception e) {
            LOG.error("Error while sending notification");
        }
        return true;
    }

    protected abstract ExportOptions getExportOptions(JSONObject exportOptions);

    /**
     * Returns a new ExportOptions with the fields shared by all targets. It always uses the plain
     * target table name as the source table, unlike setCommonExportOptions.
     */
    protected ExportOptions getCommonExportOptions(){
        ExportOptions commonExportOptions = new ExportOptions();
        ExportConfiguration exportConfiguration = tableFromJob.getExportConfiguration();
        TargetConfiguration targetConfiguration = exportConfiguration.getTargetConfiguration();
        commonExportOptions.setSyncType(exportConfiguration.getSyncType());
        commonExportOptions.setTargetType(exportConfiguration.getTargetType());
        commonExportOptions.setExistingTable(targetConfiguration.getIsExisting());
        commonExportOptions.setTargetTableName(targetConfiguration.getTableName());
        commonExportOptions.setLastExportedWatermark(tableFromMetaStore.getLastExportedWatermark());
        commonExportOptions.setWatermarkColumn(tableFromMetaStore.getConfiguration().getWatermarkColumn());
        commonExportOptions.setSourceSchemaName(tableFromJob.getConfiguration().getTargetSchemaName());
        commonExportOptions.setSourceTableName(tableFromJob.getConfiguration().getTargetTableName());

        // With no watermark column (null or empty), the table is treated as never exported, so no
        // incremental export is attempted. Otherwise the metastore's exported flag is copied as
        // is.
        if(StringUtils.isEmpty(tableFromMetaStore.getConfiguration().getWatermarkColumn())){
            commonExportOptions.setExported(false);
        }else{
            commonExportOptions.setExported(tableFromMetaStore.getExported());
        }
       return commonExportOptions;
    }

    /**
     * Fills the given options in place and returns false if any lookup throws, such as a missing
     * configuration. It differs from getCommonExportOptions only in the source table choice below.
     */
    protected boolean setCommonExportOptions(ExportOptions commonExportOptions){
        try{
            ExportConfiguration exportConfiguration = tableFromJob.getExportConfiguration();
            TargetConfiguration targetConfiguration = exportConfiguration.getTargetConfiguration();
            commonExportOptions.setSyncType(exportConfiguration.getSyncType());
            commonExportOptions.setTargetType(exportConfiguration.getTargetType());
            commonExportOptions.setExistingTable(targetConfiguration.getIsExisting());
            commonExportOptions.setTargetTableName(targetConfiguration.getTableName());
            commonExportOptions.setLastExportedWatermark(tableFromMetaStore.getLastExportedWatermark());
            commonExportOptions.setWatermarkColumn(tableFromMetaStore.getConfiguration().getWatermarkColumn());
            commonExportOptions.setSourceSchemaName(tableFromJob.getConfiguration().getTargetSchemaName());
            // When the target is set to read from the merged table, the export source is the
            // merged target table name instead of the plain target table name.
            if (targetConfiguration.getShouldReadFromMergedTable()) {
                commonExportOptions.setSourceTableName(tableFromJob.getConfiguration().getMergedTargetTableName());
            } else {
                commonExportOptions.setSourceTableName(tableFromJob.getConfiguration().getTargetTableName());
            }


            if (StringUtils.isEmpty(tableFromMetaStore.getConfiguration().getWatermarkColumn())) {
                commonExportOptions.setExported(false);
            } else {
                commonExportOptions.setExported(tableFromMetaStore.getExported());
            }
            return true;
        }catch (Exception ex){
            ex.printStackTrace();
            return false;
        }


    }

    /**
     * Appends the message to the summary of this job, keyed by the job id.
     */
    public void updateProgress(String message) {
        ProgressUtil.addToJobSummary(job.getId(),message);
    }

    /**
     * Returns whatever the Exporter reports. A thrown exception is logged with its full stack
     * trace and turned into false, which makes runClusterJob call failAction.
     */
    public boolean runJob(TableOptions tableOptions) {
        try {
            Exporter exporter = new Exporter(tableOptions, runTimeContext);
            return exporter.runExportJob();
        } catch (Exception e) {
            LOG.error(ExceptionUtils.getFullStackTrace(e));
            return false;
        }
    }

}
