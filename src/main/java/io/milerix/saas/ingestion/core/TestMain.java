/*
 * Starts a local Spark session with Hive support and prints the stored metadata of one catalog
 * table. It also holds helpers that read data through the custom iwcsv and iwsfdc sources. Each
 * reader is configured with a schema, a JSON map of per-column date patterns and an error-records
 * path, then either shows the result or writes it as Delta. getSparkSession builds the session
 * that main uses and that the reader helpers take as their argument. getMinMaxValue turns a bound
 * value into the text form used for split bounds.
 */
package io.milerix.saas.ingestion.core;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.milerix.saas.ingestion.commons.utils.IWDateTimeFormatterWrapper;
import io.milerix.saas.ingestion.commons.utils.IWDateTimeFormatters;

import java.util.Date;
import java.util.GregorianCalendar;

import org.apache.spark.SparkConf;
import org.apache.spark.sql.DataFrameReader;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SaveMode;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.sql.catalyst.catalog.CatalogTable;
import org.apache.spark.sql.expressions.Window;
import org.apache.spark.sql.functions;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.Metadata;
import org.apache.spark.sql.types.StructField;
import org.apache.spark.sql.types.StructType;

import scala.collection.immutable.HashMap;

public class TestMain {

    /**
     * Works only on catalog metadata, so no table data is read. The output shows the table
     * properties, schema, location, storage properties, table type and provider.
     */
    public static void main(String[] args) throws Exception {
        SparkSession spark = getSparkSession();
        // The external catalog goes straight to the metastore, without the session catalog's
        // temporary views. getTable throws if the database or the table does not exist.
        CatalogTable table = spark.sharedState()
                .externalCatalog()
                .getTable("nz_test", "netezza_table");
        System.out.println(table.properties());
        System.out.println(table.schema());
        System.out.println(table.location());
        System.out.println(table.storage().properties());
        System.out.println(table.tableType().name());
        // provider() is a Scala Option, and get() throws NoSuchElementException when the catalog
        // records no provider for the table.
        System.out.println(table.provider().get());
        // Exits the JVM directly instead of stopping the session, so lingering non-daemon Spark
        // threads cannot keep the process alive.
        System.exit(0);

    }

    /**
     * Builds or reuses the one process-wide session. getOrCreate hands back an existing session if
     * one is already active, so settings that take effect only at startup would not change it.
     */
    private static SparkSession getSparkSession(){
        SparkConf conf = new SparkConf();
        conf.setAppName("IWX Data Crawl ");

        // These values go into the SparkConf before the builder runs, so the first session created
        // starts with all of them.
        conf.set("spark.sql.orc.enabled", "true");
        // local[*] runs the driver and executors in this JVM, using one worker thread per
        // available core.
        conf.setMaster("local[*]");
        // Lets Spark use its own Parquet reader for Parquet tables defined in the Hive metastore,
        // rather than the Hive SerDe.
        conf.set("spark.sql.hive.convertMetastoreParquet", "true");
        // The recursive-directory flag is set under several key spellings, because different input
        // paths read different names. Together they let partitions under nested subdirectories be
        // found.
        conf.set("spark.mapreduce.input.fileinputformat.input.dir.recursive", "true");
        conf.set("spark.hive.mapred.supports.subdirectories", "true");
        conf.set("spark.mapred.input.dir.recursive", "true");
        // Keys with the spark.hadoop. prefix are copied, minus the prefix, into the Hadoop
        // Configuration used for file input.
        conf.set("spark.hadoop.mapreduce.input.fileinputformat.input.dir.recursive", "true");
        // Parquet is written in the legacy layout that Hive-compatible readers expect, for example
        // decimals as fixed-length byte arrays.
        conf.set("spark.sql.parquet.writeLegacyFormat", "true");

        SparkSession spark = SparkSession.builder()
                .config(conf)
                .enableHiveSupport()
                .getOrCreate();
        return spark;
    }

    /**
     * Turns a split-bound value into text. Null gives null, a GregorianCalendar gives a
     * millisecond timestamp, a Date gives only the day, and a Number gives its toString. Any other
     * type throws a RuntimeException naming that class.
     */
    public static String getMinMaxValue(Object upperBoundObjectValue){
        // Stays empty when formatting throws IllegalArgumentException: the message is printed and
        // "" is returned instead of a failure.
        String upperBoundValue = "";
        if(upperBoundObjectValue != null) {
            // The calendar is checked first, and it is not a Date, so it never reaches the
            // date-only branch.
            if (upperBoundObjectValue instanceof GregorianCalendar) {
                IWDateTimeFormatterWrapper format = new IWDateTimeFormatterWrapper("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                try {
                    // The pattern puts 'Z' in quotes, so the letter Z is written as a literal and
                    // is not a computed offset.
                    upperBoundValue = format.format(((GregorianCalendar) upperBoundObjectValue).getTime());
                }catch (IllegalArgumentException e){
                    System.out.println(e.getMessage());
                }
            }
            else if (upperBoundObjectValue instanceof Date) {
                // Every Date subclass lands here, java.sql.Timestamp included, so only yyyy-MM-dd
                // is kept and the time of day is lost.
                IWDateTimeFormatterWrapper format = new IWDateTimeFormatterWrapper("yyyy-MM-dd");
                try {
                    upperBoundValue = format.format(((Date) upperBoundObjectValue));
                }catch (IllegalArgumentException e){
                    System.out.println(e.getMessage());
                }

            }
            else if (upperBoundObjectValue instanceof Number) {
                // Uses the number's own text, so Integer 42 becomes "42" and BigDecimal 1.50
                // becomes "1.50", with the scale kept.
                upperBoundValue = upperBoundObjectValue.toString();
            }else {
                // The exception message uses the simple class name, so a String bound gives
                // "String is not supported as split by type".
                throw new RuntimeException(upperBoundObjectValue.getClass().getSimpleName() + " is not supported as split by type");
            }
        }else {
            // A null input gives a null result, not the empty string, so callers can tell a
            // missing bound from a failed format.
            upperBoundValue = null;
        }

        return upperBoundValue;
    }

    /**
     * Reads one CSV file through the iwcsv source with a typed schema and per-column date
     * patterns. It then keeps a single row per (col1, col2) key and prints it.
     */
    private static void getCSVData(SparkSession spark) throws JsonProcessingException {
        String files[] = {"/Users/demo/InputFiles/csv/table2/file3.csv",
                "/Users/demo/InputFiles/csv/table2/file2.csv",
                "/Users/demo/InputFiles/csv/table2/file6.csv",
                "/Users/demo/InputFiles/csv/table2/file7.csv"};
        // Each field is nullable and carries empty metadata, built from a Scala immutable map as
        // the Metadata constructor expects.
        StructField fld1 = new StructField("col1", DataTypes.StringType, true, new Metadata(new HashMap<String, Object>()));
        StructField fld2 = new StructField("col2", DataTypes.StringType, true, new Metadata(new HashMap<String, Object>()));
        StructField fld3 = new StructField("col3", DataTypes.DateType, true, new Metadata(new HashMap<String, Object>()));
        StructField fld4 = new StructField("col4", DataTypes.DateType, true, new Metadata(new HashMap<String, Object>()));
        StructField fld5 = new StructField("col5", DataTypes.TimestampType, true, new Metadata(new HashMap<String, Object>()));
        // Jackson turns the column-to-pattern map into a JSON object string, because reader
        // options accept only scalar values.
        ObjectMapper objectMapper = new ObjectMapper();

        StructField fields[] = {fld1, fld2, fld3, fld4, fld5};
        StructType schema = new StructType(fields);
        java.util.Map<String, String> formats = new java.util.HashMap<>();
        formats.put("col3", "dd/MM/yyyy");
        formats.put("col4", "dd-MM-yyyy");
        // In this pattern, hh is the 1–12 clock hour, so 13:00 fits only with HH.
        formats.put("col5", "yyyy-MM-dd hh:mm:ss");
        // The schema is passed as a DDL string option rather than through schema(), so the iwcsv
        // source reads and applies it itself. Options such as headerCount and dateTimeFormatter
        // are read by that source.
        Dataset<Row> data = spark.read()
                .option("header", true)
                .option("delimiter", ",")
                .format("iwcsv")
                .option("dateFormats", objectMapper.writeValueAsString(formats))
                .option("schema", schema.toDDL())
                .option("headerCount", "2")
                .option("multiline", false)
                .option("dateTimeFormatter", IWDateTimeFormatters.SIMPLE.name())
                .option("errorRecordsPath", "/Users/demo/output_test/test/error/jobid=1124")
                .load("/Users/demo/InputFiles/csv/table2/dup.csv");
        // Keeps, for each (col1, col2) pair, the row that is newest on col4 and then col5.
        data = data.withColumn("rn", functions.row_number().over(Window.partitionBy("col1", "col2")
                .orderBy(functions.desc("col4"), functions.desc("col5")))).filter("rn = 1").drop("rn");
        // show runs the read and the window step, then prints the first 20 rows with long values
        // cut short. In the window order, desc places nulls last, so a row with a null col4 is
        // kept only when every row of its key has a null col4. When two rows tie on both col4 and
        // col5, either one may be the one kept.
        data.show();

    }

    /**
     * Reads Contact records through the iwsfdc source in non-bulk mode with an explicit schema. It
     * requests split loading between two timestamp bounds, then prints a sample.
     */
    private static void getDataFromSFDCRest(SparkSession spark) throws JsonProcessingException {

        // Backticks quote each name, so the double underscores and mixed case pass through the DDL
        // parser unchanged.
        String ddl = "`Id` STRING,\n" +
                "`IsDeleted` BOOLEAN,\n" +
                "`MasterRecordId` STRING,\n" +
                "`AccountId` STRING,\n" +
                "`LastName` STRING,\n" +
                "`FirstName` STRING,\n" +
                "`Salutation` STRING,\n" +
                "`MiddleName` STRING,\n" +
                "`Suffix` STRING,\n" +
                "`Name` STRING,\n" +
                "`MailingStreet` STRING,\n" +
                "`MailingCity` STRING,\n" +
                "`MailingState` STRING,\n" +
                "`MailingPostalCode` STRING,\n" +
                "`MailingCountry` STRING,\n" +
                "`MailingStateCode` STRING,\n" +
                "`MailingCountryCode` STRING,\n" +
                "`MailingLatitude` DOUBLE,\n" +
                "`MailingLongitude` DOUBLE,\n" +
                "`MailingGeocodeAccuracy` STRING,\n" +
                "`Phone` STRING,\n" +
                "`Fax` STRING,\n" +
                "`MobilePhone` STRING,\n" +
                "`ReportsToId` STRING,\n" +
                "`Email` STRING,\n" +
                "`Title` STRING,\n" +
                "`Department` STRING,\n" +
                "`LeadSource` STRING,\n" +
                "`CurrencyIsoCode` STRING,\n" +
                "`OwnerId` STRING,\n" +
                "`HasOptedOutOfEmail` BOOLEAN,\n" +
                "`CreatedDate` TIMESTAMP,\n" +
                "`CreatedById` STRING,\n" +
                "`LastModifiedDate` TIMESTAMP,\n" +
                "`LastModifiedById` STRING,\n" +
                "`SystemModstamp` TIMESTAMP,\n" +
                "`LastActivityDate` DATE,\n" +
                "`LastCURequestDate` TIMESTAMP,\n" +
                "`LastCUUpdateDate` TIMESTAMP,\n" +
                "`LastViewedDate` TIMESTAMP,\n" +
                "`LastReferencedDate` TIMESTAMP,\n" +
                "`EmailBouncedReason` STRING,\n" +
                "`EmailBouncedDate` TIMESTAMP,\n" +
                "`IsEmailBounced` BOOLEAN,\n" +
                "`PhotoUrl` STRING,\n" +
                "`Jigsaw` STRING,\n" +
                "`JigsawContactId` STRING,\n" +
                "`IndividualId` STRING,\n" +
                "`zisf__ZoomInfo_Email__c` STRING,\n" +
                "`zisf__ZoomInfo_Phone__c` STRING,\n" +
                "`zisf__zoom_id__c` STRING,\n" +
                "`zisf__zoom_lastupdated__c` TIMESTAMP,\n" +
                "`rkpi2__DeletedFromRainKing__c` BOOLEAN,\n" +
                "`rkpi2__rkContactId__c` DOUBLE,\n" +
                "`rkpi2__rk_DefaultVisibility__c` STRING,\n" +
                "`rkpi2__rk_RetrievalFlag__c` STRING,\n" +
                "`Notes__c` STRING,\n" +
                "`LinkedIn__c` STRING,\n" +
                "`LID__LinkedIn_Company_Id__c` STRING,\n" +
                "`LID__LinkedIn_Member_Token__c` STRING,\n" +
                "`Marketing_Opt_Out__c` BOOLEAN,\n" +
                "`Original_Lead_Source__c` STRING,\n" +
                "`Most_Recent_Lead_Source__c` STRING,\n" +
                "`Lead_Engagement__c` STRING,\n" +
                "`DSCORGPKG__Company_HQ_Address__c` STRING,\n" +
                "`DSCORGPKG__Company_HQ_City__c` STRING,\n" +
                "`DSCORGPKG__Company_HQ_Country_Code__c` STRING,\n" +
                "`DSCORGPKG__Company_HQ_Country_Full_Name__c` STRING,\n" +
                "`DSCORGPKG__Company_HQ_Postal_Code__c` STRING,\n" +
                "`DSCORGPKG__Company_HQ_State_Full_Name__c` STRING,\n" +
                "`DSCORGPKG__Company_HQ_State__c` STRING,\n" +
                "`DSCORGPKG__Conflict__c` STRING,\n" +
                "`DSCORGPKG__DeletedFromDiscoverOrg__c` STRING,\n" +
                "`DSCORGPKG__DiscoverOrg_Company_ID__c` STRING,\n" +
                "`DSCORGPKG__DiscoverOrg_Created_On__c` TIMESTAMP,\n" +
                "`DSCORGPKG__DiscoverOrg_First_Update__c` TIMESTAMP,\n" +
                "`DSCORGPKG__DiscoverOrg_FullCountryName__c` STRING,\n" +
                "`DSCORGPKG__DiscoverOrg_ID__c` STRING,\n" +
                "`DSCORGPKG__DiscoverOrg_LastUpdate__c` TIMESTAMP,\n" +
                "`DSCORGPKG__DiscoverOrg_State_Full_Name__c` STRING,\n" +
                "`DSCORGPKG__DiscoverOrg_Technologies__c` STRING,\n" +
                "`DSCORGPKG__Email_Invalid__c` BOOLEAN,\n" +
                "`DSCORGPKG__Exclude_Update__c` BOOLEAN,\n" +
                "`DSCORGPKG__External_DiscoverOrg_Id__c` STRING,\n" +
                "`DSCORGPKG__ITOrgChart__c` STRING,\n" +
                "`DSCORGPKG__Job_Function__c` STRING,\n" +
                "`DSCORGPKG__LinkedIn_URL__c` STRING,\n" +
                "`DSCORGPKG__Locked_By_User__c` STRING,\n" +
                "`DSCORGPKG__Management_Level__c` STRING,\n" +
                "`DSCORGPKG__MiddleName__c` STRING,\n" +
                "`DSCORGPKG__NickName__c` STRING,\n" +
                "`DSCORGPKG__REMOVELinkedinURL__c` STRING,\n" +
                "`DSCORGPKG__ReportsTo__c` STRING,\n" +
                "`DSCORGPKG__Twitter_URL__c` STRING,\n" +
                "`DSCORGPKG__department__c` STRING,\n" +
                "`DSCORGPKG__title_Custom__c` STRING,\n" +
                "`HQ_Phone__c` STRING,\n" +
                "`Behavior_Score__c` DOUBLE,\n" +
                "`Original_MQL_Date__c` DATE,\n" +
                "`Latest_MQL_Date__c` DATE,\n" +
                "`Marketing_Notes__c` STRING,\n" +
                "`zisf__Person_Has_Moved__c` STRING,\n" +
                "`zisf__ZoomInfo_Complete_Status__c` STRING,\n" +
                "`zisf__ZoomInfo_Last_Clean_Run__c` TIMESTAMP,\n" +
                "`zisf__Zoom_Clean_Status__c` STRING,\n" +
                "`Latest_Response_Date__c` DATE,\n" +
                "`Latest_Response__c` STRING,\n" +
                "`KimbleOne__HasOptedOutBilling__c` BOOLEAN,\n" +
                "`CustomName__c` STRING,\n" +
                "`CustomEmail__c` STRING,\n" +
                "`CustomDate__c` DATE";
        // fromDDL throws a parse exception if any line of the DDL is malformed.
        StructType schema = StructType.fromDDL(ddl);
        ObjectMapper objectMapper = new ObjectMapper();

        // The keys name TIMESTAMP or DATE columns of the schema. Date columns use yyyy-MM-dd and
        // timestamps use a pattern ending in .SSSZ.
        java.util.Map<String, String> formats = new java.util.HashMap<>();
        // Here Z is unquoted, so it matches a numeric offset such as +0000.
        formats.put("CreatedDate", "yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        formats.put("CustomDate__c", "yyyy-MM-dd");
        formats.put("DSCORGPKG__DiscoverOrg_Created_On__c", "yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        formats.put("DSCORGPKG__DiscoverOrg_First_Update__c", "yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        formats.put("DSCORGPKG__DiscoverOrg_LastUpdate__c", "yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        formats.put("EmailBouncedDate", "yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        formats.put("LastActivityDate", "yyyy-MM-dd");
        formats.put("LastCURequestDate", "yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        formats.put("LastCUUpdateDate", "yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        formats.put("LastModifiedDate", "yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        formats.put("LastReferencedDate", "yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        formats.put("LastViewedDate", "yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        formats.put("Latest_MQL_Date__c", "yyyy-MM-dd");
        formats.put("Latest_Response_Date__c", "yyyy-MM-dd");
        formats.put("Original_MQL_Date__c", "yyyy-MM-dd");
        formats.put("SystemModstamp", "yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        formats.put("zisf__ZoomInfo_Last_Clean_Run__c", "yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        formats.put("zisf__zoom_lastupdated__c", "yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        formats.put("ziw_target_timestamp", "yyyy-MM-dd HH:mm:ss");

        // Options with long or boolean values are stored as their string forms, for example 2000L
        // as "2000" and true as "true". The bounds have the same yyyy-MM-dd'T'HH:mm:ss.SSS'Z'
        // shape that getMinMaxValue gives for a GregorianCalendar. The date formats are passed as
        // a JSON string because reader options are scalar.
        DataFrameReader reader = spark.read().format("iwsfdc")
                .option("username", "demo.user@company.example")
                .option("password", "<PASSWORD>")
                .option("login", "https://test.salesforce.com")
                .option("soql", "SELECT Id,IsDeleted,MasterRecordId,AccountId,LastName,FirstName,Salutation,MiddleName,Suffix,Name,MailingStreet,MailingCity,MailingState,MailingPostalCode,MailingCountry,MailingStateCode,MailingCountryCode,MailingLatitude,MailingLongitude,MailingGeocodeAccuracy,Phone,Fax,MobilePhone,ReportsToId,Email,Title,Department,LeadSource,CurrencyIsoCode,OwnerId,HasOptedOutOfEmail,CreatedDate,CreatedById,LastModifiedDate,LastModifiedById,SystemModstamp,LastActivityDate,LastCURequestDate,LastCUUpdateDate,LastViewedDate,LastReferencedDate,EmailBouncedReason,EmailBouncedDate,IsEmailBounced,PhotoUrl,Jigsaw,JigsawContactId,IndividualId,zisf__ZoomInfo_Email__c,zisf__ZoomInfo_Phone__c,zisf__zoom_id__c,zisf__zoom_lastupdated__c,rkpi2__DeletedFromRainKing__c,rkpi2__rkContactId__c,rkpi2__rk_DefaultVisibility__c,rkpi2__rk_RetrievalFlag__c,Notes__c,LinkedIn__c,LID__LinkedIn_Company_Id__c,LID__LinkedIn_Member_Token__c,Marketing_Opt_Out__c,Original_Lead_Source__c,Most_Recent_Lead_Source__c,Lead_Engagement__c,DSCORGPKG__Company_HQ_Address__c,DSCORGPKG__Company_HQ_City__c,DSCORGPKG__Company_HQ_Country_Code__c,DSCORGPKG__Company_HQ_Country_Full_Name__c,DSCORGPKG__Company_HQ_Postal_Code__c,DSCORGPKG__Company_HQ_State_Full_Name__c,DSCORGPKG__Company_HQ_State__c,DSCORGPKG__Conflict__c,DSCORGPKG__DeletedFromDiscoverOrg__c,DSCORGPKG__DiscoverOrg_Company_ID__c,DSCORGPKG__DiscoverOrg_Created_On__c,DSCORGPKG__DiscoverOrg_First_Update__c,DSCORGPKG__DiscoverOrg_FullCountryName__c,DSCORGPKG__DiscoverOrg_ID__c,DSCORGPKG__DiscoverOrg_LastUpdate__c,DSCORGPKG__DiscoverOrg_State_Full_Name__c,DSCORGPKG__DiscoverOrg_Technologies__c,DSCORGPKG__Email_Invalid__c,DSCORGPKG__Exclude_Update__c,DSCORGPKG__External_DiscoverOrg_Id__c,DSCORGPKG__ITOrgChart__c,DSCORGPKG__Job_Function__c,DSCORGPKG__LinkedIn_URL__c,DSCORGPKG__Locked_By_User__c,DSCORGPKG__Management_Level__c,DSCORGPKG__MiddleName__c,DSCORGPKG__NickName__c,DSCORGPKG__REMOVELinkedinURL__c,DSCORGPKG__ReportsTo__c,DSCORGPKG__Twitter_URL__c,DSCORGPKG__department__c,DSCORGPKG__title_Custom__c,HQ_Phone__c,Behavior_Score__c,Original_MQL_Date__c,Latest_MQL_Date__c,Marketing_Notes__c,zisf__Person_Has_Moved__c,zisf__ZoomInfo_Complete_Status__c,zisf__ZoomInfo_Last_Clean_Run__c,zisf__Zoom_Clean_Status__c,Latest_Response_Date__c,Latest_Response__c,KimbleOne__HasOptedOutBilling__c,CustomName__c,CustomEmail__c,CustomDate__c FROM Contact where SystemModstamp <= 2020-06-02T05:02:39.000Z")
                .option("sfobject", "contact")
                .option("version", "43.0")
                .option("bulk", "false")
                .option("restStagePath", "/Users/demo/output_test/contacts/temp")
                .option("restCacheCount", 500000L)
                .option("pageSize", 2000L)
                .option("splitData", true)
                .option("lowerBound", "2020-08-15T23:58:45.000Z")
                .option("upperBound", "2020-08-16T05:02:39.000Z")
                .option("numberOfSplits", 10L)
                .option("dateFormats", objectMapper.writeValueAsString(formats))
                .schema(schema)
                .option("errorRecordsPath", "/Users/demo/output_test/contacts/error/jobid=1");
        // Gives a Dataset shaped by the given schema. With schema() supplied, Spark does not infer
        // the shape from the source.
        Dataset<Row> load = reader.load();


        // show is the action that runs a job and fetches the first 20 rows.
        load.show();

    }

    /**
     * Reads only the Id column of Contact through the iwsfdc source in bulk mode. It writes the
     * result as a Delta table, with no display.
     */
    private static void getDataFromSFDCBulk(SparkSession spark) {
        StructField idField = new StructField("Id", DataTypes.StringType, true, new Metadata(new HashMap<String, Object>()));

        StructField fields[] = {idField};
        StructType schema = new StructType(fields);
        // The order of the builder calls does not matter, because format, schema and options are
        // all gathered before load uses them.
        Dataset<Row> load = spark.read()
                .option("username", "demo.user@company.example")
                .option("password", "<PASSWORD>")
                .option("login", "https://test.salesforce.com")
                .option("soql", "select id from contact limit 2000")
                .option("sfobject", "contact")
                .option("bulk", "true")
                .schema(schema)
                .format("iwsfdc")
                .option("errorRecordsPath", "/Users/demo/output_test/contacts/error/jobid=1")
                .load();
        // Overwrite replaces the Delta table at this path in one commit. It needs the Delta Lake
        // data source on the classpath, and the read itself runs as part of this write.
        load.write().mode(SaveMode.Overwrite).format("delta").save("/Users/demo/output_test/contacts/merged");
    }

}
