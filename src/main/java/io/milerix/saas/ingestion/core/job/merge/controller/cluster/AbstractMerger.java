/*
 * Turns one table's stored configuration into the merge settings for a merge job, runs that merge,
 * and then runs the follow-up actions. The constructor copies the job, both views of the table,
 * the source, the compute type, the path scheme, the runtime context and the proxy settings out of
 * JobArguments. setParams must run before runJob. It builds a TableOptions carrying the merge
 * options, the ids and the start time, and stores it back on those arguments, where the caller
 * reads it. runJob hands those options to a Merger chosen for the source. postJob runs the
 * post-merge actions on the Spark session and may then send a notification. Progress messages go
 * into the job summary, keyed by job id.
 */
package io.milerix.saas.ingestion.core.job.merge.controller.cluster;

import io.milerix.platform.job.dispatcher.core.context.RunTimeContext;
import io.milerix.platform.metadb.core.model.entities.environment.compute.ComputeType;
import io.milerix.saas.ingestion.commons.config.IngestionConfig;
import io.milerix.saas.ingestion.commons.services.config.ConfigService;
import io.milerix.saas.ingestion.commons.services.config.ConfigServiceFactory;
import io.milerix.saas.ingestion.commons.services.config.ConfigType;
import io.milerix.saas.ingestion.commons.services.notification.NotificationSender;
import io.milerix.saas.ingestion.commons.utils.IWDefaultConfigurations;
import io.milerix.saas.ingestion.commons.utils.IWSaasPathUtil;
import io.milerix.saas.ingestion.core.job.arguments.cluster.JobArguments;
import io.milerix.saas.ingestion.core.job.ingest.utils.CrawlUtil;
import io.milerix.saas.ingestion.core.job.ingest.utils.StorageFormat;
import io.milerix.saas.ingestion.core.job.merge.data.Merger;
import io.milerix.saas.ingestion.core.job.merge.pojo.MergeOptions;
import io.milerix.saas.ingestion.core.job.merge.utils.DedupeFunctions;
import io.milerix.saas.ingestion.core.job.merge.utils.MergeUtil;
import io.milerix.saas.ingestion.core.job.pojo.ProxyServerConfiguration;
import io.milerix.saas.ingestion.core.job.pojo.TableOptions;
import io.milerix.saas.ingestion.core.job.utils.ClassResolverFactory;
import io.milerix.saas.ingestion.core.job.utils.UpdateStrategy;
import io.milerix.saas.ingestion.core.utils.CoreHelper;
import io.milerix.saas.ingestion.dao.impl.MetricsTableIngestionDAOImpl;
import io.milerix.saas.ingestion.dao.impl.SourceDAOImpl;
import io.milerix.saas.ingestion.dao.impl.TableDAOImpl;
import io.milerix.saas.ingestion.dao.utils.ProgressUtil;
import io.milerix.saas.ingestion.pojo.Job;
import io.milerix.saas.ingestion.pojo.MetricsTableIngestion;
import io.milerix.saas.ingestion.pojo.Source;
import io.milerix.saas.ingestion.pojo.Table;

import java.util.List;

import org.apache.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class AbstractMerger {
  public static final Logger LOG = Logger.getLogger(AbstractMerger.class);
  public static final ConfigService configService = ConfigServiceFactory.getConfigService();
  protected JSONObject params;
  protected Job job;
  protected Table tableFromMetaStore;
  protected Job.Params.Table tableFromJob;
  protected Source source;
  protected String dateFormat = "yyyy-MM-dd";
  protected String timestampFormat = "yyyy-MM-dd HH:mm:ss";
  protected String crawlTimestamp;
  protected ComputeType computeType;
  protected String schemeForPath;
  protected RunTimeContext runTimeContext;
  protected JobArguments jobArguments;
  protected ProxyServerConfiguration proxyServerConfiguration;

  /**
   * Read once, when the class loads, from the global config key "should_run_dedupe_default"
   * (fallback "false"). It serves only as the fallback for the per-table "should_run_dedupe"
   * lookup.
   */
  public static final String SHOULD_RUN_DEDUPE_DEFAULT =
      configService.getString("should_run_dedupe_default", "false");

  /**
   * Copies references out of jobArguments; no field is computed here. The one exception is params,
   * which starts as an empty JSON object.
   */
  public AbstractMerger(JobArguments jobArguments) {
    this.jobArguments = jobArguments;
    this.job = jobArguments.getJobObject();
    this.tableFromMetaStore = jobArguments.getTableFromMetaStore();
    this.tableFromJob = jobArguments.getTableFromJob();
    this.source = jobArguments.getSource();
    params = new JSONObject();
    this.computeType = jobArguments.getComputeType();
    LOG.info("Job Compute type : " + this.computeType);
    this.runTimeContext = jobArguments.getRunTimeContext();
    this.schemeForPath = jobArguments.getSchemeForPath();
    this.proxyServerConfiguration = jobArguments.getProxyServerConfiguration();
  }

  /**
   * MergeJobController reads jobArguments.getTableOptions() right after this call and passes the
   * result to runJob and postJob. Skipping this step would leave them with whatever options were
   * there before, possibly none.
   */
  public void setParams() {
    TableOptions tableOptions = getTableOptions(tableFromMetaStore);
    jobArguments.setTableOptions(tableOptions);
  }


  /**
   * Builds a fresh MergeOptions on every call from the metastore table's configuration. Nothing is
   * cached, so a configuration change between calls shows up in the next result.
   */
  public MergeOptions getMergeOptions() {
    MergeOptions mergeOptions = new MergeOptions();

    Table.Configuration configuration = tableFromMetaStore.getConfiguration();
    String fullLoadTable = tableFromMetaStore.getConfiguration().getTargetTableName();
    // The scheme is added once here, so the CDC, full-load and history paths derived from
    // targetPath below all share that scheme.
    String targetPath = CoreHelper.addSchemeToPath(schemeForPath,tableFromMetaStore.getTargetBasePath());
    String cdcTablePath = IWSaasPathUtil.getCDCTablePath(targetPath);
    String fullLoadTablePath = IWSaasPathUtil.getTargetTableFullLoadPath(targetPath);
    String database = tableFromMetaStore.getConfiguration().getTargetSchemaName();
    StorageFormat storageFormatEnum = CoreHelper.getStorageFormat(tableFromMetaStore, computeType);
    String storageFormat = CrawlUtil.getStorageFormat(storageFormatEnum);
    List<String> mergeKeys = getMergeKeys(configuration);
    String scdType = getSCDType(configuration);
    List<String> deDupColumns = CoreHelper.getDeDupColumns(tableFromMetaStore);
    String deleteColumn = getDeleteColumn(configuration);
    // True only when the SCD type is SCD1. For example, scd2Table = true yields "SCD2", so this is
    // false; a null scd2Table yields "SCD1", so this is true.
    Boolean deleteColumnExists = scdType.equalsIgnoreCase("SCD1");
    String platformType = "spark";

    boolean runDeDupeOnCDCTable = shouldRunDeDupeOnCDCTable(tableFromMetaStore);
    boolean handleDeletes = handleDeletesDuringMerge(tableFromMetaStore);
    // The job or table setting "merge_dedupe_function" wins when present; otherwise the value is
    // the lower-cased enum name of WINDOW, that is "window".
    String mergeDedupeFunction = IngestionConfig.getStringFromTable(job, tableFromJob, "merge_dedupe_function", DedupeFunctions.WINDOW.name().toLowerCase());
    UpdateStrategy updateStrategy = CoreHelper.getUpdateStrategy(tableFromMetaStore);

    String watermarkColumn = configuration.getWatermarkColumn();
    Boolean isArchiveEnabled = configuration.getGenerateHistoryView();
    JSONArray partitionKeys = getPartitionKeys(configuration);
    
    mergeOptions.setDatabase(database);
    mergeOptions.setFullLoadTable(fullLoadTable);
    mergeOptions.setTargetSchemaName(database);
    mergeOptions.setStorageFormat(storageFormat);
    mergeOptions.setMergeKeys(mergeKeys);
    mergeOptions.setDeleteColumnExists(deleteColumnExists);
    mergeOptions.setDeleteColumn(deleteColumn);
    mergeOptions.setDeDupColumns(deDupColumns);
    mergeOptions.setScdType(scdType);
    mergeOptions.setPlatformType(platformType);
    mergeOptions.setCdcTablePath(cdcTablePath);
    mergeOptions.setFullLoadTablePath(fullLoadTablePath);
    mergeOptions.setRunDeDupeOnCDCTable(runDeDupeOnCDCTable);
    mergeOptions.setWatermarkColumn(watermarkColumn);
    mergeOptions.setMergeDedupeFunction(mergeDedupeFunction);
    mergeOptions.setHandleDeletes(handleDeletes);
    // Looks the strategy up again by its upper-cased name. valueOf throws IllegalArgumentException
    // if no constant matches that name.
    mergeOptions.setTableUpdateStrategy(
        UpdateStrategy.valueOf(updateStrategy.name().toUpperCase()));
    mergeOptions.setPartitionKeys(partitionKeys);
    // A null partition-key list yields an empty array, so such a table is marked as not
    // partitioned.
    if (partitionKeys.isEmpty()) {
    	mergeOptions.setPartitionedTable(false);
    } else {
    	mergeOptions.setPartitionedTable(true);
    }

    // A null generateHistoryView counts as disabled. When it is true, a table named "orders" gets
    // the archive table "orders_history", and the archive path is derived from the
    // scheme-qualified target path.
    if (isArchiveEnabled != null) {
      mergeOptions.setArchiveEnabled(isArchiveEnabled);
      if (isArchiveEnabled) {
        mergeOptions.setArchiveTableName(tableFromMetaStore.getTableName() + "_history");
        mergeOptions.setArchivePath(IWSaasPathUtil.getTableHistoryPath(targetPath));
      }
    } else {
      mergeOptions.setArchiveEnabled(false);
    }
    return mergeOptions;
  }

  /**
   * Log-based SQL Server and Oracle sources always dedupe. Other tables read the per-table entity
   * key "should_run_dedupe", falling back to the global default. Boolean.valueOf gives true only
   * for "true", in any case; null or any other text gives false.
   */
  private boolean shouldRunDeDupeOnCDCTable(Table table) {
    return CoreHelper.isSQLServerLogBasedSource(table.getConfiguration())
        || CoreHelper.isOracleLogBased(table.getConfiguration())
        || Boolean.valueOf(
            configService.getString("should_run_dedupe", SHOULD_RUN_DEDUPE_DEFAULT, ConfigType.ENTITY, "table", table.getId()));
  }

  /**
   * Same rule as the dedupe check: log-based SQL Server and Oracle sources always handle deletes.
   * Other tables use the per-table key "handle_deletes_during_merge", defaulting to "false".
   */
  private boolean handleDeletesDuringMerge(Table table) {
    return CoreHelper.isSQLServerLogBasedSource(table.getConfiguration())
        || CoreHelper.isOracleLogBased(table.getConfiguration())
        || Boolean.valueOf(
            configService.getString("handle_deletes_during_merge", "false", ConfigType.ENTITY, "table", table.getId()));
  }

  /**
   * Reuses the TableOptions already on jobArguments when there is one, so its other settings carry
   * over. The merge options, the ids and the start time are then overwritten. The start time is
   * epoch milliseconds at the moment of this call.
   */
  private TableOptions getTableOptions(Table tableFromMetaDB) {
    TableOptions tableOptions = null;
    if (null != jobArguments.getTableOptions()) {
      tableOptions = jobArguments.getTableOptions();
    } else {
      tableOptions = new TableOptions();
    }
    MergeOptions mergeOptions = getMergeOptions();
    tableOptions.setMergeOptions(mergeOptions);
    // Runs after the merge options are attached, so overrides of setAdditionalMergeOptions act on
    // the same object that the TableOptions holds.
    setAdditionalMergeOptions(tableOptions.getMergeOptions());
    tableOptions.setJobId(job.getId());
    tableOptions.setTableId(tableFromMetaDB.getId());
    // The source id comes from the job's entity id, not from the source field.
    tableOptions.setSourceId(job.getEntityId());
    tableOptions.setJobStartTime(System.currentTimeMillis());
    return tableOptions;
  }

  /**
   * The starting default is false on every compute type. The job or table setting
   * "create_hive_compatible_target_table" therefore decides the flag. Subclasses can override this
   * to add more options.
   */
  protected void setAdditionalMergeOptions(MergeOptions mergeOptions) {
    boolean createHiveCompatibleTargetTables = false;
    if (computeType.equals(ComputeType.databricks) || computeType.equals(ComputeType.databricksInteractive)) {
      createHiveCompatibleTargetTables = false;
    }
    createHiveCompatibleTargetTables = IngestionConfig.getBooleanFromTable(job, tableFromJob, "create_hive_compatible_target_table", createHiveCompatibleTargetTables);
    LOG.info("Hive compatible table : " + createHiveCompatibleTargetTables);
    mergeOptions.setCreateHiveCompatibleTable(createHiveCompatibleTargetTables);
  }

  private List<String> getMergeKeys(Table.Configuration configuration) {
    return configuration.getNaturalKey();
  }

  /**
   * A null scd2Table is treated the same as false, giving "SCD1".
   */
  private String getSCDType(Table.Configuration configuration) {
    if (configuration.getScd2Table() != null) {
      return configuration.getScd2Table() ? "SCD2" : "SCD1";
    } else {
      return "SCD1";
    }
  }

  /**
   * Returns the fixed column name "ziw_is_deleted"; the configuration argument is not read.
   */
  private String getDeleteColumn(Table.Configuration configuration) {
    return "ziw_is_deleted";
  }

  /**
   * Returns true here. MergeJobController stops with FAILED and writes a progress message whenever
   * this returns false.
   */
  public boolean preJob() {
    return true;
  }

  /**
   * If postMergeActions throws, the stack trace is printed and false is returned, and no
   * notification is sent. Notification failures are logged inside sendNotification and never turn
   * the result to false.
   */
  public boolean postJob(TableOptions tableOptions, boolean jobStatus) {
    try {
      MergeUtil.postMergeActions(
          tableOptions,
          jobStatus,
          runTimeContext.engine().iwSparkSessionInstance().sparkSession(),
          true);
    } catch (Exception ex) {
      ex.printStackTrace();
      return false;
    }
    sendNotification();
    return true;
  }
  public void updateProgress(String message) {
    ProgressUtil.addToJobSummary(job.getId(), message);
  }

  public void updateStatus() {}

  /**
   * The Merger comes from the resolver chosen for the source, built from these table options. Any
   * exception is logged and its message is appended to the job summary as "Job Failed due to: …",
   * and false is returned.
   */
  public boolean runJob(TableOptions tableOptions) {
    try {
      Merger merger =
          ClassResolverFactory.getClassResolver(source, false)
              .getDataMerger(tableOptions, runTimeContext);
      return merger.runJob();
    } catch (Exception e) {
      LOG.error("Error running merge job: ", e);
      ProgressUtil.addToJobSummary(job.getId(), "Job Failed due to: " + e.getMessage());
    }
    return false;
  }

  /**
   * Runs only when the global "should_send_notifications" setting parses as true. The table is
   * reloaded by the job table's id, the source by that table's source id (this local shadows the
   * field), and the ingestion metrics by job id and table id. Any exception is logged at info
   * level and swallowed.
   */
  protected void sendNotification() {
    try {
      String shouldSendNotifications =
          ConfigServiceFactory.getConfigService()
              .getString(
                  "should_send_notifications",
                  IWDefaultConfigurations.SHOULD_SEND_NOTIFICATIONS_DEFAULT);
      if (Boolean.valueOf(shouldSendNotifications)) {
        String tableId = tableFromJob.getId();
        Table table = new TableDAOImpl().getTable(tableId);
        String sourceId = table.getSourceId();
        Source source = new SourceDAOImpl().getSource(sourceId);
        String jobId = job.getId();
        List<MetricsTableIngestion> metricsTableIngestionList =
            new MetricsTableIngestionDAOImpl().getMetricsTableIngestionList(jobId, tableId);
        NotificationSender notificationSender = null;
        notificationSender = NotificationSender.getInstance();
        notificationSender.sendDataCrawlNotification(
            table, source, job, metricsTableIngestionList);
      }
    } catch (Exception e) {
      LOG.info("Send notification failed with : ", e);
    }
  }

  /**
   * Builds one JSON object per partition key, holding "partitionColumn" and
   * "isDerivedPartition"; derived partitions also carry "parentColumn" and "deriveFormat".
   */
  protected JSONArray getPartitionKeys(Table.Configuration configuration) {
    JSONArray partitionKeys = new JSONArray();
    List<Table.Configuration.PartitionKey> partitionKeysFromJob = configuration.getPartitionKey();
    // A table with no partition keys yields an empty array, which getMergeOptions turns into a
    // non-partitioned table.
    if (partitionKeysFromJob == null) {
      return partitionKeys;
    }

    for (Table.Configuration.PartitionKey partitionKeyFromJob : partitionKeysFromJob) {
      JSONObject partitionObject = new JSONObject();
      partitionObject.put("partitionColumn", partitionKeyFromJob.getPartitionColumn());
      partitionObject.put("isDerivedPartition", partitionKeyFromJob.getDerivedPartition());
      // Only derived keys carry the parent column and the derive format. A plain key produces just
      // the column name and a false flag.
      if (partitionKeyFromJob.getDerivedPartition()) {
        partitionObject.put("parentColumn", partitionKeyFromJob.getParentColumn());
        partitionObject.put("deriveFormat", partitionKeyFromJob.getDeriveFormat());
      }
      partitionKeys.add(partitionObject);
    }
    return partitionKeys;
  }
}
