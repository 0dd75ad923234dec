/*
 * Carries a set of ingest settings as a mutable bean: source type and Spark save mode, target and
 * archive paths and table names, CDC, dedup and chunk flags, a Spark schema, a formatter and a map
 * of parse formats. Fields are read and written only through their getters and setters, and no
 * method here checks or derives values. The copy constructor fills a new instance through
 * BeanUtils from those accessor pairs. Being Serializable, its instance fields travel with it,
 * while the static LOG does not.
 */
package io.milerix.saas.ingestion.core.job.ingest.pojo;

import io.milerix.saas.ingestion.commons.utils.IWDateTimeFormatters;
import io.milerix.saas.ingestion.core.job.ingest.data.SourceType;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.log4j.Logger;
import org.apache.spark.sql.SaveMode;
import org.apache.spark.sql.types.StructType;
import org.json.simple.JSONObject;

/**
 * Java serialization writes every non-transient instance field, so any field type added here must
 * itself be serializable for instances to serialize.
 */
public class CrawlOptions implements Serializable {
    private SourceType source;
    private SaveMode saveMode;
    private String storageFormat;
    private String targetPath;
    private String targetTableName;
    private String targetSchemaName;
    /**
     * Boolean fields named with an is prefix get accessors without it, so their bean property
     * names are SCD2Table, archiveEnabled, partitionedTable, CDCJob and chunkLoadJob rather than
     * the field names. BeanUtils and any name-based lookup see those property names.
     */
    private boolean isSCD2Table;
    private boolean isArchiveEnabled;
    private String waterMarkColumn;
    /**
     * This is the only collection initialised at declaration, so getPartitionKeys returns an empty
     * list rather than null until setPartitionKeys replaces it. The getter hands out this list
     * itself, so callers that add keys change this object.
     */
    private List<JSONObject> partitionKeys = new ArrayList<JSONObject>();
    private boolean isPartitionedTable;
    private String archivePath;
    private String archiveTableName;
    private String tempPath;
    private String timestamp;
    private boolean addPendingCDC;
    private boolean addLastIngestedCDCValue;
    private String lastIngestedCDCValue;
    private boolean isCDCJob;
    private boolean optimizeDeltaWrite;
    private boolean autoCompactDeltaTable;
    private String badRecordsPath;
    /**
     * Both lists start null, unlike partitionKeys, and their setters store the caller's list
     * without copying it.
     */
    private List<String> deDupColumnList;
    private List<String> naturalKeyList;
    /**
     * This is a Boolean rather than a boolean, so it is null when never set, and auto-unboxing
     * that null would throw a NullPointerException.
     */
    private Boolean shouldRunDeDupOnFullLoad;
    /**
     * Both start false explicitly. They are exposed as the properties targetTableExists and
     * targetDatabaseExists through their is and set accessors.
     */
    private boolean doesTargetTableExists = false;
    private boolean doesTargetDatabaseExists = false;
    private String errorTableName;
    /**
     * Null until set; like shouldRunDeDupOnFullLoad, it must be checked before unboxing.
     */
    private Integer errorRecordCacheCount;
    private StructType schema;
    private IWDateTimeFormatters formatter;
    private boolean runSegmentsInSingleJob;
    private boolean isChunkLoadJob;
    private String chunkLocation;
    private String chunkArchiveLocation;
    private String chunkTableName;
    private String chunkArchiveTableName;
    private String segmentId;
    private boolean createHiveCompatibleTable;
    private String targetBasePath;
    /**
     * These three are protected, unlike the other fields, so subclasses can reach parseFormatMap,
     * tableId and sourceId without the accessors.
     */
    protected Map<String, String> parseFormatMap;
    protected String tableId;
    protected String sourceId;

    /**
     * Like sourceId, this property is copied by the copy constructor but does not appear in
     * toString.
     */
    public String getTableId() {
        return tableId;
    }

    public void setTableId(String tableId) {
        this.tableId = tableId;
    }

    public String getSourceId() {
        return sourceId;
    }

    public void setSourceId(String sourceId) {
        this.sourceId = sourceId;
    }

    /**
     * Static, so it is not part of an instance's serialized state. It is declared after the fields
     * but initialised when the class loads, before any constructor runs.
     */
    public static final Logger LOG = Logger.getLogger(CrawlOptions.class);

    /**
     * Leaves every field at its default: null for objects and wrappers, false for booleans, and an
     * empty partitionKeys list.
     */
    public CrawlOptions(){

    }

    /**
     * Copies each readable property of crawlOptions into this object through the matching setter,
     * using BeanUtils. BeanUtils copies values shallowly, so the lists, the map and the schema are
     * shared by reference between both instances, and the empty partitionKeys list is replaced by
     * the source's list. If a getter or setter throws, the error is logged and the constructor
     * returns normally with whatever properties were set before the failure.
     */
    public CrawlOptions(CrawlOptions crawlOptions){
            try {
            BeanUtils.copyProperties(this, crawlOptions);
        } catch (IllegalAccessException e) {
            LOG.error(ExceptionUtils.getStackTrace(e));
        } catch (InvocationTargetException e) {
            LOG.error(ExceptionUtils.getStackTrace(e));
        }
    }

    public String getTargetBasePath() {
        return targetBasePath;
    }

    public void setTargetBasePath(String targetBasePath) {
        this.targetBasePath = targetBasePath;
    }

    public boolean isCreateHiveCompatibleTable() {
        return createHiveCompatibleTable;
    }

    public void setCreateHiveCompatibleTable(boolean createHiveCompatibleTable) {
        this.createHiveCompatibleTable = createHiveCompatibleTable;
    }

    public IWDateTimeFormatters getFormatter() {
        return formatter;
    }

    public void setFormatter(IWDateTimeFormatters formatter) {
        this.formatter = formatter;
    }

    public void setErrorRecordCacheCount(Integer errorRecordCacheCount) {
        this.errorRecordCacheCount = errorRecordCacheCount;
    }

    public Integer getErrorRecordCacheCount() {
        return errorRecordCacheCount;
    }

    public void setErrorTableName(String errorTableName) {
        this.errorTableName = errorTableName;
    }

    public String getErrorTableName() {
        return errorTableName;
    }

    /**
     * Named get rather than is because the field is a Boolean, and the is prefix is only
     * recognised for primitive booleans. This keeps the property readable by BeanUtils as
     * shouldRunDeDupOnFullLoad.
     */
    public Boolean getShouldRunDeDupOnFullLoad() {
        return shouldRunDeDupOnFullLoad;
    }

    public String getBadRecordsPath() {
        return badRecordsPath;
    }

    public void setBadRecordsPath(String badRecordsPath) {
        this.badRecordsPath = badRecordsPath;
    }

    public boolean isAddLastIngestedCDCValue() {
        return addLastIngestedCDCValue;
    }

    public void setAddLastIngestedCDCValue(boolean addLastIngestedCDCValue) {
        this.addLastIngestedCDCValue = addLastIngestedCDCValue;
    }

    public String getLastIngestedCDCValue() {
        return lastIngestedCDCValue;
    }

    public void setLastIngestedCDCValue(String lastIngestedCDCValue) {
        this.lastIngestedCDCValue = lastIngestedCDCValue;
    }

    public SourceType getSource() {
        return source;
    }

    public void setSource(SourceType source) {
        this.source = source;
    }

    public boolean isAddPendingCDC() {
        return addPendingCDC;
    }

    public void setAddPendingCDC(boolean addPendingCDC) {
        this.addPendingCDC = addPendingCDC;
    }

    public String getTargetSchemaName() {
        return targetSchemaName;
    }

    public void setTargetSchemaName(String targetSchemaName) {
        this.targetSchemaName = targetSchemaName;
    }

    public SaveMode getSaveMode() {
        return saveMode;
    }

    public void setSaveMode(SaveMode saveMode) {
        this.saveMode = saveMode;
    }

    public String getStorageFormat() {
        return storageFormat;
    }

    public void setStorageFormat(String storageFormat) {
        this.storageFormat = storageFormat;
    }

    public String getTargetPath() {
        return targetPath;
    }

    public void setTargetPath(String targetPath) {
        this.targetPath = targetPath;
    }

    public String getTargetTableName() {
        return targetTableName;
    }

    public void setTargetTableName(String targetTableName) {
        this.targetTableName = targetTableName;
    }

    public String getWaterMarkColumn() {
        return waterMarkColumn;
    }

    public void setWaterMarkColumn(String waterMarkColumn) {
        this.waterMarkColumn = waterMarkColumn;
    }

    public List<JSONObject> getPartitionKeys() {
        return partitionKeys;
    }

    public void setPartitionKeys(List<JSONObject> partitionKeys) {
        this.partitionKeys = partitionKeys;
    }

    /**
     * Read and written as the property SCD2Table; because its first two letters are capitals, the
     * bean name keeps them instead of lowering the first.
     */
    public boolean isSCD2Table() {
        return isSCD2Table;
    }

    public void setSCD2Table(boolean SCD2Table) {
        isSCD2Table = SCD2Table;
    }

    public boolean isArchiveEnabled() {
        return isArchiveEnabled;
    }

    public void setArchiveEnabled(boolean archiveEnabled) {
        isArchiveEnabled = archiveEnabled;
    }

    public boolean isPartitionedTable() {
        return isPartitionedTable;
    }

    public void setPartitionedTable(boolean partitionedTable) {
        isPartitionedTable = partitionedTable;
    }

    public String getArchivePath() {
        return archivePath;
    }

    public void setArchivePath(String archivePath) {
        this.archivePath = archivePath;
    }

    public String getArchiveTableName() {
        return archiveTableName;
    }

    public void setArchiveTableName(String archiveTableName) {
        this.archiveTableName = archiveTableName;
    }

    public String getTempPath() {
        return tempPath;
    }

    public void setTempPath(String tempPath) {
        this.tempPath = tempPath;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public boolean isCDCJob() {
        return isCDCJob;
    }

    /**
     * Exposed as the property CDCJob, for the same capitalisation reason as SCD2Table.
     */
    public void setCDCJob(boolean CDCJob) {
        isCDCJob = CDCJob;
    }

    public boolean isOptimizeDeltaWrite() {
        return optimizeDeltaWrite;
    }

    public void setOptimizeDeltaWrite(boolean optimizeDeltaWrite) {
        this.optimizeDeltaWrite = optimizeDeltaWrite;
    }

    public boolean isAutoCompactDeltaTable() {
        return autoCompactDeltaTable;
    }

    public void setAutoCompactDeltaTable(boolean autoCompactDeltaTable) {
        this.autoCompactDeltaTable = autoCompactDeltaTable;
    }

    public List<String> getNaturalKeyList() {
        return naturalKeyList;
    }

    public void setNaturalKeyList(List<String> naturalKeyList) {
        this.naturalKeyList = naturalKeyList;
    }

    public List<String> getDeDupColumnList() {
        return deDupColumnList;
    }

    public void setDeDupColumnList(List<String> deDupColumnList) {
        this.deDupColumnList = deDupColumnList;
    }

    public boolean isRunSegmentsInSingleJob() {
        return runSegmentsInSingleJob;
    }

    public void setRunSegmentsInSingleJob(boolean runSegmentsInSingleJob) {
        this.runSegmentsInSingleJob = runSegmentsInSingleJob;
    }

    public void setShouldRunDeDupOnFullLoad(Boolean shouldRunDeDupOnFullLoad) {
        this.shouldRunDeDupOnFullLoad = shouldRunDeDupOnFullLoad;
    }

    public boolean isTargetTableExists() {
        return doesTargetTableExists;
    }

    public void setTargetTableExists(boolean doesTargetTableExists) {
        this.doesTargetTableExists = doesTargetTableExists;
    }

    public boolean isTargetDatabaseExists() {
        return doesTargetDatabaseExists;
    }

    public void setTargetDatabaseExists(boolean doesTargetDatabaseExists) {
        this.doesTargetDatabaseExists = doesTargetDatabaseExists;
    }

    public StructType getSchema() {
        return schema;
    }

    public void setSchema(StructType schema) {
        this.schema = schema;
    }

    /**
     * The chunk paths, chunk table names and this flag are independent; nothing here ties the
     * strings to this flag being true.
     */
    public boolean isChunkLoadJob() {
        return isChunkLoadJob;
    }

    public void setChunkLoadJob(boolean chunkLoadJob) {
        isChunkLoadJob = chunkLoadJob;
    }

    public String getChunkLocation() {
        return chunkLocation;
    }

    public String getChunkArchiveLocation() {
        return chunkArchiveLocation;
    }

    public void setChunkLocation(String chunkLocation) {
        this.chunkLocation = chunkLocation;
    }

    public void setChunkArchiveLocation(String chunkArchiveLocation) {
        this.chunkArchiveLocation = chunkArchiveLocation;
    }

    public String getChunkTableName() {
        return chunkTableName;
    }

    public String getChunkArchiveTableName() {
        return chunkArchiveTableName;
    }

    public void setChunkTableName(String chunkTableName) {
        this.chunkTableName = chunkTableName;
    }

    public void setChunkArchiveTableName(String chunkArchiveTableName) {
        this.chunkArchiveTableName = chunkArchiveTableName;
    }

    public String getSegmentId() {
        return segmentId;
    }

    public void setSegmentId(String segmentId) {
        this.segmentId = segmentId;
    }

    /**
     * The getter and setter pass the map itself, so changes made through either are visible to
     * every holder of the reference.
     */
    public Map<String, String> getParseFormatMap() {
        return parseFormatMap;
    }

    public void setParseFormatMap(Map<String, String> parseFormatMap) {
        this.parseFormatMap = parseFormatMap;
    }

    /**
     * Lists every field except tableId and sourceId, in declaration order, with string values in
     * single quotes. A null string therefore prints as 'null' in quotes, the same as the text
     * null. The schema and partitionKeys print through their own toString, so the output grows
     * with wide schemas.
     */
    @Override
    public String toString() {
        return "CrawlOptions{" +
                "source=" + source +
                ", saveMode=" + saveMode +
                ", storageFormat='" + storageFormat + '\'' +
                ", targetPath='" + targetPath + '\'' +
                ", targetTableName='" + targetTableName + '\'' +
                ", targetSchemaName='" + targetSchemaName + '\'' +
                ", isSCD2Table=" + isSCD2Table +
                ", isArchiveEnabled=" + isArchiveEnabled +
                ", waterMarkColumn='" + waterMarkColumn + '\'' +
                ", partitionKeys=" + partitionKeys +
                ", isPartitionedTable=" + isPartitionedTable +
                ", archivePath='" + archivePath + '\'' +
                ", archiveTableName='" + archiveTableName + '\'' +
                ", tempPath='" + tempPath + '\'' +
                ", timestamp='" + timestamp + '\'' +
                ", addPendingCDC=" + addPendingCDC +
                ", addLastIngestedCDCValue=" + addLastIngestedCDCValue +
                ", lastIngestedCDCValue='" + lastIngestedCDCValue + '\'' +
                ", isCDCJob=" + isCDCJob +
                ", optimizeDeltaWrite=" + optimizeDeltaWrite +
                ", autoCompactDeltaTable=" + autoCompactDeltaTable +
                ", badRecordsPath='" + badRecordsPath + '\'' +
                ", deDupColumnList=" + deDupColumnList +
                ", naturalKeyList=" + naturalKeyList +
                ", shouldRunDeDupOnFullLoad=" + shouldRunDeDupOnFullLoad +
                ", doesTargetTableExists=" + doesTargetTableExists +
                ", doesTargetDatabaseExists=" + doesTargetDatabaseExists +
                ", errorTableName='" + errorTableName + '\'' +
                ", errorRecordCacheCount=" + errorRecordCacheCount +
                ", schema=" + schema +
                ", formatter=" + formatter +
                ", runSegmentsInSingleJob=" + runSegmentsInSingleJob +
                ", isChunkLoadJob=" + isChunkLoadJob +
                ", chunkLocation='" + chunkLocation + '\'' +
                ", chunkArchiveLocation='" + chunkArchiveLocation + '\'' +
                ", chunkTableName='" + chunkTableName + '\'' +
                ", chunkArchiveTableName='" + chunkArchiveTableName + '\'' +
                ", segmentId='" + segmentId + '\'' +
                ", createHiveCompatibleTable=" + createHiveCompatibleTable +
                ", targetBasePath='" + targetBasePath + '\'' +
                ", parseFormatMap=" + parseFormatMap +
                '}';
    }
}
