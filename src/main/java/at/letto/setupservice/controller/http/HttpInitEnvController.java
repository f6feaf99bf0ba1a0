/*
 * Runs the first-time setup of the Docker-based system from a web form. Both request mappings set
 * the form's post-back action and pass the submitted DTO to one shared handler. On "ok" that
 * handler starts an Initialize command thread, registers it with the command service and renders
 * the live-output page for it. The thread's task writes the env-file settings, generates the
 * compose and proxy files, creates Docker volumes and networks, starts the containers, repairs the
 * database logins and installs all services. redirectDockerInit fills the same form from the
 * current env file so it can be shown before the first submit.
 */
package at.letto.setupservice.controller.http;

import at.letto.basespringboot.cmd.CmdThread;
import at.letto.setupservice.config.DockerConfiguration;
import at.letto.setupservice.config.MicroServiceConfiguration;
import at.letto.setupservice.configFiles.LettoEnvFile;
import at.letto.setupservice.controller.CommandController;
import at.letto.setupservice.model.DockerInitEnvDto;
import at.letto.setupservice.service.AnalyzeService;
import at.letto.setupservice.service.CmdService;
import at.letto.setupservice.service.DatabaseService;
import at.letto.setupservice.service.DockerService;
import at.letto.setupservice.service.SetupUpdateService;
import at.letto.setupservice.service.SetupUserDetailsService;
import at.letto.setupservice.service.UpdateService;
import at.letto.tools.ENCRYPT;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
public class HttpInitEnvController {

    @Autowired private DockerConfiguration dockerConfiguration;
    @Autowired private DockerService dockerService;
    @Autowired private MicroServiceConfiguration microServiceConfiguration;
    //-----initEnv
    @Autowired private SetupUserDetailsService setupUserDetailsService;
    @Autowired private DatabaseService databaseService;
    @Autowired private AnalyzeService analyzeService;
    @Autowired private SetupUpdateService setupUpdateService;
    @Autowired private CmdService cmdService;
    @Autowired private CommandController commandController;
    @Autowired private UpdateService updateService;

    /**
     * Setup-service endpoint; the action attribute makes the rendered form post back to this same
     * path, and the sibling mapping does the same for its own path.
     */
    @RequestMapping("/setup/session/admin/dockerinitenv")
    public String dockerInitEnvLocal(@ModelAttribute DockerInitEnvDto dockerInitEnvDto, HttpServletRequest request, Model model) {
        model.addAttribute("action","/setup/session/admin/dockerinitenv");
        return dockerInitEnv(dockerInitEnvDto, request, model);
    }
    @RequestMapping("/config/session/admin/dockerinitenv")
    public String dockerInitEnvDocker(@ModelAttribute DockerInitEnvDto dockerInitEnvDto, HttpServletRequest request, Model model) {
        model.addAttribute("action","/config/session/admin/dockerinitenv");
        return dockerInitEnv(dockerInitEnvDto, request, model);
    }

    /**
     * Dispatches on the submitted userAction. "ok" starts the installation, "cancel" goes to the
     * welcome page, and any other value re-renders the form with the submitted DTO and an empty
     * message. A request without a userAction also goes to the welcome page, so the prefilled form
     * is reached through redirectDockerInit.
     */
    private String dockerInitEnv(@ModelAttribute DockerInitEnvDto dockerInitEnvDto, HttpServletRequest request, Model model) {
        String button = dockerInitEnvDto.getUserAction();
        model.addAttribute("msg","");
        model.addAttribute("dockerService",dockerService);
        String msg = "";
        if (button != null) {
            switch (button) {
                case "ok":
                    // The thread is started first and then registered with cmdService; the
                    // returned output template follows this thread's output while the task runs.
                    CmdThread cmdThread = new Initialize(dockerInitEnvDto);
                    cmdThread.start();
                    cmdService.addThread(cmdThread);
                    return commandController.getCmdOutputTemplate(model, cmdThread);
                case "cancel":
                    return "redirect:"+dockerService.welcomeEP();
                default:
                    model.addAttribute("msg", msg);
                    model.addAttribute("dockerInitEnvDto", dockerInitEnvDto);
                    return "dockerinitenv";
            }
        }
        return "redirect:"+dockerService.welcomeEP();
    }

    /**
     * Inner, non-static class, so its constructor can reach the outer analyzeService. The command
     * runs in the root path with the analyzed charset, in batch mode on Windows and bash mode
     * otherwise, titled "Initialize Docker System".
     */
    public class Initialize extends CmdThread {

        public DockerInitEnvDto dockerInitEnvDto;

        public Initialize(DockerInitEnvDto dockerInitEnvDto) {
            super(analyzeService.getRootPath(), analyzeService.getCmdCharset(),
                    analyzeService.isWindows() ? CmdMode.BATCH : CmdMode.BASH,
                    new String[]{"Initialize Docker System"});
            this.dockerInitEnvDto = dockerInitEnvDto;
        }

        /**
         * Writes the message as HTML error output and then throws a RuntimeException, so code that
         * calls error does not continue past it.
         */
        public void error(String msg) {
            htmlErr(msg);
            throw new RuntimeException(msg);
        }

        /**
         * Forwards only text that is non-null and not blank, so empty results from service calls
         * add no lines to the output.
         */
        public void msg(String msg) {
            if (msg != null && msg.trim().length()>0) htmlOut(msg);
        }

        @Override
        public void task() {
            htmlOut("Initialize Docker-System for LeTTo");
            // Root and LTI database passwords fall back to the admin password when left blank. For
            // example, admin "abc" with both database fields empty makes all three "abc", while
            // admin "abc" and root "xyz" keep "xyz" for root.
            var ap = dockerInitEnvDto.getAdminPassword().length()>0?dockerInitEnvDto.getAdminPassword():"";
            var rp = dockerInitEnvDto.getMysqlRootPassword().length()>0?dockerInitEnvDto.getMysqlRootPassword():ap;
            var ltip = dockerInitEnvDto.getMysqlLtiPassword().length()>0?dockerInitEnvDto.getMysqlLtiPassword():ap;
            // Passwords overwrite the env file only when non-empty, so an all-blank form keeps the
            // stored ones. Server info, restkey, server name and email are always overwritten,
            // even with empty form values.
            if (ap.length()>0) dockerConfiguration.getLettoEnvFile().setAdminPassword(ap);
            dockerConfiguration.getLettoEnvFile().setServerInfo(dockerInitEnvDto.getServerinfo());
            dockerConfiguration.getLettoEnvFile().setLettoRestkey(microServiceConfiguration.getRestkey());
            dockerConfiguration.getLettoEnvFile().setServerName(dockerInitEnvDto.getDnsname());
            dockerConfiguration.getLettoEnvFile().setEmail(dockerInitEnvDto.getEmail());
            if (rp.length()>0) dockerConfiguration.getLettoEnvFile().setMysqlRootPassword(rp);
            if (ltip.length()>0) dockerConfiguration.getLettoEnvFile().setMysqlLtiPassword(ltip);
            htmlOut("check keys");
            // Three new 30-character keys are used only when no letto env exists yet. An existing
            // env keeps its service passwords and restkey. Without one, the restkey is set to "",
            // which replaces the value taken from the microservice configuration just above.
            String gPW = ENCRYPT.generateKeyAz09(30);
            String uPW = ENCRYPT.generateKeyAz09(30);
            String aPW = ENCRYPT.generateKeyAz09(30);
            String rk  = "";
            if (dockerService.existsLettoEnv()) {
                gPW = dockerConfiguration.getLettoEnvFile().getServiceGastPassword();
                uPW = dockerConfiguration.getLettoEnvFile().getServiceUserPassword();
                aPW = dockerConfiguration.getLettoEnvFile().getServiceAdminPassword();
                rk  = dockerConfiguration.getLettoEnvFile().getLettoRestkey();
            }
            dockerConfiguration.getLettoEnvFile().setServiceGastPassword(gPW);
            dockerConfiguration.getLettoEnvFile().setServiceUserPassword(uPW);
            dockerConfiguration.getLettoEnvFile().setServiceAdminPassword(aPW);
            dockerConfiguration.getLettoEnvFile().setLettoRestkey(rk);
            //------------------------------ LETTO Path required variables
            htmlOut("Generate compose/letto/.env");
            // Each of the following environment variables replaces its env-file field only when it
            // is set and non-empty; otherwise the stored value stays.
            if ((System.getenv("LETTO_UID"))!=null&&(System.getenv("LETTO_UID")).length()>0)
                dockerConfiguration.getLettoEnvFile().setLettoUID((System.getenv("LETTO_UID"))); //Letto-Container User
            // Boolean.parseBoolean gives true only for "true" in any letter case, so any other
            // non-empty value stores false. Exceptions in this step are ignored.
            try {
                if ((System.getenv("RUN_AS_ROOT"))!=null&&(System.getenv("RUN_AS_ROOT")).length()>0)
                    dockerConfiguration.getLettoEnvFile().setRunAsRoot(Boolean.parseBoolean(System.getenv("RUN_AS_ROOT"))); //run containers as root
            } catch (Exception e) {}
            if ((System.getenv("LETTO_PATH"))!=null&&(System.getenv("LETTO_PATH")).length()>0)
                dockerConfiguration.getLettoEnvFile().setLettoPath(System.getenv("LETTO_PATH")); //LETTO- Path in container
            if ((System.getenv("LETTO_COMPOSE"))!=null&&(System.getenv("LETTO_COMPOSE")).length()>0)
                dockerConfiguration.getLettoEnvFile().setLettoCompose(System.getenv("LETTO_COMPOSE")); //Compose-Ordner mit .env und Compose.yml
            if ((System.getenv("HOST_BS"))!=null&&(System.getenv("HOST_BS")).length()>0)
                dockerConfiguration.getLettoEnvFile().setHostBS(System.getenv("HOST_BS")); //Betriebssystem des host-systems
            if ((System.getenv("PATH_SEPERATOR"))!=null&&(System.getenv("PATH_SEPERATOR")).length()>0)
                dockerConfiguration.getLettoEnvFile().setPathSeperator(System.getenv("PATH_SEPERATOR")); //path seperator for the host system
            // Speichern der Konfiguration in .env
            htmlOut("save configuration to .env files");
            // Writes the collected settings to the .env files. The setup compose file is generated
            // only when not already running inside Docker.
            dockerConfiguration.saveConfiguration();
            // Create docker file for setupservice
            if (!dockerService.isDockerRunning()) dockerService.createSetupYml(this);
            // letto-proxy
            dockerService.createProxyYml(this);
            // database mysql
            dockerService.createMysqlYml(this);
            dockerService.createMongoYml(this);
            dockerService.createRedisYml(this);
            dockerService.createLettoYml(this);
            //------------------------------  create proxy conf files
            htmlOut("create all Proxy Files");
            // Proxy file creation returns text that is shown through msg, so a blank result prints
            // nothing.
            msg(dockerService.createAllProxyFiles());
            //------------------------------- analyze container status
            htmlOut("analyze Konfiguration");
            dockerService.analyze(false);
            //// redirect after configuration to login instead of welcome
            htmlOut("set redirection to login");
            // The login redirect is written directly to the env file, after the earlier full save.
            LettoEnvFile envFile = dockerConfiguration.getLettoEnvFile();
            envFile.setRedirect("login");
            envFile.writeFile();
            //------------------------------- create all path names if not exists
            if (!dockerService.existsAllPaths()) {
                htmlOut("create all paths");
                dockerService.createAllPaths();
            }
            //-------------------------------- create docker volumes and networks
            htmlOut("Create all Volumes and Networks");
            // Volumes for certificates and MySQL data and the two networks the containers join are
            // created before any container starts.
            runCmd("docker volume create certs");
            runCmd("docker volume create certs-data");
            runCmd("docker volume create lettomysql");
            runCmd("docker network create nw-letto");
            runCmd("docker network create nw-proxy");
            //-------------------------------- create database config file
            databaseService.checkDatabaseDockerConfig();
            // The MySQL and phpMyAdmin containers are stopped and removed so the following start
            // creates them again. Then letto starts, and setup starts only when not running in
            // Docker.
            runCmd("docker stop letto-mysql","docker stop phpmyadmin","docker rm letto-mysql","docker rm phpmyadmin");
            setupUpdateService.mysqlDockerStartAndWait(this, false, true);
            setupUpdateService.lettoDockerStartAndWait(this, true, true);
            //------------------------------  start and wait for setup container
            if (!dockerService.isDockerRunning()) {
                setupUpdateService.setupDockerStartAndWait(this, true, true);
            }
            htmlOut("Database-Container is running");
            //------------------------------  wait for sql running
            try { Thread.sleep(2000);} catch (InterruptedException e) { }
            //------------------------------  setting root login
            htmlOut("analyze Databases");
            // Analyzes again after the start so the login and database flags checked below
            // describe the running database.
            dockerService.analyze(false);
            // The root login is reset only when the analysis reports it as not working.
            if (!dockerService.getDockerStatus().isDatabaseRootLoginOk()) {
                htmlOut("set Database root Login");
                databaseService.resetMysqlRootLogin();
            }
            //------------------------------- creating LTI
            if (!dockerService.getDockerStatus().isDatabaseLTILoginExists()) {
                htmlOut("create LTI - user");
                databaseService.createDatabaseLtiUser();
            } else if (!dockerService.getDockerStatus().isDatabaseLTILoginPasswordOk()) {
                htmlOut("set password for LTI user");
                databaseService.createDatabaseLtiSetPassword();
            }
            // The LTI database is created only when the analysis reports it missing.
            if (!dockerService.getDockerStatus().isDatabaseLTIExists()) {
                htmlOut("create LTI - database");
                databaseService.createDatabaseLti();
            }
            //------------------------------- creating letto database user with root password
            if (!dockerService.getDockerStatus().isDatabaseLettoLoginExists()) {
                htmlOut("create letto - user for databases authenticated with root password");
                databaseService.createDatabaseLettoUser();
            } else
            if (!dockerService.getDockerStatus().isDatabaseLettoLoginOk()) {
                htmlOut("set password for letto user authenticated with root password");
                databaseService.setPassword("letto", dockerConfiguration.getLettoEnvFile().getMysqlRootPassword() );
            }
            //------------------------------- create all path names if not exists
            if (!dockerService.existsAllPaths()) {
                htmlOut("create all paths");
                dockerService.createAllPaths();
            }
            //-------------------------------  INSTALL all necessary containers and files
            htmlOut("");
            htmlOut("Install all necessary services!");
            // Updates the compose files, sets the image tag to "stable", then runs the full update
            // that installs the services.
            updateService.updateAllYml(this);
            updateService.setTag("stable", this);
            updateService.updateAll(this);
            //------------------------------  ANALYZE
            htmlOut("");
            htmlOut("Analyze System.");
            // Final analysis, so the status shown afterwards reflects the installed system.
            dockerService.analyze(false);
            htmlOut("installation finished");
            htmlOut("");
            htmlOut("If you have no preinstalled Server-restkey - next generate a new restkey");
            htmlOut("then add a new school to start with LeTTo");
        }
    }


    /**
     * Builds a DTO from the current env file and renders the init form. The admin password comes
     * from the env file, or from the setup admin password when the env file has none. The form
     * action uses the /config path when running as setup Docker and the /setup path otherwise. The
     * result of getSchulen is not used.
     */
    public String redirectDockerInit(Model model) {
        DockerInitEnvDto dockerInitEnvDto = new DockerInitEnvDto();
        String ap = dockerConfiguration.getLettoEnvFile().getAdminPassword();
        if (ap.length()==0) if (setupUserDetailsService.getSetupAdminPassword().length()>0) ap = setupUserDetailsService.getSetupAdminPassword();
        dockerInitEnvDto.setServerinfo(dockerConfiguration.getLettoEnvFile().getServerInfo());
        dockerInitEnvDto.setAdminPassword( ap);
        dockerInitEnvDto.setDnsname(dockerConfiguration.getLettoEnvFile().getServerName());
        dockerInitEnvDto.setMysqlRootPassword(dockerConfiguration.getLettoEnvFile().getMysqlRootPassword());
        dockerInitEnvDto.setMysqlLtiPassword(dockerConfiguration.getLettoEnvFile().getMysqlLtiPassword());
        dockerInitEnvDto.setEmail(dockerConfiguration.getLettoEnvFile().getEmail());
        dockerConfiguration.getLettoEnvFile().getSchulen();
        model.addAttribute("msg","");
        model.addAttribute("dockerInitEnvDto",dockerInitEnvDto);
        model.addAttribute("action", microServiceConfiguration.isSetupDocker()?"/config/session/admin/dockerinitenv":"/setup/session/admin/dockerinitenv");
        model.addAttribute("dockerService",dockerService);
        return "dockerinitenv";
    }

}
