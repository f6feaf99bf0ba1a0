package at.letto.basespringboot.config;

import at.letto.tools.config.MicroServiceConfigurationInterface;

import java.io.File;

import lombok.Getter;
import lombok.Setter;

import org.apache.catalina.connector.Connector;
import org.apache.coyote.ajp.AbstractAjpProtocol;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.web.server.WebServerFactoryCustomizer;
import org.springframework.boot.web.servlet.server.ConfigurableServletWebServerFactory;

/**
 * Stand-in for the maker's base library: the settings every micro-service shares
 * (ports and connectors, internal REST users, secrets and keys, licence server,
 * URIs of other services, log files), read from the Spring environment.
 * The subclass gives the service-specific folders, among them the log folder.
 */
@Getter
@Setter
public abstract class BaseMicroServiceConfiguration implements MicroServiceConfigurationInterface {

    /** Port des Haupt-Connectors (https in einer Installation) */
    @Value("${setup_https_port:${server.port:9096}}")
    private int setupHttpsPort;

    /** zusätzlicher http-Connector, 0 = freier Port */
    @Value("${setup_http_port:0}")
    private int setupHttpPort;

    /** AJP-Connector, 0 = freier Port */
    @Value("${setup_ajp_port:0}")
    private int setupAjpPort;

    // interne REST-Benutzer gast, user und admin
    @Value("${user_gast_password:}")
    private String userGastPassword;
    @Value("${user_user_password:}")
    private String userUserPassword;
    @Value("${user_admin_password:}")
    private String userAdminPassword;
    @Value("${user_gast_encrypted_password:}")
    private String userGastEncryptedPassword;
    @Value("${user_user_encrypted_password:}")
    private String userUserEncryptedPassword;
    @Value("${user_admin_encrypted_password:}")
    private String userAdminEncryptedPassword;

    // Secrets und Schlüssel (werden aus dem setup-.env nachgeladen)
    @Value("${jwt_secret:}")
    private String jwtSecret;
    @Value("${server_secret:}")
    private String serverSecret;
    @Value("${letto_restkey:}")
    private String restkey;
    @Value("${letto_private_key:}")
    private String localPrivateKey;
    @Value("${letto_public_key:}")
    private String localPublicKey;

    /** Restgültigkeit eines Tokens in ms, unter der es erneuert wird */
    @Value("${jwt_refresh_time:300000}")
    private long jwtRefreshTime;

    @Value("${letto_license_server:https://license.vendor.example}")
    private String licenseServer;

    @Value("${letto_login_service_uri:https://localhost}")
    private String loginServiceUri;

    @Value("${letto_setup_service_uri:https://localhost:9096}")
    private String setupServiceUri;

    @Value("${letto_edit_http_port:8093}")
    private int lettoEditHttpPort;

    // Werte der Host-Installation, die ein Setup-Container als Umgebungsvariablen bekommt
    @Value("${LETTO_UID:}")
    private String lettoUID;
    @Value("${LETTO_PATH:/opt/letto}")
    private String lettoPath;
    @Value("${PATH_SEPERATOR:/}")
    private String pathSeperator;
    @Value("${SETUP_COMPOSE:}")
    private String setupComposePath;
    @Value("${LETTO_COMPOSE:}")
    private String lettoComposePath;
    @Value("${HOST_BS:}")
    private String hostBetriebssystem;

    // Log-Dateien, leer = im Verzeichnis setup des Log-Verzeichnisses
    @Value("${logfile_login:}")
    private String logfileLogin;
    @Value("${logfile_error:}")
    private String logfileError;
    @Value("${logfile_start:}")
    private String logfileStart;

    /** Log-Verzeichnis des Services */
    public abstract File getLogDir();

    private String logfile(String configured, String name) {
        if (configured != null && configured.trim().length() > 0) return configured.trim();
        return new File(getLogDir(), "setup/" + name).getPath();
    }

    @Override
    public String getLogfileLogin() {
        return logfile(logfileLogin, "login.log");
    }

    @Override
    public String getLogfileError() {
        return logfile(logfileError, "error.log");
    }

    @Override
    public String getLogfileStart() {
        return logfile(logfileStart, "start.log");
    }

    /** zusätzlicher http-Connector */
    public Connector createStandardConnector(int port) {
        Connector connector = new Connector("org.apache.coyote.http11.Http11NioProtocol");
        connector.setScheme("http");
        connector.setPort(port);
        return connector;
    }

    /** AJP-Connector (nur localhost, ohne Secret) */
    public Connector createAjpConnector(int port) {
        Connector connector = new Connector("AJP/1.3");
        connector.setScheme("http");
        connector.setPort(port);
        if (connector.getProtocolHandler() instanceof AbstractAjpProtocol) {
            ((AbstractAjpProtocol<?>) connector.getProtocolHandler()).setSecretRequired(false);
        }
        return connector;
    }

    /**
     * Customizer of the main connector. SSL of the main connector comes from Boot's
     * server.ssl.* settings, so nothing is changed here.
     */
    public WebServerFactoryCustomizer<ConfigurableServletWebServerFactory> webServerFactoryCustomizer() {
        return factory -> { };
    }
}
