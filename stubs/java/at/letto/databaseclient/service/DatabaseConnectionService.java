// Stand-in for the maker's database-client library: the connections to MongoDB and Redis of the installation
// (Mongo client and templates of the databases "letto" and the default database, Redis factories and templates).
package at.letto.databaseclient.service;

import com.mongodb.MongoClientSettings;
import com.mongodb.MongoCredential;
import com.mongodb.ServerAddress;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import lombok.Getter;

import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.redis.connection.RedisStandaloneConfiguration;
import org.springframework.data.redis.connection.lettuce.LettuceConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.serializer.StringRedisSerializer;
import org.springframework.stereotype.Service;

@Service
public class DatabaseConnectionService {

    private String mysqlPassword, mongoPassword, redisPassword;
    private String mysqlHost, mongoHost, redisHost;
    private String mongoDefaultDatabase = "setup";
    @Getter private int redisDefaultDatabase = 0;
    private int mysqlPort, mongoPort = 27017, redisPort = 6379;

    private MongoClient mongoClient;
    private MongoTemplate lettoMongoTemplate;
    private MongoTemplate secondaryMongoTemplate;
    private final HashMap<Integer, LettuceConnectionFactory> redisFactories = new HashMap<>();
    private final HashMap<Integer, RedisTemplate<String, Object>> redisTemplates = new HashMap<>();

    public synchronized void init(String mysqlPassword, String mongoPassword, String redisPassword,
                                  String mysqlHost, String mongoHost, String redisHost,
                                  String mongoDefaultDatabase, int redisDefaultDatabase,
                                  int mysqlPort, int mongoPort, int redisPort) {
        this.mysqlPassword = mysqlPassword;
        this.mongoPassword = mongoPassword == null ? "" : mongoPassword;
        this.redisPassword = redisPassword == null ? "" : redisPassword;
        this.mysqlHost = mysqlHost;
        this.mongoHost = mongoHost;
        this.redisHost = redisHost;
        this.mongoDefaultDatabase = mongoDefaultDatabase;
        this.redisDefaultDatabase = redisDefaultDatabase;
        this.mysqlPort = mysqlPort;
        this.mongoPort = mongoPort;
        this.redisPort = redisPort;
    }

    /** Mongo-Client (root, authSource admin); die Verbindung wird erst bei der ersten Abfrage aufgebaut */
    public synchronized MongoClient mongoClient() {
        if (mongoClient == null) {
            MongoClientSettings settings = MongoClientSettings.builder()
                    .applyToClusterSettings(b -> b.hosts(List.of(new ServerAddress(mongoHost, mongoPort)))
                            .serverSelectionTimeout(5, TimeUnit.SECONDS))
                    .applyToSocketSettings(b -> b.connectTimeout(5, TimeUnit.SECONDS))
                    .credential(MongoCredential.createCredential("root", "admin", mongoPassword.toCharArray()))
                    .build();
            mongoClient = MongoClients.create(settings);
        }
        return mongoClient;
    }

    /** Template der Datenbank letto */
    public synchronized MongoTemplate lettoMongoTemplate() {
        if (lettoMongoTemplate == null) lettoMongoTemplate = new MongoTemplate(mongoClient(), "letto");
        return lettoMongoTemplate;
    }

    /** Template der Default-Datenbank */
    public synchronized MongoTemplate secondaryMongoTemplate() {
        if (secondaryMongoTemplate == null) secondaryMongoTemplate = new MongoTemplate(mongoClient(), mongoDefaultDatabase);
        return secondaryMongoTemplate;
    }

    /** Connection-Factory der Redis-Datenbank database, wird wiederverwendet */
    public synchronized LettuceConnectionFactory redisConnectionFactory(int database) {
        LettuceConnectionFactory factory = redisFactories.get(database);
        if (factory == null) {
            RedisStandaloneConfiguration config = new RedisStandaloneConfiguration(redisHost, redisPort);
            if (redisPassword.length() > 0) config.setPassword(redisPassword);
            config.setDatabase(database);
            factory = new LettuceConnectionFactory(config);
            factory.afterPropertiesSet();
            redisFactories.put(database, factory);
        }
        return factory;
    }

    /** Template der Redis-Datenbank database, Schlüssel und Werte als String */
    public synchronized RedisTemplate<String, Object> redisTemplate(int database) {
        RedisTemplate<String, Object> template = redisTemplates.get(database);
        if (template == null) {
            template = new RedisTemplate<>();
            template.setConnectionFactory(redisConnectionFactory(database));
            template.setKeySerializer(new StringRedisSerializer());
            template.setValueSerializer(new StringRedisSerializer());
            template.afterPropertiesSet();
            redisTemplates.put(database, template);
        }
        return template;
    }
}
