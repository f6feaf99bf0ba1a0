/*
 * Inspects the host that runs the setup service and caches what it finds in fields that Lombok
 * exposes as getters. `analyze()` always runs `analyzebase` for runtime and port data. For a
 * non-Docker setup it also runs `analyzeinstallation`, which checks files and config files (read
 * with regexes), running processes, database logins, helper programs, autostart, remote revisions
 * and backups, in that order. The HTML helper methods turn the cached flags into coloured span
 * snippets for a status page. Some helpers, such as `tomeeOk`, `ltiOk`, `apacheOk` and
 * `localLettoActive`, query the process list live each time they are called. The URL builders
 * depend on `analyzeRequestUrl` having stored the request host, and `setupConfiguration` must be
 * set through its setter before the installation checks run.
 */
package at.letto.setupservice.service;

import at.letto.basespringboot.cmd.CmdThread;
import at.letto.basespringboot.service.BaseSystemInfoService;
import at.letto.setupservice.config.DockerConfiguration;
import at.letto.setupservice.config.MicroServiceConfiguration;
import at.letto.setupservice.config.SetupConfiguration;
import at.letto.setupservice.config.TomcatConfiguration;
import at.letto.setupservice.model.LettoSetupConfigFile;
import at.letto.setupservice.model.properties.LettoProperties;
import at.letto.tools.Cmd;
import at.letto.tools.Datum;
import at.letto.tools.ServerStatus;
import at.letto.tools.WebGet;
import at.letto.tools.threads.ThreadStatus;

import com.google.common.io.ByteSource;

import javax.servlet.http.HttpServletRequest;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import lombok.Getter;
import lombok.Setter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.system.ApplicationHome;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

@Component
@Getter
public class AnalyzeService extends BaseSystemInfoService {

    @Autowired
    private TomcatConfiguration tomcatConfiguration;
    @Autowired
    private ApplicationContext applicationContext;
    @Autowired
    private CmdService cmdService;
    @Autowired
    private DockerConfiguration dockerConfiguration;
    @Autowired
    private MicroServiceConfiguration microServiceConfiguration;

    /**********************
     * ALLGEMEINE DATEN *
     **********************/
    @Setter
    private SetupConfiguration setupConfiguration;

    private String setupUrl = "";

    private String httpPort;        //Tomcat-HTTP-Port
    private String httpsPort;       //Tomcat-HTTPS-Port
    private String ajpPort;         //Tomcat-AJP-Port
    private String startupTime;
    private String uptime;
    private String appname;         // = ApplicationContext.getId()
    private String apphome;
    private String analyzeTime;
    private boolean local = false;
    private boolean debug = false;
    private String revision;
    private String rootPath;
    private String propertyFile;
    private String keystoreFile;

    /**********************
     * LOKALE INSTALLATION *
     **********************/
    private boolean localInstallationFound = false; //ist ein TomEE-Startskript vorhanden?
    private boolean localTomEEFound = false; //ist eine TomEE-Installation gefunden worden?
    private boolean localTomEEconfigured = false; //ist eine tomee.xml vorhanden?
    private boolean localLTIfound = false;  //ist eine LTI-Server-Installation gefunden worden?
    private boolean localLTIconfigured = false; //sind alle LTI-Skripte und das Jar vorhanden?
    private boolean setupConfigurationPresent = false; //Sind docker_compose_home und .env vorhanden ?
    /**
     * `searchLetto` sets this to true exactly when `getTomeePID` returned at least one process ID.
     */
    private boolean lettoRunning = false; //Läuft der Tomcat Server?
    /**
     * Holds space-separated process IDs, for example "1234 5678", or "" when no matching process
     * was listed.
     */
    private String tomeePID = ""; //Process ID (Nummer) von TomEE
    private boolean nginxRunning = false; //Läuft der nginx WebProxy?

    /**
     * Both `analyzebase` and `analyzeinstallation` write the port flags, so whichever ran last
     * decides the value.
     */
    private boolean port80free = false; //Sind die benötigten Ports frei?
    private boolean port443free = false;

    // gefundene Konstanten der lokalen TomEE-Installation
    private String local_tomee_mysql_server = "";
    private String local_tomee_mysql_database = "";
    private String local_tomee_mysql_user = "";
    private String local_tomee_mysql_password = "";
    private String local_lti_mysql_server = "";
    private String local_lti_mysql_database = "";
    private String local_lti_mysql_user = "";
    private String local_lti_mysql_password = "";
    private String local_sicherung_user = "";
    private String local_sicherung_password = "";
    private String local_dns_name = "";
    private String local_admin_email = "";
    /**
     * Holds the `-Xms` value taken from `setenv.sh`, for example "2g".
     */
    private String local_letto_memory = "";

    // ist autostart von setup / letto / lti gesetzt?
    public boolean local_setup_autostart = false;
    public boolean local_letto_autostart = false;
    public boolean local_lti_autostart = false;

    // wird setup als root oder über Benutzer letto gestartet?
    public boolean local_setup_root=false;

    // sind lettopath / tomee / lti / Docker - pfade vorhanden?
    private boolean local_letto_path = false;
    private boolean local_tomee_path = false;
    private boolean local_lti_path = false;
    private boolean local_docker_path = false;
    private boolean local_tomee_startscript = false;
    private boolean local_tomee_stopscript = false;
    private boolean local_tomee_updatescript = false;
    private boolean local_tomee_statusscript = false;
    private boolean local_tomee_war = false;
    private boolean local_tomee_dir_images = false;
    private boolean local_tomee_dir_photos = false;
    private boolean local_tomee_dir_plugins = false;
    private boolean local_tomee_dir_projekte = false;
    private boolean local_tomee_dir_js = false;
    private boolean local_lti_startscript = false;
    private boolean local_lti_stopscript = false;
    private boolean local_lti_updatescript = false;
    private boolean local_lti_statusscript = false;
    private boolean local_lti_jar = false;

    private boolean local_apache_conf = false;      // ist eine letto.conf für den Apache vorhanden ?

    // user-lettoserver unter Linux ?
    private boolean linux_user_present = false;

    // JDK + Maxima + TEX + Inkscape ok?
    private boolean local_jdk_ok = false;
    private boolean local_maxima_ok = false;
    private boolean local_tex_ok = false;
    private boolean local_inkscape_ok = false;
    private String local_jdk_version = "";
    private String local_maxima_version = "";
    private String local_tex_version = "";
    private String local_inkscape_version = "";

    // Datenbank-Verbindung locale als root möglich?
    private boolean local_database_letto_root_connection = false;
    private boolean local_database_lti_root_connection = false;
    /**
     * True only when the shell `mysql` client, run as root without a password, listed a database
     * named exactly `mysql`.
     */
    private boolean local_database_root_connection_without_password = false;

    // Datenbank-Verbindung locale möglich als letto bzw als lettolti ?
    private boolean local_database_letto_connection = false;
    private boolean local_database_lti_connection = false;
    private boolean local_database_letto_sicherung_connection = false;
    private boolean local_database_lti_sicherung_connection = false;

    // letto in sudoers für mysql ?
    private boolean local_mysql_sudoers = false;

    // Revision des installierten Letto-Servers bzw. LTI-Servers
    private String local_letto_war_revision = "";  //leer bedeutet: unbekannt
    private String local_lti_revision = "";

    // Sicherung ok und läuft regelmäßig ?
    private boolean local_sicherung_ok = false;
    private String local_sicherung_letto_last_datum = "";
    private String local_sicherung_lti_last_datum = "";
    public boolean local_sicherung_cron = false;
    /**
     * Every matching `/etc/crontab` line is appended with no separator, so two matches run
     * together into one string.
     */
    public String local_sicherung_crontab = "";

    // Update automatisch eingerichtet ?
    public boolean local_update_cron = false;
    public String local_update_crontab = "";

    /**************************
     * ONLINE REVISION ABFRAGEN *
     **************************/

    private String letto_beta_revision = ""; // Revision von Online Betatest-version
    private String letto_daily_revision = ""; // Revision von Online daily-version
    private String letto_stable_revision = ""; // Revision von Online stable-version
    private String lti_revision = ""; // Revision der Online LTI-version
    private String lti_beta_revision = ""; // Revision von Online Betatest-version
    private String lti_daily_revision = ""; // Revision von Online daily-version
    private String lti_stable_revision = ""; // Revision von Online stable-version


    /**************************
     * localUrl / localHost / localPort
     **************************/
    private String localUrlName ="";
    private String localUrlAddr ="";
    private String localUrl ="";
    private String localUrlPort ="";
    private String localUrlProtocol ="";
    private String localUrlHost ="";
    private String localUrlString ="";

    // flag wird auf true gesetzt nachdem die analyse abgeschlossen ist!
    @Setter private boolean startupFinished = false;


    /**
     * Die übergebene URL durchsuchen und Host , Port und Protocol bestimmen.
     * @param request aktueller Request
     */
    public void analyzeRequestUrl(HttpServletRequest request) {
        this.localUrlName = request.getLocalName();
        this.localUrlAddr = request.getLocalAddr();
        this.localUrl = request.getRequestURL().toString();
        URL requestURL = null;
        try {
            requestURL = new URL(localUrl);
            // `URL.getPort` returns -1 when the URL has no explicit port, so the stored port is
            // either "" or a colon followed by the number.
            localUrlPort = requestURL.getPort() == -1 ? "" : ":"+requestURL.getPort();
            localUrlProtocol = requestURL.getProtocol();
            localUrlHost = requestURL.getHost();
            localUrlString = localUrlProtocol + "://" + localUrlHost + localUrlPort;
        } catch (MalformedURLException e) {

        }
    }

    public String getLocalSetupUrlWithPort() {
        if (microServiceConfiguration.isSetupDocker()) {
            return "https://" + localUrlHost + ":3096/config/session/welcome";
        }
        return "https://" + localUrlHost + ":9096/setup/session/welcome";
    }

    public String getSetupLocalUrl() {
        // Unlike `getLocalSetupUrlWithPort`, each of the following builders returns one fixed
        // variant whatever `isSetupDocker` says.
        return "https://" + localUrlHost + "/setup/session/welcome";
    }

    public String getSetupLocalPortUrl() {
        return "https://" + localUrlHost+ ":9096/setup/session/welcome";
    }

    public String getSetupDockerUrl() {
        return "https://" + localUrlHost + "/config/session/welcome";
    }
    public String getSetupDockerUrlPort() {
        return "https://" + localUrlHost+ ":3096/config/session/welcome";
    }
    public String getLoginUri() {
        return "https://" + localUrlHost+ "/login";
    }
    public String getLocalLettoUrl() {
        return "https://" + localUrlHost+ "/letto";
    }

    public void analyze() {
        // The base analysis runs every time. The installation scan is skipped when the setup
        // service runs in Docker, and its fields then keep whatever values they held before.
        analyzebase();
        if (!microServiceConfiguration.isSetupDocker()) analyzeinstallation();
    }

    public void analyzebase() {
        // Fills the runtime fields from the Tomcat configuration, the Spring context,
        // `ServerStatus` and `LettoProperties`, then checks ports 80 and 443. On Windows it also
        // reads the console code page.
        analyzeTime = Datum.formatDateTime(Datum.now());
        this.httpPort = "" + tomcatConfiguration.getHttpPort();
        this.httpsPort = "" + tomcatConfiguration.getHttpsPort();
        this.ajpPort = "" + tomcatConfiguration.getAjpPort();
        this.appname = applicationContext.getId();
        this.apphome = new ApplicationHome().toString();

        this.startupTime = Datum.formatDateTime(new Date(applicationContext.getStartupDate()));
        // Uptime is the difference in milliseconds divided by 1000.0, so 12345 ms becomes "12.345
        // s".
        this.uptime = (System.currentTimeMillis() - applicationContext.getStartupDate()) / 1000.0 + " s";
        this.local = ServerStatus.isLocal;
        this.debug = ServerStatus.isDebug;
        this.revision = ServerStatus.getRevision();
        this.rootPath = LettoProperties.ROOT_PATH;
        this.propertyFile = LettoProperties.PROPERTIES_FILE;
        this.keystoreFile = LettoProperties.KESTORE_FILE;
        port80free = isPortAvailable(80);
        port443free = isPortAvailable(443);
        if (isWindows()) {
            // The first run of digits in the `chcp` output becomes the inherited `cmdCharset`: an
            // output containing 850 gives "Cp850". With no digits the charset stays unchanged.
            String s = Cmd.systemcall("cmd /c chcp");
            Matcher m = Pattern.compile("[^\\d]*(\\d+)[^\\d]*").matcher(s);
            if (m.find()) {
                cmdCharset = "Cp" + m.group(1);
            }
        }
    }

    public void analyzeinstallation() {
        // `setupConfiguration` must already be set, because `searchLocalUser`,
        // `searchLocalInstallation` and `checkLocalPrograms` all read `getConf()`. The port flags
        // are refreshed here as well, so a direct call gives current values without `analyzebase`.
        port80free = isPortAvailable(80);
        port443free = isPortAvailable(443);
        searchLocalUser();
        searchLocalInstallation();
        searchLetto();
        searchNginxDocker();
        // Database probes run only once the configuration marks the database as configured, so
        // before that the connection flags keep their previous values.
        if (setupConfiguration.getConf().getDatabaseConfigured()) {
            checkDatabaseConnection();
            loadDataFromLocalDatabase();
        }
        checkLocalPrograms();
        checkmysqlsudoers();
        analyzeAutostart();
        analyzeRevisions();
        analyzeSicherung();
    }

    public void analyzeRevisions() {
        // Makes four network lookups, one each for beta, daily, stable and LTI. Each returns "" on
        // failure, which the fields treat as unknown.
        letto_beta_revision = getLettoBetaRevision();
        letto_daily_revision = getLettoDailyRevision();
        letto_stable_revision = getLettoStableRevision();
        lti_revision = getLettoLtiRevision();
        // The LTI beta, daily and stable fields reuse the main channel results instead of fetching
        // their own.
        lti_beta_revision = letto_beta_revision;
        lti_daily_revision = letto_daily_revision;
        lti_stable_revision = letto_stable_revision;
    }

    public void analyzeSicherung() {
        // All backup and cron fields are cleared first, so a rerun after the backup was removed
        // reports it as absent rather than keeping old values.
        local_sicherung_ok = false;
        local_sicherung_letto_last_datum = "";
        local_sicherung_lti_last_datum = "";
        local_sicherung_cron = false;
        local_sicherung_crontab = "";
        local_update_cron = false;
        local_update_crontab = "";

        File sicherungsdir = new File("/sicherung");
        File sicherungsscript = new File("/sicherung/sicherung.sh");
        File sicherungletto = new File("/sicherung/letto.sql.gz");
        File sicherunglti = new File("/sicherung/lettolti.sql.gz");

        // Runs only on Linux and only when `/sicherung` is a directory and `sicherung.sh` is a
        // regular file. Each dump's date is filled only if that dump file exists.
        if (isLinux() && sicherungsdir.exists() && sicherungsdir.isDirectory() && sicherungsscript.exists() && sicherungsscript.isFile()) {
            local_sicherung_ok = true;
            if (sicherungletto.exists()) local_sicherung_letto_last_datum = Datum.formatDateTime(new Date(sicherungletto.lastModified()));
            if (sicherunglti.exists()) local_sicherung_lti_last_datum = Datum.formatDateTime(new Date(sicherunglti.lastModified()));
            Vector<String>crontab = Cmd.readfile("/etc/crontab");
            for (String s : crontab) {
                // Every crontab line is tested against both patterns separately, so one line can
                // set both the backup and the update flag.
                if (s.matches(".*/sicherung/sicherung\\.sh.*")) {
                    local_sicherung_cron = true;
                    local_sicherung_crontab += s;
                }
                if (s.matches(".*/opt/letto/update\\.sh.*")) {
                    local_update_cron = true;
                    local_update_crontab += s;
                }
            }
        }
    }

    /*
    Online Ermittlung der LeTTo Revision der daily-Version
    Die Abfrage erfolgt zuerst auf /download/letto/daily/revision.txt
    bzw. als fallback auf /download/letto/daily-revision.txt
     */
    public String getLettoDailyRevision() {
        // Tries the channel folder's revision file first. It falls back to the second file when
        // the result is null, empty or a blank first line. The fallback returns its first line
        // trimmed even if that line is blank.
        try {
            Vector<String> data = WebGet.getUrlStringVector("https://www.downloads.example/download/letto/daily/revision.txt");
            if (data!=null && data.size()>0 && data.get(0).trim().length()>0) return data.get(0).trim();
            data = WebGet.getUrlStringVector("https://www.downloads.example/download/letto/daily-revision.txt");
            if (data!=null && data.size()>0) return data.get(0).trim();
            return "";
        } catch (Exception e) {
            return "";
        }
    }
    public String getLettoStableRevision() {
        // Uses the same two-step lookup as the daily revision: the folder file first, then the
        // fallback file.
        try {
            Vector<String> data = WebGet.getUrlStringVector("https://www.downloads.example/download/letto/stable/revision.txt");
            if (data!=null && data.size()>0 && data.get(0).trim().length()>0) return data.get(0).trim();
            data = WebGet.getUrlStringVector("https://www.downloads.example/download/letto/stable-revision.txt");
            if (data!=null && data.size()>0) return data.get(0).trim();
            return "";
        } catch (Exception e) {
            return "";
        }
    }

    /*
    Online Ermittlung der LeTTo Revision vom Beta-Test-Server
    Die Abfrage erfolgt auf /download/letto/beta/revision.txt
             */
    public String getLettoBetaRevision() {
        try {
            // Beta has only one source: an empty or null result gives "".
            Vector<String> data = WebGet.getUrlStringVector("https://www.downloads.example/download/letto/beta/revision.txt");
            if (data!=null && data.size()>0) return data.get(0).trim();
            return "";
        } catch (Exception e) {
            return "";
        }

    }

    /*
    Online Ermittlung der LTI Revision
    Die Abfrage erfolgt auf /download/letto/lti/revision.txt
     */
    public String getLettoLtiRevision() {
        try {
            // The LTI revision also has one source, and the first line is returned trimmed.
            Vector<String> data = WebGet.getUrlStringVector("https://www.downloads.example/download/letto/lti/revision.txt");
            if (data!=null && data.size()>0) return data.get(0).trim();
            return "";
        } catch (Exception e) {
            return "";
        }

    }


    public void searchLocalUser() {
        // If the process already runs as the configured Linux user, that user counts as present.
        // Otherwise `/etc/passwd` is scanned for a line beginning with the name and a colon, so
        // "letto" does not match a line for "lettolti". Names shorter than two characters are not
        // searched, and an exception leaves the flag unchanged.
        try {
            if (isLinux()) {
                if (getSystemUsername().equals(setupConfiguration.getConf().getLinuxUser()))  linux_user_present=true;
                else {
                    String lu = setupConfiguration.getConf().getLinuxUser().trim();
                    if (lu!=null && lu.length()>1) {
                        for (String s : Cmd.readfile("/etc/passwd")) {
                            if (s.startsWith(lu + ":")) linux_user_present = true;
                        }
                    }
                }
            }
        } catch (Exception e) {

        }
    }

    public static String findRevision(File warfile) {
        // Walks the archive entries in order and uses the first non-directory entry whose name
        // ends in `revision.txt`, in any folder. It returns the first line of that file trimmed,
        // for example "1234".
        try (ZipInputStream	zipIn=new ZipInputStream(new FileInputStream(warfile))) {
            ZipEntry entry = zipIn.getNextEntry();
            while (entry != null) {
                // Backslashes are turned into slashes so the name test works on archives made with
                // either separator.
                String name = entry.getName().replaceAll("\\\\","/");
                if (!entry.isDirectory() && name.matches(".*revision\\.txt")) {
                    // A single read of at most 500 bytes is decoded as UTF-8, so the revision must
                    // appear within the start of the file's first line.
                    byte[] bytesIn = new byte[500];
                    int read = 0;
                    StringBuilder s = new StringBuilder();
                    if ((read = zipIn.read(bytesIn)) != -1) {
                        InputStream stream = ByteSource.wrap(bytesIn).openStream();
                        Charset charset = Charset.forName("UTF-8");
                        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(stream, charset));
                        String line;
                        while ((line = bufferedReader.readLine()) != null) {
                            // The method returns as soon as the first line is read. The entry and
                            // stream are closed here because the return skips the rest of the
                            // loop.
                            zipIn.closeEntry();
                            zipIn.close();
                            return line.trim();
                        }
                    }
                }
                zipIn.closeEntry();
                entry = zipIn.getNextEntry();
            }
            zipIn.close();
        }
        catch (Exception e) {

        }
        // The result is "" when no entry matches, when the matching entry's first read returns -1,
        // or when opening or reading the archive throws.
        return "";
    }

    public void searchLocalInstallation() {
        // Checks the configured paths in a fixed order: the letto path, then TomEE, then LTI, then
        // Docker. Each existing path triggers probes of its scripts and folders and regex parsing
        // of its config files into the `local_*` fields.
        LettoSetupConfigFile conf = setupConfiguration.getConf();
        File lettoPath  = new File(conf.getLettopath());
        File tomeePath  = new File(conf.getTomEEpath());
        File ltiPath    = new File(conf.getLTIpath());
        File dockerPath = new File(conf.getDockerpath());
        // The assignment inside the condition both stores the existence flag and decides whether
        // this block runs.
        if (local_letto_path = lettoPath.exists()) {
            File startScript = new File(conf.getPropertyString("letto_tomee_script_start"));
            File stopScript = new File(conf.getPropertyString("letto_tomee_script_stop"));
            File updateScript = new File(conf.getPropertyString("letto_tomee_script_update"));
            File statusScript = new File(conf.getPropertyString("letto_tomee_script_status"));
            File images = new File(conf.getPropertyString("letto_tomee_dir_images"));
            File photos = new File(conf.getPropertyString("letto_tomee_dir_photos"));
            File plugins = new File(conf.getPropertyString("letto_tomee_dir_plugins"));
            File projekte = new File(conf.getPropertyString("letto_tomee_dir_projekte"));
            File js = new File(conf.getPropertyString("letto_tomee_dir_js"));

            local_tomee_startscript = startScript.exists();
            local_tomee_stopscript = stopScript.exists();
            local_tomee_updatescript = updateScript.exists();
            local_tomee_statusscript = statusScript.exists();

            local_tomee_dir_images = images.exists();
            local_tomee_dir_photos = photos.exists();
            local_tomee_dir_plugins = plugins.exists();
            local_tomee_dir_projekte = projekte.exists();
            local_tomee_dir_js = js.exists();
            // `localInstallationFound` becomes true only here, through the start script. The TomEE
            // block below may set it back to false when the war is missing, so the order of the
            // blocks matters.
            if (local_tomee_startscript) localInstallationFound = true;

            //Sicherung nur in Linux verwendet
            File sicherung = new File("/sicherung/sicherung.sh");
            if (sicherung.exists()) {
                try {
                    for (String s : Cmd.readfile(sicherung)) {
                        Matcher m;
                        // For a line such as "mysqldump --user=bak --password=pw db", the first
                        // pattern yields "bak" and the second yields "pw". Each value must be
                        // followed by whitespace to match.
                        if ((m = Pattern.compile("^\\s*mysqldump.*\\-\\-user=([^\\s]+)\\s.*").matcher(s)).find())
                            local_sicherung_user = m.group(1).trim();
                        if ((m = Pattern.compile("^\\s*mysqldump.*\\-\\-password=([^\\s]+)\\s.*").matcher(s)).find())
                            local_sicherung_password = m.group(1).trim();
                    }
                } catch (Exception e) {}
            }

            File index = new File("/var/www/html/index.html");
            if (index.exists()) {
                try {
                    for (String s : Cmd.readfile(index)) {
                        Matcher m;
                        if ((m = Pattern.compile(".*URL=https://([^/\\s]+)/letto.*").matcher(s)).find())
                            local_dns_name = m.group(1).trim();
                    }
                } catch (Exception e) {
                }
            }

            File apacheconf = new File("/etc/apache2/sites-available/letto.conf");
            if (apacheconf.exists()) {
                try {
                    for (String s : Cmd.readfile(apacheconf)) {
                        Matcher m;
                        // The Apache config is read after `index.html`, so its `ServerName`
                        // overrides the name found there. Both patterns need at least one
                        // whitespace or line-break character after the value.
                        if ((m = Pattern.compile("^\\s*ServerName\\s+([^\\s]+)[\\r\\n\\s]+$").matcher(s)).find())
                            local_dns_name = m.group(1).trim();
                        if ((m = Pattern.compile("^\\s*ServerAdmin\\s+([^\\s]+)[\\r\\n\\s]+$").matcher(s)).find())
                            local_admin_email = m.group(1).trim();
                    }
                } catch (Exception e) {
                }
            }

        }
        // Both TomEE flags are reset before probing, so a removed `tomee.xml` is reported on the
        // next run.
        localTomEEconfigured = false;
        localTomEEFound = false;
        if (local_tomee_path = tomeePath.exists()) {
            File tomeeXml = new File(conf.getPropertyString("letto_tomee_tomeedir")+"/conf/tomee.xml");
            File lettoWar = new File(conf.getPropertyString("letto_tomee_letto_war"));
            if (tomeeXml.exists()) {
                for (String s : Cmd.readfile(tomeeXml)) {
                    Matcher m;
                    if ((m=Pattern.compile("^\\s*JdbcUrl\\s+jdbc:mysql://([^/]+)/([^/\\?\\s\\n\\r$]+)[\\?\\s\\n\\r$](.*)").matcher(s)).find()) {
                        local_tomee_mysql_server   = m.group(1).trim();
                        local_tomee_mysql_database = m.group(2).trim();
                    }
                    // `UserName` and `Password` must be indented by at least one whitespace
                    // character, unlike `JdbcUrl`, where the indent is optional.
                    if ((m=Pattern.compile("^\\s+UserName\\s+([^\\s\\n\\r$]+)").matcher(s)).find()) {
                        local_tomee_mysql_user   = m.group(1).trim();
                    }
                    if ((m=Pattern.compile("^\\s+Password\\s+([^\\s\\n\\r$]+)").matcher(s)).find()) {
                        local_tomee_mysql_password   = m.group(1).trim();
                    }
                }
                // Both flags depend only on whether `tomee.xml` exists, not on whether any of its
                // values were found.
                localTomEEFound = true;
                localTomEEconfigured = true;
            }
            local_tomee_war = lettoWar.exists();
            // A missing war withdraws `localInstallationFound` even if the start script exists. A
            // present war gets its revision read through `findRevision`.
            if (!local_tomee_war) {
                localInstallationFound = false;
            } else {
                local_letto_war_revision = findRevision(lettoWar);
            }
            File setenv = new File(conf.getPropertyString("letto_tomee_tomeedir") + "/bin/setenv.sh");
            if (setenv.exists()) {
                try {
                    for (String s : Cmd.readfile(setenv)) {
                        Matcher m;
                        // "export CATALINA_OPTS="-Xms2g -Xmx4g"" gives "2g". The value must be
                        // followed by whitespace.
                        if ((m = Pattern.compile("^\\s*export\\s+CATALINA_OPTS\\s*=.*\\-Xms([^\\s]+)\\s.*").matcher(s)).find())	local_letto_memory = m.group(1).trim();
                    }
                } catch (Exception e) {
                }
            }
        }
        localLTIfound = false;
        localLTIconfigured = false;
        if (local_lti_path = ltiPath.exists()) {
            // Every LTI file is resolved directly under the configured `letto_lti_home` property.
            File ltiAP = new File(conf.getPropertyString("letto_lti_home")+"/application.properties");
            File ltistartScript = new File(conf.getPropertyString("letto_lti_home")+"/ltistart.sh");
            File ltistopScript = new File(conf.getPropertyString("letto_lti_home")+"/ltistop.sh");
            File ltiupdateScript = new File(conf.getPropertyString("letto_lti_home")+"/ltiupdate.sh");
            File ltiJar = new File(conf.getPropertyString("letto_lti_home")+"/lettolti.jar");
            File ltistatusScript = new File(conf.getPropertyString("letto_lti_home")+"/ltistatus.sh");

            local_lti_startscript = ltistartScript.exists();
            local_lti_stopscript = ltistopScript.exists();
            local_lti_updatescript = ltiupdateScript.exists();
            local_lti_statusscript = ltistatusScript.exists();

            local_lti_jar = ltiJar.exists();
            if (local_lti_jar) {
                local_lti_revision = findRevision(ltiJar);
            }

            if (ltiAP.exists()) {
                for (String s : Cmd.readfile(ltiAP)) {
                    Matcher m;
                    if ((m=Pattern.compile("^\\s*spring.datasource.url\\s*=\\s*jdbc:mysql://([^/]+)/([^/\\?\\s\\n\\r$]+)[\\?\\s\\n\\r$](.*)").matcher(s)).find()) {
                        local_lti_mysql_server   = m.group(1).trim();
                        local_lti_mysql_database = m.group(2).trim();
                    }
                    if ((m=Pattern.compile("^\\s*spring.datasource.username\\s*=\\s*([^\\s\\n\\r$]+)").matcher(s)).find()) {
                        local_lti_mysql_user   = m.group(1).trim();
                    }
                    if ((m=Pattern.compile("^\\s*spring.datasource.password\\s*=\\s*([^\\s\\n\\r$]+)").matcher(s)).find()) {
                        local_lti_mysql_password   = m.group(1).trim();
                    }
                }
                localLTIfound = true;
                // `localLTIconfigured` needs `application.properties` to exist as well as all four
                // scripts and the jar.
                if (local_lti_startscript && local_lti_statusscript && local_lti_stopscript && local_lti_updatescript && local_lti_jar)	localLTIconfigured = true;
            }
        }

        if (local_docker_path = dockerPath.exists()) {
            File dockerComposePath = new File(conf.getPropertyString("docker_compose_home"));
            File dockerComposeEnv = new File(conf.getPropertyString("docker_compose_home") + "/.env");
            // `setupConfigurationPresent` is only ever set to true here; this method never clears
            // it.
            if (dockerComposePath.exists() && dockerComposeEnv.exists()) setupConfigurationPresent =true;
        }

        // Apache Konfiguration für Windows nicht gebraucht
        File apacheConfAv= new File("/etc/apache2/sites-available/letto.conf");
        File apacheConfEn= new File("/etc/apache2/sites-enabled/letto.conf");

        // Counts as configured only when `letto.conf` exists in both `sites-available` and
        // `sites-enabled`.
        local_apache_conf = apacheConfEn.exists() && apacheConfAv.exists();

        analyzeApache();

    }

    public void analyzeApache() {
    }

    public void analyzeAutostart() {
        // Clears all four autostart flags, then on Linux scans `/etc/rc.local` line by line for
        // the known start commands.
        local_setup_autostart = false;
        local_letto_autostart = false;
        local_lti_autostart = false;
        local_setup_root = false;
        if (isLinux()) {
            File rclocal= new File("/etc/rc.local");
            if (rclocal.exists()) {
                Vector<String> data = Cmd.readfile(rclocal);
                for (String s: data) {
                    if (s.matches(".*\\/opt\\/letto\\/lti\\/ltistart\\.sh.*")) {
                        local_lti_autostart=true;
                    }
                    if (s.matches(".*\\/opt\\/letto\\/start\\.sh.*")) {
                        local_letto_autostart=true;
                    }
                    // A line starting the setup script through `sudo -u letto` sets autostart
                    // only. A line calling the script directly, such as
                    // "/opt/letto/setup/startlettosetup.sh &", sets both autostart and root.
                    if (s.matches("\\s*sudo\\s+-u\\s+letto\\s+\\/opt\\/letto\\/setup\\/startlettosetup\\.sh.*")) {
                        local_setup_autostart=true;
                    }
                    if (s.matches("\\s*\\/opt\\/letto\\/setup\\/startlettosetup\\.sh.*")) {
                        local_setup_autostart=true;
                        local_setup_root=true;
                    }
                }
            }
        }
    }


    /*
    liefert mögliche PID's von tomee  durch leerzeichen getrennt. Wenn leer "" -> nicht aktiv
     */
    public String getTomeePID() {
        // On Windows, every `tasklist` line that begins with `java.exe` adds its PID. For example,
        // "java.exe 4321 Console" adds "4321".
        if (isWindows()) {
            Pattern p = Pattern.compile("^java.exe\\s+(\\d+)\\s+.*");
            String pid="";
            for (String s : Cmd.systemcall("tasklist").split("\\r?\\n\\r?")) {
                Matcher m;
                if ((m = p.matcher(s)).find()) {
                    pid += (pid.length()>0 ? " " : "") + m.group(1);
                }
            }
            return pid;
        } else if (isLinux()) {
            String res = Cmd.systemcall("ps -ax");
            String pid="";
            // On Linux, each `ps -ax` line with a leading number and "tomee" anywhere later
            // contributes that number, so " 1234 ? Sl java ... tomee ..." adds "1234". The PIDs
            // are joined with single spaces.
            Pattern p = Pattern.compile("^\\s*(\\d+)[^\\d].*tomee.*");
            for (String line : res.split("\\r*\\n\\r*")) {
                Matcher m;
                if ((m=p.matcher(line)).find()) {
                    pid += (pid.length()>0 ? " " : "") + m.group(1);
                }
            }
            return pid;
        }
        return "";
    }

    /*
  liefert mögliche PID's von lti server durch leerzeichen getrennt. Wenn leer "" -> nicht aktiv
   */
    public String getLTIPID() {
        // The Windows branch uses the same rule as `getTomeePID`. On Linux the line must contain
        // `lettolti.jar`, where the unescaped dot matches any character.
        if (isWindows()) {
            Pattern p = Pattern.compile("^java.exe\\s+(\\d+)\\s+.*");
            String pid="";
            for (String s : Cmd.systemcall("tasklist").split("\\r?\\n\\r?")) {
                Matcher m;
                if ((m = p.matcher(s)).find()) {
                    pid += (pid.length()>0 ? " " : "") + m.group(1);
                }
            }
            return pid;
        } else if (isLinux()) {
            String res = Cmd.systemcall("ps -ax");
            String pid="";
            Pattern p = Pattern.compile("^\\s*(\\d+)[^\\d].*lettolti.jar.*");
            for (String line : res.split("\\r*\\n\\r*")) {
                Matcher m;
                if ((m=p.matcher(line)).find()) {
                    pid += (pid.length()>0 ? " " : "") + m.group(1);
                }
            }
            return pid;
        }
        return "";
    }


    /*
  liefert mögliche PID's der Prozesse mit dem Suchstring durch leerzeichen getrennt. Wenn leer "" -> nicht aktiv
   */
    public String getPID(String suchstring) {
        // The search string shapes only the Linux pattern, and it is inserted as unescaped regex
        // text, so regex metacharacters in it act as regex. On Windows the `java.exe` rule applies
        // instead.
        if (isWindows()) {
            Pattern p = Pattern.compile("^java.exe\\s+(\\d+)\\s+.*");
            String pid="";
            for (String s : Cmd.systemcall("tasklist").split("\\r?\\n\\r?")) {
                Matcher m;
                if ((m = p.matcher(s)).find()) {
                    pid += (pid.length()>0 ? " " : "") + m.group(1);
                }
            }
            return pid;
        } else if (isLinux()) {
            String res = Cmd.systemcall("ps -ax");
            String pid="";
            Pattern p = Pattern.compile("^\\s*(\\d+)[^\\d].*"+suchstring+".*");
            for (String line : res.split("\\r*\\n\\r*")) {
                Matcher m;
                if ((m=p.matcher(line)).find()) {
                    pid += (pid.length()>0 ? " " : "") + m.group(1);
                }
            }
            return pid;
        }
        return "";
    }


    public boolean localTomEErunning() {
        // Each call starts a fresh process listing, so the result is live rather than taken from
        // the last analysis.
        if (getTomeePID().length()>0) return true;
        return false;
    }

    public boolean localLTIrunning() {
        if (getLTIPID().length()>0) return true;
        return false;
    }
    public boolean localApacheRunning() {
        // Any Linux process line containing "apache2" counts as running Apache.
        if (getPID("apache2").length()>0) return true;
        return false;
    }

    public void searchLetto() {
        // Stores the live TomEE PID list so that `showTomeePID` and the running flag reflect this
        // analysis.
        tomeePID = getTomeePID();
        if (tomeePID.length()>0) { lettoRunning=true; }
        else lettoRunning = false;
    }

    public void searchNginxDocker() {
        nginxRunning = false;
    }

    public void checkLocalPrograms() {
        // Runs each tool's version command and marks the tool OK when the output contains a digit.
        // The Maxima, TeX and Inkscape commands come from configuration properties, and an empty
        // property skips that tool.
        LettoSetupConfigFile conf = setupConfiguration.getConf();
        String javac   = "javac";
        String maxima  = conf.getPropertyString("letto_local_maxima");
        String tex     = conf.getPropertyString("letto_local_tex");
        String inkscape= conf.getPropertyString("letto_local_inkscape");

		// Java_javac
        local_jdk_ok = false;
        local_maxima_ok = false;
        local_tex_ok = false;
        local_inkscape_ok = false;
        if (javac!=null && javac.length()>0) {
            try {
                // `javac` is a fixed literal, so this block always runs. Only the first output
                // line is kept, for example "javac 17.0.2", which passes the digit test. An
                // exception leaves the flag false.
                local_jdk_version = Cmd.systemcall(javac + " -version").trim().split("\\r*\\n\\r*")[0];
                if (local_jdk_version.matches("^.*[\\d].*")) local_jdk_ok = true;
            } catch (Exception e) {}
        }
		// maxima
        if (maxima!=null && maxima.length()>0) {
            try {
                // Unlike the other tools, Maxima keeps its whole trimmed output rather than just
                // the first line.
                local_maxima_version = Cmd.systemcall(maxima + " --version").trim();
                if (local_maxima_version.matches("^.*[\\d].*")) local_maxima_ok = true;
            } catch (Exception e) {}
        }
		// tex
        if (tex!=null && tex.length()>0) {
            try {
                local_tex_version = Cmd.systemcall(tex + " -version").trim().split("\\r*\\n\\r*")[0];
                if (local_tex_version.matches("^.*[\\d].*")) local_tex_ok = true;
            } catch (Exception e) {}
        }
		// inkscape
        if (inkscape!=null && inkscape.length()>0) {
            try {
                local_inkscape_version = Cmd.systemcall(inkscape + " --version").trim().split("\\r*\\n\\r*")[0];
                if (local_inkscape_version.matches("^.*[\\d].*")) local_inkscape_ok = true;
            } catch (Exception e) {}
        }

    }

    public String searchMaximaPath() {
        // If the Windows lookup throws, the path stays "", and `new File("").exists()` is false,
        // so the method returns "". On Linux it uses the trimmed output of `which`, checked the
        // same way.
        String path = "";
        if (isWindows()) {
            try {
                path = Windows.findMaxima().getAbsolutePath();
            } catch (Exception e) { }
            if (new File(path).exists()) return path;
        }
        else if (isLinux()) {
            path = Cmd.systemcall("bash which maxima").trim();
            if (new File(path).exists()) return path;
        }
        return "";
    }
    public String searchTexPath() {
        // Searches for `pdflatex` the same way `searchMaximaPath` searches for Maxima.
        String path = "";
        if (isWindows()) {
            try {
                path = Windows.findPdfLatex().getAbsolutePath();
            } catch (Exception e) { }
            if (new File(path).exists()) return path;
        }
        else if (isLinux()) {
            path = Cmd.systemcall("bash which pdflatex").trim();
            if (new File(path).exists()) return path;
        }
        return "";
    }
    public String searchInkscapePath() {
        // Searches for Inkscape the same way `searchMaximaPath` searches for Maxima.
        String path = "";
        if (isWindows()) {
            try {
                path = Windows.findInkscape().getAbsolutePath();
            } catch (Exception e) { }
            if (new File(path).exists()) return path;
        }
        else if (isLinux()) {
            path = Cmd.systemcall("bash which inkscape").trim();
            if (new File(path).exists()) return path;
        }
        return "";
    }

    public void loadDataFromLocalDatabase() {
        // Connects with the LTI database credentials and prints every table name to standard
        // output. Try-with-resources closes the connection, and an SQL failure is ignored.
        LettoSetupConfigFile conf = setupConfiguration.getConf();
        try (Connection con = DriverManager.getConnection(conf.getLtiDatabaseUrl(), conf.getLtiDatabaseUser(), conf.getLtiDatabasePassword())) {
            Statement stmt = con.createStatement();
            String query="show tables";
            ResultSet rs=stmt.executeQuery(query);
            while (rs.next()) System.out.printf("%s%n", rs.getString(1));
        } catch (SQLException e) {
			/*
			 * Database Verbindung gescheitert
			 */
        }
    }

    public void checkmysqlsudoers() {
        // True only when some line of `/etc/sudoers`, once trimmed, equals the expected rule
        // exactly. A missing file is treated as an empty list, so the result stays false.
        local_mysql_sudoers = false;
        try {
            File sudoers = new File("/etc/sudoers");
            Vector<String> data = null;
            if (sudoers.exists()) data = Cmd.readfile(sudoers);
            if (data==null) data = new Vector<String>();
            boolean found = false;
            String s1 = "letto ALL=(ALL) NOPASSWD: /usr/sbin/service mysql *";
            for (int i=0; i<data.size(); i++) {
                String s = data.get(i);
                if (s.trim().equals(s1)) local_mysql_sudoers=true;
            }
        } catch (Exception e) {}
    }

    public void checkDatabaseConnection() {
        // Fills the database connection flags. First it runs a shell `mysql` root login without a
        // password, then six JDBC logins covering root, the backup user and each application user
        // against the main and LTI databases.
        LettoSetupConfigFile conf = setupConfiguration.getConf();
        CmdThread ct;
        try {
            String cmd = "echo \"show databases;\" | mysql -u root -h localhost";
            // The shell command runs in the foreground with a limit of 1000 passed to
            // `cmdService`. The thread is removed from the service right away so it does not stay
            // in the task list.
            ct = cmdService.cmdScriptForeground(1000, cmd);
            cmdService.removeThread(ct);
            local_database_root_connection_without_password = false;
            // Counts as success only if the thread finished and its first output list contains a
            // line exactly "mysql", which is the name of a database the client listed.
            if (ct.getThreadStatus() == ThreadStatus.FINISHED) {
                for (String s : ct.getOut().get(0)) {
                    if (s.equals("mysql")) local_database_root_connection_without_password = true;
                }
            }
        } catch (Exception e) {}

        // Datenbank-Verbindung locale möglich mit root ?
        try {
            // Each probe passes when connecting and running a query throw no `SQLException`; the
            // result set is never read. The time zone parameter is appended with `?`, so the
            // configured URLs must not already contain a query part.
            Connection con = DriverManager.getConnection(conf.getLettoDatabaseUrl() + "?serverTimezone=Europe/Vienna", "root", conf.getLettoDatabaseRootPassword());
            Statement stmt = con.createStatement();
            String query="Show tables";
            ResultSet rs=stmt.executeQuery(query);
            con.close();
            local_database_letto_root_connection = true;
        } catch (SQLException throwables) { local_database_letto_root_connection = false; }
        try {
            // The LTI database is probed as root with the same root password as the main database.
            Connection con = DriverManager.getConnection(conf.getLtiDatabaseUrl() + "?serverTimezone=Europe/Vienna", "root", conf.getLettoDatabaseRootPassword());
            Statement stmt = con.createStatement();
            String query="Show tables";
            ResultSet rs=stmt.executeQuery(query);
            con.close();
            local_database_lti_root_connection = true;
        } catch (SQLException throwables) { local_database_lti_root_connection = false; }
        try {
            // The backup user is tried on both databases, and `datensicherungOk` needs both of
            // these flags.
            Connection con = DriverManager.getConnection(conf.getLettoDatabaseUrl() + "?serverTimezone=Europe/Vienna", conf.getSicherungDatabaseUser(), conf.getSicherungDatabasePassword());
            Statement stmt = con.createStatement();
            String query="Show tables";
            ResultSet rs=stmt.executeQuery(query);
            con.close();
            local_database_letto_sicherung_connection = true;
        } catch (SQLException throwables) { local_database_letto_sicherung_connection = false; }
        try {
            Connection con = DriverManager.getConnection(conf.getLtiDatabaseUrl() + "?serverTimezone=Europe/Vienna", conf.getSicherungDatabaseUser(), conf.getSicherungDatabasePassword());
            Statement stmt = con.createStatement();
            String query="Show tables";
            ResultSet rs=stmt.executeQuery(query);
            con.close();
            local_database_lti_sicherung_connection = true;
        } catch (SQLException throwables) { local_database_lti_sicherung_connection = false; }
        try {
            // The last two probes use each database's own application user and password.
            Connection con = DriverManager.getConnection(conf.getLettoDatabaseUrl() + "?serverTimezone=Europe/Vienna", conf.getLettoDatabaseUser(), conf.getLettoDatabasePassword());
            Statement stmt = con.createStatement();
            String query="show tables";
            ResultSet rs=stmt.executeQuery(query);
            con.close();
            local_database_letto_connection = true;
        } catch (SQLException throwables) { local_database_letto_connection = false; }
        try {
            Connection con = DriverManager.getConnection(conf.getLtiDatabaseUrl() + "?serverTimezone=Europe/Vienna", conf.getLtiDatabaseUser(), conf.getLtiDatabasePassword());
            Statement stmt = con.createStatement();
            String query="show tables";
            ResultSet rs=stmt.executeQuery(query);
            con.close();
            local_database_lti_connection = true;
        } catch (SQLException throwables) { local_database_lti_connection = false; }

    }

    public boolean localLettoActive() {
        // Returns true if either cached autostart flag is set, or if an LTI, TomEE or Apache
        // process is found. Evaluation stops at the first true, so the live process listings run
        // only as far as needed.
        return (local_letto_autostart || local_lti_autostart || localLTIrunning() || localTomEErunning() || localApacheRunning());
    }

    /*
    Setze Eigentümer für alle Dateien
     */
    public void setOwnerLetto(String... files) {
        // On Linux, each path gets a recursive `chown` to `letto` and a recursive `chmod 755` with
        // a limit of 4000, and the thread is removed after each file. On other systems nothing
        // happens.
        CmdThread cmdThread;
        if (isLinux()) {
            for  (String file : files) {
                cmdThread = cmdService.cmdScriptForeground(4000, "chown letto -R "+file , "chmod 755 -R "+file);
                cmdService.removeThread(cmdThread);
            }
        }
    }
    /*
    Setze Eigentümer für alle Dateien
    */
    public void setOwnerLetto(File... files) {
        CmdThread cmdThread;
        if (isLinux()) {
            for  (File file : files) {
                // Same as the `String` variant, with `chown` taking the file's absolute path.
                cmdThread = cmdService.cmdScriptForeground(4000, "chown letto -R "+file.getAbsolutePath() , "chmod 755 -R "+file);
                cmdService.removeThread(cmdThread);
            }
        }
    }





    /*
    Informationen für Tabelle des LeTTo status in HTML - Seite setup.html
     */
    /***************************************************************************************************************************
     *                    LOKALE INSTALLATION   ODER   DOCKER
     **************************************************************************************************************************/
    // install/deinstall Auswahl analog setup zur Installation
    public String getLettoLocalStateHTML() {
        // Reports three states from the last analysis: green "running" when installed and a TomEE
        // PID was found, red "stopped" when installed without a PID, and orange "not installed"
        // otherwise.
        if (localInstallationFound) {
            if (lettoRunning) return "<span style=\"color:green;\">running</span>";
            return "<span style=\"color:red;\">stopped</span>";
        }
        return "<span style=\"color:orange;\">not installed</span>";
    }

    public String ok(boolean b) {
        if (b) return "<span style=\"color:green;\">OK</span>";
        return "<span style=\"color:red;\">FAIL</span>";
    }

    public String jdkok() {
        // Each tool check adds the same `installAll` button on failure, so any missing tool offers
        // one shared install action.
        if (isLocal_jdk_ok()) return "<span style=\"color:green;\">OK</span>";
        return "<span style=\"color:red;\">FAIL</span> <button  name=\"userAction\" value=\"installAll\">install all programs</button>";
    }
    public String maximaok() {
        if (isLocal_maxima_ok()) return "<span style=\"color:green;\">OK</span>";
        return "<span style=\"color:red;\">FAIL</span> <button  name=\"userAction\" value=\"installAll\">install all programs</button>";
    }
    public String texok() {
        if (isLocal_tex_ok()) return "<span style=\"color:green;\">OK</span>";
        return "<span style=\"color:red;\">FAIL</span> <button  name=\"userAction\" value=\"installAll\">install all programs</button>";
    }
    public String inkscapeok() {
        if (isLocal_inkscape_ok()) return "<span style=\"color:green;\">OK</span>";
        return "<span style=\"color:red;\">FAIL</span> <button  name=\"userAction\" value=\"installAll\">install all programs</button>";
    }
    public String databaserootok() {
        // A failed root connection to the main database offers the `installDb` action.
        if (isLocal_database_letto_root_connection()) return  "<span style=\"color:green;\">OK</span>";
        return "<span style=\"color:red;\">FAIL</span> <button  name=\"userAction\" value=\"installDb\">configure Database connection</button>";
    }

    public String linuxuserok() {
        // Green when the user exists and the process runs as that user. Orange, with the actual
        // user name, when the user exists but the service was started by someone else. Red with an
        // install button when the user is missing.
        if (linux_user_present) {
            if (getSystemUsername().equals(setupConfiguration.getConf().getLinuxUser())) return "<span style=\"color:green;\">OK</span>";
            return "<span style=\"color:orange;\">OK but setupservice started as "+getSystemUsername()+"!</span>";
        }
        return "<span style=\"color:red;\">FAIL</span> <button  name=\"userAction\" value=\"installuser\">install</button>";
    }

    public String showTomeePID() {
        // Uses the PID list cached by `searchLetto` rather than a fresh process listing.
        if (tomeePID.length()>0) return "<span style=\"color:green;\">running("+tomeePID+")</span>";
        else return "<span style=\"color:red;\">stopped</span>";
    }



    // install/deinstall Auswahl analog setup zur Installation
    // Diese Methoden liefern die korrekte HTML Ausgabe für den lettoservice
    public String lettoPathOk() {
        // Counts eleven flags: all true gives green OK, none true gives red FAIL, and anything
        // between gives orange. For example, only `local_letto_path` set gives "teilweise OK".
        boolean allok=true;
        boolean nothingok=true;
        if (local_letto_path) nothingok=false; else allok=false;
        if (local_lti_path)   nothingok=false; else allok=false;
        if (local_tomee_startscript)   nothingok=false; else allok=false;
        if (local_tomee_stopscript)    nothingok=false; else allok=false;
        if (local_tomee_updatescript)  nothingok=false; else allok=false;
        if (local_tomee_statusscript)  nothingok=false; else allok=false;
        if (local_tomee_dir_images)    nothingok=false; else allok=false;
        if (local_tomee_dir_photos)    nothingok=false; else allok=false;
        if (local_tomee_dir_plugins)   nothingok=false; else allok=false;
        if (local_tomee_dir_projekte)  nothingok=false; else allok=false;
        if (local_tomee_dir_js)        nothingok=false; else allok=false;
        if (allok) return "<span style=\"color:green;\">OK</span>";
        if (nothingok) return "<span style=\"color:red;\">FAIL</span>";
        return  "<span style=\"color:orange;\">teilweise OK</span>";
    }
    public String tomeeOk() {
        boolean allok=true;
        boolean nothingok=true;
        String running = "";
        // The running suffix comes from a live process check. " - stopped" is added only when all
        // five checks passed and no TomEE process was found.
        if (local_tomee_path)         nothingok=false; else allok=false;
        if (local_tomee_startscript)   nothingok=false; else allok=false;
        if (local_tomee_stopscript)    nothingok=false; else allok=false;
        if (local_tomee_updatescript)  nothingok=false; else allok=false;
        if (local_tomee_statusscript)  nothingok=false; else allok=false;
        if (localTomEErunning()) running=" - running";
        else if (allok) running=" - stopped";
        if (allok) return "<span style=\"color:green;\">OK"+running+"</span>";
        if (nothingok) return "<span style=\"color:red;\">FAIL"+running+"</span>";
        return  "<span style=\"color:orange;\">teilweise OK"+running+"</span>";
    }
    public String ltiOk() {
        boolean allok=true;
        boolean nothingok=true;
        String running = "";
        // Same three-state scheme as `tomeeOk`, over six LTI checks with a live LTI process check.
        if (local_lti_path) nothingok=false; else allok=false;
        if (local_lti_startscript)   nothingok=false; else allok=false;
        if (local_lti_stopscript)    nothingok=false; else allok=false;
        if (local_lti_updatescript)  nothingok=false; else allok=false;
        if (local_lti_statusscript)  nothingok=false; else allok=false;
        if (local_lti_jar)           nothingok=false; else allok=false;
        if (localLTIrunning()) running=" - running";
        else if (allok) running=" - stopped";
        if (allok) return "<span style=\"color:green;\">OK"+running+"</span>";
        if (nothingok) return "<span style=\"color:red;\">FAIL"+running+"</span>";
        return  "<span style=\"color:orange;\">teilweise OK"+running+"</span>";
    }
    public String apacheOk() {
        boolean allok=true;
        boolean nothingok=true;
        String running = "";
        // With `local_apache_conf` as the only input, `allok` and `nothingok` are always
        // opposites, so the result is green OK or red FAIL plus the live running suffix.
        if (local_apache_conf)     nothingok=false; else allok=false;
        if (localApacheRunning()) running=" - running";
        else if (allok) running=" - stopped";
        if (allok) return "<span style=\"color:green;\">OK"+running+"</span>";
        if (nothingok) return "<span style=\"color:red;\">FAIL"+running+"</span>";
        return  "<span style=\"color:orange;\">teilweise OK"+running+"</span>";
    }
    public String autostartSetupOk() {
        // Root is tested first because root autostart also sets the autostart flag, so the order
        // decides which label wins.
        if (local_setup_autostart && local_setup_root)  return "<span style=\"color:green;\">root</span>";
        if (local_setup_autostart)  return "<span style=\"color:green;\">AUTO</span>";
        return "<span style=\"color:red;\">OFF</span>";
    }
    public String autostartOk() {
        // Green needs both LTI and main autostart; a single one shows its name in orange.
        if (local_lti_autostart && local_letto_autostart)  return "<span style=\"color:green;\">OK</span>";
        if (local_lti_autostart)  return "<span style=\"color:orange;\">LTI</span>";
        if (local_letto_autostart) return "<span style=\"color:orange;\">LeTTo</span>";
        return "<span style=\"color:red;\">OFF</span>";
    }
    public String datensicherungOk() {
        // Green needs the backup script present, the backup user able to log into both databases,
        // and a crontab entry. Without the crontab entry it shows "MANUELL". Without both logins
        // it reports a user or password failure.
        if (local_sicherung_ok) {
            if (local_database_letto_sicherung_connection && local_database_lti_sicherung_connection) {
                if (local_sicherung_cron) return "<span style=\"color:green;\">OK-automatic</span>";
                else return "<span style=\"color:orange;\">MANUELL </span>";
            }
            return "<span style=\"color:red;\">FAIL - user/password</span>";
        }
        return "<span style=\"color:red;\">FAIL</span>";
    }
    public String cronjobsOk() {
        // Both cron jobs give green; only one of them gives orange with that job's name.
        if (local_sicherung_cron && local_update_cron) return "<span style=\"color:green;\">Sicherung und Update</span>";
        if (local_sicherung_cron) return "<span style=\"color:orange;\">Sicherung</span>";
        if (local_update_cron) return "<span style=\"color:orange;\">Update</span>";
        return "<span style=\"color:red;\">OFF</span>";
    }

    public String runningTasks() {
        // Delegates to `cmdService` for an HTML summary of the command threads it is tracking.
        return cmdService.htmlStatusInfo();
    }

    public String getLettoPath() {
        // A Docker setup always reports "/opt/letto"; otherwise the configured path is returned.
        if (setupConfiguration.getConf().getSetupLettoDocker()) return "/opt/letto";
        return  setupConfiguration.getConf().getLettopath();
    }

    public double getCpuUsage() {
        // Reads `/proc/loadavg` through `cat` and returns the 1-minute load average, not a
        // percentage. For "0.52 0.58 0.59 1/389 12345" it returns 0.52. The result is -1 if the
        // process cannot start or the first field does not parse.
        double cpu_minute=-1;
        double cpu_5minute=-1;
        double cpu_15minute=-1;
        try {
            ProcessBuilder pb = new ProcessBuilder("cat", "/proc/loadavg");
            pb.redirectErrorStream(true);
            Process process = null;
            process = pb.start();

            InputStream inputStream = process.getInputStream();
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            BufferedReader reader = new BufferedReader(inputStreamReader);

            int[] pos = null;
            String line;
            while ((line = reader.readLine()) != null) {
                // If the calling thread was interrupted, the child process is killed, and the loop
                // ends when the stream closes.
                if (Thread.interrupted()) process.destroyForcibly();
                line = line.trim();
                String [] v = line.split("\\s+");
                try {
                    // A line that does not parse leaves the earlier values unchanged, so a bad
                    // line keeps -1 or the last good values.
                    cpu_minute = Double.parseDouble(v[0]);
                    cpu_5minute = Double.parseDouble(v[1]);
                    cpu_15minute = Double.parseDouble(v[2]);
                } catch (Exception e) {}
            }
            int exitCode = 0;
            try {
                exitCode = process.waitFor();
            } catch (InterruptedException e) {}

            reader.close();
            inputStreamReader.close();
            inputStream.close();

            // The process is destroyed after it has been waited for, which ensures it is gone even
            // when the wait was interrupted.
            process.destroyForcibly();

            return cpu_minute;
        } catch (Exception e) {
            return -1;
        }
    }
}
