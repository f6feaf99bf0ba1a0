/*
 * Holds the setup service's settings from Spring properties and derives every compose, env and log
 * file path from them. Each path method switches on setup_docker. Inside the container it uses
 * fixed /opt/letto/docker paths, with the letto env file at /letto_compose/.env. On the host it
 * builds the paths under lettoSetupHostDocker. After injection, init registers this configuration
 * with the web security config, together with an EndpointConfiguration built from the same flag.
 */
package at.letto.setupservice.config;

import at.letto.basespringboot.config.BaseMicroServiceConfiguration;
import at.letto.basespringboot.security.WebSecurityConfig;

import javax.annotation.PostConstruct;

import java.io.File;

import lombok.Getter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;

@Configuration
@Getter
public class MicroServiceConfiguration extends BaseMicroServiceConfiguration {

    @Lazy
    @Autowired
    private WebSecurityConfig webSecurityConfig;

    /**
     * Resolution order: letto_setup_host_path, then letto.path.setup, then /opt/letto/setup.
     */
    @Value("${letto_setup_host_path:${letto.path.setup:/opt/letto/setup}}")
    private String lettoSetupHostPath;

    /**
     * Base folder for every host-mode path below. With the default, the host letto env file is
     * /opt/letto/docker/compose/letto/.env.
     */
    @Value("${letto_setup_host_docker:${letto.path.docker:/opt/letto/docker}}")
    private String lettoSetupHostDocker;

    /**
     * Defaults to false, which selects host mode in every path method and the "/setup" endpoint
     * path.
     */
    @Value("${setup_docker:false}")
    private boolean setupDocker;

    @Value("${setup_debug:false}")
    private boolean setupDebug;

    @Value("${setup_stable:false}")
    private boolean setupStable;


    @Value("${setup_agent:false}")
    private boolean setupAgent;

    @PostConstruct
    public void init() {
        // Must run after injection because it passes this configuration and the setupDocker value
        // to the security setup; the secret flag is set afterwards.
        webSecurityConfig.init(this, new EndpointConfiguration(setupDocker));
        webSecurityConfig.setUseSecret(true);  // secured mit secret username/password
    }

    // Docker-Compose-Verzeichnis
    public File getComposeDir() {
        // Gives the same folder as getComposeDirName, so both methods must change together.
        if (setupDocker)
            return new File("/opt/letto/docker/compose");
        else
            return new File(lettoSetupHostDocker+"/compose");
    }
    public String getComposeDirName() {
        if (setupDocker)
            return "/opt/letto/docker/compose";
        else
            return lettoSetupHostDocker+"/compose";
    }

    public File getLogDir() {
        if (setupDocker)
            return new File("/opt/letto/docker/storage/log");
        else
            return new File(lettoSetupHostDocker+"/storage/log");
    }

    public File getLettoEnvFile() {
        // In Docker, the letto env file is not under the compose folder used by the other methods.
        if (setupDocker)
            return new File("/letto_compose/.env");
        else
            return new File(lettoSetupHostDocker + "/compose/letto/.env");
    }

    public File getSetupEnvFile() {
        if (setupDocker)
            return new File("/opt/letto/docker/compose/setup/.env");
        else
            return new File(lettoSetupHostDocker + "/compose/setup/.env");
    }

    // the mysql compose file lies beside the letto compose files and reads their .env
    public File getMysqlEnvFile() {
        // Gives the same path as getLettoEnvFile.
        return getLettoEnvFile();
    }

    public File getLettoYmlFile() {
        if (setupDocker)
            return new File("/opt/letto/docker/compose/letto/docker-compose.yml");
        else
            return new File(lettoSetupHostDocker + "/compose/letto/docker-compose.yml");
    }

    /**
     * The school name is used unchanged here, while the lettoserver and data files lowercase it.
     * Example: "Demo" gives docker-compose-Demo.yml but docker-lettoserver-demo.yml.
     */
    public File getSchoolYmlFile(String school) {
        if (setupDocker)
            return new File("/opt/letto/docker/compose/letto/docker-compose-"+school+".yml");
        else
            return new File(lettoSetupHostDocker + "/compose/letto/docker-compose-"+school+".yml");
    }

    public File getSetupYmlFile() {
        if (setupDocker)
            return new File("/opt/letto/docker/compose/letto/docker-compose-setup.yml");
        else
            return new File(lettoSetupHostDocker + "/compose/letto/docker-compose-setup.yml");
    }

    public File getProxyYmlFile() {
        if (setupDocker)
            return new File("/opt/letto/docker/compose/letto/docker-compose-proxy.yml");
        else
            return new File(lettoSetupHostDocker + "/compose/letto/docker-compose-proxy.yml");
    }

    public File getSchoolLettoserverYmlFile(String school) {
        // A null school fails here on toLowerCase, and so does a null name in
        // getQuestionExternYmlFile.
        school = school.toLowerCase();
        if (setupDocker)
            return new File("/opt/letto/docker/compose/letto/docker-lettoserver-"+school+".yml");
        else
            return new File(lettoSetupHostDocker + "/compose/letto/docker-lettoserver-"+school+".yml");
    }

    public File getSchoolDataYmlFile(String school) {
        school = school.toLowerCase();
        if (setupDocker)
            return new File("/opt/letto/docker/compose/letto/docker-data-"+school+".yml");
        else
            return new File(lettoSetupHostDocker + "/compose/letto/docker-data-"+school+".yml");
    }

    public File getQuestionExternYmlFile(String name) {
        name = name.toLowerCase();
        if (setupDocker)
            return new File("/opt/letto/docker/compose/letto/docker-questionextern-"+name+".yml");
        else
            return new File(lettoSetupHostDocker + "/compose/letto/docker-questionextern-"+name+".yml");
    }

    public File getMysqlYmlFile() {
        if (setupDocker)
            return new File("/opt/letto/docker/compose/letto/docker-compose-mysql.yml");
        else
            return new File(lettoSetupHostDocker + "/compose/letto/docker-compose-mysql.yml");
    }

    public File getMongoYmlFile() {
        if (setupDocker)
            return new File("/opt/letto/docker/compose/letto/docker-compose-mongo.yml");
        else
            return new File(lettoSetupHostDocker + "/compose/letto/docker-compose-mongo.yml");
    }

    public File getRedisYmlFile() {
        if (setupDocker)
            return new File("/opt/letto/docker/compose/letto/docker-compose-redis.yml");
        else
            return new File(lettoSetupHostDocker + "/compose/letto/docker-compose-redis.yml");
    }

    public File getServiceYmlFile(String ymlFileName) {
        // The given file name is appended as it is, with no case change, so the caller must pass
        // the exact name.
        if (setupDocker)
            return new File("/opt/letto/docker/compose/letto/"+ymlFileName);
        else
            return new File(lettoSetupHostDocker + "/compose/letto/"+ymlFileName);
    }
}
