// Stand-in for the platform's metadata database (MongoDB): an in-memory mongo-java-server on the STATIC metadbip, seeded from a folder.
package io.milerix.platform.metadb.server;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoDatabase;
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import io.milerix.saas.ingestion.commons.services.config.ConfigServiceFactory;
import org.apache.log4j.Logger;
import org.bson.BsonArray;
import org.bson.BsonDocument;
import org.bson.BsonValue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Usage: MetaDBServer [seedFolder [database]]
 * Listens on the host:port of the STATIC setting metadbip. Each file {@code <collection>.json} in
 * the seed folder holds a JSON array of documents in MongoDB extended JSON ({"$oid": ..},
 * {"$date": ..}); they are inserted into that collection of the database (default: the STATIC
 * setting metadbName). Runs until the process is killed.
 */
public class MetaDBServer {

  private static final Logger LOG = Logger.getLogger(MetaDBServer.class);

  public static void main(String[] args) throws Exception {
    String address = ConfigServiceFactory.getConfigService().getString("metadbip", "127.0.0.1:27017");
    String database = args.length > 1 ? args[1]
        : ConfigServiceFactory.getConfigService().getString("metadbName", "milerix");
    int colon = address.lastIndexOf(':');
    String host = colon < 0 ? address : address.substring(0, colon);
    int port = colon < 0 ? 27017 : Integer.parseInt(address.substring(colon + 1));

    MongoServer server = new MongoServer(new MemoryBackend());
    server.bind(host, port);
    Runtime.getRuntime().addShutdownHook(new Thread(server::shutdownNow));
    LOG.info("Metadata DB listening on " + host + ":" + port);

    if (args.length > 0) {
      try (MongoClient client = MongoClients.create("mongodb://" + host + ":" + port)) {
        loadSeeds(client.getDatabase(database), new File(args[0]));
      }
    }
    Thread.currentThread().join();
  }

  static void loadSeeds(MongoDatabase db, File folder) throws Exception {
    File[] files = folder.listFiles((dir, name) -> name.endsWith(".json"));
    if (files == null) {
      throw new IllegalArgumentException("Not a folder: " + folder);
    }
    Arrays.sort(files);
    for (File file : files) {
      String collection = file.getName().substring(0, file.getName().length() - ".json".length());
      BsonArray array = BsonArray.parse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
      List<BsonDocument> docs = new ArrayList<>();
      for (BsonValue value : array) {
        docs.add(value.asDocument());
      }
      if (!docs.isEmpty()) {
        db.getCollection(collection, BsonDocument.class).insertMany(docs);
      }
      LOG.info("Loaded " + docs.size() + " documents into " + db.getName() + "." + collection);
    }
  }
}
