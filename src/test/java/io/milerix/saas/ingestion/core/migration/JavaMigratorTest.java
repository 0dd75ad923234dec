/*
 * Runs JavaMigrator.main against the "milerix-new" database on the MongoDB whose address is in the
 * metadbip system property. It seeds sources, tables and generic_jdbc_sourcetypes, then checks the
 * rewritten base paths, storage formats and driver file paths. A second run must leave every
 * document unchanged. A separate test checks that getMongoURI builds a URI from which
 * ConnectionString recovers a user name and an encrypted-then-decrypted password that both contain
 * URI-reserved characters.
 */
package io.milerix.saas.ingestion.core.migration;

import com.mongodb.ConnectionString;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoDatabase;
import io.milerix.platform.common.encryption.EncryptionUtil;
import io.milerix.saas.ingestion.TestEnvironment;
import org.bson.BsonArray;
import org.bson.BsonDocument;
import org.bson.BsonValue;
import org.bson.Document;
import org.bson.types.ObjectId;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** JavaMigrator against the database it names ("milerix-new") on the test metadata DB. */
class JavaMigratorTest {

    /**
     * Twenty-two hex characters; adding a two-character suffix gives a full ObjectId, e.g. P +
     * "02" is the SFTP source.
     */
    private static final String P = "6a00000000000000000000";

    @Test
    void migratesSourcesTablesAndDriverPathsAndASecondRunChangesNothing() {
        TestEnvironment.start();
        try (MongoClient client = MongoClients.create("mongodb://" + System.getProperty("metadbip"))) {
            MongoDatabase db = client.getDatabase("milerix-new");
            // Dropping first lets the test rerun, since inserting the fixed _ids into existing
            // documents would fail with duplicate keys.
            db.drop();
            // Cases: 01 structured without host_type, 02 structured on SFTP, 03 parquet on S3, 04
            // structured on WASB, 05 postgresql on SFTP.
            seed(db, "sources", "[{_id: {$oid: '" + P + "01'}, sourceSubtype: 'structured', connection: {}, source_base_path: '/x'},"
                    + "{_id: {$oid: '" + P + "02'}, sourceSubtype: 'structured', connection: {host_type: 'sftp'}, source_base_path: '/data/in'},"
                    + "{_id: {$oid: '" + P + "03'}, sourceSubtype: 'parquet', connection: {host_type: 'cloud'}, source_base_path: '/b/raw',"
                    + " source_base_path_relative: '/b/raw', cloud_settings: {cloud_type: 's3'}},"
                    + "{_id: {$oid: '" + P + "04'}, sourceSubtype: 'structured', connection: {host_type: 'cloud'}, source_base_path: '/in',"
                    + " source_base_path_relative: '/in', cloud_settings: {cloud_type: 'wasb', container: 'c', account_name: 'a', support_gov_cloud: false}},"
                    + "{_id: {$oid: '" + P + "05'}, sourceSubtype: 'postgresql', connection: {host_type: 'sftp'}, source_base_path: '/keep'}]");
            // Tables 11 and 12 belong to source 02 and table 13 has no source; the expected
            // [delta, avro, read] means only source 02's tables are rewritten.
            seed(db, "tables", "[{_id: {$oid: '" + P + "11'}, source: {$oid: '" + P + "02'}, configuration: {storage_format: 'read'}},"
                    + "{_id: {$oid: '" + P + "12'}, source: {$oid: '" + P + "02'}, configuration: {storage_format: 'write'}},"
                    + "{_id: {$oid: '" + P + "13'}, configuration: {storage_format: 'read'}}]");
            // Only the path under /opt/lib/ingestion is expected to move, to
            // /opt/lib/generic_jdbc; /opt/x.jar stays.
            seed(db, "generic_jdbc_sourcetypes", "[{_id: {$oid: '" + P + "21'}, fileDetails: [{filePath: '/opt/lib/ingestion/d.jar'}, {filePath: '/opt/x.jar'}]}]");

            JavaMigrator.main(new String[0]);

            assertEquals("/x|null", paths(db, "01"));
            assertEquals("|/data/in", paths(db, "02"));
            assertEquals("s3a://|/b/raw", paths(db, "03"));
            assertEquals("wasbs://c@a.blob.core.windows.net/|/in", paths(db, "04"));
            assertEquals("/keep|null", paths(db, "05"));
            assertEquals("[delta, avro, read]", formats(db).toString());
            assertEquals("[/opt/lib/generic_jdbc/d.jar, /opt/x.jar]", byId(db, "generic_jdbc_sourcetypes", "21")
                    .getList("fileDetails", Document.class).stream().map(d -> d.getString("filePath")).toList().toString());

            // Snapshot of all three collections after the first run; Document equality then checks
            // that a second run is idempotent.
            List<Document> before = all(db);
            JavaMigrator.main(new String[0]);
            assertEquals(before, all(db));
        }
    }

    @Test
    void aStoredUserNameAndPasswordWithReservedCharactersReachTheClientAsTheyAre() {
        TestEnvironment.start();
        // The user name and password contain @, :, /, space and +. The password is stored
        // encrypted, yet the test expects plain text back, so getMongoURI must decrypt and escape
        // both.
        System.setProperty("metadbUserName", "mig@user");
        System.setProperty("metadbPassword", EncryptionUtil.encrypt("p@ss:w/rd x+y"));
        try {
            ConnectionString uri = new ConnectionString(JavaMigrator.getMongoURI());
            assertEquals("mig@user", uri.getUsername());
            assertEquals("p@ss:w/rd x+y", new String(uri.getPassword()));
        } finally {
            System.clearProperty("metadbUserName");
            System.clearProperty("metadbPassword");
        }
    }

    /**
     * Parsing as a BsonArray turns the extended-JSON $oid values into real ObjectIds.
     */
    private static void seed(MongoDatabase db, String collection, String json) {
        for (BsonValue value : BsonArray.parse(json)) {
            db.getCollection(collection, BsonDocument.class).insertOne(value.asDocument());
        }
    }

    private static Document byId(MongoDatabase db, String collection, String suffix) {
        return db.getCollection(collection).find(new Document("_id", new ObjectId(P + suffix))).first();
    }

    /**
     * getString gives null for a missing field, which string concatenation writes as "null".
     */
    private static String paths(MongoDatabase db, String suffix) {
        Document source = byId(db, "sources", suffix);
        return source.getString("source_base_path") + "|" + source.getString("source_base_path_relative");
    }

    private static List<String> formats(MongoDatabase db) {
        List<String> formats = new ArrayList<>();
        db.getCollection("tables").find().forEach(t -> formats.add(t.get("configuration", Document.class).getString("storage_format")));
        return formats;
    }

    /**
     * Collections are read in a fixed order into one list so that two snapshots can be compared
     * with equals.
     */
    private static List<Document> all(MongoDatabase db) {
        List<Document> documents = new ArrayList<>();
        for (String collection : new String[]{"sources", "tables", "generic_jdbc_sourcetypes"}) {
            db.getCollection(collection).find().into(documents);
        }
        return documents;
    }
}
