/*
 * Adds, edits, deletes and sets up the database for schools on a Docker-based installation, each
 * as a CmdThread that runs in the background and is registered with the CmdService so its HTML log
 * can be followed. SaveAndAddSchool normalizes the shortname and picks or finds the school entry.
 * It then writes the .env, compose and proxy files, creates or updates the school database and its
 * user, settles restkey and license with the license service, and for new schools recreates the
 * containers. DeleteSchool stops the containers, deletes the school's files and removes its entry,
 * while CreateDatabaseSchool builds the database for an existing entry and makes sure a restkey
 * and a license exist. All three work on the same school list taken from the env file of
 * DockerConfiguration and write it back through setSchulen and writeFile.
 */
package at.letto.setupservice.service;

import at.letto.basespringboot.cmd.CmdThread;
import at.letto.lettolicense.dto.letto.SchuleDTOL;
import at.letto.lettolicense.dto.licensecheck.LettoServerDTO;
import at.letto.setupservice.config.DockerConfiguration;
import at.letto.setupservice.configFiles.LettoEnvFile;
import at.letto.setupservice.configFiles.SchuleEnv;
import at.letto.setupservice.model.DockerEditSchoolDto;
import at.letto.setupservice.model.FileInfoDto;
import at.letto.tools.Datum;
import at.letto.tools.ENCRYPT;
import at.letto.tools.LicenseKey;

import java.util.Vector;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Freischalten einer Schule für unser System
 */
@Component
public class DockerInstallService {

    @Autowired
    public AnalyzeService analyzeService;

    @Autowired
    public CmdService cmdService;

    @Autowired
    public DockerService dockerService;

    @Autowired
    private DatabaseService databaseService;

    @Autowired
    private SetupUpdateService setupUpdateService;

    @Autowired
    private LizenzService lizenzService;

    @Autowired
    private DockerConfiguration dockerConfiguration;

    @Autowired
    private BackupService backupService;

    /**
     * Shorthand that passes a value to the database service's quoteSql.
     */
    private String q(String x) {
        return databaseService.quoteSql(x);
    }

    /**
     * neue Schule erzeugen oder vorhandene Schule ändern
     * falls es eine neue Schule ist:
     * -> neue Envid finden
     * -> neue Dockerfiles anlegen
     * -> Datenbanken schulen und letto anlegen
     * -> Schule für das System im Lizenzserver anlegen
     * -> Dockerfiles für die Schule starten
     * -> Proxy-Files für die Schule erzeugen und Schule freischalten
     * fall es eine geänederte Schule ist:
     * -> Änderungen auf dem Lizenzserver speichern
     * -> Proxy-Files für die Schule erzeugen und Schule freischalten
     */
    public class SaveAndAddSchool extends CmdThread {
        /**
         * The edit data as entered in the UI; the task replaces this field with freshly loaded
         * database values several times.
         */
        public DockerEditSchoolDto dockerEditSchoolDto;
        /**
         * true creates a new school entry with a new envID, false edits the entry whose envID is
         * in the dto.
         */
        public boolean add;
        /**
         * When not null, the school database is filled from this SQL dump file instead of being
         * created empty.
         */
        public FileInfoDto importfile;

        /**
         * The shell mode follows the host OS (BATCH on Windows, otherwise BASH); the single string
         * is the task title, e.g. "add school abc".
         */
        public SaveAndAddSchool(DockerEditSchoolDto dockerEditSchoolDto, boolean add, FileInfoDto importfile) {
            super(analyzeService.getRootPath(), analyzeService.getCmdCharset(),
                    analyzeService.isWindows() ? CmdThread.CmdMode.BATCH : CmdThread.CmdMode.BASH,
                    new String[]{(add ? "add" : "save") + " school " + dockerEditSchoolDto.getSchulkuerzel()}
            );
            this.dockerEditSchoolDto = dockerEditSchoolDto;
            this.add = add;
            this.importfile = importfile;
        }

        /**
         * Logs the message and then throws, so every error(...) call ends the task; the code after
         * such calls relies on that and does not return itself.
         */
        @Override
        public void error(String msg) {
            htmlErr(msg);
            throw new RuntimeException(msg);
        }

        @Override
        public void task() {

            // The env files are backed up before anything is changed, so a run that fails halfway
            // still leaves the previous state in the backup.
            backupService.backupEnvFiles();

            // Schule zum Speichern finden
            SchuleEnv schule = null;
            String kzlorig = dockerEditSchoolDto.getSchulkuerzel().trim();
            // Example: " Müller Schule " is trimmed, gets "_" for the space, "ue" for "ü" and is
            // lowercased, giving "mueller_schule"; any character outside letters, digits, "-" and
            // "_" is dropped.
            String kzl = kzlorig
                    // " " durch "_" ersetzen
                    .replaceAll("\\s+", "_")
                    // deutsche Umlaute
                    .replaceAll("[üÜ]", "ue")
                    .replaceAll("[äÄ]", "ae")
                    .replaceAll("[öÖ]", "oe")
                    .replaceAll("ß", "sz")
                    // alle bis auf Buchstaben, Zahlen, "-" und "_" entfernen
                    .replaceAll("[^a-zA-Z0-9_\\-]", "")
                    //kleinbuchstaben
                    .toLowerCase().trim();
            // Compared with the trimmed input, so surrounding spaces alone cause no notice, but
            // any uppercase letter or replaced character does.
            if (!kzl.equals(kzlorig)) {
                htmlErr("school-shortname changed to " + kzl + " !");
            }
            // Shortnames with fewer than 2 characters left after normalizing stop the task here,
            // because error throws.
            if (kzl.length() < 2) error("shortname must have more then 2 letters! - cancelled!");


            htmlOut((add ? "add" : "save") + " school " + kzl);
            // This vector is the list held by the env file; the new or edited entry is changed in
            // place and written back later through setSchulen.
            Vector<SchuleEnv> schulelist = dockerService.dockerConfiguration.getLettoEnvFile().getSchulen();
            if (add) {
                // neue Schule anlegen
                // kleineste freie envId finden ...
                for (int i = 1; i < 100000; i++) {
                    // Searches upward from 1 for the smallest envID not yet used, e.g. with ids 1,
                    // 2 and 4 present the new school gets 3.
                    boolean found = false;
                    for (SchuleEnv s : schulelist) if (s.envID == i) found = true;
                    if (!found) {
                        schule = new SchuleEnv(i);
                        break;
                    }
                }
                // Only happens when all ids from 1 to 99999 are taken.
                if (schule == null) error("cannot add school, no number found");
                // Schule zur Liste hinzufügen
                schulelist.add(schule);
            } else {
                // Schule ist in der gelesenen Envliste schon vorhanden
                for (SchuleEnv s : schulelist) if (s.envID == dockerEditSchoolDto.getEnvId()) schule = s;
            }
            // Namen für Database in lowerCase
            String dbName = kzl.replaceAll("-", "_").replaceAll("[^a-zA-Z0-9_]", "").toLowerCase().trim();
            // The default database name derives from the shortname with "-" turned into "_", e.g.
            // "htl-abc" gives "letto_htl_abc".
            schule.school = kzl;
            // Each MySQL field from the dto is used only when it is non-empty; otherwise host
            // letto-mysql.nw-letto, database letto_<name>, user letto and the MySQL root password
            // from the env file are used.
            schule.mysqlHost = dockerEditSchoolDto.getMysqlLettoHost().length() > 0 ? dockerEditSchoolDto.getMysqlLettoHost() : "letto-mysql.nw-letto";
            schule.mysqlDatabase = dockerEditSchoolDto.getMysqlLettoDatabase().length() > 0 ? dockerEditSchoolDto.getMysqlLettoDatabase() : "letto_" + dbName;
            schule.mysqlUser = dockerEditSchoolDto.getMysqlLettoUser().length() > 0 ? dockerEditSchoolDto.getMysqlLettoUser() : "letto";
            schule.mysqlPassword = dockerEditSchoolDto.getMysqlLettoPassword().length() > 0 ? dockerEditSchoolDto.getMysqlLettoPassword() : dockerService.dockerConfiguration.getLettoEnvFile().getMysqlRootPassword();
            schule.schulname = dockerEditSchoolDto.getSchulname().trim().length() > 0 ? dockerEditSchoolDto.getSchulname().trim() : kzl;
            // The internal URIs use the container names letto-data-<shortname> and
            // letto-server-<shortname> in network nw-letto, the same names the docker stop and rm
            // commands below act on.
            schule.dataURI = "http://letto-data-" + kzl + ".nw-letto:8300";
            schule.dataUser = "user";
            schule.dataPassword = dockerService.dockerConfiguration.getLettoEnvFile().getServiceUserPassword();
            schule.lettoURI = "http://letto-server-" + kzl + ".nw-letto:8080";
            // Lizenz ist schon gesetzt und bleibt
            schule.loginURIextern = "https://" + dockerService.dockerConfiguration.getLettoEnvFile().getServerName() + "/login";
            // For shortname "abc" the external path is "/lettoabc", the same letto<shortname> form
            // as the proxy conf file name removed in DeleteSchool.
            schule.lettoURIextern = "https://" + dockerService.dockerConfiguration.getLettoEnvFile().getServerName() + "/letto" + kzl;

            // Schulliste speichern
            dockerService.dockerConfiguration.getLettoEnvFile().setSchulen(schulelist);
            htmlOut("save configuration to .env files");
            // The configuration is saved before the setup yml, proxy yml and all proxy files are
            // generated; each generator returns text that is shown in the log.
            dockerService.dockerConfiguration.saveConfiguration();
            htmlOut("create docker-compose-setup.yml");
            htmlOut(dockerService.createSetupYml());
            htmlOut("create docker-compose-proxy.yml");
            htmlOut(dockerService.createProxyYml());
            htmlOut("create proxy files");
            htmlOut(dockerService.createAllProxyFiles());


            htmlOut("analyze System");
            // Refreshes the Docker status whose per-school maps, keyed by the shortname, are read
            // right below.
            dockerService.analyze(false);


            // databaseConnection zu user <schoolkennzeichen>_letto anlegen, falls dieser noch nicht existiert.
            if (!dockerService.getDockerStatus().getDatabaseSchoolLettoLoginExists().get(kzl)) {
                htmlOut("create database user");
                // Creates the school's database login if it is missing; if it exists but its
                // password is wrong, the task returns early, which also skips the final env
                // backup.
                htmlOut(databaseService.createDatabaseSchoolLettoUser(schule.envID));
            } else {
                if (!dockerService.getDockerStatus().getDatabaseSchoolLettoLoginPasswordOk().get(kzl)) {
                    htmlErr("cannot access school Database - user or password incorrect! terminating");
                    return;
                }
            }

            // Only for a new school without a dump: missing admin names and passwords get
            // defaults, e.g. shortname "abc" gives "adminglobalabc" and "adminabc".
            if (add && importfile == null) {
                if (dockerEditSchoolDto.getAdminglobalpassword().length() == 0) {
                    String pwd = dockerService.dockerConfiguration.getLettoEnvFile().getAdminPassword();
                    // The setup admin password is reused only if it has at least 3 characters;
                    // otherwise a random 20-character key from ENCRYPT.generateKeyAz09 is used and
                    // printed once.
                    if (pwd != null && pwd.length() >= 3) {
                        htmlErr("password from global administrator is set to password from setup admin");
                    } else {
                        pwd = ENCRYPT.generateKeyAz09(20);
                        htmlErr("password from global administrator is set to " + pwd);
                    }
                    dockerEditSchoolDto.setAdminglobalpassword(pwd);
                }
                if (dockerEditSchoolDto.getAdminglobal() == null || dockerEditSchoolDto.getAdminglobal().length() == 0) {
                    dockerEditSchoolDto.setAdminglobal("adminglobal" + kzl);
                    htmlErr("global administrator name is set to " + dockerEditSchoolDto.getAdminglobal());
                }
                if (dockerEditSchoolDto.getAdminschule() == null || dockerEditSchoolDto.getAdminschule().length() == 0) {
                    dockerEditSchoolDto.setAdminschule("admin" + kzl);
                    htmlErr("school administrator name is set to " + dockerEditSchoolDto.getAdminschule());
                }
                if (dockerEditSchoolDto.getAdminschulepassword() == null || dockerEditSchoolDto.getAdminschulepassword().length() == 0) {
                    // An empty school admin password is set to the global admin password chosen
                    // above.
                    dockerEditSchoolDto.setAdminschulepassword(dockerEditSchoolDto.getAdminglobalpassword());
                    htmlErr("password from " + dockerEditSchoolDto.getAdminschule() + "(school administrator) is set to password from global administrator!");
                }
            }

            // Dump path: the dump brings its own idSchule, so the database is analyzed again, the
            // dto settings are written over it, and idSchule and the school name are read back and
            // stored in the env file.
            if (importfile != null) {
                htmlOut("load Database von SQL-Dump-File");
                databaseService.importDatabaseDump(this, schule.envID, importfile.getFilename());
                dockerService.analyze(false);
                // idSchuleData steht in der Datanbank - schreibe die restlichen Daten aus DockerEditSchoolDto in die Datanbank
                htmlOut("save settings to Database");
                databaseService.saveEditSchoolDtoToDatabase(this, schule, dockerEditSchoolDto);
                // jetzt ID aus der Datenbank lesen um Schulliste nachher schreiben zu können
                DockerEditSchoolDto loadedDto = databaseService.loadEditSchoolDto(schule.envID);
                // ID der Schule zum EditDto hinzufügen
                dockerEditSchoolDto.setIdSchule(loadedDto.getIdSchule());
                // idSchule im schule-DTO nachziehen
                schule.idSchuleData = loadedDto.getIdSchule();
                // The school name from the dump's database replaces the name set from the dto
                // earlier.
                schule.schulname = loadedDto.getSchulname();
                // Schulliste speichern auch wenn nichts geändert wurde, um aktuelle Daten (insbesondere idSchule) in .env zu schreiben
                dockerService.dockerConfiguration.getLettoEnvFile().setSchulen(schulelist);
                dockerService.dockerConfiguration.getLettoEnvFile().writeFile();
            } else {
                // Database anlegen falls sie noch nicht existiert
                if (!dockerService.getDockerStatus().getDatabaseSchoolLettoExists().get(kzl)) {
                    // No dump and no database yet: the database is created with idSchule and
                    // idAbteilung 1; an empty school name falls back to the shortname as entered,
                    // not the normalized one.
                    htmlOut("create school database");
                    if (dockerEditSchoolDto.getSchulname().trim().length() == 0)
                        dockerEditSchoolDto.setSchulname(dockerEditSchoolDto.getSchulkuerzel());
                    // idSchuleData im schule-DTO auf "1" setzen
                    schule.idSchuleData = 1;
                    dockerEditSchoolDto.setIdSchule(1);
                    dockerEditSchoolDto.setIdAbteilung(1);
                    databaseService.createDatabaseSchool(this, schule.envID, dockerEditSchoolDto);

                }
                // EditdtoTabellen mit den Daten aus dockerEditSchoolDto aktualisieren,
                htmlOut("save settings to Database");
                // The settings are written in both branches, so an edit of an existing school also
                // updates its database rows.
                databaseService.saveEditSchoolDtoToDatabase(this, schule, dockerEditSchoolDto);
            }
            // ID der Schule und ID der Abteilung aus der Datenbank lesen und zum EditDto hinzufügen - braucht die UI
            dockerEditSchoolDto = databaseService.loadEditSchoolDto(schule.envID);
            // idSchuleData des global existierenden schule_DTO zuweisen
            schule.idSchuleData = dockerEditSchoolDto.getIdSchule();


            // Only a new school from a dump, on a server without a restkey, may take over the
            // restkey stored in the dump; it is kept only if getServerInfo returns data, otherwise
            // a new restkey is created and written into the database.
            String actualRestkey = dockerService.getRestKey();
            // restkey hinzufügen (bzw. generieren)
            if (add && actualRestkey.length() == 0 && importfile != null) {
                htmlOut("get restkey from database");
                String databaseRestkey = databaseService.loadRestkeyFromDatabase(schule.envID);
                // licence check - hast der Restkey überhaupt irgend eine erlaubnis
                LettoServerDTO dto = lizenzService.getServerInfo();
                if (dto == null) {
                    htmlErr("restkey not confirmed fom license-server - generate new restkey");
                    htmlOut(lizenzService.createNewRestKey());
                    htmlOut(databaseService.restkeyInDatabase(schule.envID));
                } else {
                    dockerService.setRestKey(databaseRestkey);
                }
            } else {
                // In every other case a missing restkey is created first, and the current restkey
                // is then written into the school database either way.
                if (actualRestkey.length() == 0) {
                    htmlErr("generate new restkey");
                    htmlOut(lizenzService.createNewRestKey());
                    htmlOut(databaseService.restkeyInDatabase(schule.envID));
                } else {
                    htmlOut(databaseService.restkeyInDatabase(schule.envID));
                }
            }
            // Read again because createNewRestKey or setRestKey above may have changed it.
            actualRestkey = dockerService.getRestKey();

            String licence = (schule.licence == null ? "" : schule.licence).trim();
            // Wenn der eine Schule in einer Datenbank aus einem Dump angelegt wurde, ist die aktuelle Lizenz drinnen.
            String databaseLizenz = databaseService.loadLizenzFromDatabase(schule.envID);
            if (databaseLizenz == null) databaseLizenz = "";
            databaseLizenz = databaseLizenz.trim();
            // A license found in a dump is only taken over for a new school when its restkey
            // matches the server restkey decrypted with a fixed key by ENCRYPT.dec; if it does not
            // match, a demo license is requested instead.
            if (add && importfile != null && databaseLizenz.length() > 0) {
                LicenseKey licenseKey = lizenzService.toLicenseKey(databaseLizenz);
                // Prüfen ob die Lizenz aus der Datenbank auch wirklich zum Server passt
                if (licenseKey.getRestkey().equals(ENCRYPT.dec(actualRestkey, "RESTKEY_DECRYPTION_KEY_PLACEHOLDER"))) {
                    htmlOut("take license from database-dump");
                    schule.licence = databaseLizenz;
                    schule.idSchuleLizenz = licenseKey.getIdSchule();
                } else {
                    htmlErr("license from database-dump not matches to server-Restkey - generate Demo-License!");
                    htmlOut(lizenzService.createDemoLicense(schule, dockerEditSchoolDto));
                }
            }

            htmlOut("save configuration to .env files");
            dockerService.dockerConfiguration.getLettoEnvFile().setSchulen(schulelist);
            // The env file is written before the license is stored in the database, so both hold
            // the same license value.
            dockerService.dockerConfiguration.getLettoEnvFile().writeFile();
            // Lizenz in Database schreiben
            htmlOut(databaseService.licenseInDatabase(schule));

            // Schule auf Lizenzserver anlegen und Lizenz holen
            htmlOut("check school license on license-server");
            // Reloaded so the license server gets the current database values.
            dockerEditSchoolDto = databaseService.loadEditSchoolDto(schule.envID);
            String res = lizenzService.updateLicenseSchool(schule);
            // A result starting with "OK:" counts as success; anything else leads to asking the
            // license server for the school and its current license, and the failure text is shown
            // only when editing.
            if (res.startsWith("OK:")) {
                htmlOut(res);
            } else {
                if (!add) htmlErr(res);
                SchuleDTOL schuleDTOL = lizenzService.getSchule(schule, dockerEditSchoolDto);
                if (schuleDTOL == null) {
                    htmlErr("error: cannot get demolicense from license-server");
                } else {
                    // idSchuleLizenz speichern
                    schule.idSchuleLizenz = schuleDTOL.getSchuleDTO().getId();
                    // lizenz eintragen
                    if (schuleDTOL.getCurrentLicense().length() > 0) {
                        // The local license is replaced only when the server sends a non-empty one
                        // that differs; "got new license" is printed when no license was set
                        // before.
                        if (schule.licence.length() == 0) {
                            htmlOut("got new license from license-server");
                        } else if (!schule.licence.equals(schuleDTOL.getCurrentLicense())) {
                            htmlOut("license updated");
                        }
                        if (!schule.licence.equals(schuleDTOL.getCurrentLicense()))
                            schule.licence = schuleDTOL.getCurrentLicense();
                    }

                    // Status analysieren
                    switch (schuleDTOL.getReststatus().getReststatus()) {
                        // Each license-server status only produces a log line; none of them stops
                        // the task.
                        case OK -> {
                            // sicherheitshalber
                        }
                        case CREATED -> {
                            htmlOut("created school on license-server");
                        }
                        case UPDATED -> {
                            htmlOut("updated school on license-server");
                        }
                        case RESTKEYFAIL -> {
                            htmlErr("fail restkey - server not on license-server available!!");
                        }
                        default -> {
                            htmlErr("error at licensing!");
                        }
                    }
                }
                // The env file and the database license are rewritten only on this path, since on
                // "OK:" they were already written above.
                htmlOut("save school in .env");
                dockerService.dockerConfiguration.getLettoEnvFile().setSchulen(schulelist);
                dockerService.dockerConfiguration.getLettoEnvFile().writeFile();
                htmlOut("save license in database");
                htmlOut(databaseService.licenseInDatabase(schule));
            }
            // Datum und Schueleranzahl anzeigen
            LicenseKey licenseKey = lizenzService.toLicenseKey(schule.licence);
            htmlOut("actual license:");
            // Shows the end date and student count of whatever license the school holds now.
            htmlOut("to data: " + Datum.formatDateTime(licenseKey.getLicenceEnd()));
            htmlOut("students:" + licenseKey.getSchuelerAnz());
            htmlOut("");

            htmlOut("analyze System");
            dockerService.analyze(false);

            // install all directories
            htmlOut("create directories");
            // Directories are only created when at least one is missing.
            if (!dockerService.existsAllPaths()) dockerService.createAllPaths();

            // create files: yaml
            htmlOut("create docker compose yml");
            // The school's compose file and proxy conf are written for both add and save, but
            // containers are only handled for a new school.
            dockerService.createSchoolYml(schule);

            // create files: conf
            htmlOut("create proxy conf");
            dockerService.createSchoolProxyFile(schule);

            if (add) {
                htmlCmd("start school docker container");

                // The proxy is restarted, then any old server and data containers of this school
                // are stopped and removed, so the following start creates them from the new
                // compose file.
                runCmd("docker restart letto-proxy");

                runCmd("docker stop letto-server-" + schule.school);
                runCmd("docker rm letto-server-" + schule.school);
                runCmd("docker stop letto-data-" + schule.school);
                runCmd("docker rm letto-data-" + schule.school);
                setupUpdateService.schuleDockerStartAndWait(this, schule.school, true, false);

                htmlCmd("restart letto docker container (login, proxy, ...) ");
                // After the school's containers are up, the global letto containers are restarted.
                setupUpdateService.lettoDockerStartAndWait(this, true, false);
            }

            htmlOut("school " + kzl + " is correctly installed");
            //fertig ..
            htmlOut("analyze Docker");
            dockerService.analyze(false);
            htmlOut("finished");


            // A second backup keeps the state after a successful run.
            backupService.backupEnvFiles();
            htmlOut(".env files saved to backup");

        }
    }

    /**
     * Builds the task, starts it and registers it with the CmdService; the returned thread lets
     * the caller follow its output.
     */
    public CmdThread saveAndAddSchool(DockerEditSchoolDto dockerEditSchoolDto, boolean add, FileInfoDto importfile) {
        CmdThread cmdThread = new SaveAndAddSchool(dockerEditSchoolDto, add, importfile);
        cmdThread.start();
        cmdService.addThread(cmdThread);
        return cmdThread;
    }

    /**
     * löschen: schule: docker container + tabellen + dockerfiles + proxyfiles
     */
    public class DeleteSchool extends CmdThread {
        /**
         * envID of the school entry to remove.
         */
        public int envId = 0;

        public DeleteSchool(int envId) {
            super(analyzeService.getRootPath(), analyzeService.getCmdCharset(),
                    analyzeService.isWindows() ? CmdThread.CmdMode.BATCH : CmdThread.CmdMode.BASH,
                    new String[]{"delete school " + envId}
            );
            this.envId = envId;
        }

        @Override
        public void error(String msg) {
            htmlErr(msg);
            throw new RuntimeException(msg);
        }

        @Override
        public void task() {
            // Any exception, including the one thrown by error, is caught and passed to error
            // again, e.g. a missing school ends with "cannot delete school - cancelling: cannot
            // find school - cancelling" and a second throw.
            try {
                // Schule zum löschen finden
                SchuleEnv schule = null;
                LettoEnvFile lettoEnvFile = dockerConfiguration.getLettoEnvFile();
                Vector<SchuleEnv> schulen = lettoEnvFile.getSchulen();
                for (SchuleEnv s : schulen) if (s.envID == envId) schule = s;
                if (schule == null) error("cannot find school - cancelling");
                // Docker stoppen
                String school = schule.school;
                htmlOut("stop docker container");
                // The data container is stopped and removed before the server container.
                runCmd(
                        "docker stop letto-data-" + school,
                        "docker rm letto-data-" + school,
                        "docker stop letto-server-" + school,
                        "docker rm letto-server-" + school
                );
                // Schulspezifische Dateien löschen
                htmlOut("remove all files");
                // Removes the school's plugin, project and log directories, its proxy conf and its
                // compose file, all under the Docker path.
                cmdService.delete(dockerService.getDockerPath() + "/storage/plugins/" + school);
                cmdService.delete(dockerService.getDockerPath() + "/storage/projekte/" + school);
                cmdService.delete(dockerService.getDockerPath() + "/storage/log/data/" + school);
                cmdService.delete(dockerService.getDockerPath() + "/storage/log/letto/" + school);
                cmdService.delete(dockerService.getDockerPath() + "/proxy/letto" + school + ".conf");
                cmdService.delete(dockerService.getDockerPath() + "/compose/letto/docker-compose-" + school + ".yml");
                // Schule aus der Liste entfernen
                htmlOut("remove school");
                // The entry is removed from the env file's list and the file rewritten; the
                // analysis afterwards refreshes the status without this school.
                schulen.remove(schule);
                lettoEnvFile.setSchulen(schulen);
                lettoEnvFile.writeFile();
                // Reanalyse
                htmlOut("analyze system");
                dockerService.analyze(false);
                htmlOut("finished");
            } catch (Exception e) {
                error("cannot delete school - cancelling: " + e.getMessage());
            }
        }
    }

    /**
     * Builds, starts and registers the delete task and returns it.
     */
    public CmdThread deleteSchool(int envId) {
        CmdThread cmdThread = new DeleteSchool(envId);
        cmdThread.start();
        cmdService.addThread(cmdThread);
        return cmdThread;
    }


    /**
     * Datanbank einer Schule Anlegen
     */
    public class CreateDatabaseSchool extends CmdThread {
        /**
         * envID of the school whose database is set up.
         */
        public int id;
        public DockerEditSchoolDto dockerEditSchoolDto;

        public CreateDatabaseSchool(int id, DockerEditSchoolDto dockerEditSchoolDto) {
            super(analyzeService.getRootPath(), analyzeService.getCmdCharset(),
                    analyzeService.isWindows() ? CmdThread.CmdMode.BATCH : CmdThread.CmdMode.BASH,
                    new String[]{"export database-dump"}
            );

            this.id = id;
            this.dockerEditSchoolDto = dockerEditSchoolDto;
        }

        /**
         * A missing school only logs and returns here, unlike the other tasks, which stop through
         * error.
         */
        @Override
        public void task() {
            // Schule finden
            SchuleEnv schule = null;
            LettoEnvFile lettoEnvFile = dockerConfiguration.getLettoEnvFile();
            Vector<SchuleEnv> schulen = lettoEnvFile.getSchulen();
            for (SchuleEnv s : schulen) if (s.envID == id) schule = s;
            if (schule == null) {
                htmlErr("cannot find school - cancel");
                return;
            }
            String school = schule.school;

            // The database is created before the restkey step, because the restkey is then written
            // into it.
            databaseService.createDatabaseSchool(this, id, dockerEditSchoolDto);
            String actualRestkey = dockerService.getRestKey();
            String databaseRestkey = databaseService.loadRestkeyFromDatabase(schule.envID);

            // A new restkey is fetched only when none is set or it is blank; the current one is
            // written into the database in every case.
            if (actualRestkey == null || actualRestkey.trim().length() == 0) {
                htmlOut("get restkey from licenseserver");
                htmlOut(lizenzService.createNewRestKey());
            }
            htmlOut(databaseService.restkeyInDatabase(schule.envID));


            // wenn keine lizenz angegeben wurde ...
            String actualLizenz = schule.licence;
            // An existing license is kept only if it parses and its restkey equals the decoded
            // server restkey; otherwise, or with no license, a demo license is requested.
            if (actualLizenz != null && actualLizenz.length() > 0) {
                htmlOut("set school license");
                LicenseKey licenseKey = lizenzService.toLicenseKey(actualLizenz);
                if (licenseKey != null && licenseKey.getRestkey().equals(lizenzService.getRestKeyDecoded())) {
                    schule.licence = actualLizenz;
                    schule.idSchuleLizenz = licenseKey.getIdSchule();
                } else {
                    htmlOut("get demo license from license server");
                    htmlOut(lizenzService.createDemoLicense(schule, dockerEditSchoolDto));
                }
            } else {
                htmlOut("get demo license from license server");
                htmlOut(lizenzService.createDemoLicense(schule, dockerEditSchoolDto));
            }

            htmlOut("save configuration to .env files");
            // The env file is saved first, then the school's license is written into the new
            // database.
            dockerService.dockerConfiguration.getLettoEnvFile().setSchulen(schulen);
            dockerService.dockerConfiguration.getLettoEnvFile().writeFile();
            htmlOut(databaseService.licenseInDatabase(schule));
        }
    }

    /**
     * Unlike the other factories, this one sets a backlink to the welcome endpoint before starting
     * the thread.
     */
    public CmdThread createDatabaseSchool(int id, DockerEditSchoolDto dockerEditSchoolDto) {
        CmdThread cmdThread = new CreateDatabaseSchool(id, dockerEditSchoolDto);
        cmdThread.backlink(dockerService.welcomeEP());
        cmdThread.start();
        cmdService.addThread(cmdThread);
        return cmdThread;
    }


}
