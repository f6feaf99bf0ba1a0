package at.letto.setupservice.config;

import at.letto.setupservice.configFiles.LettoEnvFile;
import at.letto.tools.Datum;

import java.util.HashMap;

import lombok.Getter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.connection.RedisStandaloneConfiguration;
import org.springframework.data.redis.connection.lettuce.LettuceConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.serializer.StringRedisSerializer;

/**
 * Class RedisConfig
 * Initialisierung des Redis-Datenbank-Clients
 */
public class RedisConfig {

    @Autowired
    private MicroServiceConfiguration microServiceConfiguration;
    // Class members
    private Logger logger = LoggerFactory.getLogger(RedisConfig.class);
    @Getter private boolean connected = false;          // Connection hergestellt

    private String redisPassword = null;
    private String redisHost = null;

    /**
     * RedisConnectionFactory um wie gewünscht zwischen verschiedenen Redis Datenbanken auf einem Redisserver
     * umschalten zu können
     */
    private HashMap<Integer,LettuceConnectionFactory> redisFactories = new HashMap<>();
    private HashMap<Integer,RedisTemplate<String, Object>> redisTemplates = new HashMap<>();

    public String getRedisPassword() {
        if (redisPassword != null) return redisPassword;
        String password = "";
        try {
            LettoEnvFile lettoEnvFile = new LettoEnvFile(microServiceConfiguration.getLettoEnvFile());
            String mysqlPassword = lettoEnvFile.getMysqlRootPassword();
            String redisPassword = lettoEnvFile.getVar("REDIS_PASSWORD");
            if (mysqlPassword != null) password = mysqlPassword;
            if (redisPassword != null && redisPassword.length()>0) password = redisPassword;
        } catch (Throwable t) {}
        this.redisPassword = password;
        return redisPassword;
    }

    public String getHostName() {
        if (redisHost!=null) return redisHost;
        String server;
        if (isDockerRunning()) {
            server = "letto-redis.nw-letto";
        } else {
            server = "localhost";
        }
        redisHost = server;
        return redisHost;
    }


    /* *****************************************************************************************
     *  Redis-Connectionfactories erzeugen
     *******************************************************************************************/


    /**
     * Bean erzeugt den Redis-Client für die interne Redis-Datenbank
     * @return LettuceConnectionFactory oder null
     */
    @Bean
    public LettuceConnectionFactory redisConnectionFactory() {
        return redisConnectionFactory(0);
    }


    /**
     * Erzeugt einen Redis-Client für die interne Redis-Datenbank auf dem Datenbank-Index
     * Die Connection-Factory wird gespeichert und wiederverwendet wenn die gleiche Datenbank nochmals geöffnet wird
     */
    public LettuceConnectionFactory redisConnectionFactory(int database) {
        if (redisFactories.containsKey(database)) return redisFactories.get(database);
        logger.info("instantiate RedisClient " + database);
        try {
            String redisPassword = getRedisPassword();
            RedisStandaloneConfiguration config = new RedisStandaloneConfiguration();
            config.setHostName(getHostName());
            config.setPort(6379);
            config.setPassword(redisPassword);
            config.setDatabase(database);
            LettuceConnectionFactory factory = new LettuceConnectionFactory(config);
            if (database != 0) factory.afterPropertiesSet(); // Datenbank 0 initialisiert Spring als Bean
            if (factory != null) {
                logger.info("Redis Client connected to letto-redis.nw-letto:6379/"+database);
                redisFactories.put(database,factory);
                return factory;
            }
        } catch (Error | Exception e) {}
        logger.error("no Connection to Redis Server letto-redis.nw-letto:6379/"+database);
        return null;
    }

    /**
     * Bean erzeugt ein Redis-Template zu dem man das Datenbankschema angeben kann für die interne Redis-Datenbank
     * @return RedisTemplate oder null
     */
    @Bean
    public RedisTemplate<String, Object> redisTemplate() {
        RedisTemplate<String, Object> template = redisTemplate(0);
        // test ob Redis Connection vorhanden: mit simples SET Befehl
        if (redisTemplates.containsKey(0)) {
            try {
                // Testeintrag ergänzen
                template.opsForValue().set("setup:start:last", Datum.formatDateTime(Datum.nowLocalDateTime()));
                connected = true;
                logger.info("RedisTemplate connected to letto-redis Database 0");
            } catch (Exception ex) {
                logger.error("no Template-Connection to Redis Server letto-redis.nw-letto:6379/0");
            }
        }
        return template;
    }

    /**
     * Erzeugt ein Redis Template für die interne Redis-Datenbank mit dem Datenbankindex database
     * Schlüssel und Werte werden als String in Redis gespeichert
     */
    public RedisTemplate<String, Object> redisTemplate(int database) {
        try {
            if (redisTemplates.containsKey(database)) return redisTemplates.get(database);
            logger.info("instantiate RedisTemplate "+database);
            RedisTemplate<String, Object> template = new RedisTemplate<String, Object>();
            template.setConnectionFactory(redisConnectionFactory(database));
            template.setKeySerializer(new StringRedisSerializer());
            template.setValueSerializer(new StringRedisSerializer());
            template.afterPropertiesSet();
            redisTemplates.put(database,template);
            return template;
        } catch (Throwable t) {
            return null;
        }
    }

    public boolean isDockerRunning() {
        return microServiceConfiguration.isSetupDocker();
    }

}
