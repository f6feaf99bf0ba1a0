/*
 * Runs the setup service's startup while Spring constructs this configuration bean. The
 * constructor first does the blocking steps in a fixed order: check restart info, wire services,
 * back up env files, run analyzebase, initialize keys, load the email config, set the OS flag,
 * initialize command execution, possibly install JDK 21, and update passwords. It then hands the
 * rest to a background FinishStartup thread, so construction can return. That thread loads
 * properties and removes the restart marker, then loads or creates letto.conf in docker or local
 * mode and analyzes docker. Whatever happens, it ends by marking startup finished and starting the
 * task after restart.
 */
package at.letto.setupservice.config;

import at.letto.setupservice.SetupserviceApplication;
import at.letto.setupservice.configFiles.SetupEnvFile;
import at.letto.setupservice.controller.CommandController;
import at.letto.setupservice.model.EmailConfigDto;
import at.letto.setupservice.model.LettoSetupConfigFile;
import at.letto.setupservice.model.properties.LettoProperties;
import at.letto.setupservice.service.AnalyzeService;
import at.letto.setupservice.service.BackupService;
import at.letto.setupservice.service.CmdService;
import at.letto.setupservice.service.DatabaseService;
import at.letto.setupservice.service.DockerService;
import at.letto.setupservice.service.DownloadService;
import at.letto.setupservice.service.LettoService;
import at.letto.setupservice.service.LizenzService;
import at.letto.setupservice.service.SetupUpdateService;
import at.letto.setupservice.service.SetupUserDetailsService;
import at.letto.setupservice.service.UpdateService;
import at.letto.setupservice.service.WatchdogService;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;

/**
 * Startup des Setup-Services
 */
@Configuration
public class StartupConfiguration {

    private Logger logger = LoggerFactory.getLogger(StartupConfiguration.class);

    // ---------------------------------------------------------------
    // Services

    // analyze service
    private AnalyzeService analyzeService;
    /**
     * Service references kept for the constructor, the FinishStartup thread and initializeKeys,
     * which all run after construction begins.
     */
    private CmdService cmdService;
    private DockerConfiguration dockerConfiguration;
    private UpdateService updateService;
    private LettoService lettoService;
    private MicroServiceConfiguration microServiceConfiguration;
    private SetupUserDetailsService setupUserDetailsService;
    private SetupConfiguration setupConfiguration;
    private DockerService dockerService;
    // ---------------
    // weitere Services
    private DownloadService downloadService;
    private LoggingConfiguration loggingConfiguration;
    private TomcatConfiguration tomcatConfiguration;
    private SetupUpdateService setupUpdateService;
    private CrontabConfiguration crontabConfiguration;
    private DatabaseService databaseService;
    private LizenzService lizenzService;
    private EmailConfiguration emailConfiguration;
    private BackupService backupService;


    /**
     * Each step runs synchronously on Spring's construction thread, so a blocking call here delays
     * context startup; only the steps in FinishStartup run in parallel with it.
     */
    public StartupConfiguration(
                AnalyzeService analyzeService,
                CmdService cmdService,
                DockerConfiguration dockerConfiguration,
                UpdateService updateService,
                LettoService lettoService,
                MicroServiceConfiguration microServiceConfiguration,
                SetupUserDetailsService setupUserDetailsService,
                SetupConfiguration setupConfiguration,
            DockerService dockerService,
            // --------------
            // weitere Services
            DownloadService downloadService,
            LoggingConfiguration loggingConfiguration,
            TomcatConfiguration tomcatConfiguration,
            SetupUpdateService setupUpdateService,
            CrontabConfiguration crontabConfiguration,
            DatabaseService databaseService,
            LizenzService lizenzService,
            EmailConfiguration emailConfiguration,
            BackupService backupService,
            CommandController commandController
                ) {

        this.analyzeService = analyzeService;
        this.cmdService = cmdService;
        this.dockerConfiguration = dockerConfiguration;
        this.updateService = updateService;
        this.lettoService = lettoService;
        this.microServiceConfiguration = microServiceConfiguration;
        this.setupUserDetailsService = setupUserDetailsService;
        this.setupConfiguration = setupConfiguration;
        this.dockerService = dockerService;
        this.downloadService = downloadService;
        this.loggingConfiguration = loggingConfiguration;
        this.tomcatConfiguration = tomcatConfiguration;
        this.setupUpdateService = setupUpdateService;
        this.setupUserDetailsService = setupUserDetailsService;
        this.crontabConfiguration = crontabConfiguration;
        this.databaseService = databaseService;
        this.lizenzService = lizenzService;
        this.backupService = backupService;
        LoggerFactory.getLogger(WatchdogService.class);

        // Called before any other startup work, ahead of the analysis and the background thread.
        updateService.checkRestartSetupInfo();

        lettoService.setDockerService(dockerService);

        // analyzeService needs the setup configuration before analyzebase runs a few lines below.
        analyzeService.setSetupConfiguration(setupConfiguration);

        // vor Ausfuehrung von analyzebase
        backupService.backupEnvFiles();

        // analyzebase runs before the OS, root-path, charset and Java-version queries below read
        // analyzeService.
        analyzeService.analyzebase();

        initializeKeys();

        // The current email config is passed through dockerService.loadEmailConfig and the
        // returned object is stored back, replacing the previous one.
        EmailConfigDto emailConfigDto = emailConfiguration.getEmailConfigDto();
        emailConfigDto = dockerService.loadEmailConfig(emailConfigDto);
        emailConfiguration.setEmailConfigDto(emailConfigDto);

        // At most one OS flag is set, with Linux checked first; if none of the three checks
        // matches, LettoSetupConfigFile is left untouched.
        if (analyzeService.isLinux()) LettoSetupConfigFile.setLinux();
        else if (analyzeService.isWindows()) LettoSetupConfigFile.setWindows();
        else if (analyzeService.isMac()) LettoSetupConfigFile.setMac();

        cmdService.init(analyzeService.isWindows(), analyzeService.getRootPath(), analyzeService.getCmdCharset());
        // Both conditions must hold: for example, Java 17 without a running docker gives the
        // warning "JDK-17 installed". Only Linux then tries an install; other systems just log the
        // warning.
        if (!dockerService.isDockerRunning() && analyzeService.getJavaMajorVersion()<21) {
                logger.warn("JDK-" + analyzeService.getJavaMajorVersion() + " installed");
                // JDK21 installieren unter Linux
                if (analyzeService.isLinux()) {
                    logger.info("trying to install jdk21");
                    // Runs in the background so startup does not wait for apt;
                    // DEBIAN_FRONTEND=noninteractive and -y keep apt from stopping for prompts.
                    cmdService.cmdBackground("", "", new String[]{
                            "export DEBIAN_FRONTEND=noninteractive",
                            "apt-get -y update",
                            "apt-get -y install openjdk-21-jre openjdk-21-jdk openjdk-21-jre-headless openjdk-21-source"
                    });
                }
        }

        dockerService.updateUserPasswords();

        databaseService.setMysqlPasswordsToSha();

        // The remaining startup runs on a separate named thread, so the constructor returns while
        // FinishStartup continues.
        Thread t = new Thread(new FinishStartup(), "Startup finish");
        t.start();

    }




    /**
     * Startup beenden
     */
    private class FinishStartup implements Runnable {
        /**
         * Exceptions and Errors are both caught, so the password update and the startup-finished
         * flag at the end always run, even when loading the configuration fails.
         */
        public void run() {
            try {
                LettoProperties.set_ROOT_PATH(SetupserviceApplication.class);
                LettoProperties.loadApplicationProperties();
                // The restart marker in the root path is removed; File.delete just returns false
                // when the file is absent, and that result is ignored.
                File restartfile = new File(LettoProperties.ROOT_PATH + "/restart.setup");
                restartfile.delete();

                // Docker mode uses the fixed path /letto.conf; when it is absent, a default
                // marking docker on, local off and init off is saved.
                if (microServiceConfiguration.isSetupDocker()) {
                    setupConfiguration.conf = new LettoSetupConfigFile("/letto.conf");
                    if (!setupConfiguration.conf.existsPropertiesFile()) {
                        setupConfiguration.getConf().setSetupLettoDocker(true);
                        setupConfiguration.getConf().setSetupLettoLocal(false);
                        setupConfiguration.getConf().setSetupInit(false);
                        setupConfiguration.getConf().save();
                    }
                } else {
                    // Local mode keeps letto.conf under the analyzed root path; the first-time
                    // configuration runs only when that file does not yet exist.
                    setupConfiguration.conf = new LettoSetupConfigFile(analyzeService.getRootPath() + "/letto.conf");
                    if (!setupConfiguration.conf.existsPropertiesFile()) {
                        // Erstkonfiguration vornehmen
                        setupConfiguration.erstConfiguration();
                    }
                    setupConfiguration.startLeTTo();
                    analyzeService.analyzeinstallation();

                    // When the config does not declare docker, an existing storage folder under
                    // the host docker path counts as a docker install. Backslashes are turned into
                    // slashes, so C:\letto\docker becomes C:/letto/docker/storage. If that folder
                    // exists, docker is enabled, init is cleared, the config is saved and the
                    // docker paths are created.
                    if (!setupConfiguration.getConf().getSetupLettoDocker()) {
                        // wenn kein docker definiert ist dann nachschauen ob docker bereits vorhanden ist
                        File dir = new File(microServiceConfiguration.getLettoSetupHostDocker().replaceAll("\\\\", "/") + "/storage");
                        if (dir.exists()) {
                            setupConfiguration.getConf().setSetupLettoDocker(true);
                            setupConfiguration.getConf().setSetupInit(false);
                            setupConfiguration.getConf().save();
                            dockerService.createPath();
                        }
                    }
                }
                dockerService.analyze(true);
                dockerService.dockerConfiguration.getLettoEnvFile();

                System.out.println("setup-service was loaded - connect with browser to https://" + analyzeService.getLocalUrl());

            } catch (Exception ex) {
                System.out.println("Exception bei Startup! - printing Stacktrace!");
                ex.printStackTrace();
            } catch (Error ex) {
                System.out.println("Error bei Startup! - printing Stacktrace!");
                ex.printStackTrace();
            }
            // Runs outside the try, after both success and failure, so a second password update
            // follows the one done in the constructor.
            System.out.println("update user-passwords");
            dockerService.updateUserPasswords();

            // The finished flag is set before startTaskAfterRestart, so that task already sees
            // startup as finished.
            analyzeService.setStartupFinished(true);
            System.out.println("Startup finished!");
            updateService.startTaskAfterRestart();
        }
    }

    /**
     * setup-keys erstellen und pruefen ob sie vorhanden sind
     */
    public void initializeKeys() {
        // Every exception is caught and printed, so a failure here does not stop the constructor
        // from continuing.
        try {
            SetupEnvFile setupEnv = dockerConfiguration.getSetupEnvFile();
            dockerConfiguration.getLettoEnvFile();
            // wenn nicht in docker-umgebung
            if (!microServiceConfiguration.isSetupDocker()) {
                // Outside docker only: if the admin password or its encrypted form is null or
                // blank, and a non-blank local admin password exists, the local one is copied
                // over.
                if ((setupUserDetailsService.getSetupAdminPassword() == null || setupUserDetailsService.getSetupAdminPassword().trim().length() == 0 ||
                        setupUserDetailsService.getSetupAdminPasswordEncrypted() == null || setupUserDetailsService.getSetupAdminPasswordEncrypted().trim().length() == 0) &&
                        (setupUserDetailsService.getSetupLocalAdminPassword() != null && setupUserDetailsService.getSetupLocalAdminPassword().trim().length() > 0)) {
                    setupUserDetailsService.setSetupAdminPassword(setupUserDetailsService.getSetupLocalAdminPassword());
                }
            }
            // Defaults are written only when no setup env file exists; an existing file is left as
            // is.
            if (!microServiceConfiguration.getSetupEnvFile().exists()) {
                // wenn kein setup-env-File existiert, dieses mit Standardwerten erstellen
                String ap = setupUserDetailsService.getSetupAdminPassword();
                // An empty or missing admin password falls back to "letto".
                if (ap==null || ap.trim().length()==0) ap = "letto";
                // The plain password is stored empty, and only its BCrypt hash is kept.
                setupEnv.setAdminPassword("");
                setupEnv.setAdminPasswordEncrypted(new BCryptPasswordEncoder().encode(ap));
                // The UID is taken from the configuration, then from the LETTO_UID environment
                // variable, then "1000"; each step applies only if the previous value is null or
                // blank.
                String lettoUID = microServiceConfiguration.getLettoUID();
                if(lettoUID==null || lettoUID.trim().length()==0) lettoUID = System.getenv("LETTO_UID");
                if(lettoUID==null || lettoUID.trim().length()==0) lettoUID = "1000";
                setupEnv.setLettoUID(lettoUID);
                setupEnv.setRunAsRoot(true);
                setupEnv.setLettoRestkey("");
                setupEnv.setLettoPath(microServiceConfiguration.getLettoPath());
                setupEnv.setHttpsPort("3096");
                setupEnv.setPathSeperator(microServiceConfiguration.getPathSeperator());
                setupEnv.setSetupCompose(microServiceConfiguration.getSetupComposePath());
                setupEnv.setLettoCompose(microServiceConfiguration.getLettoComposePath());
                setupEnv.setHostBS(microServiceConfiguration.getHostBetriebssystem());
                setupEnv.setDebug(false);
                setupEnv.setStable(false);
                setupEnv.writeFile();
            }
            // Runs whether or not the env file was just created.
            dockerService.checkDockerStatus();
        } catch (Exception ex) {
            System.out.println("error in key initialize");
            ex.printStackTrace();
        }
    }



}
