/*
 * Builds and runs the shell command lines that start, stop, update, restart or delete the docker
 * compose stacks of the installation, and that create or renew the proxy certificate. A caller
 * picks one of the small public wrappers, which pass a SETUP_CMD value to startProcess.
 * startProcess creates a ThreadProcess, and that thread's task() calls updateThread. updateThread
 * first checks the school or service argument, then builds commands in one of two branches, chosen
 * by whether dockerService.isDockerRunning() is true, and reports progress through the thread's
 * htmlOut and htmlErr. The String-returning methods at the end do not run shell commands: they
 * forward setup and main-stack actions over REST to a local setup service found by
 * getRestLocalSetupService.
 */
package at.letto.setupservice.service;

import at.letto.basespringboot.cmd.CmdThread;
import at.letto.setup.restclient.RestLocalSetupService;
import at.letto.setupservice.config.MicroServiceConfiguration;
import at.letto.setupservice.configFiles.LettoEnvFile;
import at.letto.setupservice.configFiles.SchuleEnv;
import at.letto.setupservice.model.UpdateServiceDto;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SetupUpdateService {

    /**
     * Appended to a shell command line so that its error output is discarded and the line always
     * ends with exit status 0. For example, "docker rm -f letto-server-x" plus this suffix is
     * silent and succeeds even when no container of that name exists.
     */
    public  static final String NOMSG = " 2>/dev/null || true";

    @Autowired
    private CmdService        cmdService;

    @Autowired
    private AnalyzeService    analyzeService;

    @Autowired
    private MicroServiceConfiguration microServiceConfiguration;

    /**
     * Holds the compose directory, the school list, the service yml names, the proxy path and the
     * container states; every command builder in this class reads it.
     */
    public DockerService dockerService;

    /** in docker-compose Umgebung ist Host Linux ?*/
    private Boolean isHostLinux = null;

    public boolean taskAfterRestartRunning = false;

    /**
     * Asks dockerService only on the first call and stores the answer in the Boolean field, where
     * null means "not asked yet". Later calls return the stored value without asking again.
     */
    private boolean isHostLinux() {
        if (isHostLinux == null) {
            isHostLinux = dockerService.isHostLinux();
        }
        return isHostLinux;
    }

    /**
     * Blocks the calling thread for i seconds. An interrupt ends the wait early and is swallowed,
     * so the caller cannot tell a full wait from one that was cut short. The product i*1000 is int
     * arithmetic, so i must stay below about 2,147,483 to avoid overflow, and a negative i makes
     * Thread.sleep throw IllegalArgumentException.
     */
    public void waitSeconds(int i) {
        try {
            Thread.sleep(i*1000);
        } catch (InterruptedException ignored) {}
    }


    /** Verzeichnis der LeTTo docker-compose Dateien */
    public String getLettoComposeDir() { return dockerService.getLettoComposeDir(); }


    /**
     * Names every operation updateThread understands. For the SCHOOL_ values the school argument
     * holds a school name. For the SERVICE_ values the same argument holds a compose yml file
     * name. All other values ignore the argument, and their wrappers pass null.
     */
    public enum SETUP_CMD {
        UPDATE, RESTART, START, STOP, UPDATE_ALL, RESTART_ALL, UPDATE_RESTART_ALL,
        PROXY_START, PROXY_STOP, PROXY_UPDATE, PROXY_RESTART, CREATE_CERT, RENEW_CERT,
        SQL_START, SQL_STOP, SQL_UPDATE, SQL_RESTART,
        MONGO_START, MONGO_STOP, MONGO_UPDATE, MONGO_RESTART,
        REDIS_START, REDIS_STOP, REDIS_UPDATE, REDIS_RESTART,
        SCHOOL_START, SCHOOL_STOP, SCHOOL_UPDATE, SCHOOL_RESTART,
        SERVICE_START, SERVICE_STOP, SERVICE_UPDATE, SERVICE_RESTART,
        SERVICE_DELETE,
        ;
    }

    /**
     * Background command thread for one operation. It keeps the command and its argument, and
     * routes its work and its error handling back into this service.
     */
    private class ThreadProcess extends CmdThread {
        public SETUP_CMD cmd;
        public String    school;

        /**
         * Takes the working directory and console charset from analyzeService. It uses batch mode
         * when analyzeService reports Windows and bash mode otherwise, and passes info as the
         * thread's only description line. backlink is stored unchanged on the thread.
         */
        public ThreadProcess(String backlink,SETUP_CMD cmd,String school,String info) {
            super(analyzeService.getRootPath(),analyzeService.getCmdCharset(),analyzeService.isWindows()? CmdMode.BATCH:CmdMode.BASH,new String[]{info});
            this.backlink = backlink;
            this.cmd      = cmd;
            this.school   = school;
        }

        /**
         * Writes the message to the thread's HTML error output first, so the user sees it, and
         * then throws a RuntimeException carrying the same text.
         */
        @Override
        public void error(String msg) {
            htmlErr(msg);
            throw new RuntimeException(msg);
        }

        /**
         * Runs the whole operation on this thread, by calling updateThread with the command and
         * argument captured by the constructor.
         */
        @Override
        public void task() {
            updateThread(this,cmd,school);
        }
    }

    /**
     * Writes a bash script into the scripts tmp directory and returns a docker run command line
     * that executes that script in a separate container. The script pulls and recreates the setup
     * stack, so these compose commands do not run inside the setup container they replace. The
     * script is found only if the host directory returned by getLocalLettoPathDocker is the one
     * mounted at /opt/letto in this container. An I/O failure surfaces as IllegalStateException.
     */
    public String cmdSetupUpdateDocker() {

        Path tmpDirectory = Path.of("/opt", "letto", "docker", "scripts", "tmp");
        Path restartScript = tmpDirectory.resolve("setup-update.sh");
        try {
            Files.createDirectories(tmpDirectory);
            Files.writeString(restartScript, """
                #!/bin/bash

                cd /opt/letto/docker/compose/letto
                docker compose -f docker-compose-setup.yml pull
                docker compose -f docker-compose-setup.yml up -d
                """, StandardCharsets.UTF_8);
            // Passing false for ownerOnly grants execute permission to every user, not only to the
            // file owner. When the call returns false, an IOException is raised, and the catch
            // below wraps it.
            if (!restartScript.toFile().setExecutable(true, false)) {
                throw new IOException("setup-restart.sh konnte nicht ausführbar gemacht werden");
            }
        } catch (IOException e) {
            throw new IllegalStateException("setup-update.sh konnte nicht erstellt werden", e);
        }


        // The returned command line mounts the docker socket, so the helper container controls the
        // same docker daemon, and it mounts the host directory at /opt/letto, so the script path
        // written above resolves inside the helper.
        return """
           docker run --pull=always -v /var/run/docker.sock:/var/run/docker.sock -v %s:/opt/letto lettohub/dockeragent:stable /opt/letto/docker/scripts/tmp/setup-update.sh""".formatted(dockerService.getLocalLettoPathDocker());
    }
    /**
     * Same mechanism as cmdSetupUpdateDocker, but the script runs compose down and then up -d
     * without a pull, so the setup stack restarts on the images it already has. The script file is
     * written at the moment this method is called, not when the returned command line runs.
     */
    public String cmdSetupRestartDocker() {

        Path tmpDirectory = Path.of("/opt", "letto", "docker", "scripts", "tmp");
        Path restartScript = tmpDirectory.resolve("setup-restart.sh");
        try {
            Files.createDirectories(tmpDirectory);
            Files.writeString(restartScript, """
                #!/bin/bash

                cd /opt/letto/docker/compose/letto
                docker compose -f docker-compose-setup.yml down
                docker compose -f docker-compose-setup.yml up -d
                """, StandardCharsets.UTF_8);
            if (!restartScript.toFile().setExecutable(true, false)) {
                throw new IOException("setup-restart.sh konnte nicht ausführbar gemacht werden");
            }
        } catch (IOException e) {
            throw new IllegalStateException("setup-restart.sh konnte nicht erstellt werden", e);
        }


        return """
           docker run --pull=always -v /var/run/docker.sock:/var/run/docker.sock -v %s:/opt/letto lettohub/dockeragent:stable /opt/letto/docker/scripts/tmp/setup-restart.sh""".formatted(dockerService.getLocalLettoPathDocker());
    }

    /**
     * Returns true when an entry for the school's compose file "docker-compose-<school>.yml" has
     * plan "debug". A null list yields false, so callers keep the pull step. For school "abc" only
     * the file name "docker-compose-abc.yml" matches.
     */
    public boolean isSchoolDebug(List<UpdateServiceDto> updateServiceDtoList,String school) {
        if (updateServiceDtoList!=null) {
            for (UpdateServiceDto dto : updateServiceDtoList) {
                if (dto.getYmlFilename().equals("docker-compose-"+school+".yml") && dto.getPlan().equals("debug")) return true;
            }
        }
        return false;
    }
    /**
     * Returns true only for an entry named docker-compose.yml whose compose path ends in "/letto"
     * and whose plan is "debug". updateThread uses this result to decide whether the proxy image
     * is pulled.
     */
    public boolean isLettoDebug(List<UpdateServiceDto> updateServiceDtoList) {
        if (updateServiceDtoList!=null) {
            for (UpdateServiceDto dto : updateServiceDtoList) {
                if (dto.getYmlFilename().equals("docker-compose.yml") && dto.getComposePath().endsWith("/letto") && dto.getPlan().equals("debug")) return true;
            }
        }
        return false;
    }
    /**
     * Same test as isLettoDebug, but the compose path must end in "/setup". The non-docker
     * UPDATE_ALL path uses it to skip the pull of the setup image.
     */
    public boolean isSetupDebug(List<UpdateServiceDto> updateServiceDtoList) {
        if (updateServiceDtoList!=null) {
            for (UpdateServiceDto dto : updateServiceDtoList) {
                if (dto.getYmlFilename().equals("docker-compose.yml") && dto.getComposePath().endsWith("/setup") && dto.getPlan().equals("debug")) return true;
            }
        }
        return false;
    }
    /**
     * Matches the given yml file name under a compose path ending in "/letto" with plan "debug". A
     * null list or no match gives false, and the caller then adds a pull line.
     */
    public boolean isYmlDebug(List<UpdateServiceDto> updateServiceDtoList,String ymlfile) {
        if (updateServiceDtoList!=null) {
            for (UpdateServiceDto dto : updateServiceDtoList) {
                if (dto.getYmlFilename().equals(ymlfile) && dto.getComposePath().endsWith("/letto") && dto.getPlan().equals("debug")) return true;
            }
        }
        return false;
    }

    /**
     * Copies every yml file from source to dest through the thread's shell, then rewrites the .env
     * file into dest with Windows drive paths turned into the //drive/path form. Any exception,
     * including a missing source .env, makes it return false. The dest directory is created first
     * when it does not exist.
     */
    private boolean copyEnvFileWindows(CmdThread thread, String source,String dest) {
       try {
            File f = new File(dest);
            if (!f.exists()) {
                f.mkdirs();
            }
            thread.runCmd(new String[]{"cp "+source+"/*.yml "+dest+"/"});
            List<String> data = Files.readAllLines(new File(source+"/.env").toPath());

            for (int i=0;i<data.size();i++) {
                String line = data.get(i);

                // Matches only a whole line of the form KEY=<drive letter>:\... . For example,
                // "DATA=C:\letto\data" gives key DATA, drive C and path "\letto\data". The
                // backslashes become slashes, and the line is rewritten as "DATA=//C/letto/data".
                // Lines that do not match are written back unchanged.
                Pattern p = Pattern.compile("^([^=]+)=([A-Za-z]):(\\\\.*)$");
                Matcher m = p.matcher(line);
                if (m.find()) {
                    String key = m.group(1);
                    String lw  = m.group(2);
                    String path = m.group(3).replaceAll("\\\\","/");
                    line = key+"=//"+lw+path;
                    data.set(i,line);
                }
            }
           f = new File(dest+"/.env");
            Files.write(f.toPath(),data);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Accepts only a name equal to one of dockerService's service yml file names. null gives
     * false, so the SERVICE_ commands in updateThread refuse any argument outside that list.
     */
    private boolean isKnownServiceYml(String ymlFileName) {
        if (ymlFileName == null) return false;
        for (String yml : dockerService.getServiceYmlFileNames()) {
            if (ymlFileName.equals(yml)) return true;
        }
        return false;
    }

    /**
     * Accepts only a name equal to the school field of one of dockerService's school entries. null
     * gives false.
     */
    private boolean isKnownSchool(String school) {
        if (school == null) return false;
        for (SchuleEnv schule : dockerService.getSchulenEnv()) {
            if (school.equals(schule.school)) return true;
        }
        return false;
    }

    /**
     * Runs one SETUP_CMD on the given thread. It rejects unknown school and service arguments
     * before any shell line is built, then chooses the in-container command set or the host
     * command set. Most single-stack cases return right after runCmd. The UPDATE_ALL, RESTART_ALL
     * and setup cases break out and reach the end of the method.
     */
    public void updateThread(CmdThread thread, SETUP_CMD cmd,String school) {
        List<UpdateServiceDto> updateServiceDtoList = null;
        // Any failure to read the update list leaves it null. Every is*Debug check then answers
        // false, so every pull line is kept.
        try {
            updateServiceDtoList = dockerService.updateService.getUpdateDto().getServices();
        } catch (Exception ignored) {}
        // The argument is checked here because it is concatenated into shell command lines further
        // down. Only names found in the known-school or known-service lists get past this point,
        // and anything else ends the operation with an error message.
        switch (cmd) {
            case SCHOOL_START:
            case SCHOOL_STOP:
            case SCHOOL_UPDATE:
            case SCHOOL_RESTART:
                if (!isKnownSchool(school)) {
                    thread.htmlErr("unknown school - prozess cancelled!");
                    return;
                }
                break;
            case SERVICE_START:
            case SERVICE_STOP:
            case SERVICE_UPDATE:
            case SERVICE_RESTART:
            case SERVICE_DELETE:
                if (!isKnownServiceYml(school)) {
                    thread.htmlErr("unknown service - prozess cancelled!");
                    return;
                }
                break;
            default:
                break;
        }
        // This branch is for the setup service running as a container: compose files are addressed
        // under the fixed /opt/letto path. The else branch uses the host compose directory from
        // getLettoComposeDir.
        if (dockerService.isDockerRunning()) {
            // Setup als Dockercontainer
            String composePath = "/opt/letto/docker/compose";
            switch (cmd) {
                // The setup container cannot safely pull and recreate itself, so this case writes
                // the update script and runs it through the helper container built by
                // cmdSetupUpdateDocker.
                case UPDATE: {
                    thread.htmlOut("update setup service");
                    String cmd1 = cmdSetupUpdateDocker();
                    // The reload hint is sent before runCmd, because the command replaces the
                    // setup container that produces this output.
                    thread.htmlErr("waiting for update and reboot - please reload page after reboot of setup service");
                    thread.runCmd(new String[]{cmd1});
                    break;
                }
                // START and RESTART both go through the restart script. The container running this
                // code is already up, so a plain start has nothing else to do.
                case START:
                case RESTART:{
                    thread.htmlOut("restart setup service");
                    String cmd1 = cmdSetupRestartDocker();
                    thread.htmlErr("waiting for reboot - please reload page after reboot of setup service");
                    thread.runCmd(new String[]{cmd1});
                    break;
                }
                // Stopping the setup service from inside its own container is refused, and the
                // thread returns without running anything.
                case STOP:
                    thread.htmlOut("stop setup service is not realized! - cancel prozess");
                    return;
                // The update command list is built in a fixed order: plugin services first, then
                // schools, then the remaining services, and the proxy last. Each stack is taken
                // down, pulled unless its plan is debug, and started again, followed by a 10
                // second pause. No command runs until runCmd receives the whole list.
                case UPDATE_ALL:
                case UPDATE_RESTART_ALL:
                    thread.htmlOut("update all services");
                    Vector<String> c = new Vector<>();
                    c.add("cd "+composePath+"/letto");
                    // Only file names starting with docker-service-plugin are handled in this
                    // loop. The loop further down takes the rest, so each service file is
                    // processed exactly once.
                    for (String ymlFileName : dockerService.getServiceYmlFileNames()) {
                        if (ymlFileName.startsWith("docker-service-plugin")) {
                            // Plugins zuerst
                            c.add("docker compose -f " + ymlFileName + " down");
                            // Running down a second time with project name letto also stops
                            // containers that were started under that project name rather than
                            // under the default one.
                            c.add("docker compose -f " + ymlFileName + " -p letto down");
                            if (!isYmlDebug(updateServiceDtoList,ymlFileName)) {
                                c.add("docker compose -f " + ymlFileName + " pull");
                            }
                            c.add("docker compose -f " + ymlFileName + " up -d");
                            c.add("sleep 10");
                        }
                    }
                    Vector<SchuleEnv> schulen = dockerService.getSchulenEnv();
                    for (SchuleEnv schule : schulen) {
                        // A school is updated only when its containers are running. The exception
                        // is a single configured school, which is always handled. For example,
                        // with schools a and b and only a running, only docker-compose-a.yml is
                        // cycled.
                        if (dockerService.isSchoolRunning(schule.school) || schulen.size() == 1) {
                            c.add("docker compose -f docker-compose-" + schule.school + ".yml down");
                            c.add("docker compose -f docker-compose-" + schule.school + ".yml -p letto down");
                            if (!isSchoolDebug(updateServiceDtoList,schule.school)) {
                                c.add("docker compose -f docker-compose-" + schule.school + ".yml pull");
                            }
                            c.add("docker compose -f docker-compose-" + schule.school + ".yml up -d");
                            c.add("sleep 10");
                        }
                    }
                    // The complementary pass over the services that are not plugins. Their order
                    // follows getServiceYmlFileNames.
                    for (String ymlFileName : dockerService.getServiceYmlFileNames()) {
                        if (!ymlFileName.startsWith("docker-service-plugin")) {
                            c.add("docker compose -f " + ymlFileName + " down");
                            c.add("docker compose -f " + ymlFileName + " -p letto down");
                            if (!isYmlDebug(updateServiceDtoList,ymlFileName)) {
                                c.add("docker compose -f " + ymlFileName + " pull");
                            }
                            c.add("docker compose -f " + ymlFileName + " up -d");
                            c.add("sleep 10");
                        }
                    }

                    // export.conf leeren
                    File f = new File(dockerService.getProxyPath()+"/export.conf");
                    List<String> data = new ArrayList<>();
                    data.add("");
                    // export.conf in the proxy path is overwritten with one empty line right here
                    // in Java. That happens before runCmd starts any of the queued compose
                    // commands, so the file is already empty when the proxy comes back up. A write
                    // failure is only reported; the update still proceeds.
                    try {
                        Files.write(f.toPath(), data);
                        thread.htmlOut("written empty file " + f.getAbsolutePath());
                    } catch (IOException e) {
                        thread.htmlErr("cannot write file " + f.getAbsolutePath());
                    }

                    // The proxy is cycled last, after every school and service in the list. The
                    // proxy is brought down both by its file and by project name proxy.
                    c.add("cd " + composePath + "/letto");
                    c.add("docker compose -f docker-compose-proxy.yml down");
                    c.add("docker compose -p proxy down");
                    if (!isLettoDebug(updateServiceDtoList)) {
                        c.add("docker compose -f docker-compose-proxy.yml pull");
                    }
                    c.add("docker compose -f docker-compose-proxy.yml up -d");

                    // runCmd takes an array, so the collected lines are copied over in order.
                    String[] cc = new String[c.size()];
                    for (int i = 0; i < cc.length; i++) cc[i] = c.get(i);
                    thread.runCmd(cc);
                    cmd = SETUP_CMD.START;
                    break;
                // Restarts without any pull. Running schools (or the only school) go first, then
                // every service file with plugins mixed in, then the proxy. The setup restart
                // helper is the final line.
                case RESTART_ALL:
                    thread.htmlOut("restart all services");
                    c = new Vector<>();
                    c.add("cd "+composePath+"/letto");
                    schulen = dockerService.getSchulenEnv();
                    for (SchuleEnv schule : schulen) {
                        if (dockerService.isSchoolRunning(schule.school) || schulen.size() == 1) {
                            c.add("docker compose -f "+"docker-compose-" + schule.school + ".yml down");
                            c.add("docker compose -f "+"docker-compose-" + schule.school + ".yml -p letto down");
                            c.add("docker compose -f "+"docker-compose-" + schule.school + ".yml up -d");
                            c.add("sleep 10");
                        }
                    }
                    for (String ymlFileName : dockerService.getServiceYmlFileNames()) {
                            c.add("docker compose -f "+ymlFileName+" down");
                            c.add("docker compose -f "+ymlFileName+" -p letto down");
                            c.add("docker compose -f "+ymlFileName+" up -d");
                            c.add("sleep 10");
                    }

                    c.add("sleep 5");
                    c.add("cd "+composePath+"/letto");
                    c.add("docker compose -f docker-compose-proxy.yml down");
                    c.add("docker compose -p proxy down");
                    c.add("docker compose -f docker-compose-proxy.yml up -d");
                    // The setup restart is the last queued line, so the other restarts have
                    // already been issued before the helper recreates the setup container running
                    // this thread. Calling cmdSetupRestartDocker here writes the restart script
                    // immediately.
                    c.add(cmdSetupRestartDocker());


                    cc = new String[c.size()];
                    for (int i = 0; i < cc.length; i++) cc[i] = c.get(i);
                    thread.runCmd(cc);
                    cmd = SETUP_CMD.RESTART;
                    break;

                // The proxy cases differ only in pull and down steps. Where they stop the proxy,
                // they stop it by project name proxy as well as by compose file.
                case PROXY_START:
                    thread.htmlOut("start Proxy services");
                    thread.runCmd(new String[]{
                            "cd "+composePath+"/letto",
                            "docker compose -f docker-compose-proxy.yml up -d"});
                    return;
                case PROXY_STOP:
                    thread.htmlOut("stop Proxy services");
                    thread.runCmd(new String[]{
                            "cd "+composePath+"/letto",
                            "docker compose -p proxy down",
                            "docker compose -f docker-compose-proxy.yml down"});
                    return;
                case PROXY_UPDATE:
                    thread.htmlOut("update Proxy services");
                    thread.runCmd(new String[]{
                            "cd "+composePath+"/letto",
                            "docker compose -p proxy down",
                            "docker compose -f docker-compose-proxy.yml down",
                            "docker compose -f docker-compose-proxy.yml pull",
                            "docker compose -f docker-compose-proxy.yml up -d"});
                    return;
                case PROXY_RESTART:
                    thread.htmlOut("restart Proxy services");
                    thread.runCmd(new String[]{
                            "cd "+composePath+"/letto",
                            "docker compose -p proxy down",
                            "docker compose -f docker-compose-proxy.yml down",
                            "docker compose -f docker-compose-proxy.yml up -d"});
                    return;

                // Certificate creation is the same in both branches and lives in createNewCert.
                case CREATE_CERT:
                    createNewCert(thread);
                    return;

                // Same steps as renewCert(CmdThread): certbot renews through the webroot volumes,
                // and the proxy container is restarted after a 2 second pause.
                case RENEW_CERT:
                    thread.htmlOut("create new letsencrypt certificate");
                    thread.runCmd(new String[]{
                            "docker run -i --rm -v certs:/etc/letsencrypt -v certs-data:/data/letsencrypt certbot/certbot renew --webroot --webroot-path=/data/letsencrypt"});

                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException ignored) {}
                    thread.runCmd(new String[]{
                            "docker restart letto-proxy"});
                    return;


                // The MySQL, Mongo and Redis groups follow one pattern. START only runs up -d.
                // STOP runs down by project name and by file. UPDATE adds a pull between down and
                // up. RESTART skips the pull.
                case SQL_START:
                    thread.htmlOut("start MySQL services");
                    thread.runCmd(new String[]{
                            "cd "+composePath+"/letto",
                            "docker compose -f "+"docker-compose-mysql.yml up -d"});
                    return;
                case SQL_STOP:
                    thread.htmlOut("stop MySQL services");
                    thread.runCmd(new String[]{
                            "cd "+composePath+"/letto",
                            "docker compose -p mysql down",
                            "docker compose -f "+"docker-compose-mysql.yml down"});
                    return;
                case SQL_UPDATE:
                    thread.htmlOut("update MySQL services");
                    thread.runCmd(new String[]{
                            "cd "+composePath+"/letto",
                            "docker compose -p mysql down",
                            "docker compose -f "+"docker-compose-mysql.yml down",
                            "docker compose -f "+"docker-compose-mysql.yml pull",
                            "docker compose -f "+"docker-compose-mysql.yml up -d"});
                    return;

                case SQL_RESTART:
                    thread.htmlOut("restart MySQL services");
                    thread.runCmd(new String[]{
                            "cd "+composePath+"/letto",
                            "docker compose -p mysql down",
                            "docker compose -f "+"docker-compose-mysql.yml down",
                            "docker compose -f "+"docker-compose-mysql.yml up -d"});
                    return;


                case MONGO_START:
                    thread.htmlOut("start Mongo services");
                    thread.runCmd(new String[]{
                            "cd "+composePath+"/letto",
                            "docker compose -f "+"docker-compose-mongo.yml up -d"});
                    return;
                case MONGO_STOP:
                    thread.htmlOut("stop Mongo services");
                    thread.runCmd(new String[]{
                            "cd "+composePath+"/letto",
                            "docker compose -p mongo down",
                            "docker compose -f "+"docker-compose-mongo.yml down"});
                    return;
                case MONGO_UPDATE:
                    thread.htmlOut("update Mongo services");
                    thread.runCmd(new String[]{
                            "cd "+composePath+"/letto",
                            "docker compose -p mongo down",
                            "docker compose -f "+"docker-compose-mongo.yml down",
                            "docker compose -f "+"docker-compose-mongo.yml pull",
                            "docker compose -f "+"docker-compose-mongo.yml up -d"});
                    return;

                case MONGO_RESTART:
                    thread.htmlOut("restart Mongo services");
                    thread.runCmd(new String[]{
                            "cd "+composePath+"/letto",
                            "docker compose -p mongo down",
                            "docker compose -f "+"docker-compose-mongo.yml down",
                            "docker compose -f "+"docker-compose-mongo.yml up -d"});
                    return;

                case REDIS_START:
                    thread.htmlOut("start Redis services");
                    thread.runCmd(new String[]{
                            "cd "+composePath+"/letto",
                            "docker compose -f "+"docker-compose-redis.yml up -d"});
                    return;
                case REDIS_STOP:
                    thread.htmlOut("stop Redis services");
                    thread.runCmd(new String[]{
                            "cd "+composePath+"/letto",
                            "docker compose -p redis down",
                            "docker compose -f "+"docker-compose-redis.yml down"});
                    return;
                case REDIS_UPDATE:
                    thread.htmlOut("update Redis services");
                    thread.runCmd(new String[]{
                            "cd "+composePath+"/letto",
                            "docker compose -p redis down",
                            "docker compose -f "+"docker-compose-redis.yml down",
                            "docker compose -f "+"docker-compose-redis.yml pull",
                            "docker compose -f "+"docker-compose-redis.yml up -d"});
                    return;

                case REDIS_RESTART:
                    thread.htmlOut("restart Redis services");
                    thread.runCmd(new String[]{
                            "cd "+composePath+"/letto",
                            "docker compose -p redis down",
                            "docker compose -f "+"docker-compose-redis.yml down",
                            "docker compose -f "+"docker-compose-redis.yml up -d"});
                    return;

                // Each school has two compose files, one for the server and one for the data
                // stack, always started in that order.
                case SCHOOL_START:
                    thread.htmlOut("start school "+school);
                    thread.runCmd(new String[]{
                            "cd "+composePath+"/letto",
                            "docker compose -f "+"docker-lettoserver-" + school + ".yml up -d",
                            "docker compose -f "+"docker-data-" + school + ".yml up -d"});
                    return;
                // After each compose down, docker rm -f removes any container still present under
                // the fixed name. The NOMSG suffix keeps that line quiet and successful when no
                // such container exists.
                case SCHOOL_STOP:
                    thread.htmlOut("stop school "+school);
                    thread.runCmd(new String[]{
                            "cd "+composePath+"/letto",
                            "docker compose -f "+"docker-lettoserver-" + school + ".yml down",
                            "docker rm -f letto-server-"+school+NOMSG,
                            "docker compose -f "+"docker-data-" + school + ".yml down",
                            "docker rm -f letto-data-"+school+NOMSG});
                    return;
                // Both stacks are stopped and their containers removed before either pull. Both
                // pulls finish before the server stack is started again.
                case SCHOOL_UPDATE:
                    thread.htmlOut("update school "+school);
                    thread.runCmd(new String[]{
                            "cd "+composePath+"/letto",
                            "docker compose -f "+"docker-lettoserver-" + school + ".yml down",
                            "docker rm -f letto-server-"+school+NOMSG,
                            "docker compose -f "+"docker-data-" + school + ".yml down",
                            "docker rm -f letto-data-"+school+NOMSG,
                            "docker compose -f "+"docker-lettoserver-" + school + ".yml pull",
                            "docker compose -f "+"docker-data-" + school + ".yml pull",
                            "docker compose -f "+"docker-lettoserver-" + school + ".yml up -d",
                            "docker compose -f "+"docker-data-" + school + ".yml up -d"});
                    return;
                case SCHOOL_RESTART:
                    thread.htmlOut("restart school "+school);
                    thread.runCmd(new String[]{
                            "cd "+composePath+"/letto",
                            "docker compose -f "+"docker-lettoserver-" + school + ".yml down",
                            "docker rm -f letto-server-"+school+NOMSG,
                            "docker compose -f "+"docker-data-" + school + ".yml down",
                            "docker rm -f letto-data-"+school+NOMSG,
                            "docker compose -f "+"docker-lettoserver-" + school + ".yml up -d",
                            "docker compose -f "+"docker-data-" + school + ".yml up -d"});
                    return;

                // Here the school parameter carries a service yml file name, which the check at
                // the top has matched against getServiceYmlFileNames.
                case SERVICE_START:
                    thread.htmlOut("start service "+school);
                    thread.runCmd(new String[]{
                            "cd "+composePath+"/letto",
                            "docker compose -f "+school+" up -d"});
                    return;
                case SERVICE_STOP:
                    thread.htmlOut("stop service "+school);
                    thread.runCmd(new String[]{
                            "cd "+composePath+"/letto",
                            "docker compose -f "+school+" down",
                            "docker compose -f "+school+" -p letto down"});
                    return;

                case SERVICE_UPDATE:
                    thread.htmlOut("update Letto services");
                    thread.runCmd(new String[]{
                            "cd "+composePath+"/letto",
                            "docker compose -f "+school+" down",
                            "docker compose -f "+school+" -p letto down",
                            "docker compose -f "+school+" pull",
                            "docker compose -f "+school+" up -d"});
                    return;

                case SERVICE_RESTART:
                    thread.htmlOut("restart service "+school);
                    thread.runCmd(new String[]{
                            "cd "+composePath+"/letto",
                            "docker compose -f "+school+" down",
                            "docker compose -f "+school+" -p letto down",
                            "docker compose -f "+school+" up -d"});
                    return;

                // Stops the service and then deletes its yml file from the compose directory.
                // File.delete reports failure by returning false, and that result is not checked,
                // so a file that remains is not reported.
                case SERVICE_DELETE:
                    thread.htmlOut("stop service "+school);
                    thread.runCmd(new String[]{
                            "cd "+composePath+"/letto",
                            "docker compose -f "+school+" down",
                            "docker compose -f "+school+" -p letto down"});
                    try {
                        new File(composePath + "/letto/"+school).delete();
                    } catch (Exception ignored) {}
                    return;

                default:
                    break;
            }
        } else {
            // Setup ist nicht als Dockercontainer
            thread.htmlErr("WICHTIG !!! Alle Updates sollten nur mehr vom Setup-Service als Docker-Container (https://servername/config) oder mit den Scripts in /opt/letto/docker/scripts ausgeführt werden!!");
            // dir stays "" for the commands not listed below, so the null check only stops
            // commands that asked for the directory and got null. The UPDATE_ALL and RESTART_ALL
            // cases call getLettoComposeDir themselves.
            String dir = "";
            // Kommando für Hauptverzeichnis des Hostsystems bereit stellen
            switch (cmd) {
                case UPDATE:
                case RESTART:
                case START:
                case STOP:
                    dir = getLettoComposeDir();
                    break;
                case PROXY_START:
                case PROXY_STOP:
                case PROXY_UPDATE:
                case PROXY_RESTART: dir = getLettoComposeDir(); break;
                case SQL_START:
                case SQL_STOP:
                case SQL_UPDATE:
                case SQL_RESTART: dir = getLettoComposeDir(); break;
                case SCHOOL_START:
                case SCHOOL_STOP:
                case SCHOOL_UPDATE:
                case SCHOOL_RESTART:
                case SERVICE_START:
                case SERVICE_STOP:
                case SERVICE_UPDATE:
                case SERVICE_RESTART:
                case SERVICE_DELETE: dir = getLettoComposeDir(); break;
                default: break;
            }
            // A null directory cancels before any command runs. The message names the configured
            // setup host directory.
            if (dir == null) {
                thread.htmlOut("cannot find compose directory " + microServiceConfiguration.getLettoSetupHostDocker() + " prozess cancelled!");
                return;
            }
            thread.htmlOut("base directory: "+dir);

            // Host variant of the same operations. Unlike the container branch, most stacks are
            // started with up -d without a down first, and only the restart commands cycle them.
            switch (cmd) {
                case UPDATE:
                    thread.htmlOut("update setup service");
                    thread.runCmd(new String[]{
                            "cd " + dir,
                            "docker compose -f docker-compose-setup.yml pull",
                            "docker compose -f docker-compose-setup.yml up -d"});
                    break;
                case RESTART:
                    thread.htmlOut("restart setup service");
                    thread.runCmd(new String[]{
                            "cd " + dir,
                            "docker compose -f docker-compose-setup.yml down",
                            "docker compose -f docker-compose-setup.yml up -d"});
                    break;

                case START:
                    thread.htmlOut("start setup service");
                    thread.runCmd(new String[]{
                            "cd " + dir,
                            "docker compose -f docker-compose-setup.yml up -d"});
                    break;
                case STOP:
                    thread.htmlOut("stop setup service");
                    thread.runCmd(new String[]{
                            "cd " + dir,
                            "docker compose -f docker-compose-setup.yml down"});
                    break;
                // Unlike the container branch, this loop covers every school, with no running
                // check, and there is no plugin ordering and no pause between stacks. The setup
                // stack comes first in the list.
                case UPDATE_ALL:
                case UPDATE_RESTART_ALL:
                    thread.htmlOut("update all services");
                    Vector<String> c = new Vector<>();
                    c.add("cd " + getLettoComposeDir());
                    if (!isSetupDebug(updateServiceDtoList)) {
                        c.add("docker compose -f docker-compose-setup.yml pull");
                    }
                    // The only difference between UPDATE_ALL and UPDATE_RESTART_ALL here is the
                    // down line. With UPDATE_ALL, docker compose up -d recreates only the
                    // containers whose image or configuration changed.
                    if (cmd==SETUP_CMD.UPDATE_RESTART_ALL) {
                        c.add("docker compose -f docker-compose-setup.yml down");
                    }
                    c.add("docker compose -f docker-compose-setup.yml up -d");

                    c.add("cd " + getLettoComposeDir());
                    for (SchuleEnv schule : dockerService.getSchulenEnv()) {
                        if (!isSchoolDebug(updateServiceDtoList,schule.school)) {
                            c.add("docker compose -f docker-compose-" + schule.school + ".yml pull");
                        }
                        if (cmd==SETUP_CMD.UPDATE_RESTART_ALL) {
                            c.add("docker compose -f docker-compose-" + schule.school + ".yml down");
                        }
                        c.add("docker compose -f docker-compose-" + schule.school + ".yml up -d");
                    }
                    for (String ymlFileName : dockerService.getServiceYmlFileNames()) {
                        if (!isYmlDebug(updateServiceDtoList,ymlFileName)) {
                            c.add("docker compose -f " + ymlFileName + " pull");
                        }
                        if (cmd==SETUP_CMD.UPDATE_RESTART_ALL) {
                            c.add("docker compose -f " + ymlFileName + " down");
                        }
                        c.add("docker compose -f " + ymlFileName + " up -d");
                    }

                    c.add("sleep 5");
                    // export.conf leeren
                    File f = new File(dockerService.getProxyPath()+"/export.conf");
                    List<String> data = new ArrayList<>();
                    data.add("");
                    // export.conf is emptied in Java before runCmd executes any of the lines
                    // collected above, in the same way as in the container branch.
                    try {
                        Files.write(f.toPath(), data);
                        thread.htmlOut("written empty file " + f.getAbsolutePath());
                    } catch (IOException e) {
                        thread.htmlErr("cannot write file " + f.getAbsolutePath());
                    }

                    // Pull is done before down, so the proxy is offline only between down and up.
                    // The pull is skipped when isLettoDebug reports a debug plan.
                    c.add("cd " + getLettoComposeDir());
                    if (!isLettoDebug(updateServiceDtoList)) {
                        c.add("docker compose -f docker-compose-proxy.yml pull");
                    }
                    c.add("docker compose -f docker-compose-proxy.yml down");
                    c.add("docker compose -f docker-compose-proxy.yml up -d");

                    String[] cc = new String[c.size()];
                    for (int i = 0; i < cc.length; i++) cc[i] = c.get(i);
                    thread.runCmd(cc);
                    break;
                // Restarts setup, every configured school, every service file and then the proxy,
                // with no pulls and no running checks.
                case RESTART_ALL:
                    thread.htmlOut("update all services");
                    c = new Vector<>();
                    c.add("cd " + getLettoComposeDir());
                    c.add("docker compose -f docker-compose-setup.yml down");
                    c.add("docker compose -f docker-compose-setup.yml up -d");

                    c.add("cd " + getLettoComposeDir());
                    for (SchuleEnv schule : dockerService.getSchulenEnv()) {
                        c.add("docker compose -f docker-compose-" + schule.school + ".yml down");
                        c.add("docker compose -f docker-compose-" + schule.school + ".yml up -d");
                    }
                    for (String ymlFileName : dockerService.getServiceYmlFileNames()) {
                        c.add("docker compose -f " + ymlFileName + " down");
                        c.add("docker compose -f " + ymlFileName + " up -d");
                    }
                    c.add("sleep 5");
                    c.add("cd " + getLettoComposeDir());
                    c.add("docker compose -f docker-compose-proxy.yml down");
                    c.add("docker compose -f docker-compose-proxy.yml up -d");

                    cc = new String[c.size()];
                    for (int i = 0; i < cc.length; i++) cc[i] = c.get(i);
                    thread.runCmd(cc);

                    break;
                // The host variants stop the proxy and MySQL by compose file only, with no
                // additional project-name down.
                case PROXY_START:
                    thread.htmlOut("start Proxy services");
                    thread.runCmd(new String[]{
                            "cd " + dir,
                            "docker compose -f docker-compose-proxy.yml up -d"});
                    return;
                case PROXY_STOP:
                    thread.htmlOut("stop Proxy services");
                    thread.runCmd(new String[]{
                            "cd " + dir,
                            "docker compose -f docker-compose-proxy.yml down"});
                    return;
                case PROXY_UPDATE:
                    thread.htmlOut("update Letto services");
                    thread.runCmd(new String[]{
                            "cd " + dir,
                            "docker compose -f docker-compose-proxy.yml pull",
                            "docker compose -f docker-compose-proxy.yml up -d"});
                    return;
                case PROXY_RESTART:
                    thread.htmlOut("restart Proxy services");
                    thread.runCmd(new String[]{
                            "cd " + dir,
                            "docker compose -f docker-compose-proxy.yml down",
                            "docker compose -f docker-compose-proxy.yml up -d"});
                    return;

                case CREATE_CERT:
                    createNewCert(thread);
                    return;

                // Delegates to renewCert(CmdThread) and then leaves the switch with break, which
                // also ends the method.
                case RENEW_CERT:
                    renewCert(thread);
                    break;

                case SQL_START:
                    thread.htmlOut("start MySql services");
                    thread.runCmd(new String[]{
                            "cd " + dir,
                            "docker compose -f docker-compose-mysql.yml up -d"});
                    return;
                case SQL_STOP:
                    thread.htmlOut("stop MySql services");
                    thread.runCmd(new String[]{
                            "cd " + dir,
                            "docker compose -f docker-compose-mysql.yml down"});
                    return;
                case SQL_UPDATE:
                    thread.htmlOut("update MySql services");
                    thread.runCmd(new String[]{
                            "cd " + dir,
                            "docker compose -f docker-compose-mysql.yml pull",
                            "docker compose -f docker-compose-mysql.yml up -d"});
                    return;

                case SQL_RESTART:
                    thread.htmlOut("restart MySql services");
                    thread.runCmd(new String[]{
                            "cd " + dir,
                            "docker compose -f docker-compose-mysql.yml down",
                            "docker compose -f docker-compose-mysql.yml up -d"});
                    return;


                // The school argument passed the known-school check at the top of the method
                // before it reached these file names.
                case SCHOOL_START:
                    thread.htmlOut("start Letto services");
                    thread.runCmd(new String[]{
                            "cd " + dir,
                            "docker compose -f docker-lettoserver-" + school + ".yml up -d",
                            "docker compose -f docker-data-" + school + ".yml up -d"});
                    return;
                case SCHOOL_STOP:
                    thread.htmlOut("stop Letto services");
                    thread.runCmd(new String[]{
                            "cd " + dir,
                            "docker compose -f docker-lettoserver-" + school + ".yml down",
                            "docker rm -f letto-server-"+school+NOMSG,
                            "docker compose -f docker-data-" + school + ".yml down",
                            "docker rm -f letto-data-"+school+NOMSG});
                    return;

                // Pulls and restarts the server stack before pulling the data stack. There is no
                // down step, so up -d recreates only the containers whose image changed.
                case SCHOOL_UPDATE:
                    thread.htmlOut("update Letto services");
                    thread.runCmd(new String[]{
                            "cd " + dir,
                            "docker compose -f docker-lettoserver-" + school + ".yml pull",
                            "docker compose -f docker-lettoserver-" + school + ".yml up -d",
                            "docker compose -f docker-data-" + school + ".yml pull",
                            "docker compose -f docker-data-" + school + ".yml up -d"});
                    return;

                case SCHOOL_RESTART:
                    thread.htmlOut("restart Letto services");
                    thread.runCmd(new String[]{
                            "cd " + dir,
                            "docker compose -f docker-lettoserver-" + school + ".yml down",
                            "docker rm -f letto-server-"+school+NOMSG,
                            "docker compose -f docker-data-" + school + ".yml down",
                            "docker rm -f letto-data-"+school+NOMSG,
                            "docker compose -f docker-lettoserver-" + school + ".yml up -d",
                            "docker compose -f docker-data-" + school + ".yml up -d"});
                    return;

                case SERVICE_START:
                    thread.htmlOut("start service "+school);
                    thread.runCmd(new String[]{
                            "cd " + dir,
                            "docker compose -f " + school + " up -d"});
                    return;
                case SERVICE_STOP:
                    thread.htmlOut("stop service "+school);
                    thread.runCmd(new String[]{
                            "cd " + dir,
                            "docker compose -f " + school + " down"});
                    return;

                case SERVICE_UPDATE:
                    thread.htmlOut("update Letto services");
                    thread.runCmd(new String[]{
                            "cd " + dir,
                            "docker compose -f "+school+" pull",
                            "docker compose -f "+school+" up -d"});
                    return;

                case SERVICE_RESTART:
                    thread.htmlOut("restart service "+school);
                    thread.runCmd(new String[]{
                            "cd "+dir,
                            "docker compose -f "+school+" down",
                            "docker compose -f "+school+" up -d"});
                    return;

                // Takes the service down and then deletes its yml file from dir. As in the
                // container branch, the return value of delete is not checked.
                case SERVICE_DELETE:
                    thread.htmlOut("stop service "+school);
                    thread.runCmd(new String[]{
                            "cd "+dir,
                            "docker compose -f "+school+" down"});
                    try {
                        new File(dir + "/"+school).delete();
                    } catch (Exception ignored) {}
                    return;

                default:
                    break;
            }
        }
    }

    /** Komandozeilenkommandos für docker compose ausführen */
    private void dockerCompose(CmdThread cmdThread,String dir,String yml,String service,String info,int timeout,boolean restart, boolean update) {
        // Without a yml name, compose uses the default file of dir. With one, every line gets "-f
        // <yml>". The restart and update flags pick one of four sequences: down-pull-up, pull-up,
        // down-up, or just up -d. When service is given, the method then polls that container
        // until it is running and healthy.
        String dockercmd = "docker compose ";
        if (yml!=null && yml.length()>0) dockercmd = "docker compose -f "+yml+" ";
        if (update && restart) {
            cmdThread.htmlOut("update and restart "+info+"-services from " + dir);
            cmdThread.runCmd(new String[]{
                    "cd " + dir,
                    dockercmd+" down",
                    dockercmd+" pull",
                    dockercmd+" up -d"});
        } else if (update) {
            cmdThread.htmlOut("update "+info+"-services from " + dir);
            cmdThread.runCmd(new String[]{
                    "cd " + dir,
                    dockercmd+" pull",
                    dockercmd+" up -d"});
        } else if (restart) {
            cmdThread.htmlOut("restart "+info+"-services from " + dir);
            cmdThread.runCmd(new String[]{
                    "cd " + dir,
                    dockercmd+" down",
                    dockercmd+" up -d"});
        } else {
            cmdThread.htmlOut("start "+info+"-services from " + dir);
            cmdThread.runCmd(new String[]{
                    "cd " + dir,
                    dockercmd+" up -d"});
        }
        // The timing count starts at 4 to match the first 4 second wait, and it grows by one for
        // each 1 second retry. With timeout 60, a container that never becomes healthy is reported
        // after t reaches 61, roughly 61 seconds, not counting the time the checks take. The
        // reported start time is t, not wall-clock time.
        if (service!=null && service.length()>0) {
            cmdThread.htmlOut("Wait for service " + service);
            int t = 4;
            waitSeconds(t);
            while (!dockerService.isDockerContainerRunningHealthyLive(service)) {
                waitSeconds(1);
                t++;
                if (t > timeout) {
                    cmdThread.htmlErr(info+"-services cannot start within "+timeout+" seconds!");
                    return;
                }
            }
            cmdThread.htmlOut(info+"-services started in " + t + " seconds");
        } else {
            cmdThread.htmlOut(info+"-services started");
        }
    }

    /**
     * Waits up to 300 seconds for the container letto-login, using the default compose file of the
     * compose directory.
     */
    public void lettoDockerStartAndWait(CmdThread cmdThread, boolean restart, boolean update) {
        dockerCompose(cmdThread,getLettoComposeDir(),null,"letto-login","LeTTo",300,restart,update);
    }
    /**
     * Same call with a 60 second limit, waiting for the container letto-setup.
     */
    public void setupDockerStartAndWait(CmdThread cmdThread, boolean restart, boolean update) {
        dockerCompose(cmdThread,getLettoComposeDir(),null,"letto-setup","Setup",60,restart,update);
    }
    /**
     * Gives MySQL the longest limit in this class, 600 seconds, for the container letto-mysql.
     */
    public void mysqlDockerStartAndWait(CmdThread cmdThread, boolean restart, boolean update) {
        dockerCompose(cmdThread,getLettoComposeDir(),null,"letto-mysql","Mysql",600,restart,update);
    }
    /**
     * Uses the school's own compose file and waits up to 120 seconds for the container
     * letto-server-<school>.
     */
    public void schuleDockerStartAndWait(CmdThread cmdThread, String school, boolean restart, boolean update) {
        dockerCompose(cmdThread,getLettoComposeDir(),"docker-compose-"+school+".yml ","letto-server-"+school,"LeTTo-"+school,120,restart,update);
    }

    /**
     * Asks certbot to renew the certificates stored in the shared volumes certs and certs-data
     * through the webroot. After a 2 second pause the proxy container is restarted.
     */
    public void renewCert(CmdThread cmdThread) {
        cmdThread.htmlOut("create new letsencrypt certificate");
        cmdThread.runCmd(new String[]{
                "docker run -i --rm -v certs:/etc/letsencrypt -v certs-data:/data/letsencrypt certbot/certbot renew --webroot --webroot-path=/data/letsencrypt"});

        try {
            Thread.sleep(2000);
        } catch (InterruptedException ignored) {}
        cmdThread.runCmd(new String[]{
                "docker restart letto-proxy"
        });
    }

    /**
     * Requests a new certificate for the server name plus every alternative domain. It then
     * records in the env file that a certificate was created, runs dockerService.analyze(false),
     * and restarts the proxy container.
     */
    public void createNewCert(CmdThread cmdThread) {
        cmdThread.htmlOut("create new letsencrypt certificate");
        // Each domain becomes a separate " -d" argument. Alternatives are split on whitespace and
        // empty pieces are dropped. For example, server s with alternatives " a b" gives " -d s -d
        // a -d b". If reading the alternatives fails, only the server name is used.
        String domains = " -d "+dockerService.getServerName();
        try {
            String[] alternatives = dockerService.dockerConfiguration.getLettoEnvFile().getDomainAlternativ().split("\\s+");
            for (String a : alternatives) {
                if (a.length()>0) domains += " -d "+a;
            }
        } catch (Exception ignored) {}
        // The proxy's /removecert.sh runs first, then certbot certonly in webroot mode without
        // prompts. The admin mail address is passed with -m.
        cmdThread.runCmd(new String[]{
                "docker exec -i letto-proxy /removecert.sh",
                "docker run -i --rm -v certs:/etc/letsencrypt -v certs-data:/data/letsencrypt certbot/certbot certonly --webroot --webroot-path=/data/letsencrypt  --non-interactive --agree-tos -m "+dockerService.getAdminEmail()+domains});

        try {
            Thread.sleep(3000);
        } catch (InterruptedException ignored) {}

        // The certCreated flag is written to the env file only after the certbot run and the
        // pause. It is set even if certbot reported an error, because the outcome of runCmd is not
        // checked here.
        LettoEnvFile envFile = dockerService.dockerConfiguration.getLettoEnvFile();
        envFile.setCertCreated(true);
        envFile.writeFile();
        dockerService.analyze(false);

        cmdThread.runCmd(new String[]{
                "docker restart letto-proxy"
        });
    }


    /**
     * The thread is started first and registered with cmdService afterwards. The caller gets the
     * thread back to follow its output. Every public wrapper below calls only this method.
     */
    public CmdThread startProcess(String backlink,SETUP_CMD cmd,String school,String info) {
        CmdThread cmdThread = new ThreadProcess(backlink,cmd,school,info);
        cmdThread.start();
        cmdService.addThread(cmdThread);
        return cmdThread;
    }


    /**
     * Wrappers that start the all-stacks operations with no argument.
     */
    public CmdThread dockerUpdateAll(String backlink) {
        return startProcess(backlink,SETUP_CMD.UPDATE_ALL,null,"docker update all");
    }
    public CmdThread dockerRestartAll(String backlink) {
        return startProcess(backlink,SETUP_CMD.RESTART_ALL,null,"docker restart all");
    }


    /**
     * Wrappers for the setup stack itself; inside a container STOP is refused by updateThread.
     */
    public CmdThread setupStart(String backlink) {
        return startProcess(backlink,SETUP_CMD.START,null,"Start Setup");
    }
    public CmdThread setupStop(String backlink) {
        return startProcess(backlink,SETUP_CMD.STOP,null,"Stop Setup");
    }
    public CmdThread setupRestart(String backlink) {
        return startProcess(backlink,SETUP_CMD.RESTART,null,"Restart Setup");
    }
    public CmdThread setupUpdate(String backlink) {
        return startProcess(backlink,SETUP_CMD.UPDATE,null,"Update Setup");
    }



    /**
     * Wrappers for the proxy stack.
     */
    public CmdThread dockerProxyRestart(String backlink) {
        return startProcess(backlink,SETUP_CMD.PROXY_RESTART,null,"Restart Proxy");
    }
    public CmdThread dockerProxyStart(String backlink) {
        return startProcess(backlink,SETUP_CMD.PROXY_START,null,"Start Proxy");
    }
    public CmdThread dockerProxyStop(String backlink) {
        return startProcess(backlink,SETUP_CMD.PROXY_STOP,null,"Stop Proxy");
    }
    public CmdThread dockerProxyUpdate(String backlink) {
        return startProcess(backlink,SETUP_CMD.PROXY_UPDATE,null,"Update Proxy");
    }


    /**
     * Wrappers that pass the yml file name in the school slot; updateThread only accepts names
     * from the known service list.
     */
    public CmdThread dockerServiceRestart(String backlink,String ymlFileName) {
        return startProcess(backlink,SETUP_CMD.SERVICE_RESTART,ymlFileName,"Restart Service "+ymlFileName);
    }
    public CmdThread dockerServiceStart(String backlink,String ymlFileName) {
        return startProcess(backlink,SETUP_CMD.SERVICE_START,ymlFileName,"Start Service "+ymlFileName);
    }
    public CmdThread dockerServiceStop(String backlink,String ymlFileName) {
        return startProcess(backlink,SETUP_CMD.SERVICE_STOP,ymlFileName,"Stop Service "+ymlFileName);
    }
    public CmdThread dockerServiceDelete(String backlink,String ymlFileName) {
        return startProcess(backlink,SETUP_CMD.SERVICE_DELETE,ymlFileName,"Delete Service "+ymlFileName);
    }
    public CmdThread dockerServiceUpdate(String backlink,String ymlFileName) {
        return startProcess(backlink,SETUP_CMD.SERVICE_UPDATE,ymlFileName,"Update Service "+ymlFileName);
    }



    /**
     * Wrappers that pass the school name; updateThread rejects names not found among the school
     * env entries.
     */
    public CmdThread dockerSchoolRestart(String backlink,String school) {
        return startProcess(backlink,SETUP_CMD.SCHOOL_RESTART,school,"Restart school "+school);
    }
    public CmdThread dockerSchoolStart(String backlink,String school) {
        return startProcess(backlink,SETUP_CMD.SCHOOL_START,school,"Start school "+school);
    }
    public CmdThread dockerSchoolStop(String backlink,String school) {
        return startProcess(backlink,SETUP_CMD.SCHOOL_STOP,school,"Stop school "+school);
    }
    public CmdThread dockerSchoolUpdate(String backlink,String school) {
        return startProcess(backlink,SETUP_CMD.SCHOOL_UPDATE,school,"Update school "+school);
    }

    /**
     * Wrappers for the MySQL stack.
     */
    public CmdThread dockerMysqlRestart(String backlink) {
        return startProcess(backlink,SETUP_CMD.SQL_RESTART,null,"Restart MySQL-Server");
    }
    public CmdThread dockerMysqlStart(String backlink) {
        return startProcess(backlink,SETUP_CMD.SQL_START,null,"Start MySQL-Server");
    }
    public CmdThread dockerMysqlStop(String backlink){
        return startProcess(backlink,SETUP_CMD.SQL_STOP,null,"Stop MySQL-Server");
    }
    public CmdThread dockerMysqlUpdate(String backlink) {
        return startProcess(backlink,SETUP_CMD.SQL_UPDATE,null,"Update MySQL-Server");
    }

    /**
     * Wrappers for the Mongo stack.
     */
    public CmdThread dockerMongoRestart(String backlink) {
        return startProcess(backlink,SETUP_CMD.MONGO_RESTART,null,"Restart Mongo-Server");
    }
    public CmdThread dockerMongoStart(String backlink) {
        return startProcess(backlink,SETUP_CMD.MONGO_START,null,"Start Mongo-Server");
    }
    public CmdThread dockerMongoStop(String backlink){
        return startProcess(backlink,SETUP_CMD.MONGO_STOP,null,"Stop Mongo-Server");
    }
    public CmdThread dockerMongoUpdate(String backlink) {
        return startProcess(backlink,SETUP_CMD.MONGO_UPDATE,null,"Update Mongo-Server");
    }

    /**
     * Wrappers for the Redis stack.
     */
    public CmdThread dockerRedisRestart(String backlink) {
        return startProcess(backlink,SETUP_CMD.REDIS_RESTART,null,"Restart Redis-Server");
    }
    public CmdThread dockerRedisStart(String backlink) {
        return startProcess(backlink,SETUP_CMD.REDIS_START,null,"Start Redis-Server");
    }
    public CmdThread dockerRedisStop(String backlink){
        return startProcess(backlink,SETUP_CMD.REDIS_STOP,null,"Stop Redis-Server");
    }
    public CmdThread dockerRedisUpdate(String backlink) {
        return startProcess(backlink,SETUP_CMD.REDIS_UPDATE,null,"Update Redis-Server");
    }


    /**
     * Wrappers for certificate creation and renewal.
     */
    public CmdThread createCert(String backlink) {
        return startProcess(backlink,SETUP_CMD.CREATE_CERT,null,"Create Certifikate with Let's Encrypt");
    }
    public CmdThread renewCert(String backlink) {
        return startProcess(backlink,SETUP_CMD.RENEW_CERT,null,"Renew Certifikate with Certbot");
    }

    /**
     * Tries two local URLs on port 8096, with user "user" and the configured password, and returns
     * the first one that answers ping. On a Linux host the first URL is tried first; otherwise the
     * second URL is tried first. Null means that neither answered.
     */
    public RestLocalSetupService getRestLocalSetupService() {
        RestLocalSetupService restLocalSetupService = null;
        if (isHostLinux()) {
            // Linux Version
            restLocalSetupService = new RestLocalSetupService("http://172.17.0.1:8096", "user", microServiceConfiguration.getUserUserPassword());
            if (restLocalSetupService.ping()) return restLocalSetupService;
        }
        restLocalSetupService = new RestLocalSetupService("http://host.docker.internal:8096", "user", microServiceConfiguration.getUserUserPassword());
        if (restLocalSetupService.ping()) return restLocalSetupService;

        // The field is read directly here; the isHostLinux() call above has already filled it.
        if (!isHostLinux) {
            restLocalSetupService = new RestLocalSetupService("http://172.17.0.1:8096", "user", microServiceConfiguration.getUserUserPassword());
            if (restLocalSetupService.ping()) return restLocalSetupService;
        }
        return null; // LocalSetupService nicht verbunden
    }

    /**
     * Each of these eight methods asks the local setup service for one action and returns a status
     * text. When no local service answers, they return a hint to act on the host command line
     * instead, and nothing is sent.
     */
    public String setupRestart() {
        RestLocalSetupService restLocalSetupService = getRestLocalSetupService();
        if (restLocalSetupService!=null) {
            restLocalSetupService.setupDockerRestart();
            return "restart Setup with docker compose";
        } else {
            return "cannot connect to local Setup-Service please restart Service in the hosts commandline";
        }
    }
    public String setupStart() {
        RestLocalSetupService restLocalSetupService = getRestLocalSetupService();
        if (restLocalSetupService!=null) {
            restLocalSetupService.setupDockerStart();
            return "start Setup with docker compose";
        } else {
            return "cannot connect to local Setup-Service please start Service in the hosts commandline";
        }
    }
    public String setupStop() {
        RestLocalSetupService restLocalSetupService = getRestLocalSetupService();
        if (restLocalSetupService!=null) {
            restLocalSetupService.setupDockerStop();
            return "stop Setup with docker compose";
        } else {
            return "cannot connect to local Setup-Service please stop Service in the hosts commandline";
        }
    }
    public String setupUpdate() {
        RestLocalSetupService restLocalSetupService = getRestLocalSetupService();
        if (restLocalSetupService!=null) {
            restLocalSetupService.setupDockerUpdate();
            return "update Setup with docker compose";
        } else {
            return "cannot connect to local Setup-Service please update Service in the hosts commandline";
        }
    }

    /**
     * Same pattern as the setup methods, but for the main stack's start, stop, restart and update
     * calls.
     */
    public String lettoRestart() {
        RestLocalSetupService restLocalSetupService = getRestLocalSetupService();
        if (restLocalSetupService!=null) {
            restLocalSetupService.lettoDockerRestart();
            return "restart LeTTo with docker compose";
        } else {
            return "cannot connect to local Setup-Service please restart Service in the hosts commandline";
        }
    }
    public String lettoStart() {
        RestLocalSetupService restLocalSetupService = getRestLocalSetupService();
        if (restLocalSetupService!=null) {
            restLocalSetupService.lettoDockerStart();
            return "start LeTTo with docker compose";
        } else {
            return "cannot connect to local Setup-Service please start Service in the hosts commandline";
        }
    }
    public String lettoStop() {
        RestLocalSetupService restLocalSetupService = getRestLocalSetupService();
        if (restLocalSetupService!=null) {
            restLocalSetupService.lettoDockerStop();
            return "stop LeTTo with docker compose";
        } else {
            return "cannot connect to local Setup-Service please stop Service in the hosts commandline";
        }
    }
    public String lettoUpdate() {
        RestLocalSetupService restLocalSetupService = getRestLocalSetupService();
        if (restLocalSetupService!=null) {
            restLocalSetupService.lettoDockerUpdate();
            return "update LeTTo with docker compose";
        } else {
            return "cannot connect to local Setup-Service please update Service in the hosts commandline";
        }
    }


}
