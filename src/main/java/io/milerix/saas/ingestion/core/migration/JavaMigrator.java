/*
 * Standalone migration of metadata documents in MongoDB. main opens the connection through a
 * retrying runner and then runs four steps in order. It rewrites base paths of structured and
 * parquet sources, changes table storage formats from read to delta and from write to avro, and
 * rewrites generic JDBC file paths. Finally it logs the collected errors. The steps share static
 * collection handles, counters and a buffer of pending source writes, so they run on one thread
 * after the connection task has set the handles. Source errors are gathered in errorMessages for
 * the summary, while a table update failure is only logged.
 */
package io.milerix.saas.ingestion.core.migration;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.ConnectionString;
import com.mongodb.MongoBulkWriteException;
import com.mongodb.MongoClientSettings;
import com.mongodb.bulk.BulkWriteError;
import com.mongodb.bulk.BulkWriteResult;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.BulkWriteOptions;
import com.mongodb.client.model.Projections;
import com.mongodb.client.model.UpdateOneModel;
import com.mongodb.client.model.WriteModel;
import com.mongodb.client.result.UpdateResult;

import io.milerix.platform.common.encryption.EncryptionUtil;
import io.milerix.saas.ingestion.commons.services.config.ConfigServiceFactory;
import io.milerix.saas.ingestion.commons.services.config.ConfigType;
import io.milerix.saas.ingestion.core.job.utils.retryTaskRunner.RetryableTask;
import io.milerix.saas.ingestion.core.job.utils.retryTaskRunner.RetryingTaskRunner;
import io.milerix.saas.ingestion.core.utils.CoreHelper;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.bson.Document;
import org.bson.types.ObjectId;

public class JavaMigrator {

	public static final Logger LOG = Logger.getLogger(JavaMigrator.class);

	private static LinkedList<String> errorMessages = null;
	private static RetryingTaskRunner runner = new RetryingTaskRunner(3, 2);
	private static final String DATABASE = "milerix-new";
	private final static String TABLES_COLLECTION_KEY = "tables";
	private final static String SOURCES_COLLECTION_KEY = "sources";
	private final static String GENERIC_JDBC_SOURCETYPES_COLLECTION_KEY = "generic_jdbc_sourcetypes";
	private final static String SOURCES_BASE_PATH_KEY = "source_base_path";
	private final static String SOURCES_BASE_PATH_RELATIVE_KEY = "source_base_path_relative";
	private static MongoDatabase mongoDatabase = null;
	/**
	 * sourceIDs runs parallel to writes: each update model added to writes is followed by its
	 * source id, so a bulk error index maps back to a source, and both lists are cleared together.
	 */
	static List<String> sourceIDs = new ArrayList<>();
	static List<WriteModel<Document>> writes = new ArrayList<>();
	static MongoCollection<Document> mongoSourceCollection = null;
	static MongoCollection<Document> mongoTablesCollection = null;
	static MongoCollection<Document> mongoGenericJDBCSourceTypesCollection = null;
	/**
	 * The buffer is flushed once it holds 500 models; a source can add two models, so a batch can
	 * reach 501 (499 plus 2).
	 */
	static int batchSize = 500;
	static int sourceModifiedCount = 0;
	static int tableModifiedCount = 0;
	static MongoClient mongoClient = null;

	public static void main(String[] args) {
		try {
			errorMessages = new LinkedList<>();
			// Only the connection setup is retried; the migration steps below run once.
			runner.runWithRetries(
					new RetryableTask() {
						@Override
						public Object run() {
							ConnectionString uri = new ConnectionString(getMongoURI());
							MongoClientSettings clientSettings = MongoClientSettings.builder()
									.codecRegistry(MongoClientSettings.getDefaultCodecRegistry())
									.applyConnectionString(uri)
									.build();

							mongoClient = MongoClients.create(clientSettings);
							if (mongoClient != null) {
								mongoDatabase = mongoClient.getDatabase(DATABASE);
								mongoSourceCollection = mongoDatabase.getCollection(SOURCES_COLLECTION_KEY);
								mongoTablesCollection = mongoDatabase.getCollection(TABLES_COLLECTION_KEY);
								mongoGenericJDBCSourceTypesCollection = mongoDatabase.getCollection(GENERIC_JDBC_SOURCETYPES_COLLECTION_KEY);
							}

							return null;
						}
					}
			);
			migrateSourceBasePath();
			LOG.info("Modified count for sources collection: "+ sourceModifiedCount);
			migrateTableStorageFormat("read","delta");
			migrateTableStorageFormat("write", "avro");
			LOG.info("Modified count for tables collection: "+ tableModifiedCount);
			migrateGenericJDBCSourceTypesFilePath();
			printSummary();
		} catch (Exception e) {
			e.printStackTrace();
			LOG.error(e.getMessage());
			errorMessages.add(e.getMessage());
			printSummary();
		} finally {
			// Closing in finally releases the client whether the steps succeed or fail.
			if (mongoClient != null) {
				mongoClient.close();
			}
		}
	}

	private static void migrateGenericJDBCSourceTypesFilePath() {
		FindIterable<Document> findIterable = mongoGenericJDBCSourceTypesCollection.find()
				.projection(Projections.include("_id","fileDetails"));

		// This step catches nothing, so one malformed document ends it and the exception reaches
		// main's handler.
		MongoCursor<Document> cursor = findIterable.iterator();
		while (cursor.hasNext()) {
			final Document document = cursor.next();
			String id = ((ObjectId) document.get("_id")).toHexString();
			ArrayList fileDetails = (ArrayList) document.get("fileDetails");
			ArrayList updatedFileDetails = new ArrayList();
 			for(Object fileDetail : fileDetails) {
				Document fileDetailDbObject = (Document) fileDetail;
				String filePath = fileDetailDbObject.get("filePath").toString();
				// Every occurrence is replaced; for example, /opt/lib/ingestion/x.jar becomes
				// /opt/lib/generic_jdbc/x.jar, and a path without the substring is written back
				// unchanged.
				String updatedFilePath = filePath.replace("/lib/ingestion", "/lib/generic_jdbc");
				fileDetailDbObject.put("filePath", updatedFilePath);
				updatedFileDetails.add(fileDetailDbObject);
			}

			BasicDBObject searchQuery = new BasicDBObject();
			searchQuery.put("_id", new ObjectId(id));
			BasicDBObject updateObject = new BasicDBObject();
			updateObject.put("fileDetails", updatedFileDetails);
			BasicDBObject updateQuery = new BasicDBObject();
			updateQuery.put("$set", updateObject);
			// Each document gets its own updateOne, and the whole fileDetails array is replaced by
			// $set rather than patched entry by entry.
			mongoGenericJDBCSourceTypesCollection.updateOne(searchQuery, updateQuery);
		}
	}

	private static void migrateSourceBasePath() {
		// query = {$or:[{"sourceSubtype":"structured"}, {"sourceSubtype":"parquet"}]}
		BasicDBObject structuredSource = new BasicDBObject("sourceSubtype", "structured");
		BasicDBObject parquetSource = new BasicDBObject("sourceSubtype", "parquet");

		BasicDBList orList = new BasicDBList();
		orList.add(structuredSource);
		orList.add(parquetSource);
		BasicDBObject searchQuery = new BasicDBObject("$or", orList);

		FindIterable<Document> findIterable = mongoSourceCollection.find(searchQuery)
		.projection(Projections.include("_id", "sourceSubtype", "connection", SOURCES_BASE_PATH_KEY, "cloud_settings", SOURCES_BASE_PATH_RELATIVE_KEY));

		MongoCursor<Document> cursor = findIterable.iterator();
		try {
			while (cursor.hasNext()) {
				final Document sourceObject = cursor.next();
				getUpdatedSourceBasePath(sourceObject);
				if (writes.size() >= batchSize) {
					bulkWriteToSource();
				}
			}
			// Flushes the remainder that stayed under the batch threshold.
			if (writes.size() > 0) {
				bulkWriteToSource();
			}
		} catch (Exception e) {
			e.printStackTrace();
			LOG.error(e.getMessage());
			errorMessages.add(e.getMessage());
		}

	}

	private static void bulkWriteToSource() throws Exception {
		try {
			// With ordered set to false, the server tries every model even after one fails, so the
			// error list can hold several indexes.
			BulkWriteResult bulkWriteResult = mongoSourceCollection.bulkWrite(writes, new BulkWriteOptions().ordered(false));
			sourceModifiedCount = sourceModifiedCount + bulkWriteResult.getModifiedCount();
			writes.clear();
			sourceIDs.clear();
		} catch (MongoBulkWriteException e) {
			// Updates that succeeded in a failed batch are still added to the count.
			sourceModifiedCount = sourceModifiedCount + e.getWriteResult().getModifiedCount();
			List<BulkWriteError> bulkWriteErrors = e.getWriteErrors();
			for (BulkWriteError bulkWriteError : bulkWriteErrors) {
				int failedIndex = bulkWriteError.getIndex();
				// The error index is a position in writes, and it matches sourceIDs because both
				// lists are filled in pairs.
				String failedSourceId = sourceIDs.get(failedIndex);
				LOG.warn("Migration failed for source "+ failedSourceId);
				errorMessages.add("Migration failed for source "+ failedSourceId +
						" due to " + bulkWriteError);
			}
			writes.clear();
			sourceIDs.clear();
		}
	}

	/**
	 * Queues updates instead of returning a value. For sftp or dbfs sources without a relative
	 * path, it moves the base path into the relative field and blanks the base path; for example,
	 * base /data/in with a null relative path becomes base "" with relative /data/in. For cloud
	 * sources whose base path contains the relative path, it replaces the base path with the
	 * storage scheme prefix.
	 */
	private static void getUpdatedSourceBasePath(Document sourceObject) {
		try {
			String id = ((ObjectId) sourceObject.get("_id")).toHexString();
			Document connection = (Document) sourceObject.get("connection");
			String host_type = (String) connection.get("host_type");
			Document cloud_settings = (Document) sourceObject.get("cloud_settings");
			String source_base_path = (String) sourceObject.get(SOURCES_BASE_PATH_KEY);
			String source_base_path_relative = (String) sourceObject.get(SOURCES_BASE_PATH_RELATIVE_KEY);
			String updated_source_base_path_relative = null;
			String updated_source_base_path = source_base_path;
			// A null host_type throws NullPointerException in the switch; the catch below records
			// it against this source.
			switch (host_type) {
				case "sftp":
				case "dbfs":
					// Only sources without a relative path change, so a second run does not move
					// the already blanked base path.
					if (source_base_path_relative == null) {
						updated_source_base_path_relative = source_base_path;
						updated_source_base_path = "";
						// Two separate models are queued for one source, each with its own
						// sourceIDs entry, so both fields can fail or succeed independently.
						writes.add(new UpdateOneModel<>(new Document("_id", new ObjectId(id)),
								new Document("$set", new Document(SOURCES_BASE_PATH_KEY,
										updated_source_base_path))));
						sourceIDs.add(id);
						writes.add(new UpdateOneModel<>(new Document("_id", new ObjectId(id)),
								new Document("$set", new Document(SOURCES_BASE_PATH_RELATIVE_KEY,
										updated_source_base_path_relative))));
						sourceIDs.add(id);
					}
					break;
				case "cloud":
					// A null relative path makes contains throw, which is recorded as an error for
					// this source.
					if (source_base_path.contains(source_base_path_relative)) {
						String cloud_type = (String) cloud_settings.get("cloud_type");
						switch (cloud_type) {
							case "s3":
								updated_source_base_path = "s3a://";
								break;
							case "wasb":
								String container_name = (String) cloud_settings.get("container");
								String account_name = (String) cloud_settings.get("account_name");
								boolean support_gov_cloud = CoreHelper.getSupportGovCloud((Boolean) cloud_settings.get("support_gov_cloud"));
								String wasb_extension = support_gov_cloud ? "blob.core.usgovcloudapi.net" : "blob.core.windows.net";
								updated_source_base_path =
										String.format("wasbs://%s@%s.%s/", container_name, account_name, wasb_extension);
								break;
							// For other cloud types the base path is set to its current value,
							// which MongoDB does not count as modified.
							default:
								break;
						}
						writes.add(new UpdateOneModel<>(new Document("_id", new ObjectId(id)),
								new Document("$set", new Document(SOURCES_BASE_PATH_KEY, updated_source_base_path))));
								sourceIDs.add(id);
							}
							break;
						default:
							break;
			}
		} catch (Exception e) {
			LOG.warn("Error while migrating source id "+ sourceObject.get("_id").toString());
			errorMessages.add("Error while migrating source id "+ sourceObject.get("_id").toString() +
					" due to :" + e.getMessage());
		}
	}

	/**
	 * Sets configuration.storage_format to toStorageFormat on every table that has a source field
	 * and currently uses fromStorgeFormat, in one updateMany; the dotted key targets the nested
	 * field.
	 */
	private static void migrateTableStorageFormat(String fromStorgeFormat, String toStorageFormat){
		try {

			//{ "source" : {$exists : true} , "configuration.storage_format" : fromStorgeFormat}
			BasicDBObject exists = new BasicDBObject("$exists", true);
			BasicDBObject hasSource = new BasicDBObject("source", exists);
			BasicDBObject hasStorageFormat = new BasicDBObject("configuration.storage_format", fromStorgeFormat);
			BasicDBList andList = new BasicDBList();
			andList.add(hasSource);
			andList.add(hasStorageFormat);
			BasicDBObject searchQuery = new BasicDBObject("$and", andList);


			//{$set:{"configuration.storage_format":toStorageFormat}}
			BasicDBObject updateObject = new BasicDBObject();
			updateObject.put("configuration.storage_format", toStorageFormat);

			UpdateResult updateResult = mongoTablesCollection.updateMany(searchQuery, new BasicDBObject("$set", updateObject));
			// getModifiedCount returns a long, which is narrowed to int when added.
			tableModifiedCount = (int) (tableModifiedCount + updateResult.getModifiedCount());

		} catch(Exception e) {
			// A failure here is only logged and is not added to errorMessages, so it does not
			// appear in the summary.
			LOG.error("Table Migration failed due to: "+ e);
		}

	}

	public static String getMongoURI() {
		String metaDBIP = ConfigServiceFactory.getConfigService().getString("metadbip", ConfigType.STATIC);
		String metaDBUserName =
				ConfigServiceFactory.getConfigService().getString("metadbUserName", ConfigType.STATIC);
		String metaDBPassword =
				EncryptionUtil.decryptPassword(
						ConfigServiceFactory.getConfigService().getString("metadbPassword", ConfigType.STATIC));
		String metaDBName = ConfigServiceFactory.getConfigService().getString("metadbName", ConfigType.STATIC);
		String metaDBConnectionOptions =
				ConfigServiceFactory.getConfigService()
						.getString("metadb_connection_options", ConfigType.STATIC);
		StringBuilder mongoDBURI = new StringBuilder();
		String credentials = StringUtils.isEmpty(metaDBUserName) ? "" : URLEncoder.encode(metaDBUserName, StandardCharsets.UTF_8).replace("+", "%20") + ":"
				+ URLEncoder.encode(metaDBPassword, StandardCharsets.UTF_8).replace("+", "%20") + "@";
		mongoDBURI.append(
				String.format(
						"mongodb://%s%s/?authSource=%s", credentials, metaDBIP, metaDBName));

		// Options are joined with & because the query string already starts with authSource;
		// options ssl=true give ...?authSource=m&ssl=true.
		if (!StringUtils.isEmpty(metaDBConnectionOptions)) {
			mongoDBURI.append(String.format("&%s", metaDBConnectionOptions));
		}

		return mongoDBURI.toString();
	}

	/**
	 * errorMessages is created only in main, so calling this before main has started throws
	 * NullPointerException.
	 */
	public static void printSummary() {
		LOG.info("******** MIGRATION SUMMARY *********");
		for (int i = 0; i < errorMessages.size(); i++) {
			LOG.warn(errorMessages.get(i));
		}
	}
}
