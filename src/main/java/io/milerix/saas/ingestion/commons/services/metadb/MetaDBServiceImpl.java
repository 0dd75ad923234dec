package io.milerix.saas.ingestion.commons.services.metadb;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import io.milerix.platform.common.encryption.EncryptionUtil;
import io.milerix.saas.ingestion.commons.exception.IWException;
import io.milerix.saas.ingestion.commons.services.config.ConfigService;
import io.milerix.saas.ingestion.commons.services.config.ConfigServiceFactory;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.bson.Document;
import org.bson.json.JsonMode;
import org.bson.json.JsonWriterSettings;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * The one place that opens the metadata-DB client. The client is built on first use from the
 * STATIC settings metadbip, metadbUserName, metadbPassword (encrypted), metadbName and
 * metadb_connection_options.
 */
public class MetaDBServiceImpl implements MetaDBService {

  private static final Logger LOG = Logger.getLogger(MetaDBServiceImpl.class);
  private static final JsonWriterSettings JSON_SETTINGS =
      JsonWriterSettings.builder().outputMode(JsonMode.RELAXED).build();

  private static MetaDBServiceImpl instance;

  private MongoClient client;
  private MongoDatabase database;

  private MetaDBServiceImpl() {
  }

  public static synchronized MetaDBServiceImpl getInstance() {
    if (instance == null) {
      instance = new MetaDBServiceImpl();
    }
    return instance;
  }

  /**
   * Called for its side effect with the proxy endpoint of the platform. The metadata DB is reached
   * directly here, so the endpoint is only logged and the singleton is returned.
   */
  public static MetaDBServiceImpl getInstance(String ip, String port, String delegationToken, String protocol,
      String readTimeoutInMillis, String connectTimeoutInMillis) {
    LOG.info("MetaDB service configured (proxy " + protocol + "://" + ip + ":" + port
        + " not used, the metadata DB is reached with the STATIC settings)");
    return getInstance();
  }

  /** Closes the client; the next call opens a new one from the current settings. */
  public static synchronized void close() {
    if (instance != null && instance.client != null) {
      instance.client.close();
      instance.client = null;
      instance.database = null;
    }
  }

  public MongoCollection<Document> getCollection(String name) {
    return getDatabase().getCollection(name);
  }

  private MongoDatabase getDatabase() {
    synchronized (MetaDBServiceImpl.class) {
      if (database == null) {
        ConfigService config = ConfigServiceFactory.getConfigService();
        String dbName = config.getString("metadbName", "milerix");
        client = MongoClients.create(getMongoURI());
        database = client.getDatabase(dbName);
        LOG.info("Connected to metadata DB " + dbName + " at " + config.getString("metadbip", "127.0.0.1:27017"));
      }
      return database;
    }
  }

  static String getMongoURI() {
    ConfigService config = ConfigServiceFactory.getConfigService();
    String ip = config.getString("metadbip", "127.0.0.1:27017");
    String userName = config.getString("metadbUserName", "");
    String dbName = config.getString("metadbName", "milerix");
    String options = config.getString("metadb_connection_options", "");
    StringBuilder uri = new StringBuilder("mongodb://");
    List<String> query = new ArrayList<>();
    if (StringUtils.isNotEmpty(userName)) {
      String password = config.getString("metadbPassword", "");
      if (StringUtils.isNotEmpty(password)) {
        password = EncryptionUtil.decryptPassword(password);
      }
      uri.append(encode(userName)).append(':').append(encode(password)).append('@');
      query.add("authSource=" + dbName);
    }
    uri.append(ip).append('/');
    if (StringUtils.isNotEmpty(options)) {
      query.add(options);
    }
    if (!query.isEmpty()) {
      uri.append('?').append(StringUtils.join(query, '&'));
    }
    return uri.toString();
  }

  private static String encode(String value) {
    try {
      return URLEncoder.encode(value, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      throw new IWException(e);
    }
  }

  @Override
  @SuppressWarnings("unchecked")
  public JSONArray find(String collection, JSONObject query) {
    JSONArray result = new JSONArray();
    Document filter = query == null ? new Document() : toDocument(query);
    for (Document doc : getCollection(collection).find(filter)) {
      result.add(toJSONObject(doc));
    }
    return result;
  }

  @Override
  public void bulkInsert(String collection, JSONArray operations) {
    List<Document> docs = new ArrayList<>();
    for (Object operation : operations) {
      Object doc = ((JSONObject) operation).get("insert");
      if (doc == null) {
        throw new IWException("Unsupported bulk operation: " + operation);
      }
      docs.add(toDocument((JSONObject) doc));
    }
    if (!docs.isEmpty()) {
      getCollection(collection).insertMany(docs);
    }
  }

  @Override
  public void delete(String collection, JSONObject query) {
    getCollection(collection).deleteMany(toDocument(query));
  }

  /** Extended JSON (json-simple) to a document: {"$oid": ..} becomes an ObjectId, {"$date": ..} a Date. */
  public static Document toDocument(JSONObject json) {
    return Document.parse(json.toJSONString());
  }

  /** A document as relaxed extended JSON parsed by json-simple; numbers stay numbers. */
  public static JSONObject toJSONObject(Document doc) {
    try {
      return (JSONObject) new JSONParser().parse(doc.toJson(JSON_SETTINGS));
    } catch (ParseException e) {
      throw new IWException("Could not read document " + doc.get("_id"), e);
    }
  }
}
