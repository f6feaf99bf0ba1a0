/*
 * Builds the connection settings for MySQL, MongoDB and Redis once at startup and passes them to
 * DatabaseConnectionService. The bean methods then expose that service's Mongo client, templates
 * and Redis objects. Hosts and the MySQL port depend on the setup_docker flag, and the passwords
 * come from the letto env file. Every bean method relies on init having configured the service
 * first.
 */
package at.letto.setupservice.config;

import at.letto.databaseclient.service.DatabaseConnectionService;
import at.letto.setupservice.configFiles.LettoEnvFile;

import com.mongodb.client.MongoClient;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.redis.connection.lettuce.LettuceConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;

@Configuration
public class DatabaseConfiguration {

    @Autowired
    private MicroServiceConfiguration microServiceConfiguration;
    @Autowired
    private DatabaseConnectionService databaseConnectionService;

    private Logger logger = LoggerFactory.getLogger(DatabaseConfiguration.class);

    @PostConstruct
    public void init() {
        // Container-Name oder Host Name
        String mysqlPassword = "";
        String mongoPassword = "";
        String redisPassword = "";

        // In Docker mode the databases are reached by container name on the nw-letto network;
        // otherwise they are on localhost.
        String lettoMysqlHost = isDockerRunning() ? "letto-mysql.nw-letto" : "localhost";
        String lettoRedisHost = isDockerRunning() ? "letto-redis.nw-letto" : "localhost";
        String lettoMongoHost = isDockerRunning() ? "letto-mongo.nw-letto" : "localhost";

        // On the host, MySQL is expected on port 13306 instead of the container port 3306; Mongo
        // and Redis use the same port in both modes.
        int mySQLPort = isDockerRunning() ? 3306 : 13306;
        int mongoPort = 27017;
        int redisPort = 6379;

        String mongoDefaultDatabase = "setup";
        int redisDefaultDatabase = 0;

        // Passwoerter lesen in der ENV-File Letto
        try {
            LettoEnvFile lettoEnvFile = new LettoEnvFile(microServiceConfiguration.getLettoEnvFile());
            mysqlPassword = lettoEnvFile.getMysqlRootPassword();
            String mp = lettoEnvFile.getVar("MONGO_ROOT_PASSWORD");
            String rp = lettoEnvFile.getVar("REDIS_PASSWORD");
            // Mongo and Redis fall back to the MySQL root password, and their own variables win
            // only when they are non-empty. Example: MONGO_ROOT_PASSWORD is empty and
            // REDIS_PASSWORD is set, so Mongo uses the MySQL password and Redis uses its own.
            if (mysqlPassword != null) {
                mongoPassword = mysqlPassword;
                redisPassword = mysqlPassword;
            }
            if (mp != null && mp.length() > 0) mongoPassword  = mp;
            if (rp != null && rp.length() > 0) redisPassword  = rp;
        } catch (Throwable e) {
            // ignore
        }
        // Datenbankverbindungen initialisieren
        databaseConnectionService.init(mysqlPassword, mongoPassword, redisPassword,
                                       lettoMysqlHost, lettoMongoHost, lettoRedisHost,
                                       mongoDefaultDatabase, redisDefaultDatabase,
                                       mySQLPort, mongoPort,redisPort );
    }
    
    // ####################### MongoDB ########################
    @Bean
    public MongoClient mongoClient() {
        return databaseConnectionService.mongoClient();
    }

    /**
     * Spring Data MongoDB looks up a template named mongoTemplate by default. Both this name and
     * lettoMongoTemplate return the service's letto template.
     */
    @Bean(name = "mongoTemplate")
    public MongoTemplate mongoTemplate() {
        return databaseConnectionService.lettoMongoTemplate();
    }
    
    @Bean(name = "lettoMongoTemplate")
    public MongoTemplate lettoMongoTemplate() {
        return databaseConnectionService.lettoMongoTemplate();
    }

    @Bean(name = "secondaryMongoTemplate")
    public MongoTemplate secondaryMongoTemplate() {
        return databaseConnectionService.secondaryMongoTemplate();
    }

    // ######################### Redis ################################
    @Bean
    public LettuceConnectionFactory redisConnectionFactory() {
        // Both Redis beans use the service's default database, which init sets to 0.
        return databaseConnectionService.redisConnectionFactory(databaseConnectionService.getRedisDefaultDatabase());
        
    }

    @Bean
    public RedisTemplate<String, Object> redisTemplate() {
        return databaseConnectionService.redisTemplate(databaseConnectionService.getRedisDefaultDatabase());
    }

    // ######################### Sonstiges  ##########################
    public boolean isDockerRunning() {
        // Reports the configured setup_docker flag, not whether a Docker daemon is actually
        // running.
        return microServiceConfiguration.isSetupDocker();
    }



}
