/*
 * Supports the metadata crawl step of ingestion by converting between JDBC type codes, Spark SQL
 * types and the ingestion column type, building Column and table Configuration objects with
 * defaults, and saving crawled tables through the table and source DAOs. Queue helpers narrow the
 * source table names still to crawl and hand them out in batches. Conversion helpers turn each
 * discovered Spark field into a Column, and importSchema then stores the tables and links new ones
 * to their source. On a recrawl, compareSchema reports whether a stored schema differs from a
 * newly read one, and unionSchema merges the new columns into it. Every method except getColNames
 * is static, and the class keeps no state of its own besides the logger.
 */
package io.milerix.saas.ingestion.core.job.ingest.metadata.utils;

import com.google.common.collect.Sets;

import io.milerix.platform.metadb.core.model.entities.environment.Platform;
import io.milerix.saas.ingestion.commons.SchemaUtils;
import io.milerix.saas.ingestion.commons.exception.IWException;
import io.milerix.saas.ingestion.commons.utils.IWSaasPathUtil;
import io.milerix.saas.ingestion.core.job.ingest.utils.SourceType;
import io.milerix.saas.ingestion.dao.impl.SourceDAOImpl;
import io.milerix.saas.ingestion.dao.impl.TableDAOImpl;
import io.milerix.saas.ingestion.dao.utils.DAOHelper;
import io.milerix.saas.ingestion.dao.utils.ProgressUtil;
import io.milerix.saas.ingestion.pojo.Column;
import io.milerix.saas.ingestion.pojo.Job;
import io.milerix.saas.ingestion.pojo.Source;
import io.milerix.saas.ingestion.pojo.Table;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.EnumUtils;
import org.apache.log4j.Logger;
import org.apache.spark.sql.types.ArrayType;
import org.apache.spark.sql.types.DataType;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.DecimalType;
import org.apache.spark.sql.types.StructField;
import org.apache.spark.sql.types.StructType;
import org.json.simple.JSONObject;

public class MetaCrawlUtils {

  /**
   * JSON key read from each table entry in tablesInSource to get the table's name at the source,
   * which is then matched against the crawl queue.
   */
  static final String TABLE_NAME_AT_SOURCE = "origTableName";

  /**
   * JSON key for a table's state; filterTablesInReadyState drops a queued name only when this
   * value equals "ready", ignoring case.
   */
  static final String STATE = "state";

  public static Logger LOG = Logger.getLogger(MetaCrawlUtils.class);

  /**
   * Codes not listed fall back to StringType. The signed flag matters only for INTEGER and BIGINT, where
   * unsigned values get the next wider type: IntegerType becomes LongType, and LongType becomes
   * the system default decimal. Decimal codes always give DecimalType.SYSTEM_DEFAULT(); precision
   * and scale are not consulted.
   */
  public static DataType getCatalystType(int sqlType, int precision, int scale, boolean signed)
      throws Exception {
    // The StringType start value is what the empty default branch returns, so every code without a
    // case stays a string.
    DataType catType = DataTypes.StringType;
    switch (sqlType) {
    case Types.DATE: {
      catType = DataTypes.DateType;
      break;
    }
    case Types.DOUBLE: {
      catType = DataTypes.DoubleType;
      break;
    }
    case Types.FLOAT: {
      catType = DataTypes.FloatType;
      break;
    }
    case Types.INTEGER: {
      if (signed) {
        catType = DataTypes.IntegerType;
      } else {
        catType = DataTypes.LongType;
      }
      break;
    }
    case Types.BIGINT: {
      if (signed) {
        catType = DataTypes.LongType;
      } else {
        catType = DecimalType.SYSTEM_DEFAULT();
      }
      break;
    }
    case Types.LONGVARBINARY: {
      catType = DataTypes.BinaryType;
      break;
    }
    case Types.CHAR: {
      catType = DataTypes.StringType;
      break;
    }
    // REAL widens to DoubleType, not FloatType, while SMALLINT and TINYINT below both widen to
    // IntegerType.
    case Types.REAL: {
      catType = DataTypes.DoubleType;
      break;
    }
    case Types.SMALLINT: {
      catType = DataTypes.IntegerType;
      break;
    }
    case Types.BIT: {
      catType = DataTypes.BooleanType;
      break;
    }
    case Types.TINYINT: {
      catType = DataTypes.IntegerType;
      break;
    }
    case Types.NUMERIC: {
      catType = DecimalType.SYSTEM_DEFAULT();
      break;
    }
    case Types.BOOLEAN: {
      catType = DataTypes.BooleanType;
      break;
    }
    case Types.BINARY: {
      catType = DataTypes.BinaryType;
      break;
    }
    case Types.LONGVARCHAR: {
      catType = DataTypes.StringType;
      break;
    }
    case Types.NVARCHAR: {
      catType = DataTypes.StringType;
      break;
    }
    // ROWID is read as a 64-bit long rather than as binary or string.
    case Types.ROWID: {
      catType = DataTypes.LongType;
      break;
    }
    case Types.VARBINARY: {
      catType = DataTypes.BinaryType;
      break;
    }
    case Types.DATALINK: {
      catType = DataTypes.StringType;
      break;
    }
    case Types.VARCHAR: {
      catType = DataTypes.StringType;
      break;
    }
    // TIME has no Spark counterpart here and is kept as text, while DATE and TIMESTAMP get native
    // Spark types.
    case Types.TIME: {
      catType = DataTypes.StringType;
      break;
    }
    case Types.TIMESTAMP: {
      catType = DataTypes.TimestampType;
      break;
    }
    case Types.BLOB: {
      catType = DataTypes.BinaryType;
      break;
    }
    case Types.DISTINCT: {
      catType = DataTypes.StringType;
      break;
    }
    case Types.LONGNVARCHAR: {
      catType = DataTypes.StringType;
      break;
    }
    case Types.NCHAR: {
      catType = DataTypes.StringType;
      break;
    }
    case Types.OTHER: {
      catType = DataTypes.StringType;
      break;
    }
    case Types.DECIMAL: {
      catType = DecimalType.SYSTEM_DEFAULT();
      break;
    }
    case Types.CLOB: {
      catType = DataTypes.StringType;
      break;
    }
    case Types.REF: {
      catType = DataTypes.StringType;
      break;
    }
    case Types.NCLOB: {
      catType = DataTypes.StringType;
      break;
    }
    case Types.JAVA_OBJECT: {
      catType = DataTypes.StringType;
      break;
    }
    case Types.ARRAY: {
      catType = DataTypes.StringType;
      break;
    }
    case Types.STRUCT: {
      catType = DataTypes.StringType;
      break;
    }
    case Types.REF_CURSOR: {
      catType = DataTypes.StringType;
      break;
    }
    case Types.TIME_WITH_TIMEZONE: {
      catType = DataTypes.StringType;
      break;
    }
    case Types.TIMESTAMP_WITH_TIMEZONE: {
      catType = DataTypes.StringType;
      break;
    }
    case Types.SQLXML: {
      catType = DataTypes.StringType;
      break;
    }
    default: {
      break;
    }
    }
    return catType;
  }

  public static int getTargetSqlType(DataType sparkType) throws IWException {
    String typeName = sparkType.typeName();

    // Parameterised names carry their arguments, e.g. "decimal(10,2)" is cut to "decimal" and maps
    // to DECIMAL.
    if (typeName.contains("(")) {
      int position = typeName.indexOf("(");
      typeName = typeName.substring(0, position);
    }

    // Only the ten names below map to a code; names such as "short", "byte", "array", "struct" or
    // "map" reach the throw.
    switch (typeName) {
    case "string":
      return Types.VARCHAR;
    case "integer":
      return Types.INTEGER;
    case "timestamp":
      return Types.TIMESTAMP;
    case "binary":
      return Types.BINARY;
    case "long":
      return Types.BIGINT;
    case "double":
      return Types.DOUBLE;
    case "float":
      return Types.FLOAT;
    case "boolean":
      return Types.BOOLEAN;
    case "date":
      return Types.DATE;
    case "decimal":
      return Types.DECIMAL;
    }

    // Reached for any Spark type outside the switch, so callers must handle IWException for
    // complex or narrow numeric types.
    throw new IWException("sparkType corresponding targetSqlType Mapping not found for type " + typeName);

  }

  /**
   * Only DATE, TIME and TIMESTAMP count; the timezone variants such as TIMESTAMP_WITH_TIMEZONE
   * return false.
   */
  public static Boolean isDateTime(int sqlType) {
    return (sqlType == Types.DATE || sqlType == Types.TIME || sqlType == Types.TIMESTAMP);
  }

  /**
   * Marks each given table as crawled, fills in a missing target base path from the source path
   * and the table id, and saves each table separately with updateTable; a null list does nothing.
   */
  public static void importSchema(Source source, List<Table> tables) {
    if (tables == null)
      return;
    TableDAOImpl tableImpl = new TableDAOImpl();
    for (Table tableToImport : tables) {
      tableToImport.setMetaCrawlPerformed(true);
      SourceType sourceType = null;
      // Checking with isValidEnum first lets an unknown source type string leave sourceType null,
      // instead of valueOf throwing IllegalArgumentException.
      if (EnumUtils.isValidEnum(SourceType.class, source.getSourceType().toUpperCase())) {
        sourceType = Enum.valueOf(SourceType.class, source.getSourceType().toUpperCase());
      }

      // A null sourceType never equals METADATACRAWL, so tables of other or unknown source types
      // keep their current state.
      if (SourceType.METADATACRAWL.equals(sourceType))
        tableToImport.setState("ready");

      if (tableToImport.getTargetBasePath() == null) {
        String tableBasePath = generateTableBasePath(tableToImport.getId(), source);
        tableToImport.setTargetBasePath(tableBasePath);
      }
      tableImpl.updateTable(tableToImport);
    }
  }

  /**
   * The job's entity id is used as the source id. A table whose name at source is a key in
   * tableNameToObjIdMap updates the stored record, replacing only its columns. Any other table is
   * inserted as new and its id is appended to the source's table list, which is saved once at the
   * end.
   */
  public static void importSchema(Job job, List<Table> tables, Map<String, String> tableNameToObjIdMap) {
    if (tables == null)
      return;
    String sourceId = job.getEntityId();
    SourceDAOImpl sourceImpl = new SourceDAOImpl();
    TableDAOImpl tableImpl = new TableDAOImpl();
    Source source = sourceImpl.getSource(sourceId);
    List<String> tableIds = source.getTables();

    for (Table tableToImport : tables) {
      if (tableNameToObjIdMap.containsKey(tableToImport.getTableNameAtSource())) {
        String oldTableId = tableNameToObjIdMap.get(tableToImport.getTableNameAtSource());
        // The stored table object is reused, so its id, base path and configuration stay as they
        // were and only the column list is replaced.
        Table oldTableObject = tableImpl.getTable(oldTableId);
        oldTableObject.setColumns(tableToImport.getColumns());
        oldTableObject.setMetaCrawlPerformed(true);
        tableImpl.updateTable(oldTableObject);
      } else {
        // The insert has to come first because the base path ends with the id that the insert
        // returns, so a second updateTable is needed to store that path.
        String tableId = tableImpl.insertTable(tableToImport);
        String tableBasePath = generateTableBasePath(tableId, source);
        tableToImport.setTargetBasePath(tableBasePath);
        tableToImport.setId(tableId);
        tableImpl.updateTable(tableToImport);
        // A source with no table list yet gets a new list holding just this id; later tables in
        // the same loop append to it.
        if (tableIds == null) {
          tableIds = new ArrayList<String>();
          tableIds.add(tableId);
        } else {
          tableIds.add(tableId);
        }
      }
    }
    // The source is written back even when every table matched the map and the list did not
    // change.
    source.setTables(tableIds);
    sourceImpl.updateSource(source);
  }

  /**
   * Read-modify-write of a single field: loads the table by id, sets the row count and saves the
   * whole object back.
   */
  public static void setTableRowCount(String tableId, long rowCount) {
    TableDAOImpl tableDAOImpl = new TableDAOImpl();
    Table table = tableDAOImpl.getTable(tableId);
    table.setRowCount(rowCount);
    tableDAOImpl.updateTable(table);
  }

  public static void setTableRowCount(String tableName, String sourceId, long rowCount) {
    // Resolves the table id from the source id and table name through DAOHelper, then reuses the
    // id-based overload.
    String tableId = DAOHelper.getTableId(sourceId, tableName);
    setTableRowCount(tableId, rowCount);
  }

  private static String generateTableBasePath(String tableId, Source source) {
    String targetPath = source.getTargetBasePath();
    // The table id goes directly after the separator helper's result, so every table's path sits
    // under the source's target base path.
    return IWSaasPathUtil.addSeparatorIfNotExists(targetPath) + tableId;
  }

  /**
   * Filters tables that are in ready state from tablesToCrawl
   **/
  public static void filterTablesInReadyState(Map<String, JSONObject> tablesInSource, Queue<String> tablesToCrawl,
      String jobId) {
    // A null map means no tables are known, so the queue is left unchanged.
    if (tablesInSource == null)
      return;
    Set<String> tableNames = tablesInSource.keySet();
    for (String tableName : tableNames) {
      JSONObject tableJson = tablesInSource.get(tableName);
      String origTableName = (String) tableJson.get(TABLE_NAME_AT_SOURCE);
      // A missing state key gives null, which never counts as ready, so such a table stays queued.
      String state = tableJson.get(STATE) == null ? null : (String) tableJson.get(STATE);
      if (tablesToCrawl.contains(origTableName)) {
        if (state != null && state.equalsIgnoreCase("ready")) {
          // Queue.remove drops only the first matching entry, so a name queued twice keeps one
          // copy.
          tablesToCrawl.remove(origTableName);

          String logMessage = "Table : " + origTableName + " is in ready state. "
              + "You need to truncate and recrawl the metadata";
          LOG.info(logMessage);
          // The same message goes to the job summary, so the skip is visible there as well as in
          // the log.
          ProgressUtil.addToJobSummary(jobId, logMessage);
        }
      }
    }
  }

  /**
   * Removes from the queue every table name already present in tablesInSource, whatever its state.
   * The queue may be null or empty, and then it is left as it is.
   */
  public static void removeExistingTablesFromTablesList(Queue<String> tablesToCrawl,
      Map<String, JSONObject> tablesInSource) {
    if (tablesInSource == null)
      return;
    Set<String> tableNames = tablesInSource.keySet();
    for (String tableName : tableNames) {
      JSONObject tableJson = tablesInSource.get(tableName);
      String origTableName = (String) tableJson.get(TABLE_NAME_AT_SOURCE);
      // The null and size check is repeated for each map entry, so once the queue has been emptied
      // the remaining entries are skipped.
      if (tablesToCrawl != null && tablesToCrawl.size() > 0) {
        if (tablesToCrawl.contains(origTableName))
          tablesToCrawl.remove(origTableName);
      }
    }
  }

  /**
   * Takes up to batchSize names from the head of the queue and removes them from it. For example,
   * a queue [a, b, c] with batchSize 2 returns [a, b] and leaves [c]. A shorter queue returns what
   * it has, and a queue that is already empty returns an empty list.
   */
  public static List<String> getBatchTablesList(Queue<String> tablesListToCrawlFromJob, int batchSize) {
    checkBatchSize(batchSize);
    String head;
    List<String> batchTables = new ArrayList<String>();
    // The count is tested before poll, so once the batch is full no further name is taken out of
    // the queue and lost; a null head also ends the loop.
    while (batchSize-- > 0 && (head = tablesListToCrawlFromJob.poll()) != null)
      batchTables.add(head);
    return batchTables;
  }

  /**
   * Rejects zero and negative sizes with IWException; since no throws clause is declared, the
   * exception is unchecked.
   */
  private static void checkBatchSize(int batchSize) {
    if (batchSize <= 0)
      throw new IWException("Batch Size should be greater than 0");
  }

  /**
   * List version of the batch helper. It moves up to batchSize tables from the front of the
   * caller's list into the result through the iterator, so the list passed in gets shorter and
   * must allow removal; [t1, t2, t3] with size 2 returns [t1, t2] and leaves [t3].
   */
  public static List<Table> getBatchTablesList(List<Table> tablesListToCrawlFromJob, int batchSize) {
    checkBatchSize(batchSize);
    List<Table> batchTables = new ArrayList<Table>();
    ListIterator<Table> tablesIter = tablesListToCrawlFromJob.listIterator();
    while (batchSize-- > 0 && tablesIter.hasNext()) {
      batchTables.add(tablesIter.next());
      tablesIter.remove();
    }
    return batchTables;
  }

  /**
   * Appends two audit columns to the end of the list: a timestamp with format "yyyy-MM-dd
   * HH:mm:ss", precision 0 and scale 6, and a boolean deleted flag with precision and scale 0. It
   * does not check whether columns with these names are already in the list.
   */
  public static void addAuditColumns(List<Column> columnsList, Table finalTable) {
    Column ziwTargetTimeStamp = new Column();
    ziwTargetTimeStamp.setColumnName("ziw_target_timestamp");
    ziwTargetTimeStamp.setAuditCol(true);
    ziwTargetTimeStamp.setColumnNameAtSource("ziw_target_timestamp");
    ziwTargetTimeStamp.setFormat("yyyy-MM-dd HH:mm:ss");
    ziwTargetTimeStamp.setSourceSqlType(Types.TIMESTAMP);
    ziwTargetTimeStamp.setTargetSqlType(Types.TIMESTAMP);
    ziwTargetTimeStamp.setSourcePrecision(0);
    ziwTargetTimeStamp.setTargetPrecision(String.valueOf(0));
    ziwTargetTimeStamp.setTargetScale("6");
    ziwTargetTimeStamp.setSourceScale(6);

    Column isDeleted = new Column();
    isDeleted.setColumnName("ziw_is_deleted");
    isDeleted.setAuditCol(true);
    isDeleted.setColumnNameAtSource("ziw_is_deleted");
    isDeleted.setSourceSqlType(Types.BOOLEAN);
    isDeleted.setTargetSqlType(Types.BOOLEAN);
    isDeleted.setSourcePrecision(0);
    isDeleted.setTargetPrecision(String.valueOf(0));
    isDeleted.setTargetScale("0");
    isDeleted.setSourceScale(0);

    columnsList.add(ziwTargetTimeStamp);
    columnsList.add(isDeleted);
  }

  /**
   * Returns the table's configuration with every unset field filled in. Values already present are
   * kept, and only null settings, or null or empty engine lists, get defaults. When the table has
   * none, a new inner Configuration tied to finalTable is built and returned, and this method does
   * not set it on the table.
   */
  public static io.milerix.saas.ingestion.pojo.Table.Configuration getDefaultConfiguration(Table finalTable,
      Source source) {
    io.milerix.saas.ingestion.pojo.Table.Configuration conf = finalTable.getConfiguration();
    if (conf == null)
      conf = finalTable.new Configuration();
    final List<String> readSupportedEngines = getDefaultReadSupportedEngines(conf);
    final List<String> writeSupportedEngines = getDefaultWriteSupportedEngines(conf);
    final Boolean archiveEnabled = getDefaultArchiveEnabled(conf);
    final Boolean scd2Table = getDefaultSCD2Table(conf);
    final Boolean generateHistoryView = getDefaultGenerateHistoryView(conf);
    final String syncType = getDefaultSyncType(conf);
    // Storage format is the only default that depends on the source, because it looks at the
    // environment's platform.
    final String storageFormat = getDefaultStorageFormat(conf, source);

    final Boolean excludeLegacyAuditColumn = getDefaultExcludeLegacyAuditColumns(conf);

    conf.setArchiveEnabled(archiveEnabled);
    conf.setScd2Table(scd2Table);
    conf.setGenerateHistoryView(generateHistoryView);
    conf.setSyncType(syncType);
    conf.setStorageFormat(storageFormat);
    conf.setReadSupportedEngines(readSupportedEngines);
    conf.setWriteSupportedEngines(writeSupportedEngines);
    conf.setExcludeLegacyAuditColumns(excludeLegacyAuditColumn);

    return conf;
  }

  private static Boolean getDefaultExcludeLegacyAuditColumns(
      io.milerix.saas.ingestion.pojo.Table.Configuration configuration) {
    // A null setting defaults to true, so legacy audit columns are excluded unless the
    // configuration turns this off.
    Boolean excludeLegacyAuditColumns = configuration.getExcludeLegacyAuditColumns();
    if (excludeLegacyAuditColumns == null) {
      excludeLegacyAuditColumns = true;
    }
    return excludeLegacyAuditColumns;
  }

  public static List<String> getDefaultReadSupportedEngines(
      io.milerix.saas.ingestion.pojo.Table.Configuration configuration) {
    List<String> readSupportedEngines = configuration.getReadSupportedEngines();
    // An empty list is treated like null, so a table always ends up with at least the "SPARK" read
    // engine.
    if (readSupportedEngines == null || readSupportedEngines.isEmpty()) {
      readSupportedEngines = new ArrayList<>();
      readSupportedEngines.add("SPARK");
    }
    return readSupportedEngines;
  }

  public static List<String> getDefaultWriteSupportedEngines(
      io.milerix.saas.ingestion.pojo.Table.Configuration configuration) {
    List<String> writeSupportedEngines = configuration.getWriteSupportedEngines();
    // Same rule as for read engines: null or empty becomes a new list holding only "SPARK".
    if (writeSupportedEngines == null || writeSupportedEngines.isEmpty()) {
      writeSupportedEngines = new ArrayList<>();
      writeSupportedEngines.add("SPARK");
    }
    return writeSupportedEngines;
  }

  public static Boolean getDefaultSCD2Table(io.milerix.saas.ingestion.pojo.Table.Configuration configuration) {
    Boolean scd2Table = configuration.getScd2Table();
    // Unset SCD2 means false.
    if (scd2Table == null)
      scd2Table = false;
    return scd2Table;
  }

  public static Boolean getDefaultArchiveEnabled(io.milerix.saas.ingestion.pojo.Table.Configuration configuration) {
    Boolean archiveEnabled = configuration.getArchiveEnabled();
    // Unset archiving means false.
    if (archiveEnabled == null)
      archiveEnabled = false;
    return archiveEnabled;
  }

  public static Boolean getDefaultGenerateHistoryView(
      io.milerix.saas.ingestion.pojo.Table.Configuration configuration) {
    Boolean generateHistoryView = configuration.getGenerateHistoryView();
    // Unset history view means false.
    if (generateHistoryView == null)
      generateHistoryView = false;
    return generateHistoryView;
  }

  public static String getDefaultSyncType(io.milerix.saas.ingestion.pojo.Table.Configuration configuration) {
    String syncType = configuration.getSyncType();
    // Unset sync type means "full-load"; an empty string is kept as it is.
    if (syncType == null)
      syncType = "full-load";
    return syncType;
  }

  public static String getDefaultStorageFormat(io.milerix.saas.ingestion.pojo.Table.Configuration configuration,
      Source source) {
    String storageFormat = configuration.getStorageFormat();
    // Only a null format falls back to the platform default from the source.
    if (storageFormat == null)
      storageFormat = getDefaultStorageFormat(source);
    return storageFormat;
  }

  public static String getDefaultStorageFormat(Source source) {
    String platform = source.getEnvironment().getPlatform();
    String storageFormat;
    // The constant is compared against the platform string, so a null or any other platform gives
    // "parquet" and only the azure value gives "delta".
    if (Platform.azure.toString().equals(platform))
      storageFormat = "delta";
    else
      storageFormat = "parquet";
    return storageFormat;
  }

  /**
   * Strips every character outside letters, digits and underscore, then appends the position. For
   * example, rename("order-id", 4) returns "orderid4".
   */
  public static String rename(String columnName, int position) {
    Pattern pattern = Pattern.compile("[^a-zA-Z0-9_]");
    Matcher matcher = pattern.matcher(columnName);
    while (matcher.find()) {
      columnName = columnName.replace(Character.toString(columnName.charAt(matcher.start())), "*");
    }
    columnName = columnName.replaceAll("[*]", "");
    return columnName + position;
  }

  /**
   * Same cleaning as the column overload, but with no position appended; "a b.c" becomes "abc".
   */
  public static String rename(String tableName) {
    Pattern pattern = Pattern.compile("[^a-zA-Z0-9_]");
    Matcher matcher = pattern.matcher(tableName);
    while (matcher.find()) {
      tableName = tableName.replace(Character.toString(tableName.charAt(matcher.start())), "*");
    }
    tableName = tableName.replaceAll("[*]", "");
    return tableName;
  }

  /**
   * True when the name contains anything other than ASCII letters, digits or underscore; an empty
   * name gives false.
   */
  public static boolean hasSpecialCharacters(String columnName) {
    Pattern pattern = Pattern.compile("[^A-Za-z0-9_]");
    Matcher matcher = pattern.matcher(columnName);
    return matcher.find();
  }

  /**
   * Example run: the sample contains '-', ':' and '.', so it prints the message and then
   * "Account_Deleted20150902T080000713".
   */
  public static void main(String[] args) {
    String tableName = "Account_Deleted2015-09-02T08:00:00.713";
    if (hasSpecialCharacters(tableName)) {
      System.out.println("has special chars");
      System.out.println(rename(tableName));
    }
  }

  /**
   * Merges a newly read schema into the stored table in place, matching columns by name at source.
   * A column present in both must be equal, or a RuntimeException asks for the table to be
   * reingested. A column only in the new schema is appended to the stored table's columns, and a
   * column only in the stored one is marked deleted.
   */
  public static void unionSchema(Table newSchemaTable, Table currentSchemaTable,
      Boolean checkColSize) {
    Map<String, Column> fromDb = toMap(newSchemaTable.getColumns());
    Map<String, Column> currentCols = toMap(currentSchemaTable.getColumns());

    // Non-source columns are dropped from the map only, so they never count as deleted while the
    // table's own column list keeps them.
    SchemaUtils.removeNonSourceCols(currentCols);
    Set<String> union = new HashSet<>();
    // The union is copied into a separate set because Sets.union is a live view; without the copy,
    // the put below would change the set while it is being iterated.
    Sets.union(fromDb.keySet(), currentCols.keySet()).copyInto(union);

    for (String colAtSource : union) {
      Column newCol = fromDb.get(colAtSource);
      Column currentCol = currentCols.get(colAtSource);
      if (newCol != null && currentCol != null) {
        if (!compareColSchema(checkColSize, newCol, currentCol)) {
          throw new RuntimeException(
              "Column " + currentCol.getColumnNameAtSource() + " is modified. Please reingest table "
                  + currentSchemaTable.getTableNameAtSource());
        }
      } else if (newCol != null && currentCol == null){
        LOG.info("Column " + newCol.getColumnNameAtSource()
            + " has been added in the source table. Adding it to schema");
        currentCols.put(colAtSource, newCol);
        // The column is added both to the working map and to the table's list, because the map is
        // only a lookup built by toMap.
        currentSchemaTable.getColumns().add(newCol);
      }

      if (newCol == null && currentCol != null) {
        LOG.info("Column " + currentCol.getColumnNameAtSource() + " has been deleted from source. Marking it as deleted");
        // The map holds the same Column objects as the table's list, so this flag is set on the
        // stored schema itself.
        currentCols.get(colAtSource).setDeleted(true);
      }
    }
  }

  /**
   * Returns true when the schemas differ, the opposite of compareColSchema's sense. It checks the
   * column count first, then the set of names at source, then each column in name order, and stops
   * at the first difference.
   */
  public static boolean compareSchema(Table newSchemaTable, Table currentSchemaTable, Boolean checkColSize) {
    Map<String, Column> newCols = toMap(newSchemaTable.getColumns());
    Map<String, Column> currentCols = toMap(currentSchemaTable.getColumns());

    SchemaUtils.removeNonSourceCols(currentCols);

    // Compared after non-source columns are removed from the stored side, so audit-type columns do
    // not count as a change.
    if (newCols.size() != currentCols.size()) {
      LOG.info("Number of columns does not match.Schema change detected");
      return true;
    }

    if (!newCols.keySet().equals(currentCols.keySet())) {
      LOG.info("Column names does not match.Schema change detected");
      return true;
    }

    for (String name : newCols.keySet()) {
      Column newCol = newCols.get(name);
      Column currentCol = currentCols.get(name);

      if(! compareColSchema(checkColSize, newCol, currentCol)) {
        return true;
      }
    }

    return false;
  }

  /**
   * Returns true when the two columns match. checkColSize chooses between the full comparison at
   * source and the one that ignores size, and a mismatch is logged before returning false.
   */
  private static boolean compareColSchema(Boolean checkColSize, Column newCol, Column currentCol) {
    if (checkColSize) {
      if (currentCol.equalsAtSource(newCol)) {
        return true;
      }
    } else {
      if (currentCol.equalsAtSourceWithoutSize(newCol)) {
        return true;
      }
    }
    LOG.info("Column objects does not match.Schema change detected");
    return false;
  }

  public static Map<String, Column> toMap(List<Column> columns) {
    // A TreeMap keeps the names at source in sorted order, and a later column with the same name
    // replaces the earlier one. A null name throws NullPointerException, because TreeMap uses
    // natural ordering.
    Map<String, Column> map = new TreeMap<>();
    for (Column column : columns) {
      map.put(column.getColumnNameAtSource(), column);
    }
    return map;
  }

  public static void addDeletedDefaultValue(List<Column> columns) {
    for (Column column : columns) {
      // Sets the deleted flag to false on every column, whatever its current value.
      column.setDeleted(false);
    }
  }

  public static int getModifiedSQLType(int sqlType) {
    // A column whose type is NULL gets VARCHAR; every other code passes through unchanged.
    if (sqlType == Types.NULL) {
      return Types.VARCHAR;
    }
    return sqlType;
  }

  /**
   * Joins the names at source in Arrays.toString form, for example "[id, name]".
   */
  private String getColNames(List<Column> modified) {
    String[] names = new String[modified.size()];
    for (int i = 0; i < names.length; i++) {
      names[i] = modified.get(i).getColumnNameAtSource();
    }
    return Arrays.toString(names);
  }

  /**
   * Builds a non-audit Column from a crawled field. The original name is always kept as the name
   * at source, and the column name is cleaned only when cleanColumnName is set and the name has
   * special characters. Format and precision/scale are copied only for date-time and decimal
   * types. Legacy audit names are flagged and renamed.
   */
  public static Column toColumn(String name,
      io.milerix.saas.ingestion.core.job.ingest.metadata.types.DataType dataType, boolean cleanColumnName,
      Table table, int position, String dataTypeJson, boolean isMetaCrawlSource) {
    LOG.debug("Name :" + name);
    LOG.debug("cleanColumnName :" + cleanColumnName);
    Column col = new Column();
    String columnName = name;
    if (cleanColumnName) {
      if (hasSpecialCharacters(columnName))
        columnName = rename(columnName, position);
      col.setColumnNameAtSource(name);
      col.setColumnName(columnName);
    } else {
      col.setColumnNameAtSource(name);
      col.setColumnName(name);
    }
    col.setSourceSqlType(MetaCrawlUtils.getModifiedSQLType(dataType.getSqlType()));
    col.setTargetSqlType(MetaCrawlUtils.getModifiedSQLType(dataType.getSqlType()));
    // These checks use the raw type code, so format and precision are chosen before any
    // NULL-to-VARCHAR change.
    if (dataType.getSqlType() == Types.TIMESTAMP || dataType.getSqlType() == Types.DATE) {
      col.setFormat(dataType.getFormat());
    } else if (dataType.getSqlType() == Types.DECIMAL) {
      col.setSourcePrecision(dataType.getPrecision());
      col.setTargetPrecision(String.valueOf(dataType.getPrecision()));
      col.setSourceScale(dataType.getScale());
      col.setTargetScale(String.valueOf(dataType.getScale()));
    }

    // Any name starting with "ziw", ignoring case, counts when the source is not a metadata crawl;
    // "ZIW_ROW" becomes "ZIW_ROW___1", and the suffix goes after any cleaning.
    if (name.toLowerCase().startsWith("ziw") && !isMetaCrawlSource) { // Legacy Audit Cols
      col.setLegacyAuditColumn(true);
      col.setColumnName(col.getColumnName() + "___1");
      // Excluded only when the table has a configuration whose flag is explicitly TRUE; a null
      // configuration or a null flag leaves the column included.
      Boolean excludeLegacyAuditColumns = table.getConfiguration() != null && Boolean.TRUE.equals(table.getConfiguration()
          .getExcludeLegacyAuditColumns());
      col.setIsExcludedColumn(excludeLegacyAuditColumns);
    }

    col.setDataTypeJson(dataTypeJson);
    col.setAuditCol(false);
    return col;
  }

  /**
   * Converts a Spark type into the ingestion DataType. Atomic types are matched with sameType, and
   * decimal, struct and array are matched by type name. Struct fields and array elements are
   * converted recursively, and anything else, such as a map, becomes varchar. Timestamps and dates
   * get the fixed formats "yyyy-MM-dd HH:mm:ss" and "yyyy-MM-dd".
   */
  public static io.milerix.saas.ingestion.core.job.ingest.metadata.types.DataType toDataType(DataType dataType) {
    if (dataType.sameType(DataTypes.BinaryType)) {
      return io.milerix.saas.ingestion.core.job.ingest.metadata.types.DataType.getBinary();
    } else if (dataType.sameType(DataTypes.ShortType)) {
      return io.milerix.saas.ingestion.core.job.ingest.metadata.types.DataType.getSmallInt();
    } else if (dataType.sameType(DataTypes.ByteType)) {
      return io.milerix.saas.ingestion.core.job.ingest.metadata.types.DataType.getTinyInt();
    } else if (dataType.sameType(DataTypes.LongType)) {
      return io.milerix.saas.ingestion.core.job.ingest.metadata.types.DataType.getBigInt();
    } else if (dataType.sameType(DataTypes.IntegerType)) {
      return io.milerix.saas.ingestion.core.job.ingest.metadata.types.DataType.getInt();
    } else if (dataType.sameType(DataTypes.FloatType)) {
      return io.milerix.saas.ingestion.core.job.ingest.metadata.types.DataType.getFloat();
    } else if (dataType.sameType(DataTypes.DoubleType)) {
      return io.milerix.saas.ingestion.core.job.ingest.metadata.types.DataType.getDouble();
    } else if (dataType.sameType(DataTypes.BooleanType)) {
      return io.milerix.saas.ingestion.core.job.ingest.metadata.types.DataType.getBool();
    } else if (dataType.sameType(DataTypes.TimestampType)) {
      return io.milerix.saas.ingestion.core.job.ingest.metadata.types.DataType
          .getTimestamp("yyyy-MM-dd HH:mm:ss");
    } else if (dataType.sameType(DataTypes.DateType)) {
      return io.milerix.saas.ingestion.core.job.ingest.metadata.types.DataType.getDate("yyyy-MM-dd");
    } else if (dataType.sameType(DataTypes.StringType)) {
      return io.milerix.saas.ingestion.core.job.ingest.metadata.types.DataType.getVarchar();
    } else if (StringUtils.containsIgnoreCase(dataType.typeName(), "decimal")) {
      // Rebuilding the type from its JSON gives a concrete DecimalType to read precision and scale
      // from; decimal(10,2) becomes getDecimal(10, 2).
      DecimalType dt = (DecimalType) DataType.fromJson(dataType.json());
      return io.milerix.saas.ingestion.core.job.ingest.metadata.types.DataType
          .getDecimal(dt.precision(), dt.scale());
    } else if (StringUtils.containsIgnoreCase(dataType.typeName(), "struct")) {
      StructType dt = (StructType) DataType.fromJson(dataType.json());
      StructField[] structFields = dt.fields();
      return io.milerix.saas.ingestion.core.job.ingest.metadata.types.DataType.getStruct(
          Arrays.stream(structFields).collect(Collectors.toMap(StructField::name, e -> toDataType(e.dataType()))));
    } else if (StringUtils.containsIgnoreCase(dataType.typeName(), "array")) {
      ArrayType dt = (ArrayType) DataType.fromJson(dataType.json());
      return io.milerix.saas.ingestion.core.job.ingest.metadata.types.DataType
          .getArray(toDataType(dt.elementType()));
    }

    // Assuming that all other types map to VARCHAR
    return io.milerix.saas.ingestion.core.job.ingest.metadata.types.DataType.getVarchar();
  }
}
