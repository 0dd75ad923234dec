/*
 * Carries the per-table settings of one job: the job, source and table identifiers, four run
 * flags, the option objects for crawl, merge, export and table optimize, and the job start time.
 * It is a mutable holder that is filled through setters after construction, and toString renders
 * every field, including the nested option objects.
 */
package io.milerix.saas.ingestion.core.job.pojo;

import io.milerix.saas.ingestion.core.job.export.pojo.ExportOptions;
import io.milerix.saas.ingestion.core.job.ingest.pojo.CrawlOptions;
import io.milerix.saas.ingestion.core.job.merge.pojo.MergeOptions;

public class TableOptions {
  private String jobId;
  private String sourceId;
  private String tableId;

  /**
   * These flags start as false and have no setters in this class; toString reports them.
   */
  private boolean runCrawl;
  private boolean runMerge;
  private boolean runExport;
  private boolean runOptimizeTable;

  private CrawlOptions crawlOptions;
  private MergeOptions mergeOptions;
  private ExportOptions exportOptions;
  private TableOptimizeOptions tableOptimizeOptions;
  /**
   * This is a primitive long, so it reads 0 until setJobStartTime is called; this class does not
   * fix its unit.
   */
  private long jobStartTime;



  public MergeOptions getMergeOptions() {
    return mergeOptions;
  }

  public void setMergeOptions(MergeOptions mergeOptions) {
    this.mergeOptions = mergeOptions;
  }

  public CrawlOptions getCrawlOptions() {
    return crawlOptions;
  }

  public void setCrawlOptions(CrawlOptions crawlOptions) {
    this.crawlOptions = crawlOptions;
  }

  public ExportOptions getExportOptions() {
    return exportOptions;
  }

  public void setExportOptions(ExportOptions exportOptions) {
    this.exportOptions = exportOptions;
  }

  public String getJobId() {
    return jobId;
  }

  public void setJobId(String jobId) {
    this.jobId = jobId;
  }

  public String getSourceId() {
    return sourceId;
  }

  public void setSourceId(String sourceId) {
    this.sourceId = sourceId;
  }

  public String getTableId() {
    return tableId;
  }

  public void setTableId(String tableId) {
    this.tableId = tableId;
  }

  public long getJobStartTime() {
    return jobStartTime;
  }

  public void setJobStartTime(long jobStartTime) {
    this.jobStartTime = jobStartTime;
  }

  public TableOptimizeOptions getTableOptimizeOptions() {
    return tableOptimizeOptions;
  }

  public void setTableOptimizeOptions(TableOptimizeOptions tableOptimizeOptions) {
    this.tableOptimizeOptions = tableOptimizeOptions;
  }

  @Override
  public String toString() {
    // Null ids print as 'null' in quotes. Each nested options object is printed through its own
    // toString, or as null when unset, so absent options cause no NullPointerException.
    return "TableOptions{"
      + "jobId='" + jobId + '\''
      + ", sourceId='" + sourceId + '\''
      + ", tableId='" + tableId + '\''
      + ", runCrawl=" + runCrawl
      + ", runMerge=" + runMerge
      + ", runExport=" + runExport
      + ", runOptimizeTable=" + runOptimizeTable
      + ", crawlOptions=" + (crawlOptions != null ? crawlOptions.toString() : null)
      + ", mergeOptions=" + (mergeOptions != null ? mergeOptions.toString() : null)
      + ", exportOptions=" + (exportOptions != null ? exportOptions.toString() : null)
      + ", tableOptimizeOptions=" + (tableOptimizeOptions != null ? tableOptimizeOptions.toString() : null)
      + ", jobStartTime=" + jobStartTime
      + '}';
  }
}
