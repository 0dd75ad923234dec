/*
 * Prepares a Spark DataFrame for a target table and then hands it to a writer chosen by storage
 * format. writeData runs a fixed pipeline: audit columns, derived partition columns, optional
 * de-duplication, masking UDF registration and then masking, and finally the write. Each step
 * reassigns the shared dfToWrite field, so later steps see the columns that earlier steps added.
 * writeStreamingData takes a shorter path with no de-duplication or masking and returns the
 * started query. Most failures are logged and rethrown as IWException.
 */
package io.milerix.saas.ingestion.core.job.utils.datawriter;

import io.milerix.platform.job.dispatcher.core.context.RunTimeContext;
import io.milerix.saas.ingestion.commons.exception.IWException;
import io.milerix.saas.ingestion.core.job.ingest.pojo.CrawlOptions;
import io.milerix.saas.ingestion.core.job.ingest.utils.CrawlUtil;
import io.milerix.saas.ingestion.core.job.utils.DistJobsUtil;
import io.milerix.saas.ingestion.core.utils.CoreHelper;
import io.milerix.saas.ingestion.dao.impl.TableDAOImpl;
import io.milerix.saas.ingestion.pojo.Column;
import io.milerix.saas.ingestion.pojo.Table;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.log4j.Logger;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.sql.api.java.UDF1;
import org.apache.spark.sql.expressions.Window;
import org.apache.spark.sql.expressions.WindowSpec;
import org.apache.spark.sql.functions;
import org.apache.spark.sql.streaming.StreamingQuery;
import org.apache.spark.sql.types.DataType;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.StructField;
import org.apache.spark.sql.types.StructType;
import org.json.simple.JSONObject;

public class DataWriter {

    public static final Logger LOG = Logger.getLogger(DataWriter.class);

    CrawlOptions targetOptions = null;
    SparkSession spark = null;
    /**
     * Working DataFrame, replaced by every preparation step. The three-argument constructor leaves
     * it null, which createTable and registerTransformationFunctions tolerate because neither
     * reads it.
     */
    Dataset<Row> dfToWrite = null;

    RunTimeContext runTimeContext;

    public DataWriter(CrawlOptions targetOptions, SparkSession spark, RunTimeContext runTimeContext, Dataset<Row> dfToWrite) {
        this.runTimeContext = runTimeContext;
        this.targetOptions = targetOptions;
        this.spark = spark;
        this.dfToWrite = dfToWrite;
    }

    public DataWriter(CrawlOptions targetOptions, SparkSession spark, RunTimeContext runTimeContext) {
        this.runTimeContext = runTimeContext;
        this.targetOptions = targetOptions;
        this.spark = spark;
        this.dfToWrite = null;
    }

    /**
     * The Table fetched by the options' table id is used only for its column list, which decides
     * which columns get masked.
     */
    public void writeData() {
        try {
            Table table = new TableDAOImpl().getTable(targetOptions.getTableId());
            
            //Generate Column as per IW requirement
            addAuditColumns(targetOptions.isSCD2Table());
            
            //add derived columns
            addDerivedColumns();

            // De-duplication runs before masking, so natural keys and ordering columns are
            // compared on their original values rather than on masked ones.
            removeDuplicates();

            //add column level transformations if any
            registerTransformationFunctions(table);
            // callUDF resolves functions by the names registered in the previous call, so this
            // must come after registration or the names cannot be resolved.
            applyTransformationFunctions(table);

            AbstractWriter dataWriter = DataWriterFactory.getDataWriter(this.runTimeContext, targetOptions);
            dataWriter.write(this.dfToWrite);

        } catch (Exception e) {
            LOG.error(ExceptionUtils.getStackTrace(e));
            // Anything thrown by the DAO, a preparation step or the writer reaches the caller as
            // an IWException after its stack trace is logged.
            throw new IWException(e);
        }
    }

    /**
     * For each column that CoreHelper marks for masking, loads the masker class by name and builds
     * it through its public no-argument constructor. It then casts the instance to
     * java.util.function.Function and registers it as a one-argument Spark UDF under the column's
     * UDF name. The UDF's Spark return type comes from the return type of the class's own apply
     * method.
     */
    public void registerTransformationFunctions(Table table) {
        try {
            LOG.info("Registering column level transformation functions if any");
            List<Column> columns = table.getColumns();

            for (Column column : columns) {
                LOG.debug("Should register transformation function for column " + column.getColumnName() + " ? " + CoreHelper.shouldApplyDataMasking(column));
                if (CoreHelper.shouldApplyDataMasking(column)) {
                    String dataMaskerClassName = CoreHelper.getDataMaskerClassName(column);
                    Class dataMaskerClass = Class.forName(dataMaskerClassName);
                    Constructor constructor = dataMaskerClass.getConstructor();
                    Function function = (Function) constructor.newInstance();
                    // Skipping synthetic methods skips the bridge apply(Object) that Java
                    // generates for a generic Function. For a Function<String,String>, the method
                    // kept is apply(String), which returns String instead of Object. A class with
                    // no such method fails with IWException.
                    Method obtainedMethod = Arrays.stream(dataMaskerClass.getDeclaredMethods()).filter(method -> {
                        return !method.isSynthetic();
                    }).filter(method -> {
                        if (method.getName().equals("apply")) return true;
                        return false;
                    }).findFirst().orElseThrow(IWException::new);
                    LOG.info("Method Found is " + obtainedMethod.getName());

                    // The intersection cast makes the lambda serializable so Spark can ship it to
                    // executors. The captured masker instance is serialized with it.
                    this.spark.udf().register(CoreHelper.getDataMaskerUDFName(column), (UDF1 & Serializable) columnValue -> {
                        return function.apply(columnValue);
                    }, CoreHelper.getSparkTypeFromJavaType(obtainedMethod.getReturnType()));

                    LOG.info("UDF registered for column " + column.getColumnName());
                }
            }
        } catch (ClassNotFoundException | NoSuchMethodException | InvocationTargetException | IllegalAccessException | InstantiationException | IWException e) {
            LOG.error(ExceptionUtils.getStackTrace(e));
            throw new IWException(e);
        }
    }

    /**
     * Replaces each masked column in place with the output of its registered UDF applied to the
     * column's current value. A masked column name that is absent from the DataFrame makes col()
     * throw, and that error is wrapped in IWException.
     */
    public void applyTransformationFunctions(Table table) {
        try {
            LOG.info("Applying Column level transformation functions if any");
            List<Column> columns = table.getColumns();
            for (Column column : columns) {
                LOG.debug("Should apply transformation function for column " + column.getColumnName() + " ? " + CoreHelper.shouldApplyDataMasking(column));
                if (CoreHelper.shouldApplyDataMasking(column)) {
                    LOG.info("Applying transformation function for column " + column.getColumnName());
                    String dataMaskerUDFName = CoreHelper.getDataMaskerUDFName(column);
                    this.dfToWrite = this.dfToWrite.withColumn(
                            column.getColumnName(), functions.callUDF(dataMaskerUDFName,
                                    this.dfToWrite.col(column.getColumnName())
                            )
                    );
                    LOG.info("Applied Data Masking for column " + column.getColumnName());
                }
            }
        } catch (Exception e) {
            LOG.error(ExceptionUtils.getStackTrace(e));
            throw new IWException(e);
        }
    }

    /**
     * Uses the storageFormat argument rather than the options' format to pick the writer, and
     * never reads dfToWrite. The format-specific queries run only after the table has been
     * created.
     */
    public void createTable(String storageFormat, String schemaName, String tableName, String targetLocation, StructType schema, List<String> partitionColumns, boolean runOptimizeQueries, boolean isHiveCompatibleTable) {
        try {
            AbstractWriter dataWriter = DataWriterFactory.getDataWriter(storageFormat, this.runTimeContext, targetOptions);
            dataWriter.createTable(schemaName, tableName, storageFormat, targetLocation, schema, partitionColumns, isHiveCompatibleTable);

            if (runOptimizeQueries) {
                dataWriter.runStorageFormatSpecificQueries(schemaName, tableName);
            }

        } catch (java.lang.Exception e) {
            e.printStackTrace();
            LOG.error(e.getMessage());
            throw new IWException(e);
        }
    }

    /**
     * Unlike writeData, this skips de-duplication and masking. The replacement of
     * ziw_target_timestamp comes after addAuditColumns has set it to a fixed literal.
     */
    public StreamingQuery writeStreamingData(String checkpointLocation, StreamingMode streamingMode, Long streamingFrequencyNumber, StreamingFrequencyType streamingFrequencyType) {
        try {
            //Generate Column as per IW requirement
            addAuditColumns(targetOptions.isSCD2Table());
            // In a stream current_timestamp() is each micro-batch's own time.
            this.dfToWrite = this.dfToWrite.withColumn("ziw_target_timestamp", functions.current_timestamp());

            //add derived columns
            addDerivedColumns();

            AbstractWriter dataWriter = DataWriterFactory.getDataWriter(this.runTimeContext, targetOptions);
            return dataWriter.writeStreams(this.dfToWrite, checkpointLocation, streamingMode, streamingFrequencyNumber,
                    streamingFrequencyType);
        } catch (Exception e) {
            LOG.error(e);
            throw new IWException(e);
        }

    }

    /**
     * Runs only for non-CDC jobs with the full-load de-dup flag set, and both key lists must then
     * be non-empty. It keeps one row per natural key: the row that sorts first when the dedup
     * columns are ordered descending in list order. For example, with keys [id] and dedup
     * [updated_at], the rows (1, t1) and (1, t2) with t2 later than t1 leave only (1, t2). Spark's
     * descending order puts nulls last, and rows that tie get an arbitrary winner.
     */
    private void removeDuplicates() {
        if ((!this.targetOptions.isCDCJob()) && (this.targetOptions.getShouldRunDeDupOnFullLoad())) {
            List<String> naturalKeyList = targetOptions.getNaturalKeyList();
            List<String> deDupColumnList = targetOptions.getDeDupColumnList();

            if (isEmpty(naturalKeyList) || isEmpty(deDupColumnList)) {
                throw new RuntimeException("Natural key list and dedupe column list should not be empty to run ded-dupe");
            }

            WindowSpec window = Window.partitionBy(naturalKeyList.stream().map(functions::col).toArray(org.apache.spark.sql.Column[]::new))
                    .orderBy(deDupColumnList.stream().map(functions::desc).toArray(org.apache.spark.sql.Column[]::new));

            // The helper column is named row_number, so an input column with that name would be
            // overwritten and then dropped.
            this.dfToWrite = this.dfToWrite.withColumn("row_number", functions.row_number().over(window)).
                    where(functions.col("row_number").equalTo(1)).drop("row_number");
        }
    }

    private boolean isEmpty(List<String> keyList) {
        return keyList == null || keyList.isEmpty();
    }

    private void addDerivedColumns() {
        addDerivedPartitionColumns();
    }

    //adds derived partition columns if they are required for target writing.
    private void addDerivedPartitionColumns() {
        // The partition keys list is iterated directly, and a key without isDerivedPartition
        // counts as false. A derived column is the parent column formatted with the deriveFormat
        // date pattern, so a pattern such as yyyyMM gives a six-character year-month string.
        List<JSONObject> partitionKeys = targetOptions.getPartitionKeys();
        for (JSONObject partitionKey : partitionKeys) {
            Boolean isDerivedPartition = (Boolean) DistJobsUtil.getValueFromJsonObject(partitionKey, "isDerivedPartition", false);
            if (isDerivedPartition) {
                String column = (String) DistJobsUtil.getValueFromJsonObject(partitionKey, "partitionColumn");
                String parentColumn = (String) DistJobsUtil.getValueFromJsonObject(partitionKey, "parentColumn");
                String format = (String) DistJobsUtil.getValueFromJsonObject(partitionKey, "deriveFormat");

                // The parent lookup ignores case, and a missing parent or a type other than
                // timestamp or date stops the write with IWException.
                DataType type = getParentColumnType(parentColumn);

                if (type != null) {
                    if (type.sameType(DataTypes.TimestampType) || type.sameType(DataTypes.DateType)) {
                        this.dfToWrite = this.dfToWrite.withColumn(column, functions.date_format(functions.col(parentColumn), format));
                    } else {
                        throw new IWException("Derive is not supported for datatype " + type.typeName());
                    }
                } else {
                    throw new IWException("Cannot find specified parent column in dataframe");
                }
            }

        }
    }

    /**
     * Returns the type of the first schema field whose name matches ignoring case, or null when no
     * field matches.
     */
    private DataType getParentColumnType(String parentColumn) {
        StructType schema = this.dfToWrite.schema();
        for (StructField field : schema.fields()) {
            if (field.name().equalsIgnoreCase(parentColumn)) {
                return field.dataType();
            }
        }
        return null;
    }

    /**
     * A SCD2 table with a watermark gets five audit columns. Effective time is the watermark cast
     * to timestamp when the watermark is timestamp-based, and the load time otherwise. End time,
     * the active flag and the deleted flag come from CrawlUtil defaults. Any other table gets only
     * the target timestamp, plus ziw_is_deleted when it is absent.
     */
    private void addAuditColumns(boolean isSCD2Table) {
        try {
            // Captured once on the driver and added as a literal, so every row and every audit
            // column in one run carries the same value.
            Timestamp currentTimestamp = CrawlUtil.getCurrentTimestamp();
            Boolean isDeleted = CrawlUtil.getDefaultValueForIsDeleted();
            String waterMarkColumn = targetOptions.getWaterMarkColumn();
            if (isSCD2Table && StringUtils.isNotEmpty(waterMarkColumn)) {
                boolean isTimestampBasedWatermark = DataWriteUtil.isTimeStampBasedWaterMark(dfToWrite.schema().fields(),
                        waterMarkColumn);
                if (isTimestampBasedWatermark) {
                    this.dfToWrite =
                            this.dfToWrite.withColumn("ziw_effective_timestamp",
                                    (functions.col(waterMarkColumn).cast(DataTypes.TimestampType))).
                                    withColumn("ziw_end_timestamp",
                                            functions.lit(CrawlUtil.getEndTimestamp())).
                                    withColumn("ziw_is_active",
                                            functions.lit(CrawlUtil.getDefaultValueForIsActive())).
                                    withColumn("ziw_target_timestamp",
                                            functions.lit(currentTimestamp)).
                                    withColumn("ziw_is_deleted",
                                            functions.lit(isDeleted));
                } else {
                    this.dfToWrite = this.dfToWrite.withColumn("ziw_effective_timestamp",
                            functions.lit(currentTimestamp)).
                            withColumn("ziw_end_timestamp",
                                    functions.lit(CrawlUtil.getEndTimestamp())).
                            withColumn("ziw_is_active",
                                    functions.lit(CrawlUtil.getDefaultValueForIsActive())).
                            withColumn("ziw_target_timestamp",
                                    functions.lit(currentTimestamp)).
                            withColumn("ziw_is_deleted",
                                    functions.lit(isDeleted));
                }
            } else {
                this.dfToWrite = this.dfToWrite.withColumn("ziw_target_timestamp", functions.lit(currentTimestamp));
                // This keeps any ziw_is_deleted values already in the data, whereas the SCD2
                // branch overwrites them with the default.
                addDeleteColumnIfNeeded(isDeleted);

            }
        } catch (Exception e) {
            LOG.error(e);
            throw new IWException(e);
        }
    }

    private void addDeleteColumnIfNeeded(Boolean isDeleted) {
        // The name check is exact and case-sensitive.
        if (!Arrays.asList(this.dfToWrite.columns()).contains("ziw_is_deleted"))
            this.dfToWrite = this.dfToWrite.
                    withColumn("ziw_is_deleted", functions.lit(isDeleted));
    }
}
