package io.milerix.saas.ingestion;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import io.milerix.saas.ingestion.commons.services.config.ConfigServiceFactory;
import io.milerix.saas.ingestion.commons.services.metadb.MetaDBServiceImpl;
import org.bson.BsonArray;
import org.bson.BsonDocument;
import org.bson.BsonValue;
import org.bson.Document;
import org.bson.types.ObjectId;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * One metadata DB per test JVM (mongo-java-server on a free loopback port) and one scratch
 * environment_home (emptied at the start), both handed to the code through the settings' system-property override.
 * PostgreSQL is the one .ci/run starts: {@link #postgresUrl(String)}.
 */
public final class TestEnvironment {

    public static final String HOME = new File("target/test-home").getAbsolutePath();
    private static MongoServer server;
    private static MongoClient client;

    private TestEnvironment() {
    }

    public static synchronized void start() {
        if (server != null) {
            return;
        }
        server = new MongoServer(new MemoryBackend());
        InetSocketAddress address = server.bind();
        System.setProperty("metadbip", "127.0.0.1:" + address.getPort());
        System.setProperty("environment_home", HOME);
        System.setProperty("dbfs_local_root", HOME + "/dbfs");
        try {
            FileUtils.deleteDirectory(new File(HOME));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        new File(HOME).mkdirs();
    }

    /** Empties the metadata DB. */
    public static void clear() {
        start();
        database().drop();
    }

    /** Inserts a JSON array of documents in MongoDB extended JSON ({"$oid": ..}, {"$date": ..}). */
    public static void seed(String collection, String extendedJsonArray) {
        start();
        MongoCollection<BsonDocument> target = database().getCollection(collection, BsonDocument.class);
        for (BsonValue value : BsonArray.parse(extendedJsonArray)) {
            target.insertOne(value.asDocument());
        }
    }

    public static Document find(String collection, String id) {
        return MetaDBServiceImpl.getInstance().getCollection(collection).find(new Document("_id", new ObjectId(id))).first();
    }

    public static MongoCollection<Document> collection(String name) {
        return MetaDBServiceImpl.getInstance().getCollection(name);
    }

    /** Runs the statements on a database of the test PostgreSQL. */
    public static void postgres(String database, String... statements) throws SQLException {
        try (Connection connection = DriverManager.getConnection(postgresUrl(database), "postgres", "postgres");
             Statement statement = connection.createStatement()) {
            for (String sql : statements) {
                statement.execute(sql);
            }
        }
    }

    /** A new, empty database on the test PostgreSQL. */
    public static void newPostgresDatabase(String database) throws SQLException {
        postgres("postgres", "DROP DATABASE IF EXISTS " + database, "CREATE DATABASE " + database);
    }

    /** A connector folder under HOME holding the PostgreSQL driver jar, as the connector loaders expect. */
    public static void installPostgresDriver(String folder) throws Exception {
        File jar = new File(org.postgresql.Driver.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        FileUtils.copyFileToDirectory(jar, new File(HOME, folder));
    }

    /** JDBC URL of a database on the test PostgreSQL (user and password: postgres). */
    public static String postgresUrl(String database) {
        return System.getProperty("test.postgres.url", "jdbc:postgresql://127.0.0.1:5432/") + database;
    }

    private static MongoDatabase database() {
        start();
        if (client == null) {
            client = MongoClients.create("mongodb://" + System.getProperty("metadbip"));
        }
        return client.getDatabase(ConfigServiceFactory.getConfigService().getString("metadbName", "milerix"));
    }
}
