/*
 * Manages updates of the setup service and the Docker-based services. The downloaders fetch a
 * file, optionally verify it against an MD5 checksum and write it to disk. The update snapshot
 * (UpdateDto) is built by combining the compose YAML files, the live Docker status and a remote
 * revision list into one row per service, each with its run state and channel versions.
 * Per-service actions rewrite image tags or regenerate YAML and hand the docker work to
 * SetupUpdateService by yml filename. Long jobs run in UpdateThread, which may restart the setup
 * container and resume afterwards through the restart-setup-info file. The class can also generate
 * start/stop/restart/update scripts. The field dockerService is not injected here, so it must be
 * assigned before any method that uses it runs.
 */
package at.letto.setupservice.service;

import at.letto.basespringboot.cmd.CmdThread;
import at.letto.setupservice.SetupserviceApplication;
import at.letto.setupservice.config.MicroServiceConfiguration;
import at.letto.setupservice.configFiles.QuestionExternEnv;
import at.letto.setupservice.configFiles.SchuleEnv;
import at.letto.setupservice.dto.TaskAfterRestartDto;
import at.letto.setupservice.model.UpdateDto;
import at.letto.setupservice.model.UpdateServiceDto;
import at.letto.setupservice.model.docker.DockerComposeDto;
import at.letto.setupservice.model.docker.DockerComposeServiceDto;
import at.letto.setupservice.model.docker.DockerContainerDto;
import at.letto.setupservice.model.docker.DockerStatusDto;
import at.letto.tools.Cmd;
import at.letto.tools.ENCRYPT;
import at.letto.tools.WebGet;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Service für Update von Services
 */
@Component
public class UpdateService {

    /**
     * Provides the root path, the installed setup revision, OS and charset information, and
     * setOwnerLetto, which is applied to every file written by the download helpers.
     */
    @Autowired private AnalyzeService              analyzeService;
    /**
     * Runs the actual docker update, restart, stop and delete commands and returns CmdThread
     * handles. It also holds the taskAfterRestartRunning flag that this class sets and clears
     * around resumed updates.
     */
    @Autowired public  SetupUpdateService          setupUpdateService;
    /**
     * Registers every started UpdateThread and runs the background proxy restart after a service
     * install.
     */
    @Autowired private CmdService                  cmdService;
    @Autowired private MicroServiceConfiguration   microServiceConfiguration;
    /**
     * Supplies proxy configuration templates from the classpath under proxy/<service>.conf.
     */
    @Autowired private ResourcenService            resourcenService;

    /** Wenn weniger Freier diskspace als UPDATE_FREE_DISKSPACE_MIN_MB verbleibt, wird das Update/install nicht durchgeführt,
     *  sondern nur eine Warnmeldung an den Users ausgegeben.
     */
    public static final int UPDATE_FREE_DISKSPACE_MIN_MB = 20000;   // weniger als 20 GB

    // Instanzvariable vom Service für erweitere Zugriffe
    public DockerService dockerService;

    /**
     * Plan names that availableUpdate and the style helpers compare for exact equality against a
     * service's image tag. The revision lookup builds its keys from the same "-beta-1.3",
     * "-daily-1.3" and "-stable-1.3" suffixes as literals.
     */
    public static final String TAG_BETA = "beta-1.3";
    public static final String TAG_DAILY = "daily-1.3";
    public static final String TAG_STABLE = "stable-1.3";

    /** URL vom Zentralen Download der Hub-Scripts */
    private String download = "https://dist.example/download";

    /** URL vom Zentralen Download-Verzeichnis vom lettosetup.jar Service */
    private String downloadSetup = download+"/setup";

    /** URL vom Zentralen Download der Install-Scripts (letto.bat, etc) */
    private String downloadInstall = download+"/install-1.3";

    /** Basis-URL des zentralen Downloads aus der Einstellung letto_download_url */
    @Value("${letto_download_url:https://dist.example/download}")
    private void setDownload(String download) {
        // The field initializers above computed downloadSetup and downloadInstall from the default
        // base URL when the object was constructed. Spring calls this setter later, so both
        // derived URLs are recomputed here; otherwise they would keep pointing at the default
        // base.
        this.download = download;
        // Example: with base "B", setup jars are fetched from "B/setup/<plan>/lettosetup.jar" and
        // script templates from "B/install-1.3/yml/...".
        this.downloadSetup = download+"/setup";
        this.downloadInstall = download+"/install-1.3";
    }

    public static final String lettoDownloadOld  = "https://homepage.example/download/letto";

    /**
     * The file is written by saveRestartSetupInfo just before the setup container restarts, then
     * read by loadTaskAfterRestart and deleted by startTaskAfterRestart. The literal default
     * applies when the property is absent.
     */
    @Value("${letto_restart_setup_info:/opt/letto/restart-setup-info}")
    public String restartSetupInfoFile = "/opt/letto/restart-setup-info";

    /**
     * Download von Datei und Überprüfung mit md5-Summe
     * @param url Verzeichnis auf Build-Server, von dem das Filepaket gezogen werden soll
     * @param md5url Datei mit MD5 Prüfsumme, entweder md5 Datei oder Filename.md5
     * @param zieldatei Name der Datei und des lokalen Pfades in das bzw. die heruntergeladen wird
     */
    public String downloadCheckMd5(String url, String md5url, String zieldatei) {
        // Convenience overload: wraps the path in a File and returns the same result, an empty
        // string on success or a message otherwise.
        return downloadCheckMd5(url, md5url, new File(zieldatei));
    }
    /**
     * Download von Datei und Überprüfung mit md5-Summe
     * @param url Verzeichnis auf Build-Server, von dem das Filepaket gezogen werden soll
     * @param zieldatei Datei und lokaler Pfad in das das Paket heruntergeladen wird
     */
    public String downloadCheckMd5(String url, String md5url, File zieldatei) {
        // The download first goes to a sibling "<target>.spare" file, so the existing target is
        // only replaced after the checksum matches. Example: /opt/letto/lettosetup.jar is staged
        // as /opt/letto/lettosetup.jar.spare. The method returns "" on success and a
        // human-readable message on any failure.
        File spare = new File(zieldatei.getAbsolutePath()+".spare");
        String md5;
        String downMd5;
        try {
            // The checksum file may be in md5sum format, "hash  filename", so only the first
            // space-separated token is kept. For a file containing "abc123  lettosetup.jar", md5
            // becomes "abc123".
            md5 = WebGet.getUrlString(md5url).trim();
            String[] ss = md5.split(" ");
            md5 = ss[0];
            // A failed transfer returns early. Any exception from the checksum fetch, the download
            // or the hashing is caught below and reported as a generic download error.
            if (!WebGet.readFileFromURL(url, spare)) return "Cannot download File from "+url;
            downMd5 = ENCRYPT.md5(spare);
            // On a mismatch the target stays untouched and the unverified .spare file is left on
            // disk.
            if (!downMd5.equals(md5)) return "Prüfsummenfehler beim Download von "+url;
        } catch (Exception ex) {
            return "Fehler beim Download von "+url;
        }
        try {
            // The old target is removed before the verified spare file is renamed into its place,
            // and ownership is then set on the final file.
            if (zieldatei.exists()) zieldatei.delete();
            spare.renameTo(zieldatei);
            analyzeService.setOwnerLetto(zieldatei);
        } catch (Exception ex) {
            return zieldatei.getAbsolutePath()+" kann nicht geschrieben werden!";
        }
        return "";
    }

    /**
     * Writes the whole byte array in one call; a null array yields an empty file.
     * try-with-resources closes the stream before ownership is changed.
     */
    private void saveByteArrayInFile(byte[] bs, File f) throws IOException {
        try (FileOutputStream fos = new FileOutputStream(f)) {
            if (bs != null) fos.write(bs);
        }
        analyzeService.setOwnerLetto(f);
    }

    /**
     * Binäre Downloads
     * @param url URL der Downloaddatei
     * @param zieldatei Ziel des Downloads
     */
    public String downloadBinary(String url, String zieldatei) {
        return downloadBinary(url, new File(zieldatei));
    }

    /**
     * Binäre Downloads
     * @param url URL der Downloaddatei
     * @param zieldatei Ziel des Downloads
     */
    public String downloadBinary(String url, File zieldatei) {
        byte[] bs = null;
        try {
            // The complete download is held in memory as a byte array before anything is written.
            bs = WebGet.getUrlByteArray(url);
        } catch (Exception ex) {
            return "Fehler beim Download von "+url;
        }
        try {
            // Write failures are reported separately from download failures, by the target's
            // absolute path.
            saveByteArrayInFile(bs, zieldatei);
        } catch (Exception ex) {
            return zieldatei.getAbsolutePath()+" kann nicht geschrieben werden!";
        }
        return "";
    }

    /**
     * Text-Downloads
     * @param url URL der Downloaddatei
     * @param zieldatei Ziel des Downloads
     */
    public String download(String url, String zieldatei) {
        return download(url, new File(zieldatei));
    }

    /**
     * Text-Downloads
     * @param url URL der Downloaddatei
     * @param zieldatei Ziel des Downloads
     */
    public String download(String url, File zieldatei) {
        try {
            // The content is fetched as text lines and written back line by line, so this path
            // suits text files only. Binary payloads go through downloadBinary.
            Vector<String> ss = WebGet.getUrlStringVector(url);
            // Ownership is set only when writing succeeded. A false return and any exception,
            // including a failed download, both fall through to the same "cannot be written"
            // message.
            if (Cmd.writelnfile(ss, zieldatei)) {
                analyzeService.setOwnerLetto(zieldatei);
                return "";
            }
        } catch (Exception ex) { };
        return zieldatei.getAbsolutePath()+" kann nicht geschrieben werden!";
    }

    /**
     * SETUP-SERVICE DOWNLOAD
     */

    /** Update des SETUP-Service auf stable */
    public String updateSetupServiceStable() {
        // updateSetupService appends ".jar" and ".md5" to this base, e.g.
        // ".../setup/stable/lettosetup.jar" and ".../setup/stable/lettosetup.md5".
        String url = downloadSetup+"/stable/lettosetup";
        return updateSetupService(url);
    }
    /** Update des SETUP-Service auf daily */
    public String updateSetupServiceDaily() {
        String url = downloadSetup+"/daily/lettosetup";
        return updateSetupService(url);
    }

    /** Lädt lettosetup.jar von url (mit md5-Prüfung) und startet das Setup neu */
    public String updateSetupService(String url) {
        try {
            // The root path must already be an existing directory; this method does not create it.
            File p = new File(analyzeService.getRootPath());
            if (!p.isDirectory()) return "Cannot create directory "+p.getAbsolutePath();
            // The verified jar replaces lettosetup.jar directly in the root path.
            String msg = downloadCheckMd5(url+".jar", url+".md5", p.getAbsolutePath()+"/lettosetup.jar");
            if (msg.length() > 0) return msg;
            // The restart is reached only after a verified download, because any non-empty message
            // returned earlier.
            SetupserviceApplication.restart();
        } catch (Exception ex) {
            return "Cannot download from "+url+" : "+ex.getMessage();
        } catch (Error ex) {
            return "Cannot download from "+url+" : "+ex.getMessage();
        };
        // Reached only if the restart call returns normally.
        return "ok";
    }

    /**
     * UPDATING aller Services
     */

    // Update-Informationen
    private UpdateDto updateDto = null;
    /** get UpdateDto: lädt die Informationen, wenn sie noch nicht vorhanden sind */
    public  UpdateDto getUpdateDto() {
        // Lazy load on first access. If another load is already running, loadUpdateDto returns at
        // once, so this can return null on the very first call or the previous snapshot later.
        // Callers such as getService check for null.
        if (updateDto == null) loadUpdateDto();
        return updateDto;
    }

    /** Lädt UpdateDto in einem Hintergrund-Thread */
    public void loadUpdateDtoBackground() {
        // The load runs in a new thread while the caller blocks for two seconds to give it a head
        // start. The method returns whether or not loading has finished.
        Thread t = new Thread(()-> loadUpdateDto());
        t.start();
        try { Thread.sleep(2000); } catch (InterruptedException e) { }
    }

    /**
     * Each channel's .rev file holds one revision. Whitespace and embedded CR/LF are removed, so
     * "1234\r\n" becomes "1234". Network exceptions propagate to the caller.
     */
    public String getSetupBetaRev() {
        String url;
        url = downloadSetup+"/beta/lettosetup.rev";
        return WebGet.getUrlString(url).trim().replaceAll("\n","").replaceAll("\r","");
    }
    public String getSetupDailyRev() {
        String url;
        url = downloadSetup+"/daily/lettosetup.rev";
        return WebGet.getUrlString(url).trim().replaceAll("\n","").replaceAll("\r","");
    }
    public String getSetupStableRev() {
        String url;
        url = downloadSetup+"/stable/lettosetup.rev";
        return WebGet.getUrlString(url).trim().replaceAll("\n","").replaceAll("\r","");
    }

    /**
     * Lädt die Update-Informationen aller Services;
     * im Compose-Verzeichnis wird zusätzlich nach docker-service-xxx.yml gesucht
     */
    private UpdateDto reloadUpdateDto() {
        // A fresh object is filled completely and only then assigned by the caller. Readers of
        // updateDto therefore see either the old or the new snapshot, never a half-built one.
        UpdateDto loadedUpdateDto = new UpdateDto();
        // Stores the installed setup revision next to the three remote channel revisions. Each
        // remote fetch has its own try, so one unreachable channel leaves only its own field
        // unset.
        loadedUpdateDto.setSetupRev(analyzeService.getRevision());
        try {
            loadedUpdateDto.setSetupRevBeta(getSetupBetaRev());
        } catch (Exception ex) { }
        try {
            loadedUpdateDto.setSetupRevDaily(getSetupDailyRev());
        } catch (Exception ex) { }
        try {
            loadedUpdateDto.setSetupRevStable(getSetupStableRev());
        } catch (Exception ex) { }
        // The setup plan chosen last through updateSetup, as stored in the letto env file.
        loadedUpdateDto.setSetupLastUpdate(dockerService.dockerConfiguration.getLettoEnvFile().getSetupUpdate());
        DockerComposeDto mysqlYml;
        DockerComposeDto setupYml;
        DockerComposeDto mongoYml;
        DockerComposeDto redisYml;
        DockerComposeDto proxyYml;
        DockerStatusDto status;
        UpdateServiceDto us;
        // The five base compose files are reloaded from disk first, so the getters below return
        // their current content.
        dockerService.loadSetupYml();
        dockerService.loadMysqlYml();
        dockerService.loadMongoYml();
        dockerService.loadRedisYml();
        dockerService.loadProxyYml();
        mysqlYml = dockerService.getMysqlYml();
        setupYml = dockerService.getSetupYml();
        mongoYml = dockerService.getMongoYml();
        redisYml = dockerService.getRedisYml();
        proxyYml = dockerService.getProxyYml();
        status   = dockerService.getDockerStatus();
        DockerComposeServiceDto composeServiceDto = null;
        DockerContainerDto container = null;
        // Maps "<image>-<plan>" keys to revisions from the central docker-rev-info.txt. If the
        // download fails, the map stays empty and no channel versions are filled in.
        HashMap<String, String> dockerRevInfo = new HashMap<>();
        try {
            // The key is everything before the first '=', and the value is the rest, which may
            // itself contain '='. Example: "abc-daily-1.3=42" gives key "abc-daily-1.3" and value
            // "42".
            Pattern p     = Pattern.compile("^([^=]+)=(.*)");
            Matcher m;
            Vector<String> vs = WebGet.getUrlStringVector(download+"/install/docker-rev-info.txt");
            for (String line : vs) {
                if ((m=p.matcher(line)).find()) {
                    String cn = m.group(1).trim();
                    String rev = m.group(2).trim();
                    // Lines without '=' and lines whose trimmed key or value is empty are ignored.
                    if (cn.length() > 0 && rev.length() > 0) dockerRevInfo.put(cn, rev);
                }
            }
        } catch (Exception ex) { }
        // MYSQL
        us = loadUpdateDto(loadedUpdateDto, status, dockerRevInfo, (dockerService.isDockerRunning())?"/opt/letto/docker/compose/letto":setupUpdateService.getLettoComposeDir(), microServiceConfiguration.getMysqlYmlFile().getName(), mysqlYml.serviceFromName("lettomysql"));
        // MONGO
        us = loadUpdateDto(loadedUpdateDto, status, dockerRevInfo, (dockerService.isDockerRunning())?"/opt/letto/docker/compose/letto":setupUpdateService.getLettoComposeDir(), microServiceConfiguration.getMongoYmlFile().getName(), mongoYml.serviceFromName("mongo"));
        // REDIS
        us = loadUpdateDto(loadedUpdateDto, status, dockerRevInfo, (dockerService.isDockerRunning())?"/opt/letto/docker/compose/letto":setupUpdateService.getLettoComposeDir(), microServiceConfiguration.getRedisYmlFile().getName(), redisYml.serviceFromName("redis"));
        // PHPMYADMIN
        us = loadUpdateDto(loadedUpdateDto, status, dockerRevInfo, (dockerService.isDockerRunning())?"/opt/letto/docker/compose/letto":setupUpdateService.getLettoComposeDir(), microServiceConfiguration.getMysqlYmlFile().getName(), mysqlYml.serviceFromName("lettophpmyadmin"));
        // SETUP
        us = loadUpdateDto(loadedUpdateDto, status, dockerRevInfo, (dockerService.isDockerRunning())?"/opt/letto/docker/compose/letto":setupUpdateService.getLettoComposeDir(), microServiceConfiguration.getSetupYmlFile().getName(), setupYml.serviceFromName("setup"));
        // PROXY
        us = loadUpdateDto(loadedUpdateDto, status, dockerRevInfo, (dockerService.isDockerRunning())?"/opt/letto/docker/compose/letto":setupUpdateService.getLettoComposeDir(), microServiceConfiguration.getProxyYmlFile().getName(), proxyYml.serviceFromName("proxy"));
        // LETTOSERVER
        for (SchuleEnv schule : dockerService.dockerConfiguration.getLettoEnvFile().getSchulen()) {
            // Each configured school yields two rows, the lettoserver and the data service. Both
            // are located by image name rather than by service name.
            String school = schule.school;
            DockerComposeDto schoolLettoserverYml = dockerService.getSchoolLettoserverYml(school);
            us = loadUpdateDto(loadedUpdateDto, status, dockerRevInfo, (dockerService.isDockerRunning())?"/opt/letto/docker/compose/letto":setupUpdateService.getLettoComposeDir(), microServiceConfiguration.getSchoolLettoserverYmlFile(school).getName(), schoolLettoserverYml.serviceFromImage("lettoserver"));
            // DATA
            DockerComposeDto schoolDataYml = dockerService.getSchoolDataYml(school);
            us = loadUpdateDto(loadedUpdateDto, status, dockerRevInfo, (dockerService.isDockerRunning())?"/opt/letto/docker/compose/letto":setupUpdateService.getLettoComposeDir(), microServiceConfiguration.getSchoolDataYmlFile(school).getName(), schoolDataYml.serviceFromImage("letto-service-data"));
        }
        // QUESTION-EXTERN
        for (QuestionExternEnv qe : dockerService.dockerConfiguration.getLettoEnvFile().getQuestionExternVector()) {
            // One row per configured question-extern entry, located by its image.
            String name = qe.name;
            DockerComposeDto questionExternYml = dockerService.getQuestionExternYml(name);
            us = loadUpdateDto(loadedUpdateDto, status, dockerRevInfo, (dockerService.isDockerRunning())?"/opt/letto/docker/compose/letto":setupUpdateService.getLettoComposeDir(), microServiceConfiguration.getQuestionExternYmlFile(name).getName(), questionExternYml.serviceFromImage("letto-service-question"));
        }
        // andere Services !!!
        Pattern pattern = Pattern.compile("^docker-service-(.*)\\.yml$");
        Matcher m;
        String name;

        String composeDirName = (dockerService.isDockerRunning())?"/opt/letto/docker/compose/letto":setupUpdateService.getLettoComposeDir();
        // A null directory name, or a path that cannot be listed, skips this scan entirely.
        File[] files = composeDirName == null ? null : new File(composeDirName).listFiles();
        if (files != null) for (File f : files) {
            String filename = f.getName();
            if ((m = pattern.matcher(filename)).find()) {
                name = m.group(1);
                if (name.trim().length() > 0) {
                    DockerComposeDto yml = dockerService.loadServiceYml(f);
                    for (DockerComposeServiceDto composeService : yml.getServices()) {
                        String im = composeService.getImage().trim();
                        // Only services with a lettohub image get a row. A file with several such
                        // services produces several rows sharing the same yml filename, and each
                        // row is marked deleteable, which matches serviceDelete accepting only
                        // docker-service-* files.
                        if (im.startsWith("lettohub/")) {
                            us = loadUpdateDto(loadedUpdateDto, status, dockerRevInfo, composeDirName, filename, composeService);
                            us.setDeleteable(true);
                        }
                    }
                }
            }
        }

        // Nicht installierte Services für Neuinstallation bereithalten
        for (String availableService : dockerService.getAvailableServices()) {
            String ymlFile = "docker-service-"+availableService+".yml";
            if (ymlFile != null && ymlFile.length() > 0 && availableService != null && availableService.length() > 0 && availableService.trim().length() > 0) {
                boolean found = false;
                for (UpdateServiceDto dto : loadedUpdateDto.getServices()) {
                    if (dto.getYmlFilename().trim().equalsIgnoreCase(ymlFile)) found = true;
                }
                if (!found) loadedUpdateDto.getAvailableServices().add(availableService);
            }
        }
        return loadedUpdateDto;
    }

    /**
     * Guard flag read and written from the request thread, background loaders and UpdateThread;
     * volatile makes each write visible to the other threads.
     */
    private volatile boolean loadUpdateDtoRunning = false;

    /**
     * Lädt UpdateDto neu; läuft bereits ein Ladevorgang, wird nichts gemacht
     */
    public void loadUpdateDto() {
        // A concurrent caller returns at once without waiting, so updateDto may still hold the
        // older snapshot afterwards.
        if (loadUpdateDtoRunning) return;
        loadUpdateDtoRunning = true;
        // Container revisions are calculated before the reload, ahead of the per-service step that
        // copies revisions from the docker status into each row.
        dockerService.calcContainerRevisions();
        try {
            // On failure the previous snapshot stays in place. Errors and exceptions are both
            // caught so that the flag below is always reset.
            updateDto = reloadUpdateDto();
        } catch (Exception ex) {
            ex.printStackTrace();
        } catch (Error er) {
            er.printStackTrace();
        };
        loadUpdateDtoRunning = false;
    }

    /**
     * Builds one service row and appends it to the snapshot before filling it in, so the row is
     * listed even if later steps fail. It returns the row so callers can adjust it further.
     */
    private UpdateServiceDto loadUpdateDto(UpdateDto us, DockerStatusDto status, HashMap<String, String> dockerRevInfo, String composePath, String ymlFilename, DockerComposeServiceDto composeServiceDto) {
        DockerContainerDto container = null;
        UpdateServiceDto ser = new UpdateServiceDto();
        ser.setComposePath(composePath);
        ser.setYmlFilename(ymlFilename);
        us.getServices().add(ser);
        // Basisdaten des Services holen
        if (composeServiceDto != null) {
            try {
                ser.setServicename(composeServiceDto.getName());
                // Splits the image reference at ':'. Example: "lettohub/letto-setup:stable-1.3"
                // gives image "lettohub/letto-setup", lettohub image "letto-setup" and plan
                // "stable-1.3". An image without a tag throws at index 1, leaving plan and
                // container name unset.
                ser.setImage(composeServiceDto.getImage().split(":")[0]);
                // Strips the 9-character prefix "lettohub/".
                if (ser.getImage().startsWith("lettohub/")) ser.setLettohubImage(ser.getImage().substring(9));
                ser.setPlan(composeServiceDto.getImage().split(":")[1]);
                ser.setContainername(composeServiceDto.getContainername());
            } catch (Exception ex) { }
            // Wenn Container laufen, dann auch Revision merken
            try {
                // The revision comes from the current docker status for the container with the
                // same name. Empty revisions are ignored, and if several containers match, the
                // last one wins.
                for (DockerContainerDto dc : dockerService.getDockerStatus().getContainers()) {
                    if (dc.getName().equals(ser.getContainername()) && dc.getRevision() != null && dc.getRevision().length() > 0) ser.setRevision(dc.getRevision());
                }
            } catch (Exception ignored) { }
            container = null;
            try {
                // The run state uses the status snapshot taken at the start of the reload. A
                // missing container, or an exception, leaves container null.
                container = status.container(ser.getContainername());
            } catch (Exception ex) { }
            // While the MySQL yml file is missing, every service counts as "not installed",
            // whatever its container state. Otherwise: no container gives "not started", running
            // and healthy gives "running", running only gives "unhealthy", and anything else gives
            // "stopped".
            if (!microServiceConfiguration.getMysqlYmlFile().exists()) {
                ser.setRunning("not installed");
            } else if (container == null) {
                ser.setRunning("not started");
            } else if (container.running() && container.healthy()) {
                ser.setRunning("running");
            } else if (container.running()) {
                ser.setRunning("unhealthy");
            } else {
                ser.setRunning("stopped");
            }
            // Channel versions are looked up only for lettohub images, under keys of the form
            // "<image without lettohub/>-<plan>".
            if (ser.getLettohubImage().length() > 0) {
                String im = ser.getLettohubImage();
                // For each channel the fixed "-1.3" key is read first. If the service's plan
                // starts with that channel name, the key built from the plan itself overrides it.
                // Example: for plan "daily-1.2", the daily version comes from
                // "letto-setup-daily-1.2"; if that key is absent, the version becomes null.
                if (dockerRevInfo.containsKey(im+"-daily-1.3")) {
                    ser.setDailyVersion(dockerRevInfo.get(im+"-daily-1.3"));
                }
                if (ser.getPlan() != null && ser.getPlan().startsWith("daily")) {
                    ser.setDailyVersion(dockerRevInfo.get(im+"-"+ser.getPlan().trim()));
                }
                if (dockerRevInfo.containsKey(im+"-stable-1.3")) {
                    ser.setStableVersion(dockerRevInfo.get(im+"-stable-1.3"));
                }
                if (ser.getPlan() != null && ser.getPlan().startsWith("stable")) {
                    ser.setStableVersion(dockerRevInfo.get(im+"-"+ser.getPlan().trim()));
                }
                if (dockerRevInfo.containsKey(im+"-beta-1.3")) {
                    ser.setBetaVersion(dockerRevInfo.get(im+"-beta-1.3"));
                }
                if (ser.getPlan() != null && ser.getPlan().startsWith("beta")) {
                    ser.setBetaVersion(dockerRevInfo.get(im+"-"+ser.getPlan().trim()));
                }
                // The "latest" channel has no plan-specific override.
                if (dockerRevInfo.containsKey(im+"-latest")) {
                    ser.setLatestVersion(dockerRevInfo.get(im+"-latest"));
                }
            }
        } else {
            // No compose service was found in the yml, so the row only carries its path and
            // filename.
            ser.setRunning("not installed");
        }
        return ser;
    }

    /**
     * Gibt den gewünschten Update/install-Service zurück (oder null)
     * @param serviceName
     * @return
     */
    public UpdateServiceDto getService(String serviceName) {
        // Matching by container name "letto-<name>" takes precedence over matching by service
        // name. Example: getService("setup") finds the row for container "letto-setup". Within
        // each pass, the last match wins.
        UpdateServiceDto service = null;
        if (getUpdateDto() != null) {
            for (UpdateServiceDto dto : getUpdateDto().getServices()) { if (dto.getContainername().trim().equals("letto-"+serviceName)) service = dto; }
            if (service == null) for (UpdateServiceDto dto : getUpdateDto().getServices()) { if (dto.getServicename().trim().equals(serviceName)) service = dto; }
        };
        return service;
    }

    /**
     * AUSFÜHREN - Funktionen, die tatsächlich Aktionen durchführen
     */

    /**
     * parameters:
     * @param tag Tag, der bei Image vom Service gesetzt werden soll
     *
     * @return Msg der Meldung
     */
    public String setTag(UpdateServiceDto service, String tag) {
        // A purely numeric tag is turned into a revision tag only for lettohub images. Example:
        // "1234" becomes "rev1234". A blank tag is rejected before the file is touched.
        String rev = tag.trim();
        if (rev.matches("^[0-9]+$")) { if (service.getLettohubImage().length() > 0) rev = "rev"+rev; }
        if (rev.length() == 0) return "cannot set empty Tag! Please set revision in top of table!";
        try {
            // Rewrites the image line of one service in the yml file with a line-by-line,
            // indentation-based scan instead of a YAML parser. All other lines are copied
            // unchanged.
            Vector<String> data = Cmd.readfile(service.ymlFile());
            Vector<String> dataout = new Vector<>();
            String line;
            int prefix;
            int servicePrefix = 0;
            int dataPrefix = 0;
            boolean firstservice = false;
            boolean firstdata = false;
            String actualservice = "";
            for (String s : data) {
                line = s;
                line = line.replaceAll("\\r", "");
                line = line.replaceAll("\\n", "");
                // The indentation is the column of the first non-blank character; blank lines
                // count as 0.
                prefix = (line.trim().length() > 0)?line.indexOf(line.trim().substring(0,1)):0;
                // Comment and blank lines are copied without changing the scan state.
                if (!(line.trim().startsWith("#") || line.trim().length() == 0)) {
                    // Besondere Behandlung 1. Kommando über services:
                    if (!firstservice && servicePrefix == 0 && line.trim().startsWith("services:")) {
                        servicePrefix = line.indexOf("services");
                        firstservice = true;
                    } else if (firstservice) {
                        servicePrefix = prefix;
                        dataPrefix = 0;
                        firstservice = false;
                        actualservice = line.trim();
                        actualservice = actualservice.substring(0, actualservice.indexOf(":"));
                        firstdata = true;
                    } else if (servicePrefix > 0 && prefix == servicePrefix) {
                        dataPrefix = 0;
                        actualservice = line.trim();
                        actualservice = actualservice.substring(0, actualservice.indexOf(":"));
                        firstdata = true;
                    } else if (firstdata) {
                        dataPrefix = prefix;
                        firstdata = false;
                    } else if (prefix < dataPrefix) {
                        dataPrefix = 0;
                    } else if (prefix < servicePrefix) {
                        servicePrefix = 0;
                    }
                    // Only the direct "image:" property of the requested service is replaced,
                    // keeping its indentation. Example: "    image:
                    // lettohub/letto-setup:stable-1.3" becomes "    image:
                    // lettohub/letto-setup:rev1234". Deeper nested lines are left as they are.
                    if (servicePrefix > 0 && dataPrefix > 0) {
                        if (actualservice.equals(service.getServicename())) {
                            if (prefix == dataPrefix) {
                                if (line.trim().startsWith("image:")) {
                                    line = line.substring(0, prefix)+"image: "+service.getImage()+":"+rev;
                                }
                            }
                        }
                    }
                }
                dataout.add(line);
            }
            // The whole file is written back. Any exception during the read, the scan or the write
            // yields "cannot set Tag to <tag>".
            Cmd.writelnfile(dataout, service.ymlFile());
            return service.getYmlFilename()+" with service "+service.getServicename()+" updated tag to "+rev;
        } catch (Exception ex) {
            return "cannot set Tag to "+tag;
        }
    }

    /**
     * Update der YML-Datei des Services mit Version laut Image-Tag
     * @param service anzupassender Service
     * @return Rückgabemeldung (zB Fehlermeldung)
     */
    public String updateYml(UpdateServiceDto service) {
        // Same regeneration, without progress output.
        return updateYml(null, service);
    }

    public String updateYml(CmdThread cmdThread, UpdateServiceDto service) {
        String msg = null;
        Pattern p;
        Matcher m;
        String school;
        String name;
        QuestionExternEnv qe;
        if (cmdThread != null) cmdThread.htmlOut("Compose-Path: "+service.getComposePath()+" YML-File: "+service.getYmlFilename());
        // Chooses the YAML generator by filename. The five base files are matched exactly,
        // ignoring case. docker-service-* files are handled only when the compose path ends in
        // "letto". School and question-extern files take their name from the filename. Example:
        // "docker-data-abc.yml" regenerates the data yml of school "abc".
        if (service.getYmlFilename().equalsIgnoreCase("docker-compose-setup.yml")) {
            msg = dockerService.createSetupYml(cmdThread);
        } else if (service.getYmlFilename().equalsIgnoreCase("docker-compose-mysql.yml")) {
            msg = dockerService.createMysqlYml(cmdThread);
        } else if (service.getYmlFilename().equalsIgnoreCase("docker-compose-mongo.yml")) {
            msg = dockerService.createMongoYml(cmdThread);
        } else if (service.getYmlFilename().equalsIgnoreCase("docker-compose-redis.yml")) {
            msg = dockerService.createRedisYml(cmdThread);
        } else if (service.getYmlFilename().equalsIgnoreCase("docker-compose-proxy.yml")) {
            msg = dockerService.createProxyYml(cmdThread);
        } else if (service.getComposePath().endsWith("letto") && service.getYmlFilename().startsWith("docker-service-")) {
            msg = dockerService.createYml(cmdThread, service.getYmlFilename());
        } else if (service.getYmlFilename().startsWith("docker-data-")) {
            p = Pattern.compile("docker-data-(.*)\\.yml");
            // If the pattern does not match, msg stays null. The same holds for the two branches
            // below.
            if ((m=p.matcher(service.getYmlFilename())).find()) {
                school = m.group(1);
                SchuleEnv schule = dockerService.getSchuleEnv(school);
                msg = dockerService.createSchoolDataYml(cmdThread, schule);
            }
        } else if (service.getYmlFilename().startsWith("docker-lettoserver-")) {
            p = Pattern.compile("docker-lettoserver-(.*)\\.yml");
            if ((m=p.matcher(service.getYmlFilename())).find()) {
                school = m.group(1);
                SchuleEnv schule = dockerService.getSchuleEnv(school);
                msg = dockerService.createSchoolLettoserverYml(cmdThread, schule);
            }
        } else if (service.getYmlFilename().startsWith("docker-questionextern-")) {
            p = Pattern.compile("docker-questionextern-(.*)\\.yml");
            if ((m=p.matcher(service.getYmlFilename())).find()) {
                name = m.group(1);
                qe = dockerService.getQuestionExternEnv(name);
                msg = dockerService.createQuestionExternYml(cmdThread, qe);
            }
        } else {
            // Unknown filenames are not regenerated. The message is returned and, when a thread is
            // given, also shown as an error.
            msg = "cannot create yml for Service "+service.getServicename()+" with yml-File "+service.getYmlFilename();
            if (cmdThread != null) cmdThread.htmlErr(msg);
        }
        return msg;
    }

    /**
     * Installiert einen Service, der noch nicht vorhanden ist.
     * Hierbei wird der Service gestartet
     * @param serviceName Name des Services (ohne lettomysql, lettophpmyadmin, setup)
     * @return Rückgabemeldung
     */
    public String installService(String serviceName) {
        // Services follow the "docker-service-<name>.yml" naming. An empty or null message from
        // createYml means success, after which the service is restarted in the background with no
        // endpoint.
        String ymlFileName = "docker-service-"+serviceName+".yml";
        String msg = dockerService.createYml(ymlFileName);
        if (msg == null || msg.trim().length() == 0) {
            setupUpdateService.dockerServiceRestart(null, ymlFileName);
            msg = "Service "+serviceName+" installed and started in background. ";
        }
        // The proxy conf goes to the fixed container path when isDockerRunning is true, otherwise
        // to the host's proxy directory.
        File proxyFile;
        if (dockerService.isDockerRunning()) {
            proxyFile = new File("/opt/letto/docker/proxy/"+serviceName+".conf");
        } else {
            proxyFile = new File(dockerService.getProxyPath()+"/"+serviceName+".conf");
        }
        Vector<String> proxyData = resourcenService.loadTextFileFromResource("proxy/"+serviceName+".conf");
        // A proxy conf is written, and the proxy restarted, only when a non-empty template exists
        // for the service. This happens even if createYml reported a problem, in which case the
        // proxy note is appended to that message.
        if (proxyData != null && proxyData.size() > 0) {
            Cmd.writelnfile(proxyData, proxyFile);
            cmdService.cmdBackground("","", new String[] {"docker restart letto-proxy"});
            msg = msg + "Proxy file "+proxyFile.getAbsolutePath()+" created - proxy restarted in background.";
        }
        // The snapshot is rebuilt synchronously so that the new service appears as installed.
        loadUpdateDto();
        return msg;
    }

    /**
     * Installiert/Aktualisiert eines der Docker-Services im Hintergrund
     * @param service Angaben zum Service
     * @param endpoint Angabe, auf welchem EndPoint der Service gestartet werden soll
     * @return Object, mit dem die Ausführung des Bash-Scripts abgefragt werden kann; null bei Nicht-Definierung
     */
    public CmdThread serviceUpdate(UpdateServiceDto service, String endpoint) {
        CmdThread cmdThread = null;
        // The yml is always regenerated first. Its message only reaches the user, as error output,
        // when one of the branches below started a thread.
        String msg = updateYml(service);
        System.out.println("Update: path:"+service.getComposePath()+" yml:"+service.getYmlFilename());
        // Every branch requires a compose path ending in "letto". Otherwise no thread is started
        // and null is returned.
        if (service.getComposePath().endsWith("letto") && service.getYmlFilename().equalsIgnoreCase("docker-compose-setup.yml")) {
            cmdThread = setupUpdateService.setupUpdate(endpoint);
        } else if (service.getComposePath().endsWith("letto") && service.getYmlFilename().equalsIgnoreCase("docker-compose-mysql.yml")) {
            cmdThread = setupUpdateService.dockerMysqlUpdate(endpoint);
        } else if (service.getComposePath().endsWith("letto") && service.getYmlFilename().equalsIgnoreCase("docker-compose-mongo.yml")) {
            cmdThread = setupUpdateService.dockerMongoUpdate(endpoint);
        } else if (service.getComposePath().endsWith("letto") && service.getYmlFilename().equalsIgnoreCase("docker-compose-redis.yml")) {
            cmdThread = setupUpdateService.dockerRedisUpdate(endpoint);
        } else if (service.getComposePath().endsWith("letto") && service.getYmlFilename().equalsIgnoreCase("docker-compose-proxy.yml")) {
            cmdThread = setupUpdateService.dockerProxyUpdate(endpoint);
        } else if (service.getComposePath().endsWith("letto") && (
                   service.getYmlFilename().startsWith("docker-service-")
                || service.getYmlFilename().startsWith("docker-lettoserver-")
                || service.getYmlFilename().startsWith("docker-data-")
                || service.getYmlFilename().startsWith("docker-questionextern-")
        )) {
            cmdThread = setupUpdateService.dockerServiceUpdate(endpoint, service.getYmlFilename());
        }
        if (cmdThread != null) cmdThread.htmlErr(msg);
        return cmdThread;
    }

    /**
     * Restart eines der Docker-Services
     * @param service neu zu startender Service
     * @param endpoint Angabe, welcher EndPoint im Setup verwendet wird
     * @return Object, mit dem die Ausführung des Bash-Scripts abgefragt werden kann; null bei Nicht-Definierung
     */
    public CmdThread serviceRestart(UpdateServiceDto service, String endpoint) {
        CmdThread cmdThread = null;
        // Same dispatch as serviceUpdate, but without regenerating the yml first.
        if (service.getComposePath().endsWith("letto") && service.getYmlFilename().equalsIgnoreCase("docker-compose-setup.yml")) {
            cmdThread = setupUpdateService.setupRestart(endpoint);
        } else if (service.getComposePath().endsWith("letto") && service.getYmlFilename().equalsIgnoreCase("docker-compose-mysql.yml")) {
            cmdThread = setupUpdateService.dockerMysqlRestart(endpoint);
        } else if (service.getComposePath().endsWith("letto") && service.getYmlFilename().equalsIgnoreCase("docker-compose-mongo.yml")) {
            cmdThread = setupUpdateService.dockerMongoRestart(endpoint);
        } else if (service.getComposePath().endsWith("letto") && service.getYmlFilename().equalsIgnoreCase("docker-compose-redis.yml")) {
            cmdThread = setupUpdateService.dockerRedisRestart(endpoint);
        } else if (service.getComposePath().endsWith("letto") && service.getYmlFilename().equalsIgnoreCase("docker-compose-proxy.yml")) {
            cmdThread = setupUpdateService.dockerProxyRestart(endpoint);
        } else if (service.getComposePath().endsWith("letto") && (
                        service.getYmlFilename().startsWith("docker-service-")
                        || service.getYmlFilename().startsWith("docker-lettoserver-")
                        || service.getYmlFilename().startsWith("docker-data-")
                        || service.getYmlFilename().startsWith("docker-questionextern-")
                )) {
            cmdThread = setupUpdateService.dockerServiceRestart(endpoint, service.getYmlFilename());
        }
        return cmdThread;
    }

    /**
     * STOP Services
     * @param service zu stoppender Service
     * @param endpoint Angabe, welcher EndPoint im Setup verwendet wird
     * @return Object, mit dem die Ausführung des Bash-Scripts abgefragt werden kann.
     */
    public CmdThread serviceStop(UpdateServiceDto service, String endpoint) {
        CmdThread cmdThread = null;
        if (service.getComposePath().endsWith("letto") && service.getYmlFilename().equalsIgnoreCase("docker-compose-setup.yml")) {
            cmdThread = setupUpdateService.setupStop(endpoint);
        } else if (service.getComposePath().endsWith("letto") && service.getYmlFilename().equalsIgnoreCase("docker-compose-mysql.yml")) {
            cmdThread = setupUpdateService.dockerMysqlStop(endpoint);
        } else if (service.getComposePath().endsWith("letto") && service.getYmlFilename().equalsIgnoreCase("docker-compose-mongo.yml")) {
            cmdThread = setupUpdateService.dockerMongoStop(endpoint);
        } else if (service.getComposePath().endsWith("letto") && service.getYmlFilename().equalsIgnoreCase("docker-compose-redis.yml")) {
            cmdThread = setupUpdateService.dockerRedisStop(endpoint);
        } else if (service.getComposePath().endsWith("letto") && service.getYmlFilename().equalsIgnoreCase("docker-compose-proxy.yml")) {
            cmdThread = setupUpdateService.dockerProxyStop(endpoint);
        } else if (service.getComposePath().endsWith("letto") && (
                   service.getYmlFilename().startsWith("docker-service-")
                   || service.getYmlFilename().startsWith("docker-lettoserver-")
                   || service.getYmlFilename().startsWith("docker-data-")
                   || service.getYmlFilename().startsWith("docker-questionextern-")
        )) {
            cmdThread = setupUpdateService.dockerServiceStop(endpoint, service.getYmlFilename());
        }
        return cmdThread;
    }

    /**
     * DELETE Docker-Service (incl. Image)
     * @param service Angaben zum Service
     * @return Object, mit dem die Ausführung des Bash-Scripts abgefragt werden kann.
     */
    public CmdThread serviceDelete(UpdateServiceDto service) {
        CmdThread cmdThread = null;
        // Only docker-service-* services can be deleted, the same ones reloadUpdateDto marks
        // deleteable. The endpoint comes from dockerService.updateEP() instead of a parameter.
        if (service.getComposePath().endsWith("letto") && (
                service.getYmlFilename().startsWith("docker-service-")
                ) ) {
            cmdThread = setupUpdateService.dockerServiceDelete(dockerService.updateEP(), service.getYmlFilename());
        }
        return cmdThread;
    }

    /**
     * Normalizes the requested setup revision: null becomes "", and digits get a "rev" prefix.
     * Example: " 1234 " becomes "rev1234". Only "stable", "daily", "beta" or "rev..." are
     * accepted.
     */
    public String updateSetup(String rev) {
        if (rev == null) rev = "";
        rev = rev.trim();
        if (rev.matches("^[0-9]+$")) { rev = "rev"+rev; }
        if (rev.length() == 0) return "Cannot Update setup to nothing!";
        if (!rev.equals("stable") && !rev.equals("daily") && !rev.equals("beta") && !rev.startsWith("rev")) return "Cannot Update setup to "+rev+"!";
        // The plan is saved to the env configuration before the download, so it is recorded even
        // if the download fails.
        dockerService.dockerConfiguration.getLettoEnvFile().setSetupUpdate(rev);
        dockerService.dockerConfiguration.saveConfiguration();
        String msg = "";
        if (rev.equals("stable")) {
            msg = updateSetupService(downloadSetup+"/stable/lettosetup");
        } else if (rev.equals("daily")) {
            msg = updateSetupService(downloadSetup+"/daily/lettosetup");
        } else if (rev.equals("beta")) {
            msg = updateSetupService(downloadSetup+"/beta/lettosetup");
        } else if (rev.startsWith("rev")) {
            // Specific revisions are fetched from the archive, e.g.
            // ".../setup/archiv/rev1234/lettosetup.jar".
            msg = updateSetupService(downloadSetup+"/archiv/"+rev+"/lettosetup");
        }
        // The snapshot is refreshed in the background, and the caller waits two seconds. On
        // success, updateSetupService has already triggered the restart.
        loadUpdateDtoBackground();
        return msg;
    }

    /**
     * Green background when the stable revision is known and differs from the installed setup
     * revision. A missing snapshot or field ends in the catch and returns "".
     */
    public String styleSetupStable() {
        try {
            if (updateDto.getSetupRevStable().length() <= 0) return "";
            if (updateDto.getSetupRev().equals(updateDto.getSetupRevStable())) return "";
        } catch (Exception ex) {
            return "";
        };
        return "background-color:green;";
    }

    /**
     * Same rule as styleSetupStable, applied to the daily channel.
     */
    public String styleSetupDaily() {
        try {
            if (updateDto.getSetupRevDaily().length() <= 0) return "";
            if (updateDto.getSetupRev().equals(updateDto.getSetupRevDaily())) return "";
        } catch (Exception ex) {
            return "";
        };
        return "background-color:green;";
    }

    /**
     * Same rule as styleSetupStable, applied to the beta channel.
     */
    public String styleSetupBeta() {
        try {
            if (updateDto.getSetupRevBeta().length() <= 0) return "";
            if (updateDto.getSetupRev().equals(updateDto.getSetupRevBeta())) return "";
        } catch (Exception ex) {
            return "";
        };
        return "background-color:green;";
    }

    /** wird im DockerContainer.html für Beschriftung "update!" verwendet */
    public String styleUpdate(String containername) {
        // Uses the availableUpdate rule for a single container.
        if (availableUpdate(containername)) return "background-color:green;";
        return "";
    }

    /** liefert TRUE, wenn irgendein laufender Docker-Service ein Update anzeigt */
    public boolean isAvailableUpdate() {
        // Counts only rows whose state is exactly "running". An update for a stopped or unhealthy
        // service is ignored.
        try {
            for (UpdateServiceDto dto : updateDto.getServices()) {
                if (availableUpdate(dto.getContainername())) {
                    if (dto.getRunning().equals("running")) return true;
                }
            }
        } catch (Exception ex) { }
        return false;
    }


    /** liefert TRUE, wenn für den jeweiligen Docker-Container eine Update-Möglichkeit besteht */
    public boolean availableUpdate(String containername) {
        // An update exists when the service's plan is exactly one of the three tags or "latest",
        // that channel's version is non-empty, and it differs from the container revision.
        // Example: plan "stable-1.3" with revision "rev100" and stable version "rev101" gives
        // true. A plan like "daily-1.2", or a null field that throws, gives false.
        try {
            UpdateServiceDto dto = updateDto.getServiceFromContainerName(containername);
            if (dto == null) return false;
            String rev = dto.getRevision();
            String plan = dto.getPlan();
            if (plan.equals(TAG_BETA)) {
                if (dto.getBetaVersion().length() <= 0) return false;
                if (rev.equals(dto.getBetaVersion())) return false;
            } else if (plan.equals(TAG_DAILY)) {
                if (dto.getDailyVersion().length() <= 0) return false;
                if (rev.equals(dto.getDailyVersion())) return false;
            } else if (plan.equals(TAG_STABLE)) {
                if (dto.getStableVersion().length() <= 0) return false;
                if (rev.equals(dto.getStableVersion())) return false;
            } else if (plan.equals("latest")) {
                if (dto.getLatestVersion().length() <= 0) return false;
                if (rev.equals(dto.getLatestVersion())) return false;
            } else {
                return false;
            }
        } catch (Exception ex) {
            return false;
        };
        return true;
    }

    /** liefert die für den Plan des jeweiligen Docker-Containers verfügbare Revision */
    public String availableUpdateRevision(String containername) {
        // Returns the channel version matching the plan, or "" for other plans, an unknown
        // container or any exception.
        try {
            UpdateServiceDto dto = updateDto.getServiceFromContainerName(containername);
            if (dto == null) return "";
            String rev = dto.getRevision();
            String plan = dto.getPlan();
            if (plan.equals(TAG_BETA)) {
                return dto.getBetaVersion();
            } else if (plan.equals(TAG_DAILY)) {
                return dto.getDailyVersion();
            } else if (plan.equals(TAG_STABLE)) {
                return dto.getStableVersion();
            } else if (plan.equals("latest")) {
                return dto.getLatestVersion();
            } else {
                return "";
            }
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * Red text only for plan TAG_BETA with a known beta version that differs from the running
     * revision.
     */
    public String styleBetaRev(String containername) {
        try {
            UpdateServiceDto dto = updateDto.getServiceFromContainerName(containername);
            if (dto == null) return "";
            String rev = dto.getRevision();
            String plan = dto.getPlan();
            if (plan.equals(TAG_BETA)) {
                if (dto.getBetaVersion().length() <= 0) return "";
                if (rev.equals(dto.getBetaVersion())) return "";
            } else {
                return "";
            }
        } catch (Exception ex) {
            return "";
        };
        return "color:red;";
    }

    /**
     * Same rule as styleBetaRev, applied to plan TAG_STABLE.
     */
    public String styleStableRev(String containername) {
        try {
            UpdateServiceDto dto = updateDto.getServiceFromContainerName(containername);
            if (dto == null) return "";
            String rev = dto.getRevision();
            String plan = dto.getPlan();
            if (plan.equals(TAG_STABLE)) {
                if (dto.getStableVersion().length() <= 0) return "";
                if (rev.equals(dto.getStableVersion())) return "";
            } else {
                return "";
            }
        } catch (Exception ex) {
            return "";
        };
        return "color:red;";
    }

    /**
     * Same rule as styleBetaRev, applied to plan TAG_DAILY.
     */
    public String styleDailyRev(String containername) {
        try {
            UpdateServiceDto dto = updateDto.getServiceFromContainerName(containername);
            if (dto == null) return "";
            String rev = dto.getRevision();
            String plan = dto.getPlan();
            if (plan.equals(TAG_DAILY)) {
                if (dto.getDailyVersion().length() <= 0) return "";
                if (rev.equals(dto.getDailyVersion())) return "";
            } else {
                return "";
            }
        } catch (Exception ex) {
            return "";
        };
        return "color:red;";
    }

    /**
     * Same rule as styleBetaRev, applied to the plan "latest".
     */
    public String styleLatestRev(String containername) {
        try {
            UpdateServiceDto dto = updateDto.getServiceFromContainerName(containername);
            if (dto == null) return "";
            String rev = dto.getRevision();
            String plan = dto.getPlan();
            if (plan.equals("latest")) {
                if (dto.getLatestVersion().length() <= 0) return "";
                if (rev.equals(dto.getLatestVersion())) return "";
            } else {
                return "";
            }
        } catch (Exception ex) {
            return "";
        };
        return "color:red;";
    }


    /**
     * Die Datei /opt/letto/restart-setup-info wird vor einem Restart des Setup-Service erzeugt,
     * damit nach dem Restart der unterbrochene Update-Thread fortgesetzt werden kann.
     */

    /** aktuelle Information aus /opt/letto/restart-setup-info */
    public TaskAfterRestartDto taskAfterRestart = null;

    /**
     * Einlesen des restart-setup-info File
     */
    public void checkRestartSetupInfo() {
        // Must run before startTaskAfterRestart, which otherwise sees no task.
        taskAfterRestart = loadTaskAfterRestart();
    }

    public boolean isUpdateThreadAfterRestart() {
        // Only the "UpdateThread" kind is resumed after a restart.
        if (taskAfterRestart != null && taskAfterRestart.getThread().equals("UpdateThread")) return true;
        return false;
    }

    /** Startet den in restart-setup-info hinterlegten Thread und löscht die Datei */
    public void startTaskAfterRestart() {
        // Nothing happens when there is neither a parsed task nor a file. A file whose task was
        // not parsed is still deleted below.
        File f = new File(restartSetupInfoFile);
        if (taskAfterRestart == null && !f.exists()) return;
        if (isUpdateThreadAfterRestart()) {
            UpdateThread cmdThread;
            // The stored command is usually an "after_restart_..." variant, which skips the setup
            // self-update and so does not trigger another restart.
            String cmd = taskAfterRestart.getCmd();
            cmdThread = startUpdateThread(dockerService.updateEP(), cmd);
            if (cmdThread == null) {
                System.out.println("Error - cannot start Thread "+cmd);
            } else {
                // Marks the resumed update as running; the after-restart branches of UpdateThread
                // clear the flag when they finish.
                setupUpdateService.taskAfterRestartRunning = true;
            }
        }
        try {
            if (f.exists() && f.isFile()) {
                // Deleting the file makes the stored task run only once per restart.
                f.delete();
            }
        } catch (Exception ex) {
            System.out.println("Error - cannot delete file: "+restartSetupInfoFile);
        }
        taskAfterRestart = null;
    }

    /**
     * Erzeugt File restart-setup-info für Restart des Setup-Service
     * @param thread Classename, von dem der Befehl übernommen wird, zB "UpdateThread"
     * @param cmd String, der nach Start wieder übergeben wird
     */
    private void saveRestartSetupInfo(String thread, String cmd, String dto) {
        // Writes three lines, "thread=<name>", "cmd=<command>" and "dto=<text>", which
        // loadTaskAfterRestart parses back.
        File f = new File(restartSetupInfoFile);
        Vector<String> restartInfo = new Vector<>();
        restartInfo.add("thread="+thread);
        restartInfo.add("cmd="+cmd);
        restartInfo.add("dto="+dto);
        Cmd.writelnfile(restartInfo, f);
    }

    /** Liest die Informationen aus /opt/letto/restart-setup-info */
    private TaskAfterRestartDto loadTaskAfterRestart() {
        // Parses the restart file. "thread=" and "cmd=" take the rest of their line. "dto=" starts
        // a value that following lines continue until a comment or another key. Trailing newlines
        // are stripped. Any exception returns null.
        File f;
        try {
            f = new File(restartSetupInfoFile);
            if (!f.exists() || !f.isFile()) return null;
            Vector<String> restartInfo = Cmd.readfile(f);
            TaskAfterRestartDto taskAfterRestart = new TaskAfterRestartDto();
            String line;
            boolean readdto = false;
            StringBuilder sb = new StringBuilder();
            String dto;
            for (int i=0; i<restartInfo.size(); i++) {
                line = restartInfo.get(i);
                if (line.trim().startsWith("#")) {
                    readdto = false;
                } else if (line.startsWith("thread=")) {
                    taskAfterRestart.setThread(line.substring(7));
                    readdto = false;
                } else if (line.startsWith("cmd=")) {
                    taskAfterRestart.setCmd(line.substring(4));
                    readdto = false;
                } else if (line.startsWith("dto=")) {
                    sb.append(line.substring(4));
                    readdto = true;
                } else if (readdto) {
                    sb.append("\n");
                    sb.append(line);
                }
                // The dto is reassigned after every line, so the final value holds all collected
                // text. Example: "dto=a" followed by "b" gives "a\nb".
                dto = sb.toString();
                while (dto.length() > 0 && dto.endsWith("\n")) {
                    dto = dto.substring(0, dto.length() - 1);
                }
                taskAfterRestart.setDto(dto);
            }
            return taskAfterRestart;
        } catch (Exception ignored) { }
        return null;
    }


    /**
     * MULTITHREADING abwickeln: SUPERKLASSE: CmdThread
     */

    /** Startet einen UpdateThread für ein Kommando, das alle Services betrifft */
    public UpdateThread startUpdateThread(String backlink, String cmd) {
        // The info string labels the thread. The "after_restart_" variants share the label of
        // their normal command, and unknown commands use the command text itself. The thread is
        // started and then registered with cmdService.
        String info = cmd;
        switch (cmd) {
            case "docker_update_restart_all":
            case "after_restart_docker_update_restart_all":     info = "Update all yml-files and update and restart all containers";       break;
            case "docker_update_all_yaml":                      info = "Update all yml-files";       break;
            case "update_stable_alltag":                        info = "Update all tags to STABLE!";        break;
            case "update_stable_alltagupdate":                  info = "Update all tags to STABLE and update containers!";        break;
            case "update_stable_alltagyml":                     info = "Update all tags and yml-files to STABLE!";        break;
            case "after_restart_update_stable_alltagymlupdate":
            case "update_stable_alltagymlupdate":               info = "Update all tags and yml-files to STABLE and update containers!";        break;
            case "update_daily_alltag":                         info = "Update all tags to DAILY!";        break;
            case "update_daily_alltagupdate":                   info = "Update all tags to DAILY and update containers!";        break;
            case "update_daily_alltagyml":                      info = "Update all tags and yml-files to DAILY!";        break;
            case "after_restart_update_daily_alltagymlupdate":
            case "update_daily_alltagymlupdate":                info = "Update all tags and yml-files to DAILY and update containers!";        break;
            default:                                                                          break;
        }
        UpdateThread cmdThread = new UpdateThread(backlink, cmd, info);
        cmdThread.start();
        cmdService.addThread(cmdThread);
        return cmdThread;
    }

    /**
     * Per-service variant. The service and new plan are handed to the thread for the "Tag",
     * "Beta", "Daily", "Stable" and "Latest" branches of task(). Commands without a label case
     * keep the command text as their label.
     */
    public UpdateThread startUpdateThread(String backlink, String cmd, UpdateServiceDto service, String newplan) {
        String info = cmd;
        switch (cmd) {
            case TAG_BETA:        info = "Service "+service.getServicename()+" new Tag: "+TAG_BETA;                       break;
            case TAG_DAILY:       info = "Service "+service.getServicename()+" new Tag: "+TAG_DAILY;                      break;
            case TAG_STABLE:      info = "Service "+service.getServicename()+" new Tag: "+TAG_STABLE;                     break;
            case "Tag":           info = "Service "+service.getServicename()+" new Tag: "+newplan;                        break;
            case "Latest":        info = "Service "+service.getServicename()+" new Tag: Latest";                          break;
            default:                                                                                                      break;
        }
        UpdateThread cmdThread = new UpdateThread(backlink, cmd, info, service, newplan);
        cmdThread.start();
        cmdService.addThread(cmdThread);
        return cmdThread;
    }


    /**
     * Inner thread, so it can use this service's helpers and the shared updateDto. It runs in the
     * root path, using batch mode on Windows and bash otherwise.
     */
    private class UpdateThread extends CmdThread {

        public String cmd;
        public String newplan = "";
        public UpdateServiceDto service = null;

        public UpdateThread(String backlink, String cmd, String info) {
            super(analyzeService.getRootPath(), analyzeService.getCmdCharset(), (analyzeService.isWindows())?CmdThread.CmdMode.BATCH:CmdThread.CmdMode.BASH, new String[] {info});
            this.backlink = backlink;
            this.cmd = cmd;
        }

        public UpdateThread(String backlink, String cmd, String info, UpdateServiceDto service, String newplan) {
            super(analyzeService.getRootPath(), analyzeService.getCmdCharset(), (analyzeService.isWindows())?CmdThread.CmdMode.BATCH:CmdThread.CmdMode.BASH, new String[] {info});
            this.backlink = backlink;
            this.cmd = cmd;
            this.service = service;
            this.newplan = newplan;
        }

        /**
         * Shows the message as error output and then aborts the running task by throwing.
         */
        public void error(String msg) {
            htmlErr(msg);
            throw new RuntimeException(msg);
        }

        @Override
        public void task() {
            String tag, afterRestart;
            // Commands saved before a setup restart get this prefix. After the restart, the
            // matching "after_restart_" branch runs and skips the setup check, so the setup is not
            // updated again in a loop.
            afterRestart = "after_restart_";
            switch (cmd) {
                // UPDATE/INSTALL all missing services, Update YML, Load TAGs, UPDATE/INSTALL images and RESTART containers
                case "after_restart_docker_update_restart_all":     if (checkFree(this, UPDATE_FREE_DISKSPACE_MIN_MB)) {
                                                                        updateAllYml(this);
                                                                        updateRestartAll(this);
                                                                        htmlOut(createStartScripts());
                                                                        checkDatabases(this);
                                                                        setupUpdateService.taskAfterRestartRunning = false;
                                                                    } break;
                case "docker_update_restart_all":                   if (checkFree(this, UPDATE_FREE_DISKSPACE_MIN_MB)) {
                                                                        // An empty tag checks for a setup update without
                                                                        // changing its tag. A true result means the setup is
                                                                        // being restarted, or the check was cancelled, so
                                                                        // this thread stops here.
                                                                        if (updateSetupService("", afterRestart+cmd)) {
                                                                            htmlErr("Setup-Service sollte neu gestartet werden - reboot ist notwendig!!");
                                                                        } else if (checkFree(this, UPDATE_FREE_DISKSPACE_MIN_MB)) {
                                                                            updateAllYml(this);
                                                                            updateRestartAll(this);
                                                                            htmlOut(createStartScripts());
                                                                            checkDatabases(this);
                                                                            setupUpdateService.taskAfterRestartRunning = false;
                                                                        }
                                                                    } break;
                // The tag-only and yml-only variants below skip the disk-space check and the setup
                // self-update.
                case "docker_update_all_yaml":                      updateAllYml(this);                                  break;
                case "update_stable_alltag":                        tag = TAG_STABLE; setTag(tag, this);                 break;
                case "update_stable_alltagupdate":                  tag = TAG_STABLE; setTag(tag, this); updateAll(this);  break;
                case "update_stable_alltagyml":                     updateAllYml(this);  tag = TAG_STABLE; setTag(tag, this); break;
                case "update_stable_alltagymlupdate":               if (checkFree(this, UPDATE_FREE_DISKSPACE_MIN_MB)) {
                                                                        // The assignment inside the call also sets tag for
                                                                        // the else branch, which retags all services to the
                                                                        // same plan.
                                                                        if (updateSetupService(tag = TAG_STABLE, afterRestart+cmd)) {
                                                                            htmlErr("Setup-Service sollte neu gestartet werden - reboot ist notwendig!!");
                                                                        } else if (checkFree(this, UPDATE_FREE_DISKSPACE_MIN_MB)) {
                                                                            updateAllYml(this);
                                                                            setTag(tag, this);
                                                                            updateRestartAll(this);
                                                                            htmlOut(createStartScripts());
                                                                            checkDatabases(this);
                                                                            setupUpdateService.taskAfterRestartRunning = false;
                                                                        }
                                                                    } break;
                // Resumed stable variant: same steps as the full update, plus retagging to stable
                // before the restart.
                case "after_restart_update_stable_alltagymlupdate": if (checkFree(this, UPDATE_FREE_DISKSPACE_MIN_MB)) {
                                                                        updateAllYml(this); tag = TAG_STABLE; setTag(tag, this); updateRestartAll(this);
                                                                        htmlOut(createStartScripts());
                                                                        checkDatabases(this); setupUpdateService.taskAfterRestartRunning = false;
                                                                    } break;
                case "update_daily_alltag":                         tag = TAG_DAILY; setTag(tag, this);                  break;
                case "update_daily_alltagupdate":                   tag = TAG_DAILY; setTag(tag, this); updateAll(this);   break;
                case "update_daily_alltagyml":                      updateAllYml(this);  tag = TAG_DAILY; setTag(tag, this); break;
                case "update_daily_alltagymlupdate":                if (checkFree(this, UPDATE_FREE_DISKSPACE_MIN_MB)) {
                                                                        if (updateSetupService(tag = TAG_DAILY, afterRestart+cmd)) {
                                                                            htmlErr("Setup-Service sollte neu gestartet werden - reboot ist notwendig!!");
                                                                        } else if (checkFree(this, UPDATE_FREE_DISKSPACE_MIN_MB)) {
                                                                            updateAllYml(this);  setTag(tag, this);
                                                                            updateRestartAll(this);
                                                                            htmlOut(createStartScripts());
                                                                            checkDatabases(this);
                                                                            setupUpdateService.taskAfterRestartRunning = false;
                                                                        }
                                                                    } break;
                // Resumed daily variant: the same sequence as the stable one, with the daily tag.
                case "after_restart_update_daily_alltagymlupdate":  if (checkFree(this, UPDATE_FREE_DISKSPACE_MIN_MB)) {
                                                                        updateAllYml(this); tag = TAG_DAILY; setTag(tag, this); updateRestartAll(this);
                                                                        htmlOut(createStartScripts());
                                                                        checkDatabases(this); setupUpdateService.taskAfterRestartRunning = false;
                                                                    } break;
                // The per-service branches retag one yml file and then reload the snapshot so the
                // new plan shows.
                case "Tag":                                         htmlOut(setTag(service, newplan));
                                                                    htmlOut("Load Update-Information");
                                                                    loadUpdateDto();                                     break;
                case "Beta":                                        htmlOut(setTag(service, TAG_BETA));
                                                                    htmlOut("Load Update-Information");
                                                                    loadUpdateDto();                                     break;
                case "Daily":                                       htmlOut(setTag(service, TAG_DAILY));
                                                                    htmlOut("Load Update-Information");
                                                                    loadUpdateDto();                                     break;
                case "Stable":                                      htmlOut(setTag(service, TAG_STABLE));
                                                                    htmlOut("Load Update-Information");
                                                                    loadUpdateDto();                                     break;
                case "Latest":                                      htmlOut(setTag(service, "latest"));
                                                                    htmlOut("Load Update-Information");
                                                                    loadUpdateDto();                                     break;
                default:                                                                                                 break;
            }
        }

        /**
         * Check, ob neues Setup zur Verfügung steht und startet gegebenenfalls das Setup-Update
         * @return true = wird upgedated oder Update abgebrochen
         */
        public boolean updateSetupService(String tag, String command) {
            // Decides whether the setup container itself needs an update before the other services
            // are touched. It does this by comparing the setup yml's SHA-512 before and after
            // regenerating and retagging it, and by checking availableUpdate. It returns false
            // when nothing is needed or an exception occurs, so the caller continues.
            htmlOut("checking setup service for Tag "+tag+" and update");
            File file    = microServiceConfiguration.getSetupYmlFile();
            String oldchecksum = ENCRYPT.sha512(file);
            UpdateServiceDto setupservice = dockerService.updateService.getService("setup");
            if (setupservice == null) {
                htmlErr("setup service not found - please check your setup service configuration - update canceled!");
                // true here makes the caller stop without updating anything.
                return true;
            }
            updateYml(this, setupservice);
            if (tag != null && tag.length() > 0) setTag(setupservice, tag);
            String newchecksum = ENCRYPT.sha512(file);
            // zusätzlich zur Checksumme wird geprüft, ob für den Setup-Container ein Update verfügbar ist
            String cmd;
            UpdateServiceDto setupDto;
            boolean doUpdate = false;
            try {
                // A changed yml, such as a new tag or template, forces an update even if no newer
                // revision is reported.
                if (!oldchecksum.equals(newchecksum)) doUpdate = true;       // Änderung vom TAG oder YMl --> Update!!
                // Überprüfen, ob jetzt ein Update verfügbar ist
                dockerService.loadSetupYml();
                // The snapshot is rebuilt synchronously, bypassing the loader's guard flag, so
                // availableUpdate sees the new tag.
                updateDto = reloadUpdateDto();
                if (availableUpdate("letto-setup")) doUpdate = true;
                if (!doUpdate) return false;
                htmlOut("setup update available - trying to start setup update!");
                cmd = setupUpdateService.cmdSetupUpdateDocker();
                // Setup-Service lesen und auf debug-flag prüfen
                setupDto = updateDto.getServiceFromContainerName("letto-setup");
                htmlOut("prepare setup for reboot");
                // The restart file is written before the restart command runs, so the resumed
                // setup continues with the "after_restart_" command.
                saveRestartSetupInfo("UpdateThread", command, "");
                // A setup tagged "debug" is only restarted, not updated.
                if (setupDto.getPlan().equals("debug")) {
                    htmlErr("setup has \"debug\" tag - start update from debug-scripts!!");
                    htmlOut("Command to restart debug:");
                    htmlOut(cmd);
                    htmlErr("Now setup is restarting");
                    htmlErr("please wait 20 seconds for update and then reload page");
                    htmlErr("after reload login again - update start automatically as command");
                    // Restart debugging setup, then reboot starts update
                    cmd = setupUpdateService.cmdSetupRestartDocker();
                    runCmd(new String[] {cmd});
                } else {
                    htmlErr("Now setup is updating");
                    htmlErr("please wait 20 seconds for update and then reload page");
                    htmlErr("after reload login again - update start automatically as command");
                    // Restart normal setup, then reboot starts update
                    runCmd(new String[] {cmd});
                }
                return true;
            } catch (Exception ex) {
                ex.printStackTrace();
            } catch (Error er) {
                er.printStackTrace();
            };
            return false;
        }
    }

    /**
     * setzt den TAG bei allen Services
     * @param tag
     * @param thread
     */
    public void setTag(String tag, CmdThread thread) {
        // Retags every row whose image starts with "lettohub/letto", except the database images
        // and lettoserver. lettoserver is excluded explicitly because "lettohub/lettoserver" also
        // starts with that prefix. Each result is reported, then the snapshot is reloaded.
        for (UpdateServiceDto updateServiceDto : getUpdateDto().getServices()) {
            // nur Images der lettohub und keine Datenbanken
            if (updateServiceDto.getImage().startsWith("lettohub/letto")
                    && !updateServiceDto.getImage().equals("lettohub/letto-mysql")
                    && !updateServiceDto.getImage().equals("lettohub/letto-mongo")
                    && !updateServiceDto.getImage().equals("lettohub/letto-redis")
                    && !updateServiceDto.getImage().equals("lettohub/lettoserver")) {
                thread.htmlOut(setTag(updateServiceDto, tag));
            }
        }
        thread.htmlOut("Load Update-Information");
        loadUpdateDto();
    }

    /**
     * UPDATE: Yml-Files werden neu erzeugt, fehlende Services werden installiert
     */
    public void updateAllYml(CmdThread thread) {
        thread.htmlOut("Update all yml-Files");
        // All yml files are regenerated first. Missing services are installed only when the
        // service status reports the version 1.3 services as incomplete.
        dockerService.createAllYml(thread);
        if (!dockerService.getServiceStatusDto().isV13servicesOk()) {
            thread.htmlOut("install missing services");
            installAllMissingServices(thread);
        }
    }

    /**
     * Überprüft den freien Plattenspeicher von Docker
     * @param thread dem der Status mitgeteilt wird
     * @param sizeMB Anzahl an freien MB, die vorhanden sein müssen
     * @return
     */
    public boolean checkFree(CmdThread thread, int sizeMB) {
        // Ensures at least sizeMB of free Docker disk space. Stage one runs "docker image prune"
        // and waits 5 s. If that is not enough, stage two runs "docker system prune" and polls
        // every 5 s up to 120 times, about 10 minutes. Example: with 15000 MB free and 20000 MB
        // needed, pruning starts. false is returned only if space is still short.
        int freeDiskspace = dockerService.freeDiskSpaceMB();
        if (freeDiskspace < sizeMB) {
            thread.htmlErr("Free disk space "+freeDiskspace+" MB ist less then needed "+sizeMB+" MB.");
            thread.htmlErr("trying to free disk space with docker image prune ");
            thread.runCmd(new String[] { "docker image prune -a -f" });
            try { Thread.sleep(5000); } catch (InterruptedException ignored) { }
            freeDiskspace = dockerService.freeDiskSpaceMB();
            if (freeDiskspace < sizeMB) {
                thread.htmlErr("trying to free disk space with docker system prune ");
                thread.runCmd(new String[] { "docker system prune -a -f" });
                int i = 120;
                do {
                    try { Thread.sleep(5000); } catch (InterruptedException ignored) { }
                    freeDiskspace = dockerService.freeDiskSpaceMB();
                    thread.htmlOut("free Disk Space: "+freeDiskspace+" MB");
                } while (freeDiskspace < sizeMB && --i > 0);
                if (freeDiskspace < sizeMB) {
                    thread.htmlErr("Not enough disk-space - stopping update! Please remove files from disk to get "+sizeMB+" MB free.");
                    return false;
                } else return true;
            }
        } else thread.htmlOut("Free disk space "+freeDiskspace+" MB ist greater then needed "+sizeMB+" MB - OK");
        return true;
    }

    /**
     * Install aller fehlenden Services
     * @param thread
     */
    public void installAllMissingServices(CmdThread thread) {
        List<String> installedServices = dockerService.getInstalledServices();
        dockerService.getAvailableServices();
        boolean found;
        String cmdCd;
        String cmdStart;
        // Compares the fixed service list DockerService.servicesV13 against the installed
        // services, matching names exactly.
        for (String service : DockerService.servicesV13) {
            found=false;
            for (String installedService : installedServices) {
                if (installedService.equals(service)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                thread.htmlOut("install Service "+service);
                // installService writes the yml, starts the service in the background and reloads
                // the snapshot. The compose command below also brings it up explicitly from the
                // compose directory.
                installService(service);
                thread.htmlOut("start Service "+service);
                cmdCd = "cd "+dockerService.getLettoComposeDir();
                cmdStart = "docker compose -f docker-service-"+service+".yml up -d";
                thread.runCmd(new String[] {cmdCd, cmdStart});
            }
        }
        // The proxy is restarted once after the loop, so it picks up any proxy configuration files
        // written during installation.
        thread.htmlOut("restart proxy");
        thread.runCmd(new String[] { "docker restart letto-proxy" });
    }

    /**
     * Alle Images neu laden und neu starten
     * @param thread
     */
    public void updateAll(CmdThread thread) {
        // Pulls and updates all images through SetupUpdateService.
        setupUpdateService.updateThread(thread, SetupUpdateService.SETUP_CMD.UPDATE_ALL, null);
    }

    /**
     * Alle Images neu laden und neu starten
     * @param thread
     */
    public void updateRestartAll(CmdThread thread) {
        // Like updateAll, but with the UPDATE_RESTART_ALL command, which also restarts the
        // containers.
        setupUpdateService.updateThread(thread, SetupUpdateService.SETUP_CMD.UPDATE_RESTART_ALL, null);
    }

    /**
     * Überprüft, ob die Datenbanken auf dem neuesten Stand sind
     * @param thread
     */
    public void checkDatabases(CmdThread thread) {
        thread.htmlOut("Check Mongo-DB-Index");
        // The Mongo status is refreshed first, so getMongoIndexOk reflects the current database.
        // The indexes are created only when they are reported missing.
        dockerService.checkMongoStatus();
        if (!dockerService.getDockerStatus().getMongoIndexOk()) {
            thread.htmlOut(dockerService.createMongoIndexes());
        } else {
            thread.htmlOut("Mongo-DB-Index OK!");
        }
    }

    /**
     * Aktualisiert die Startscripts im Verzeichnis scripts des Docker-Verzeichnisses
     * (Unterverzeichnisse linux und windows)
     * @return
     */
    public String createStartScripts() {
        // Scripts go to <docker>/scripts/linux and, when needed, <docker>/scripts/windows.
        // Backslashes become '/' when building File objects.
        String dockerdir = dockerService.getDockerPath();
        String scriptsdir = dockerdir+microServiceConfiguration.getPathSeperator()+"scripts";
        File docker = new File(dockerdir.replaceAll("\\\\", "/"));
        // Verzeichnis erzeugen, wenn notwendig
        File scripts = new File(scriptsdir.replaceAll("\\\\", "/"));
        if (!scripts.exists()) scripts.mkdirs();
        scripts = new File((scriptsdir+"/linux").replaceAll("\\\\", "/"));
        if (!scripts.exists()) scripts.mkdirs();
        // Windows-Verzeichnis nur, wenn der Host kein Linux-Host ist
        if (dockerService.isHostWindows()) {
            scripts = new File((scriptsdir+"/windows").replaceAll("\\\\", "/"));
            if (!scripts.exists()) scripts.mkdirs();
            createStartScripts(true, dockerdir, dockerdir+"/scripts/windows/");
            createStartScripts(false, "/opt/letto/docker", dockerdir+"/scripts/linux/");
        } else if (dockerService.isHostLinux()) {
            createStartScripts(false, dockerdir, dockerdir+"/scripts/linux/");
        } else {
            scripts = new File((scriptsdir+"/windows").replaceAll("\\\\", "/"));
            if (!scripts.exists()) scripts.mkdirs();
            createStartScripts(true, dockerdir, dockerdir+"/scripts/windows/");
            createStartScripts(false, "/opt/letto/docker", dockerdir+"/scripts/linux/");
        }
        return "Startscripts wurden erstellt in "+scriptsdir+" !";
    }

    /**
     * Erzeugt für windows oder linux alle Scripts
     * @param windows true:windows, false:linux
     * @param dockerdir
     * @param path
     */
    private void createStartScripts(boolean windows, String dockerdir, String path) {
        Vector<String> updateall    = new Vector<>();
        Vector<String> startall     = new Vector<>();
        Vector<String> stopall      = new Vector<>();
        Vector<String> restartall   = new Vector<>();
        // The Windows header disables echo, opens a local scope and remembers the start directory;
        // the footer returns there. Linux scripts only get a shebang.
        String firstline = (windows)?"echo off\n\nsetlocal\nset \"startdir=%cd%\"\n":"#!/bin/bash\n\nset startdir=%cd%\n";
        String lastline  = (windows)?"\ncd /d \"%startdir%\"\nendlocal\n":"";
        updateall.add(firstline);
        startall.add(firstline);
        stopall.add(firstline);
        restartall.add(firstline);
        // Hilfsscripts replaceschool und replacetag ins compose-Verzeichnis kopieren
        try {
            if (windows) {
                FileUtils.copyFile(new File("/scripts/replaceschool.bat"), new File(dockerdir+"/compose/replaceschool.bat"));
                FileUtils.copyFile(new File("/scripts/replacetag.bat"), new File(dockerdir+"/compose/replacetag.bat"));
            } else {
                FileUtils.copyFile(new File("/scripts/replaceschool.sh"), new File(dockerdir+"/compose/replaceschool.sh"));
                FileUtils.copyFile(new File("/scripts/replacetag.sh"), new File(dockerdir+"/compose/replacetag.sh"));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Proxy
        singleScript(windows, path, "proxylogin", startall, stopall, updateall, restartall, firstline, "cd "+dockerdir+"/compose/letto", "", lastline);
        // YML-files der SCHULEN
        for (SchuleEnv schule : dockerService.getSchulenEnv()) {
            String school = schule.school;
            if (school != null && school.trim().length() > 0) {
                school = school.trim();
                // Each non-blank school gets scripts for "docker-compose-<school>.yml", named e.g.
                // "start_school_abc.sh".
                singleScript(windows, path, "school_"+school, startall, stopall, updateall, restartall, firstline, "cd "+dockerdir+"/compose/letto", "docker-compose-"+school+".yml", lastline);
            }
        }
        // YML-files der SERVICE
        String ymlFileName;
        String servicename;
        // Each service row with a filename and service name gets "service_<name>" scripts.
        for (UpdateServiceDto dto : dockerService.getUpdateServiceDtoList()) {
            ymlFileName = dto.getYmlFilename();
            servicename = dto.getServicename();
            if (ymlFileName != null && ymlFileName.trim().length() > 0 && servicename != null && servicename.trim().length() > 0) {
                ymlFileName = ymlFileName.trim();
                singleScript(windows, path, "service_"+servicename, startall, stopall, updateall, restartall, firstline, "cd "+dockerdir+"/compose/letto", ymlFileName, lastline);
            }
        }
        // abschließende Zeile anhängen
        updateall.add(lastline);
        startall.add(lastline);
        stopall.add(lastline);
        restartall.add(lastline);
        String extension = (windows)?".bat":".sh";
        File file = new File((path+"start_all"+extension).trim().replaceAll("\\\\", "/"));
        try { Files.write(file.toPath(), startall); } catch (IOException ignored) { }
        try { file.setExecutable(true); } catch (Exception ignored) { }
        file = new File((path+"stop_all"+extension).trim().replaceAll("\\\\", "/"));
        try { Files.write(file.toPath(), stopall); } catch (IOException ignored) { }
        try { file.setExecutable(true); } catch (Exception ignored) { }
        file = new File((path+"restart_all"+extension).trim().replaceAll("\\\\", "/"));
        try { Files.write(file.toPath(), restartall); } catch (IOException ignored) { }
        try { file.setExecutable(true); } catch (Exception ignored) { }
        file = new File((path+"update_all"+extension).trim().replaceAll("\\\\", "/"));
        try { Files.write(file.toPath(), updateall); } catch (IOException ignored) { }
        try { file.setExecutable(true); } catch (Exception ignored) { }
    }

    /**
     * Erzeugt die Scripts (start, restart, update, stop) für einen einzelnen Container
     * @param windows true:windows, false:linux
     * @param path
     * @param name
     * @param startall
     * @param stopall
     * @param firstline
     * @param cd
     * @param yml
     */
    public void singleScript(boolean windows, String path, String name, Vector<String> startall, Vector<String> stopall, Vector<String> updateall, Vector<String> restartall, String firstline, String cd, String yml, String lastline) {
        // Writes start, restart, update and stop scripts for one compose file, and appends the
        // same commands to any aggregate lists that are not null. Example: on Windows, "cd
        // /opt/letto/docker/compose/letto" becomes "cd \opt\letto\docker\compose\letto", and yml
        // "x.yml" becomes "-f x.yml".
        String extension = (windows)?".bat":".sh";
        cd = (windows)?cd.replaceAll("/", "\\\\"):cd.replaceAll("\\\\", "/");
        String ymlfilename = "";
        if (yml != null) ymlfilename = yml.trim();
        if (yml != null && yml.trim().length() > 0) { yml = "-f "+yml; } else yml = "";
        String rem = (windows)?"rem ":"# ";
        File file = new File((path+"start_"+name+extension).trim().replaceAll("\\\\", "/"));
        Vector<String> data = new Vector<>();
        data.add(firstline); data.add(""); data.add(rem+"START Container");
        data.add("");
        data.add(cd);
        data.add("docker compose "+yml+" up -d");
        data.add(lastline);
        try { Files.write(file.toPath(), data); } catch (IOException ignored) { }
        try { file.setExecutable(true); } catch (Exception ignored) { }
        if (startall != null) {
            startall.add(""); startall.add(cd); startall.add("docker compose "+yml+" up -d");
        }
        file = new File((path+"restart_"+name+extension).trim().replaceAll("\\\\", "/"));
        data = new Vector<>();
        data.add(firstline); data.add(""); data.add(rem+"RESTART Container");
        data.add("");
        data.add(cd);
        // "down" runs twice: once plainly, and once with the project named after the compose
        // directory (mysql, setup or letto), so containers under that project name are removed
        // too. Example: for a cd ending in "letto", "docker compose -f x.yml -p letto down" is
        // added.
        data.add("docker compose "+yml+" down");
        if (cd.endsWith("mysql")) {
            data.add("docker compose "+yml+" -p mysql down");
        } else if (cd.endsWith("setup")) {
            data.add("docker compose "+yml+" -p setup down");
        } else if (cd.endsWith("letto")) {
            data.add("docker compose "+yml+" -p letto down");
        }
        data.add("docker compose "+yml+" up -d");
        data.add(lastline);
        try { Files.write(file.toPath(), data); } catch (IOException ignored) { }
        try { file.setExecutable(true); } catch (Exception ignored) { }
        if (restartall != null) {
            restartall.add(""); restartall.add(cd);
            restartall.add("docker compose "+yml+" down");
            if (cd.endsWith("mysql")) {
                restartall.add("docker compose "+yml+" -p mysql down");
            } else if (cd.endsWith("setup")) {
                restartall.add("docker compose "+yml+" -p setup down");
            } else if (cd.endsWith("letto")) {
                restartall.add("docker compose "+yml+" -p letto down");
            }
            restartall.add("docker compose "+yml+" up -d");

        }
        file = new File((path+"update_"+name+extension).trim().replaceAll("\\\\", "/"));
        data = new Vector<>();
        data.add(firstline); data.add(rem+"UPDATE Container");
        data.add("");
        // The update commands are built by updateService and used both for the single script and
        // for update_all.
        updateService(windows, cd, data, ymlfilename, yml);
        data.add(lastline);
        try { Files.write(file.toPath(), data); } catch (IOException ignored) { }
        try { file.setExecutable(true); } catch (Exception ignored) { }
        if (updateall != null) {
            updateall.add("");
            updateService(windows, cd, updateall, ymlfilename, yml);
        }
        file = new File((path+"stop_"+name+extension).trim().replaceAll("\\\\", "/"));
        data = new Vector<>();
        data.add(firstline); data.add(""); data.add(rem+"STOP Container");
        data.add("");
        data.add(cd);
        data.add("docker compose "+yml+" down");
        if (cd.endsWith("mysql")) {
            data.add("docker compose "+yml+" -p mysql down");
        } else if (cd.endsWith("setup")) {
            data.add("docker compose "+yml+" -p setup down");
        } else if (cd.endsWith("letto")) {
            data.add("docker compose "+yml+" -p letto down");
        }
        data.add(lastline);
        try { Files.write(file.toPath(), data); } catch (IOException ignored) { }
        try { file.setExecutable(true); } catch (Exception ignored) { }
        if (stopall != null) {
            stopall.add("");
            stopall.add(cd);
            stopall.add("docker compose "+yml+" down");
            if (cd.endsWith("mysql")) {
                stopall.add("docker compose "+yml+" -p mysql down");
            } else if (cd.endsWith("setup")) {
                stopall.add("docker compose "+yml+" -p setup down");
            } else if (cd.endsWith("letto")) {
                stopall.add("docker compose "+yml+" -p letto down");
            }
        }
    }


    /**
     * Builds the update sequence: take the containers down, fetch the matching template as
     * template.yml, merge it with the replace script, delete the template, pull and start. Example
     * for "docker-service-foo.yml" on Linux: "wget <install>/yml/docker-service-foo.yml -O
     * template.yml", then "../replacetag.sh ./docker-service-foo.yml ./template.yml".
     */
    private void updateService(boolean windows, String cd, Vector<String> data, String ymlfilename, String yml) {
        data.add(cd);
        data.add("docker compose "+yml+" down");
        if (cd.endsWith("mysql")) {
            data.add("docker compose "+yml+" -p mysql down");
            if (ymlfilename.equals("docker-compose.yml") || ymlfilename.trim().length() == 0) {
                webget(windows, data, downloadInstall+"/yml/docker-compose-mysql.yml", "template.yml");
                if (windows) { data.add("call ..\\replacetag.bat .\\docker-compose.yml .\\template.yml "); } else data.add("../replacetag.sh ./docker-compose.yml ./template.yml ");
            }
        } else if (cd.endsWith("setup")) {
            data.add("docker compose "+yml+" -p setup down");
            if (ymlfilename.equals("docker-compose.yml") || ymlfilename.trim().length() == 0) {
                webget(windows, data, downloadInstall+"/yml/docker-compose-setup.yml", "template.yml");
                if (windows) { data.add("call ..\\replacetag.bat .\\docker-compose.yml .\\template.yml "); } else data.add("../replacetag.sh ./docker-compose.yml ./template.yml ");
            }
        } else if (cd.endsWith("letto")) {
            data.add("docker compose "+yml+" -p letto down");
            if (ymlfilename.equals("docker-compose.yml") || ymlfilename.trim().length() == 0) {
                webget(windows, data, downloadInstall+"/yml/docker-compose-letto.yml", "template.yml");
                if (windows) { data.add("call ..\\replacetag.bat .\\docker-compose.yml .\\template.yml "); } else data.add("../replacetag.sh ./docker-compose.yml ./template.yml ");
            } else {
                // School files use the common school template and replaceschool; docker-service-*
                // files download a template of the same name and use replacetag.
                if (ymlfilename.startsWith("docker-compose-")) {
                    webget(windows, data, downloadInstall+"/yml/docker-compose-school.yml", "template.yml");
                    if (windows) { data.add("call ..\\replaceschool.bat .\\"+ymlfilename+" .\\template.yml "); } else data.add("../replaceschool.sh ./"+ymlfilename+" ./template.yml ");
                } else if (ymlfilename.startsWith("docker-service-")) {
                    webget(windows, data, downloadInstall+"/yml/"+ymlfilename, "template.yml");
                    if (windows) { data.add("call ..\\replacetag.bat .\\"+ymlfilename+" .\\template.yml "); } else data.add("../replacetag.sh ./"+ymlfilename+" ./template.yml ");
                }
            }
        }
        // The template is removed even if nothing was downloaded; "-f" and "/Q" keep that step
        // quiet.
        data.add((windows)?"del /Q template.yml":"rm template.yml -f");
        data.add("docker compose "+yml+" pull");
        data.add("docker compose "+yml+" up -d");
    }

    /**
     * Emits download commands into the script. A blank target defaults to template.yml. Windows
     * scripts use curl when it exists in System32, otherwise PowerShell, whose branch writes to
     * template.yml; Linux uses wget with -O.
     */
    private static void webget(boolean windows, Vector<String> data, String url, String targetfilename) {
        if (targetfilename == null || targetfilename.trim().equals("")) targetfilename = "template.yml";
        if (windows) {
            data.add("set \"URL="+url+"\"");
            data.add("if exist \"%SYSTEMROOT%\\System32\\curl.exe\" (");
            data.add("  curl -L -o \""+targetfilename+"\" \"%URL%\"");
            data.add(") else (");
            data.add("  powershell -Command \"Invoke-WebRequest '%URL%' -OutFile 'template.yml'\"");
            data.add(")");
        } else {
            data.add("wget "+url+" -O "+targetfilename);
        }
    }

}
