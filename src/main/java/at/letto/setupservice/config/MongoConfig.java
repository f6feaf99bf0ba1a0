/*
 * Builds a MongoDB client bean, makes sure a "setup" database exists, and records success in the
 * connected flag. The password comes from the letto env file, and the host depends on whether
 * setup runs in Docker. The listing methods each call mongoClient() to reach the server. Any
 * failure, including a null client, makes them return null instead of a list.
 */
package at.letto.setupservice.config;

import at.letto.setupservice.configFiles.LettoEnvFile;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoDatabase;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Class MongoConfig
 * Initialisierung des MongoDatabaseClient
 * Bean MongoClient ist ein Singleton, alle nutzen die einzige Instanz des Clients
 */
public class MongoConfig {

    @Autowired
    private MicroServiceConfiguration microServiceConfiguration;
    // Class members
    private Logger logger = LoggerFactory.getLogger(MongoConfig.class);
    /**
     * Set to true only after mongoClient() has listed the databases without error; it is never
     * reset.
     */
    @Getter private boolean connected = false;      // connect zur Datenbank hergestellt

    /**
     * Bean erzeugt den Mongo-Client für die interne mongo-Datenbank
     * @return MongoClient oder null
     */
    @Bean
    public MongoClient mongoClient() {
        logger.info("instantiate MongoClient ");
        // Starts from the MySQL root password, which a non-empty MONGO_ROOT_PASSWORD replaces. For
        // example, MySQL "a" and Mongo "b" gives "b", while an empty Mongo value gives "a".
        String password = "";
        try {
            LettoEnvFile lettoEnvFile = new LettoEnvFile(microServiceConfiguration.getLettoEnvFile());
            String mysqlPassword = lettoEnvFile.getMysqlRootPassword();
            String mongoPassword = lettoEnvFile.getVar("MONGO_ROOT_PASSWORD");
            if (mysqlPassword != null) password = mysqlPassword;
            if (mongoPassword != null && mongoPassword.length()>0) password = mongoPassword;
        } catch (Throwable t) {}
        String server;
        // Inside Docker the server is reached by its container name on the letto network;
        // otherwise it is on the local machine.
        if (isDockerRunning()) {
            server = "letto-mongo.nw-letto";
        } else {
            server = "localhost";
        }
        String url = "mongodb://root:"+password+"@"+server+":27017";

        try {
            MongoClient mongoClient = MongoClients.create(url);
            if (mongoClient != null) {
                // Listing database names is the first call that reaches the server, so a wrong
                // password or unreachable host throws here and ends in the null return.
                boolean foundSetup = false;
                for (String n: mongoClient.listDatabaseNames()) {
                    if (n.equals("setup")) foundSetup = true;
                }
                // MongoDB keeps a database only once it holds data, so creating the "info"
                // collection is what makes "setup" persist.
                if (!foundSetup) {
                    logger.info("Database 'setup' not found. Trying to create.");
                    MongoDatabase db = mongoClient.getDatabase("setup");
                    db.createCollection("info");
                }
                logger.info("MongoClient created");
                connected = true;
                return mongoClient;
            }
        } catch (Throwable t) {}
        logger.error("no Connection to Mongo Server root@letto-mongo.nw-letto:27017");
        return null;
    }

    /**
     * Liefert die Namen der in MongoDB vorhandenen Datenbanken
     */
    public List<String> databaseNames() {
        try {
            List<String> result = new ArrayList<>();
            for (String n: mongoClient().listDatabaseNames()) {
                result.add(n);
            }
            return result;
        } catch (Throwable t) {
            return null;
        }
    }

    public boolean isDockerRunning() {
        return microServiceConfiguration.isSetupDocker();
    }

    /**
     * Liefert die in MongoDB vorhandenen Datenbanken
     */
    public List<MongoDatabase> databases() {
        try {
            List<MongoDatabase> result = new ArrayList<>();
            for (String n: mongoClient().listDatabaseNames()) {
                MongoDatabase db = mongoClient().getDatabase(n);
                result.add(db);
            }
            return result;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Liefert die Collection-Namen einer gegebenen Datenbank
     */
    public List<String> collectionNames(String databaseName) {
        try {
            List<String> result = new ArrayList<>();
            // Only the database whose name matches contributes collections, so an unknown name
            // yields an empty list.
            for (MongoDatabase db: databases()) {
                if (!db.getName().equals(databaseName)) continue;
                db.listCollectionNames().iterator().forEachRemaining(result::add);
            }
            return result;
        } catch (Throwable t) {
            return null;
        }
    }

}
