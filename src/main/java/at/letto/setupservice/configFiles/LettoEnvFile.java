package at.letto.setupservice.configFiles;

import java.io.File;
import java.util.TreeSet;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The .env of the letto compose files (compose/letto/.env); docker compose reads the same file,
 * so the compose templates use these key names.
 * A school with envID n is stored under the keys LETTO_n_&lt;FIELD&gt; (FIELD from SCHOOL_* below).
 */
public class LettoEnvFile extends EnvFile {

    public static final String ADMIN_PASSWORD         = "ADMIN_PASSWORD";
    public static final String SERVER_NAME            = "SERVER_NAME";
    public static final String SERVER_INFO            = "SERVER_INFO";
    public static final String EMAIL                  = "EMAIL";
    public static final String REDIRECT               = "REDIRECT";
    public static final String DOMAIN_ALTERNATIV      = "DOMAIN_ALTERNATIV";
    public static final String LETTO_RESTKEY          = "LETTO_RESTKEY";
    public static final String JWT_SECRET             = "JWT_SECRET";
    public static final String SERVER_SECRET          = "SERVER_SECRET";
    public static final String LETTO_PRIVATE_KEY      = "LETTO_PRIVATE_KEY";
    public static final String LETTO_PUBLIC_KEY       = "LETTO_PUBLIC_KEY";
    public static final String LETTO_LICENSE_SERVER   = "LETTO_LICENSE_SERVER";
    public static final String SERVICE_GAST_PASSWORD  = "SERVICE_GAST_PASSWORD";
    public static final String SERVICE_USER_PASSWORD  = "SERVICE_USER_PASSWORD";
    public static final String SERVICE_ADMIN_PASSWORD = "SERVICE_ADMIN_PASSWORD";
    public static final String MYSQL_ROOT_PASSWORD    = "MYSQL_ROOT_PASSWORD";
    public static final String MYSQL_LTI_PASSWORD     = "MYSQL_LTI_PASSWORD";
    public static final String MONGO_ROOT_PASSWORD    = "MONGO_ROOT_PASSWORD";
    public static final String REDIS_PASSWORD         = "REDIS_PASSWORD";
    public static final String LETTO_UID              = "LETTO_UID";
    public static final String RUN_AS_ROOT            = "RUN_AS_ROOT";
    public static final String LETTO_PATH             = "LETTO_PATH";
    public static final String LETTO_COMPOSE          = "LETTO_COMPOSE";
    public static final String HOST_BS                = "HOST_BS";
    public static final String PATH_SEPERATOR         = "PATH_SEPERATOR";
    /** host folders; when absent they default to the layout below DOCKER_BASE */
    public static final String DOCKER_BASE            = "DOCKER_BASE";
    public static final String PROXY_PATH             = "PROXY_PATH";
    public static final String VOLUME_PUBLIC          = "VOLUME_PUBLIC";
    public static final String VOLUME_DATABASE        = "VOLUME_DATABASE";
    public static final String MYSQL_BACKUP_PATH      = "MYSQL_BACKUP_PATH";
    public static final String MYSQL_DUMP_PATH        = "MYSQL_DUMP_PATH";
    public static final String VOLUME_IMAGES          = "VOLUME_IMAGES";
    public static final String VOLUME_PLUGINS         = "VOLUME_PLUGINS";
    public static final String VOLUME_PHOTOS          = "VOLUME_PHOTOS";
    public static final String VOLUME_PROJEKTE        = "VOLUME_PROJEKTE";
    public static final String VOLUME_PRINT           = "VOLUME_PRINT";
    public static final String VOLUME_EXPORT          = "VOLUME_EXPORT";
    public static final String VOLUME_LOG             = "VOLUME_LOG";
    public static final String LETTO_SCHULEN          = "LETTO_SCHULEN";
    public static final String QUESTION_EXTERN        = "QUESTION_EXTERN";
    public static final String SETUP_UPDATE           = "SETUP_UPDATE";
    public static final String CERT_CREATED           = "CERT_CREATED";
    public static final String SPRING_MAIL_HOST       = "SPRING_MAIL_HOST";
    public static final String SPRING_MAIL_PORT       = "SPRING_MAIL_PORT";
    public static final String SPRING_MAIL_USERNAME   = "SPRING_MAIL_USERNAME";
    public static final String SPRING_MAIL_PASSWORD   = "SPRING_MAIL_PASSWORD";
    public static final String SPRING_MAIL_AUTH       = "SPRING_MAIL_AUTH";
    public static final String SPRING_MAIL_STARTTLS   = "SPRING_MAIL_STARTTLS";
    public static final String SPRING_MAIL_SSL        = "SPRING_MAIL_SSL";
    public static final String SPRING_MAIL_NOREPLY    = "SPRING_MAIL_NOREPLY";
    public static final String SPRING_MAIL_REPLY      = "SPRING_MAIL_REPLY";

    /** per school: LETTO_&lt;envID&gt;_ + one of these */
    public static final String SCHOOL_PREFIX          = "LETTO_";
    public static final String SCHOOL_SCHOOL          = "SCHOOL";
    public static final String SCHOOL_SCHULNAME       = "SCHULNAME";
    public static final String SCHOOL_LICENCE         = "LICENCE";
    public static final String SCHOOL_LICENCE_NO_UPDATE = "LICENCE_NO_UPDATE";
    public static final String SCHOOL_MYSQL_HOST      = "MYSQL_HOST";
    public static final String SCHOOL_MYSQL_DATABASE  = "MYSQL_DATABASE";
    public static final String SCHOOL_MYSQL_USER      = "MYSQL_USER";
    public static final String SCHOOL_MYSQL_PASSWORD  = "MYSQL_PASSWORD";
    public static final String SCHOOL_DATA_URI        = "DATA_URI";
    public static final String SCHOOL_DATA_USER       = "DATA_USER";
    public static final String SCHOOL_DATA_PASSWORD   = "DATA_PASSWORD";
    public static final String SCHOOL_LETTO_URI       = "LETTO_URI";
    public static final String SCHOOL_LOGIN_URI_EXTERN = "LOGIN_URI_EXTERN";
    public static final String SCHOOL_LETTO_URI_EXTERN = "LETTO_URI_EXTERN";
    public static final String SCHOOL_ID_SCHULE_DATA  = "ID_SCHULE_DATA";
    public static final String SCHOOL_ID_SCHULE_LIZENZ = "ID_SCHULE_LIZENZ";

    private static final Pattern SCHOOL_KEY = Pattern.compile("^LETTO_(\\d+)_(.+)$");

    /** schools as last read or set; written back by writeFile */
    private Vector<SchuleEnv> schulen = null;

    public LettoEnvFile(File file) {
        super(file);
    }

    @Override
    public void loadFile() {
        super.loadFile();
        schulen = null;
    }

    @Override
    public void writeFile() {
        if (schulen != null) setSchulen(schulen);
        super.writeFile();
    }

    public String getAdminPassword()                 { return getString(ADMIN_PASSWORD); }
    public void setAdminPassword(String v)           { setVar(ADMIN_PASSWORD, v); }
    public String getServerName()                    { return getString(SERVER_NAME); }
    public void setServerName(String v)              { setVar(SERVER_NAME, v); }
    public String getServerInfo()                    { return getString(SERVER_INFO); }
    public void setServerInfo(String v)              { setVar(SERVER_INFO, v); }
    public String getEmail()                         { return getString(EMAIL); }
    public void setEmail(String v)                   { setVar(EMAIL, v); }
    public String getRedirect()                      { return getString(REDIRECT); }
    public void setRedirect(String v)                { setVar(REDIRECT, v); }
    public String getDomainAlternativ()              { return getString(DOMAIN_ALTERNATIV); }
    public String getLettoRestkey()                  { return getString(LETTO_RESTKEY); }
    public void setLettoRestkey(String v)            { setVar(LETTO_RESTKEY, v); }
    public String getJwtSecret()                     { return getString(JWT_SECRET); }
    public void setJwtSecret(String v)               { setVar(JWT_SECRET, v); }
    public String getServerSecret()                  { return getString(SERVER_SECRET); }
    public void setServerSecret(String v)            { setVar(SERVER_SECRET, v); }
    public String getLettoPrivateKey()               { return getString(LETTO_PRIVATE_KEY); }
    public void setLettoPrivateKey(String v)         { setVar(LETTO_PRIVATE_KEY, v); }
    public String getLettoPublicKey()                { return getString(LETTO_PUBLIC_KEY); }
    public void setLettoPublicKey(String v)          { setVar(LETTO_PUBLIC_KEY, v); }
    public String getLettoLicenseServer()            { return getString(LETTO_LICENSE_SERVER); }
    public void setLettoLicenseServer(String v)      { setVar(LETTO_LICENSE_SERVER, v); }
    public String getServiceGastPassword()           { return getString(SERVICE_GAST_PASSWORD); }
    public void setServiceGastPassword(String v)     { setVar(SERVICE_GAST_PASSWORD, v); }
    public String getServiceUserPassword()           { return getString(SERVICE_USER_PASSWORD); }
    public void setServiceUserPassword(String v)     { setVar(SERVICE_USER_PASSWORD, v); }
    public String getServiceAdminPassword()          { return getString(SERVICE_ADMIN_PASSWORD); }
    public void setServiceAdminPassword(String v)    { setVar(SERVICE_ADMIN_PASSWORD, v); }
    public String getMysqlRootPassword()             { return getString(MYSQL_ROOT_PASSWORD); }
    public void setMysqlRootPassword(String v)       { setVar(MYSQL_ROOT_PASSWORD, v); }
    public String getMysqlLtiPassword()              { return getString(MYSQL_LTI_PASSWORD); }
    public void setMysqlLtiPassword(String v)        { setVar(MYSQL_LTI_PASSWORD, v); }
    public void setLettoUID(String v)                { setVar(LETTO_UID, v); }
    public void setRunAsRoot(boolean v)              { setVar(RUN_AS_ROOT, Boolean.toString(v)); }
    public void setLettoPath(String v)               { setVar(LETTO_PATH, v); }
    public void setLettoCompose(String v)            { setVar(LETTO_COMPOSE, v); }
    public void setHostBS(String v)                  { setVar(HOST_BS, v); }
    public void setPathSeperator(String v)           { setVar(PATH_SEPERATOR, v); }
    public String getSetupUpdate()                   { return getString(SETUP_UPDATE); }
    public void setSetupUpdate(String v)             { setVar(SETUP_UPDATE, v); }
    public boolean isCertCreated()                   { return Boolean.TRUE.equals(getVarBoolean(CERT_CREATED)); }
    public void setCertCreated(boolean v)            { setVar(CERT_CREATED, Boolean.toString(v)); }

    public void setSpringMailHost(String v)          { setVar(SPRING_MAIL_HOST, v); }
    public void setSpringMailPort(Integer v)         { setVarInteger(SPRING_MAIL_PORT, v); }
    public void setSpringMailUsername(String v)      { setVar(SPRING_MAIL_USERNAME, v); }
    public void setSpringMailPassword(String v)      { setVar(SPRING_MAIL_PASSWORD, v); }
    public void setSpringMailAuth(boolean v)         { setVar(SPRING_MAIL_AUTH, Boolean.toString(v)); }
    public void setSpringMailStartTLS(boolean v)     { setVar(SPRING_MAIL_STARTTLS, Boolean.toString(v)); }
    public void setSpringMailSSL(boolean v)          { setVar(SPRING_MAIL_SSL, Boolean.toString(v)); }
    public void setSpringMailNoReply(String v)       { setVar(SPRING_MAIL_NOREPLY, v); }
    public void setSpringMailReply(String v)         { setVar(SPRING_MAIL_REPLY, v); }

    /** host folder of the docker installation; default: the folder above compose/letto */
    public String getDockerBase() {
        String v = getString(DOCKER_BASE);
        if (v.length() > 0) return v;
        File p = file.getAbsoluteFile().getParentFile();
        if (p != null && p.getParentFile() != null && p.getParentFile().getParentFile() != null)
            return p.getParentFile().getParentFile().getPath();
        return "";
    }

    private String path(String key, String sub) {
        String v = getString(key);
        return v.length() > 0 ? v : getDockerBase() + sub;
    }

    public String getProxyPath()       { return path(PROXY_PATH, "/proxy"); }
    public String getVolumePublic()    { return path(VOLUME_PUBLIC, "/public"); }
    public String getVolumeDatabase()  { return path(VOLUME_DATABASE, "/storage/database"); }
    public String getMysqlBackupPath() { return path(MYSQL_BACKUP_PATH, "/storage/database-backup"); }
    public String getMysqlDumpPath()   { return path(MYSQL_DUMP_PATH, "/storage/database-dump"); }
    public String getVolumeImages()    { return path(VOLUME_IMAGES, "/storage/images"); }
    public String getVolumePlugins()   { return path(VOLUME_PLUGINS, "/storage/plugins"); }
    public String getVolumePhotos()    { return path(VOLUME_PHOTOS, "/storage/photos"); }
    public String getVolumeProjekte()  { return path(VOLUME_PROJEKTE, "/storage/projekte"); }
    public String getVolumePrint()     { return path(VOLUME_PRINT, "/storage/print"); }
    public String getVolumeExport()    { return path(VOLUME_EXPORT, "/storage/export"); }
    public String getVolumeLog()       { return path(VOLUME_LOG, "/storage/log"); }

    /** short names of the schools, space-separated */
    public String getLettoSchulen() {
        return getString(LETTO_SCHULEN);
    }

    public Vector<QuestionExternEnv> getQuestionExternVector() {
        Vector<QuestionExternEnv> ret = new Vector<>();
        for (String name : getString(QUESTION_EXTERN).split("\\s+"))
            if (name.trim().length() > 0) ret.add(new QuestionExternEnv(name.trim()));
        return ret;
    }

    private String schoolKey(int envID, String field) {
        return SCHOOL_PREFIX + envID + "_" + field;
    }

    private int schoolInt(int envID, String field) {
        Integer i = getVarInteger(schoolKey(envID, field));
        return i == null ? 0 : i;
    }

    /** the schools of the env in the order of their envID; the same list until it is reloaded */
    public Vector<SchuleEnv> getSchulen() {
        if (schulen != null) return schulen;
        TreeSet<Integer> ids = new TreeSet<>();
        for (String key : keys()) {
            Matcher m = SCHOOL_KEY.matcher(key);
            if (m.find() && m.group(2).equals(SCHOOL_SCHOOL)) ids.add(Integer.parseInt(m.group(1)));
        }
        Vector<SchuleEnv> ret = new Vector<>();
        for (int id : ids) {
            SchuleEnv s = new SchuleEnv(id);
            s.school          = getString(schoolKey(id, SCHOOL_SCHOOL));
            s.schulname       = getString(schoolKey(id, SCHOOL_SCHULNAME));
            s.licence         = getString(schoolKey(id, SCHOOL_LICENCE));
            s.licenceNoUpdate = Boolean.TRUE.equals(getVarBoolean(schoolKey(id, SCHOOL_LICENCE_NO_UPDATE)));
            s.mysqlHost       = getString(schoolKey(id, SCHOOL_MYSQL_HOST));
            s.mysqlDatabase   = getString(schoolKey(id, SCHOOL_MYSQL_DATABASE));
            s.mysqlUser       = getString(schoolKey(id, SCHOOL_MYSQL_USER));
            s.mysqlPassword   = getString(schoolKey(id, SCHOOL_MYSQL_PASSWORD));
            s.dataURI         = getString(schoolKey(id, SCHOOL_DATA_URI));
            s.dataUser        = getString(schoolKey(id, SCHOOL_DATA_USER));
            s.dataPassword    = getString(schoolKey(id, SCHOOL_DATA_PASSWORD));
            s.lettoURI        = getString(schoolKey(id, SCHOOL_LETTO_URI));
            s.loginURIextern  = getString(schoolKey(id, SCHOOL_LOGIN_URI_EXTERN));
            s.lettoURIextern  = getString(schoolKey(id, SCHOOL_LETTO_URI_EXTERN));
            s.idSchuleData    = schoolInt(id, SCHOOL_ID_SCHULE_DATA);
            s.idSchuleLizenz  = schoolInt(id, SCHOOL_ID_SCHULE_LIZENZ);
            ret.add(s);
        }
        schulen = ret;
        return schulen;
    }

    /** stores the schools in the env (keys of schools no longer listed are removed) and LETTO_SCHULEN */
    public void setSchulen(Vector<SchuleEnv> list) {
        for (String key : keys()) {
            Matcher m = SCHOOL_KEY.matcher(key);
            if (m.find()) {
                int id = Integer.parseInt(m.group(1));
                boolean found = false;
                for (SchuleEnv s : list) if (s.envID == id) found = true;
                if (!found) removeVar(key);
            }
        }
        String names = "";
        for (SchuleEnv s : list) {
            int id = s.envID;
            setVar(schoolKey(id, SCHOOL_SCHOOL), s.school);
            setVar(schoolKey(id, SCHOOL_SCHULNAME), s.schulname);
            setVar(schoolKey(id, SCHOOL_LICENCE), s.licence);
            setVar(schoolKey(id, SCHOOL_LICENCE_NO_UPDATE), Boolean.toString(s.licenceNoUpdate));
            setVar(schoolKey(id, SCHOOL_MYSQL_HOST), s.mysqlHost);
            setVar(schoolKey(id, SCHOOL_MYSQL_DATABASE), s.mysqlDatabase);
            setVar(schoolKey(id, SCHOOL_MYSQL_USER), s.mysqlUser);
            setVar(schoolKey(id, SCHOOL_MYSQL_PASSWORD), s.mysqlPassword);
            setVar(schoolKey(id, SCHOOL_DATA_URI), s.dataURI);
            setVar(schoolKey(id, SCHOOL_DATA_USER), s.dataUser);
            setVar(schoolKey(id, SCHOOL_DATA_PASSWORD), s.dataPassword);
            setVar(schoolKey(id, SCHOOL_LETTO_URI), s.lettoURI);
            setVar(schoolKey(id, SCHOOL_LOGIN_URI_EXTERN), s.loginURIextern);
            setVar(schoolKey(id, SCHOOL_LETTO_URI_EXTERN), s.lettoURIextern);
            setVar(schoolKey(id, SCHOOL_ID_SCHULE_DATA), s.idSchuleData);
            setVar(schoolKey(id, SCHOOL_ID_SCHULE_LIZENZ), s.idSchuleLizenz);
            names += (names.length() > 0 ? " " : "") + s.school;
        }
        setVar(LETTO_SCHULEN, names);
        schulen = list;
    }

    public SchuleEnv getSchule(String school) {
        for (SchuleEnv s : getSchulen()) if (s.school.equals(school)) return s;
        return null;
    }

    public SchuleEnv getSchule(int envID) {
        for (SchuleEnv s : getSchulen()) if (s.envID == envID) return s;
        return null;
    }
}
