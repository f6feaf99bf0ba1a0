/*
 * Checks and creates the MongoDB indexes listed in REQUIRED_INDEXES. Both public methods take a
 * cached client from getMongoClient, which reuses it while host, port, user and password stay the
 * same and otherwise replaces it under a lock. The required indexes are grouped by database and
 * collection, and each collection's existing indexes are read once as a map from name to keys. A
 * required index counts as present only if an index of the same name has the same fields,
 * directions and field order. checkNecessaryIndexes stops at the first missing index,
 * createMissingIndexes creates every missing one, and the client is closed when the bean is
 * destroyed.
 */
package at.letto.setupservice.service;

import com.mongodb.MongoClientSettings;
import com.mongodb.MongoCredential;
import com.mongodb.ServerAddress;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.IndexOptions;

import javax.annotation.PreDestroy;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.bson.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class MongoIndexSetupService {
    private static final Logger logger = LoggerFactory.getLogger(MongoIndexSetupService.class);

    /**
     * Authentication database for the credential, used only when a user is given.
     */
    private static final String AUTH_DB = "admin";
    /**
     * Guards replacement of the client. The client and its key are set and cleared together only
     * inside this lock, while the volatile fields let the fast path read them without locking.
     */
    private final Object mongoClientLock = new Object();
    private volatile MongoClient mongoClient;
    private volatile MongoConnectionKey mongoConnectionKey;

    /**
     * Field order matters, because each list becomes the key order of the index document and
     * hasIndex compares order as well. For example, an existing idx_sessions_login_userID on
     * userID then dateIntegerLogin would not match.
     */
    private static final List<RequiredIndex> REQUIRED_INDEXES = List.of(
            new RequiredIndex("letto", "sessions", "idx_sessions_userID_active", List.of(
                    new IndexField("userID", 1),
                    new IndexField("active", 1))),
            new RequiredIndex("letto", "sessions", "idx_sessions_active_logout", List.of(
                    new IndexField("active", 1),
                    new IndexField("dateIntegerLogout", 1))),
            new RequiredIndex("letto", "sessions", "idx_sessions_school", List.of(
                    new IndexField("school", 1))),
            new RequiredIndex("letto", "sessions", "idx_sessions_active", List.of(
                    new IndexField("active", 1))),
            new RequiredIndex("letto", "sessions", "idx_sessions_login_userID", List.of(
                    new IndexField("dateIntegerLogin", 1),
                    new IndexField("userID", 1))),
            new RequiredIndex("letto", "sessions", "idx_sessions_school_login_userID", List.of(
                    new IndexField("school", 1),
                    new IndexField("dateIntegerLogin", 1),
                    new IndexField("userID", 1))),
            new RequiredIndex("question", "varhash", "idx_varhash_school_idQuestion_dataset", List.of(
                    new IndexField("school", 1),
                    new IndexField("idQuestion", 1),
                    new IndexField("dataset", 1))),
            new RequiredIndex("question", "datasets", "idx_datasets_school_idQuestion_dataset", List.of(
                    new IndexField("school", 1),
                    new IndexField("idQuestion", 1),
                    new IndexField("dataset", 1))));

    /**
     * Returns false at the first required index that is missing or differs. Any connection or read
     * error is rethrown as IllegalStateException carrying host and port.
     */
    public boolean checkNecessaryIndexes(String mongoHost, int mongoPort, String mongoUser, String mongoPassword) {
        try {
            MongoClient client = getMongoClient(mongoHost, mongoPort, mongoUser, mongoPassword);
            Map<CollectionKey, List<RequiredIndex>> groupedIndexes = groupRequiredIndexesByCollection();

            for (Map.Entry<CollectionKey, List<RequiredIndex>> entry : groupedIndexes.entrySet()) {
                CollectionKey collectionKey = entry.getKey();
                MongoCollection<Document> collection = getCollection(client, collectionKey);
                Map<String, Document> existingIndexes = loadExistingIndexes(collection);

                for (RequiredIndex requiredIndex : entry.getValue()) {
                    if (!hasIndex(existingIndexes, requiredIndex)) {
                        logger.info("MongoDB index missing or incorrect: {}.{}.{}",
                                requiredIndex.databaseName(), requiredIndex.collectionName(), requiredIndex.indexName());
                        return false;
                    }
                }
            }

            return true;
        } catch (Exception e) {
            throw new IllegalStateException("MongoDB-Indizes konnten nicht geprüft werden. Verbindung, Zugangsdaten oder Berechtigungen prüfen: "
                    + mongoHost
                    + ":"
                    + mongoPort, e);
        }
    }

    /**
     * Unlike checkNecessaryIndexes, errors reading or creating indexes are logged per collection
     * or index and the loop goes on. The result holds "database.collection.index" for each index
     * created and is empty when none was needed.
     */
    public List<String> createMissingIndexes(String mongoHost, int mongoPort, String mongoUser, String mongoPassword) {
        List<String> createdIndexes = new ArrayList<>();
        MongoClient client = getMongoClient(mongoHost, mongoPort, mongoUser, mongoPassword);
        Map<CollectionKey, List<RequiredIndex>> groupedIndexes = groupRequiredIndexesByCollection();

        for (Map.Entry<CollectionKey, List<RequiredIndex>> entry : groupedIndexes.entrySet()) {
            CollectionKey collectionKey = entry.getKey();
            MongoCollection<Document> collection = getCollection(client, collectionKey);
            Map<String, Document> existingIndexes;
            try {
                existingIndexes = loadExistingIndexes(collection);
            } catch (Exception e) {
                logger.error("Cannot read indexes for {}.{}", collectionKey.databaseName(), collectionKey.collectionName(), e);
                continue;
            }

            for (RequiredIndex requiredIndex : entry.getValue()) {
                Document existingKeys = existingIndexes.get(requiredIndex.indexName());
                // An index with the required name but different keys is only logged and skipped;
                // it is neither dropped nor recreated.
                if (existingKeys != null) {
                    if (!hasIndex(existingIndexes, requiredIndex)) {
                        logger.error("MongoDB index {}.{}.{} exists with wrong definition. Expected: {}, existing: {}",
                                requiredIndex.databaseName(),
                                requiredIndex.collectionName(),
                                requiredIndex.indexName(),
                                requiredIndex.toIndexDocument(),
                                existingKeys);
                    }
                    continue;
                }

                try {
                    collection.createIndex(requiredIndex.toIndexDocument(), new IndexOptions().name(requiredIndex.indexName()));
                    String indexName = requiredIndex.databaseName()
                            + "."
                            + requiredIndex.collectionName()
                            + "."
                            + requiredIndex.indexName();
                    createdIndexes.add(indexName);
                    // Keeps the local map in step with the collection after creation.
                    existingIndexes.put(requiredIndex.indexName(), requiredIndex.toIndexDocument());
                    logger.info("MongoDB index created: {}", indexName);
                } catch (Exception e) {
                    logger.error("Cannot create MongoDB index {}.{}.{}",
                            requiredIndex.databaseName(),
                            requiredIndex.collectionName(),
                            requiredIndex.indexName(),
                            e);
                }
            }
        }

        return createdIndexes;
    }

    private MongoClient getMongoClient(String mongoHost, int mongoPort, String mongoUser, String mongoPassword) {
        MongoConnectionKey requestedKey = new MongoConnectionKey(mongoHost, mongoPort, mongoUser, mongoPassword);

        // The volatile field is read once into a local, so the fast path returns the same client
        // it checked.
        MongoClient currentClient = mongoClient;
        if (currentClient != null && Objects.equals(mongoConnectionKey, requestedKey)) {
            return currentClient;
        }

        synchronized (mongoClientLock) {
            // Checked again under the lock, because another thread may have built a matching
            // client while this one waited.
            if (mongoClient != null && Objects.equals(mongoConnectionKey, requestedKey)) {
                return mongoClient;
            }

            // A client for other connection data is closed before the new one is built, so at most
            // one client is held at a time.
            if (mongoClient != null) {
                logger.info("Closing previous MongoDB client");
                try {
                    mongoClient.close();
                } catch (Exception e) {
                    logger.warn("Error while closing MongoDB client", e);
                }
                mongoClient = null;
                mongoConnectionKey = null;
            }

            logger.info("Creating MongoDB client for {}:{}", mongoHost, mongoPort);
            mongoClient = createMongoClient(mongoHost, mongoPort, mongoUser, mongoPassword);
            mongoConnectionKey = requestedKey;
            return mongoClient;
        }
    }

    private MongoClient createMongoClient(String mongoHost, int mongoPort, String mongoUser, String mongoPassword) {
        MongoClientSettings.Builder settingsBuilder = MongoClientSettings.builder()
                .applyToClusterSettings(builder -> builder.hosts(List.of(new ServerAddress(mongoHost, mongoPort))));

        // Credentials are added only for a non-blank user and are authenticated against AUTH_DB; a
        // null password is sent as an empty character array.
        if (mongoUser != null && !mongoUser.isBlank()) {
            MongoCredential credential = MongoCredential.createCredential(
                    mongoUser,
                    AUTH_DB,
                    mongoPassword == null ? new char[0] : mongoPassword.toCharArray());
            settingsBuilder.credential(credential);
        }

        return MongoClients.create(settingsBuilder.build());
    }

    private MongoCollection<Document> getCollection(MongoClient mongoClient, CollectionKey collectionKey) {
        MongoDatabase database = mongoClient.getDatabase(collectionKey.databaseName());
        return database.getCollection(collectionKey.collectionName());
    }

    /**
     * Maps each index name to its key document in the order listIndexes returns them, skipping
     * entries that lack a name or key. Errors from the server query propagate to the caller.
     */
    private Map<String, Document> loadExistingIndexes(MongoCollection<Document> collection) {
        Map<String, Document> indexes = new LinkedHashMap<>();

        for (Document existingIndex : collection.listIndexes()) {
            String indexName = existingIndex.getString("name");
            Document keys = existingIndex.get("key", Document.class);
            if (indexName != null && keys != null) {
                indexes.put(indexName, keys);
            }
        }

        return indexes;
    }

    private boolean hasIndex(Map<String, Document> existingIndexes, RequiredIndex requiredIndex) {
        Document existingKeys = existingIndexes.get(requiredIndex.indexName());
        if (existingKeys == null) {
            return false;
        }

        // the same fields with the same values in the same order
        return new ArrayList<>(requiredIndex.toIndexDocument().entrySet()).equals(new ArrayList<>(existingKeys.entrySet()));
    }

    /**
     * Groups the indexes by database and collection in REQUIRED_INDEXES order, so each
     * collection's indexes are listed only once. For example, the six letto.sessions entries end
     * up under one key, giving three keys in all.
     */
    private Map<CollectionKey, List<RequiredIndex>> groupRequiredIndexesByCollection() {
        Map<CollectionKey, List<RequiredIndex>> result = new LinkedHashMap<>();
        for (RequiredIndex requiredIndex : REQUIRED_INDEXES) {
            CollectionKey key = new CollectionKey(requiredIndex.databaseName(), requiredIndex.collectionName());
            result.computeIfAbsent(key, k -> new ArrayList<>()).add(requiredIndex);
        }
        return result;
    }

    /**
     * Spring calls this on bean shutdown. The fields are cleared even when close fails, so a later
     * call would build a new client.
     */
    @PreDestroy
    public void closeMongoClient() {
        synchronized (mongoClientLock) {
            if (mongoClient == null) {
                return;
            }

            logger.info("Closing MongoDB client");
            try {
                mongoClient.close();
            } catch (Exception e) {
                logger.warn("Error while closing MongoDB client", e);
            } finally {
                mongoClient = null;
                mongoConnectionKey = null;
            }
        }
    }

    /**
     * Equality of these four values decides whether the cached client is reused.
     */
    private record MongoConnectionKey(String host, int port, String user, String password) {
    }

    /**
     * Record equality lets entries with the same database and collection pair share one group.
     */
    private record CollectionKey(String databaseName, String collectionName) {
    }

    private record RequiredIndex(String databaseName, String collectionName, String indexName, List<IndexField> fields) {
        /**
         * Builds the key document in list order, e.g. school:1, idQuestion:1, dataset:1 for the
         * varhash index.
         */
        Document toIndexDocument() {
            Document document = new Document();
            for (IndexField field : fields) {
                document.append(field.fieldName(), field.direction());
            }
            return document;
        }
    }

    /**
     * In MongoDB index keys, direction 1 means ascending.
     */
    private record IndexField(String fieldName, int direction) {
    }
}
