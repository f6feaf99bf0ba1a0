package at.letto.setupservice.service;

import at.letto.basespringboot.cmd.CmdThread;
import at.letto.setupservice.config.MicroServiceConfiguration;
import at.letto.setupservice.configFiles.SchuleEnv;
import at.letto.setupservice.model.docker.DockerStatusDto;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Administration of the MySQL/MariaDB server of the installation over JDBC, as root with the
 * root password of the letto .env: status of the logins and databases, creation of the LTI and
 * letto users and of the LTI database, and the database dumps of the backup.
 */
@Service
public class DatabaseService {

    /** LTI database and its user (password MYSQL_LTI_PASSWORD of the letto .env) */
    public static final String LTI_DATABASE = "lettolti";
    public static final String LTI_USER     = "lettolti";
    /** user of the school databases, authenticated with the root password */
    public static final String LETTO_USER   = "letto";
    /** hosts a created user may log in from: the containers and the host itself */
    private static final String[] USER_HOSTS = {"%", "localhost"};

    public DockerService dockerService;

    @Autowired private MicroServiceConfiguration microServiceConfiguration;

    /** a database dump is running */
    @Getter @Setter private boolean dumpRunning = false;

    // ---------------------------------------------------------------- connection

    /** host of the database server, as DatabaseConfiguration gives it to the connections */
    public String getMysqlHost() {
        return microServiceConfiguration.isSetupDocker() ? "letto-mysql.nw-letto" : "localhost";
    }

    public int getMysqlPort() {
        return microServiceConfiguration.isSetupDocker() ? 3306 : 13306;
    }

    private String rootPassword() {
        return dockerService.dockerConfiguration.getLettoEnvFile().getMysqlRootPassword();
    }

    private String ltiPassword() {
        return dockerService.dockerConfiguration.getLettoEnvFile().getMysqlLtiPassword();
    }

    /**
     * Connection to database db (none if db is empty) on host ("host" or "host:port"; without a
     * port the port of the installation's server), or null if the login fails.
     */
    public Connection getConnection(String host, String db, String user, String pw) {
        try {
            String hp = host.contains(":") ? host : host + ":" + getMysqlPort();
            DriverManager.setLoginTimeout(5);
            return DriverManager.getConnection("jdbc:mariadb://" + hp + "/" + (db == null ? "" : db) + "?connectTimeout=5000",
                    user, pw == null ? "" : pw);
        } catch (Exception ex) {
            return null;
        }
    }

    /** true if user can log in to the server on host with pw */
    public boolean checkConnection(String host, String user, String pw) {
        try (Connection con = getConnection(host, "", user, pw)) {
            return con != null;
        } catch (Exception ex) {
            return false;
        }
    }

    private Connection rootConnection() {
        return getConnection(getMysqlHost(), "", "root", rootPassword());
    }

    public boolean existsDatabase(Connection con, String db) {
        try (PreparedStatement ps = con.prepareStatement("SELECT COUNT(*) FROM information_schema.SCHEMATA WHERE SCHEMA_NAME=?")) {
            ps.setString(1, db);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() && rs.getInt(1) > 0;
            }
        } catch (Exception ex) {
            return false;
        }
    }

    /** number of tables of the connection's current database */
    public int countTables(Connection con) {
        try (Statement st = con.createStatement();
             ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM information_schema.TABLES WHERE TABLE_SCHEMA=DATABASE()")) {
            return rs.next() ? rs.getInt(1) : 0;
        } catch (Exception ex) {
            return 0;
        }
    }

    private boolean existsUser(Connection con, String user) {
        try {
            return !userHosts(con, user).isEmpty();
        } catch (Exception ex) {
            return false;
        }
    }

    /** hosts of all accounts of user */
    private List<String> userHosts(Connection con, String user) throws Exception {
        List<String> hosts = new ArrayList<>();
        try (PreparedStatement ps = con.prepareStatement("SELECT Host FROM mysql.user WHERE User=?")) {
            ps.setString(1, user);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) hosts.add(rs.getString(1));
            }
        }
        return hosts;
    }

    /** sets the password of every account of user */
    private void alterPassword(Connection con, String user, String password) throws Exception {
        try (Statement st = con.createStatement()) {
            for (String h : userHosts(con, user))
                st.execute("ALTER USER " + account(user, h) + " IDENTIFIED BY " + quoteSql(password));
            st.execute("FLUSH PRIVILEGES");
        }
    }

    /**
     * Quotes a value as an SQL string literal. User and password statements (CREATE USER, ALTER
     * USER, GRANT) take no parameters, so their values are quoted with it.
     */
    public String quoteSql(String data) {
        if (data == null) return "NULL";
        return "'" + data.replace("\\", "\\\\").replace("'", "''") + "'";
    }

    private String account(String user, String host) {
        return quoteSql(user) + "@" + quoteSql(host);
    }

    private String ident(String name) {
        return "`" + name.replace("`", "``") + "`";
    }

    /** runs the statements as root; false if the login or a statement fails */
    private boolean rootExec(String... sqls) {
        try (Connection con = rootConnection()) {
            if (con == null) return false;
            try (Statement st = con.createStatement()) {
                for (String sql : sqls) st.execute(sql);
            }
            return true;
        } catch (Exception ex) {
            System.out.println("database: " + ex.getMessage());
            return false;
        }
    }

    // ---------------------------------------------------------------- status

    /**
     * Writes the database config files the database container reads at its first start, if they
     * are missing: initdb.sql (creates the LTI database in utf8mb4) in the dump folder.
     */
    public void checkDatabaseDockerConfig() {
        try {
            File dir = new File(dockerService.getDatabaseDumpDirectoryPath());
            File initdb = new File(dir, "initdb.sql");
            if (!initdb.exists()) {
                dir.mkdirs();
                Files.write(initdb.toPath(), List.of(
                        "CREATE DATABASE IF NOT EXISTS " + ident(LTI_DATABASE) + " CHARACTER SET utf8mb4 COLLATE utf8mb4_unicode_ci;"),
                        StandardCharsets.UTF_8);
            }
        } catch (Exception ex) {
            System.out.println("cannot write database config: " + ex.getMessage());
        }
    }

    /** fills the database flags and per-school maps of dockerStatus */
    public void calcDatabaseStatus(DockerStatusDto dockerStatus) {
        if (dockerStatus == null) return;
        String host = getMysqlHost();
        try (Connection root = rootConnection()) {
            dockerStatus.setDatabaseRootLoginOk(root != null);
            if (root == null) {
                dockerStatus.setDatabaseLTILoginExists(false);
                dockerStatus.setDatabaseLTIExists(false);
                dockerStatus.setDatabaseLettoLoginExists(false);
            } else {
                dockerStatus.setDatabaseLTILoginExists(existsUser(root, LTI_USER));
                dockerStatus.setDatabaseLTIExists(existsDatabase(root, LTI_DATABASE));
                dockerStatus.setDatabaseLettoLoginExists(existsUser(root, LETTO_USER));
            }
            boolean ltiLogin = checkConnection(host, LTI_USER, ltiPassword());
            dockerStatus.setDatabaseLTILoginPasswordOk(ltiLogin);
            dockerStatus.setDatabaseLTILoginOk(ltiLogin && dockerStatus.isDatabaseLTIExists());
            dockerStatus.setDatabaseLettoLoginOk(checkConnection(host, LETTO_USER, rootPassword()));
            for (SchuleEnv schule : dockerService.getSchulenEnv()) {
                String school = schule.school;
                boolean exists = root != null && existsUser(root, schule.mysqlUser);
                boolean login = checkConnection(schule.mysqlHost.length() > 0 ? schule.mysqlHost : host, schule.mysqlUser, schule.mysqlPassword);
                boolean db = root != null && existsDatabase(root, schule.mysqlDatabase);
                dockerStatus.getDatabaseSchoolLettoLoginExists().put(school, exists);
                dockerStatus.getDatabaseSchoolLettoLoginPasswordOk().put(school, login);
                dockerStatus.getDatabaseSchoolLettoExists().put(school, db);
                dockerStatus.getDatabaseSchoolLettoLoginOk().put(school, login && db);
                // restkey and licence are kept in the school database by the school's data
                // service; its tables are not known here
                dockerStatus.getDatabaseSchoolRestKey().put(school, "");
                dockerStatus.getDatabaseSchoolLicense().put(school, "");
            }
        } catch (Exception ex) {
            System.out.println("database status: " + ex.getMessage());
        }
    }

    /**
     * Students with a licence in the school's database: the tables belong to the school's data
     * service and are not known here, so the count is unknown (null).
     */
    public Integer getSchuelerLizenzen(SchuleEnv schule) {
        return null;
    }

    /**
     * Check of the school database's structure (version 6500): the tables belong to the school's
     * data service and are not known here, so the check does not pass.
     */
    public boolean checkDatabaseSchool6500(int envId) {
        return false;
    }

    // ---------------------------------------------------------------- users and databases

    /**
     * Sets the root password of the letto .env for every root account, logging in with the
     * password of the .env or, on a server that has none set yet, with an empty one.
     */
    public void resetMysqlRootLogin() {
        String pw = rootPassword();
        Connection con = rootConnection();
        if (con == null) con = getConnection(getMysqlHost(), "", "root", "");
        if (con == null) {
            System.out.println("database: no root login");
            return;
        }
        try (Connection c = con) {
            alterPassword(c, "root", pw);
        } catch (Exception ex) {
            System.out.println("database: " + ex.getMessage());
        }
    }

    /** creates the LTI user with all rights on the LTI database; every account of it gets the LTI password */
    public void createDatabaseLtiUser() {
        for (String h : USER_HOSTS)
            rootExec("CREATE USER IF NOT EXISTS " + account(LTI_USER, h) + " IDENTIFIED BY " + quoteSql(ltiPassword()),
                     "GRANT ALL PRIVILEGES ON " + ident(LTI_DATABASE) + ".* TO " + account(LTI_USER, h));
        createDatabaseLtiSetPassword();
    }

    /** sets the LTI password of the letto .env for the LTI user */
    public void createDatabaseLtiSetPassword() {
        setPassword(LTI_USER, ltiPassword());
    }

    public void createDatabaseLti() {
        rootExec("CREATE DATABASE IF NOT EXISTS " + ident(LTI_DATABASE) + " CHARACTER SET utf8mb4 COLLATE utf8mb4_unicode_ci");
    }

    /** creates the letto user with all rights on the school databases; every account of it gets the root password */
    public void createDatabaseLettoUser() {
        for (String h : USER_HOSTS)
            rootExec("CREATE USER IF NOT EXISTS " + account(LETTO_USER, h) + " IDENTIFIED BY " + quoteSql(rootPassword()),
                     "GRANT ALL PRIVILEGES ON *.* TO " + account(LETTO_USER, h));
        setPassword(LETTO_USER, rootPassword());
    }

    /** sets the password of every account of user */
    public void setPassword(String user, String password) {
        try (Connection con = rootConnection()) {
            if (con == null) return;
            alterPassword(con, user, password);
        } catch (Exception ex) {
            System.out.println("database: " + ex.getMessage());
        }
    }

    /**
     * On a MySQL 8 server, moves the accounts of root, letto and the LTI user to
     * caching_sha2_password (with their passwords of the letto .env). MariaDB has no such plugin
     * and stays as it is.
     */
    public void setMysqlPasswordsToSha() {
        try (Connection con = rootConnection()) {
            if (con == null) return;
            String version = con.getMetaData().getDatabaseProductVersion();
            if (version.contains("MariaDB")) return;
            try (Statement st = con.createStatement()) {
                String[][] users = {{"root", rootPassword()}, {LETTO_USER, rootPassword()}, {LTI_USER, ltiPassword()}};
                for (String[] u : users)
                    try (PreparedStatement ps = con.prepareStatement("SELECT Host FROM mysql.user WHERE User=? AND plugin='mysql_native_password'")) {
                        ps.setString(1, u[0]);
                        List<String> hosts = new ArrayList<>();
                        try (ResultSet rs = ps.executeQuery()) {
                            while (rs.next()) hosts.add(rs.getString(1));
                        }
                        for (String h : hosts)
                            st.execute("ALTER USER " + account(u[0], h) + " IDENTIFIED WITH caching_sha2_password BY " + quoteSql(u[1]));
                    }
            }
        } catch (Exception ex) {
            System.out.println("database: " + ex.getMessage());
        }
    }

    // ---------------------------------------------------------------- dumps

    /** dumps the LTI database to lettolti.sql in the dump folder */
    public void createDatabaseLtiDump(CmdThread t, boolean stopLetto) {
        dump(t, LTI_DATABASE, "lettolti.sql", stopLetto ? "letto-lti" : null);
    }

    /** dumps the database of school envID to letto_&lt;school&gt;.sql in the dump folder */
    public void createDatabaseDump(CmdThread t, int envID, boolean stopLetto) {
        SchuleEnv schule = dockerService.getSchuleEnv(envID);
        if (schule == null) {
            t.htmlErr("no school with id " + envID);
            return;
        }
        dump(t, schule.mysqlDatabase, "letto_" + schule.school + ".sql", stopLetto ? "letto-server-" + schule.school : null);
    }

    /**
     * mysqldump of db as root into the dump folder: inside the container through the database
     * container, on the host with the local client against the server. The container stopContainer
     * is stopped during the dump.
     */
    private void dump(CmdThread t, String db, String filename, String stopContainer) {
        dumpRunning = true;
        try {
            File dir = new File(dockerService.getDatabaseDumpDirectoryPath());
            dir.mkdirs();
            String file = new File(dir, filename).getPath();
            String pw = "MYSQL_PWD=" + shellQuote(rootPassword());
            String cmd = microServiceConfiguration.isSetupDocker()
                    ? "docker exec -e " + pw + " letto-mysql mysqldump -uroot " + shellQuote(db) + " > " + shellQuote(file)
                    : pw + " mysqldump -h" + getMysqlHost() + " -P" + getMysqlPort() + " --protocol=TCP -uroot " + shellQuote(db) + " > " + shellQuote(file);
            t.htmlOut("dump database " + db + " to " + file);
            if (stopContainer != null) t.runCmd("docker stop " + stopContainer);
            boolean ok = t.runCmd(cmd);
            if (stopContainer != null) t.runCmd("docker start " + stopContainer);
            if (!ok || !new File(file).exists() || new File(file).length() == 0) t.htmlErr("database dump of " + db + " failed");
        } finally {
            dumpRunning = false;
        }
    }

    private static String shellQuote(String s) {
        return "'" + (s == null ? "" : s).replace("'", "'\\''") + "'";
    }
}
