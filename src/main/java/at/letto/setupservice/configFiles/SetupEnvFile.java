package at.letto.setupservice.configFiles;

import java.io.File;

/**
 * The .env of the setup service (compose/setup/.env): the setup's own secrets and settings,
 * which DockerService copies into the letto .env. Keys shared with the letto .env have the same names.
 * Getters of mail and backup settings and of the plaintext admin password give null when the key is unset.
 */
public class SetupEnvFile extends EnvFile {

    public static final String SETUP_MAIN                = "SETUP_MAIN";
    public static final String HOST_BS                   = LettoEnvFile.HOST_BS;
    public static final String PATH_SEPERATOR            = LettoEnvFile.PATH_SEPERATOR;
    public static final String LETTO_PATH                = LettoEnvFile.LETTO_PATH;
    public static final String LETTO_UID                 = LettoEnvFile.LETTO_UID;
    public static final String LETTO_COMPOSE             = LettoEnvFile.LETTO_COMPOSE;
    public static final String SETUP_COMPOSE             = "SETUP_COMPOSE";
    public static final String RUN_AS_ROOT               = LettoEnvFile.RUN_AS_ROOT;
    public static final String HTTPS_PORT                = "HTTPS_PORT";
    public static final String DEBUG                     = "DEBUG";
    public static final String STABLE                    = "STABLE";
    public static final String ADMIN_PASSWORD            = LettoEnvFile.ADMIN_PASSWORD;
    public static final String ADMIN_PASSWORD_ENCRYPTED  = "ADMIN_PASSWORD_ENCRYPTED";
    public static final String ADMIN_LOGFILE_WITH_DOCKER = "ADMIN_LOGFILE_WITH_DOCKER";
    public static final String JWT_SECRET                = LettoEnvFile.JWT_SECRET;
    public static final String SERVER_SECRET             = LettoEnvFile.SERVER_SECRET;
    public static final String LETTO_PRIVATE_KEY         = LettoEnvFile.LETTO_PRIVATE_KEY;
    public static final String LETTO_PUBLIC_KEY          = LettoEnvFile.LETTO_PUBLIC_KEY;
    public static final String LETTO_RESTKEY             = LettoEnvFile.LETTO_RESTKEY;
    public static final String LETTO_LICENSE_SERVER      = LettoEnvFile.LETTO_LICENSE_SERVER;
    public static final String SERVICE_GAST_PASSWORD     = LettoEnvFile.SERVICE_GAST_PASSWORD;
    public static final String SERVICE_USER_PASSWORD     = LettoEnvFile.SERVICE_USER_PASSWORD;
    public static final String SERVICE_ADMIN_PASSWORD    = LettoEnvFile.SERVICE_ADMIN_PASSWORD;
    public static final String SPRING_MAIL_HOST          = LettoEnvFile.SPRING_MAIL_HOST;
    public static final String SPRING_MAIL_PORT          = LettoEnvFile.SPRING_MAIL_PORT;
    public static final String SPRING_MAIL_USERNAME      = LettoEnvFile.SPRING_MAIL_USERNAME;
    public static final String SPRING_MAIL_PASSWORD      = LettoEnvFile.SPRING_MAIL_PASSWORD;
    public static final String SPRING_MAIL_AUTH          = LettoEnvFile.SPRING_MAIL_AUTH;
    public static final String SPRING_MAIL_STARTTLS      = LettoEnvFile.SPRING_MAIL_STARTTLS;
    public static final String SPRING_MAIL_SSL           = LettoEnvFile.SPRING_MAIL_SSL;
    public static final String SPRING_MAIL_NOREPLY       = LettoEnvFile.SPRING_MAIL_NOREPLY;
    public static final String SPRING_MAIL_REPLY         = LettoEnvFile.SPRING_MAIL_REPLY;
    public static final String LOCAL_BACKUP              = "LOCAL_BACKUP";
    public static final String REFRESH_LETSENCRYPT_AUTO  = "REFRESH_LETSENCRYPT_AUTO";
    public static final String CHECK_LICENSE_AUTO        = "CHECK_LICENSE_AUTO";
    public static final String TIME_DAILY_BACKUP         = "TIME_DAILY_BACKUP";
    public static final String BACKUP_STOP_LETTO         = "BACKUP_STOP_LETTO";
    public static final String BACKUP_MIN_FREE_DISKSPACE_MB = "BACKUP_MIN_FREE_DISKSPACE_MB";
    public static final String DATABASE_BACKUP           = "DATABASE_BACKUP";
    public static final String DATABASE_DAYOFWEEK_BACKUP = "DATABASE_DAYOFWEEK_BACKUP";
    public static final String DATABASE_MONTHLY_IMAGE    = "DATABASE_MONTHLY_IMAGE";
    public static final String IMAGE_BACKUP              = "IMAGE_BACKUP";
    public static final String IMAGE_DAYOFWEEK_BACKUP    = "IMAGE_DAYOFWEEK_BACKUP";
    public static final String IMAGE_MONTHLY_IMAGE       = "IMAGE_MONTHLY_IMAGE";
    public static final String PROJEKTE_BACKUP           = "PROJEKTE_BACKUP";
    public static final String PROJEKTE_DAYOFWEEK_BACKUP = "PROJEKTE_DAYOFWEEK_BACKUP";
    public static final String PROJEKTE_MONTHLY_IMAGE    = "PROJEKTE_MONTHLY_IMAGE";

    public SetupEnvFile(File file) {
        super(file);
    }

    /** LOCAL, DOCKER or AUTO; AUTO when unset */
    public String getSetupMain() {
        String v = getString(SETUP_MAIN).trim();
        return v.length() > 0 ? v : "AUTO";
    }

    public String getHostBS()                        { return getString(HOST_BS); }
    public void setHostBS(String v)                  { setVar(HOST_BS, v); }
    public String getPathSeperator()                 { return getString(PATH_SEPERATOR); }
    public void setPathSeperator(String v)           { setVar(PATH_SEPERATOR, v); }
    public String getLettoPath()                     { return getString(LETTO_PATH); }
    public void setLettoPath(String v)               { setVar(LETTO_PATH, v); }
    public void setLettoUID(String v)                { setVar(LETTO_UID, v); }
    public void setLettoCompose(String v)            { setVar(LETTO_COMPOSE, v); }
    public void setSetupCompose(String v)            { setVar(SETUP_COMPOSE, v); }
    public void setRunAsRoot(boolean v)              { setVar(RUN_AS_ROOT, Boolean.toString(v)); }
    public void setHttpsPort(String v)               { setVar(HTTPS_PORT, v); }
    public void setDebug(boolean v)                  { setVar(DEBUG, Boolean.toString(v)); }
    public void setStable(boolean v)                 { setVar(STABLE, Boolean.toString(v)); }
    public String getAdminPassword()                 { return getVar(ADMIN_PASSWORD); }
    public void setAdminPassword(String v)           { setVar(ADMIN_PASSWORD, v); }
    public String getAdminPasswordEncrypted()        { return getString(ADMIN_PASSWORD_ENCRYPTED); }
    public void setAdminPasswordEncrypted(String v)  { setVar(ADMIN_PASSWORD_ENCRYPTED, v); }
    public boolean getAdminLogfileWithDocker()       { return Boolean.TRUE.equals(getVarBoolean(ADMIN_LOGFILE_WITH_DOCKER)); }
    public String getJwtSecret()                     { return getString(JWT_SECRET); }
    public void setJwtSecret(String v)               { setVar(JWT_SECRET, v); }
    public String getServerSecret()                  { return getString(SERVER_SECRET); }
    public void setServerSecret(String v)            { setVar(SERVER_SECRET, v); }
    public String getLettoPrivateKey()               { return getString(LETTO_PRIVATE_KEY); }
    public void setLettoPrivateKey(String v)         { setVar(LETTO_PRIVATE_KEY, v); }
    public String getLettoPublicKey()                { return getString(LETTO_PUBLIC_KEY); }
    public void setLettoPublicKey(String v)          { setVar(LETTO_PUBLIC_KEY, v); }
    public String getLettoRestkey()                  { return getString(LETTO_RESTKEY); }
    public void setLettoRestkey(String v)            { setVar(LETTO_RESTKEY, v); }
    public String getLettoLicenseServer()            { return getString(LETTO_LICENSE_SERVER); }
    public void setLettoLicenseServer(String v)      { setVar(LETTO_LICENSE_SERVER, v); }
    public String getServiceGastPassword()           { return getString(SERVICE_GAST_PASSWORD); }
    public void setServiceGastPassword(String v)     { setVar(SERVICE_GAST_PASSWORD, v); }
    public String getServiceUserPassword()           { return getString(SERVICE_USER_PASSWORD); }
    public void setServiceUserPassword(String v)     { setVar(SERVICE_USER_PASSWORD, v); }
    public String getServiceAdminPassword()          { return getString(SERVICE_ADMIN_PASSWORD); }
    public void setServiceAdminPassword(String v)    { setVar(SERVICE_ADMIN_PASSWORD, v); }

    public String getSpringMailHost()                { return getVar(SPRING_MAIL_HOST); }
    public void setSpringMailHost(String v)          { setVar(SPRING_MAIL_HOST, v); }
    public Integer getSpringMailPort()               { return getVarInteger(SPRING_MAIL_PORT); }
    public void setSpringMailPort(Integer v)         { setVarInteger(SPRING_MAIL_PORT, v); }
    public String getSpringMailUsername()            { return getVar(SPRING_MAIL_USERNAME); }
    public void setSpringMailUsername(String v)      { setVar(SPRING_MAIL_USERNAME, v); }
    public String getSpringMailPassword()            { return getVar(SPRING_MAIL_PASSWORD); }
    public void setSpringMailPassword(String v)      { setVar(SPRING_MAIL_PASSWORD, v); }
    public Boolean getSpringMailAuth()               { return getVarBoolean(SPRING_MAIL_AUTH); }
    public void setSpringMailAuth(boolean v)         { setVar(SPRING_MAIL_AUTH, Boolean.toString(v)); }
    public Boolean getSpringMailStartTLS()           { return getVarBoolean(SPRING_MAIL_STARTTLS); }
    public void setSpringMailStartTLS(boolean v)     { setVar(SPRING_MAIL_STARTTLS, Boolean.toString(v)); }
    public Boolean getSpringMailSSL()                { return getVarBoolean(SPRING_MAIL_SSL); }
    public void setSpringMailSSL(boolean v)          { setVar(SPRING_MAIL_SSL, Boolean.toString(v)); }
    public String getSpringMailNoReply()             { return getVar(SPRING_MAIL_NOREPLY); }
    public void setSpringMailNoReply(String v)       { setVar(SPRING_MAIL_NOREPLY, v); }
    public String getSpringMailReply()               { return getVar(SPRING_MAIL_REPLY); }
    public void setSpringMailReply(String v)         { setVar(SPRING_MAIL_REPLY, v); }

    public Boolean getLocalBackup()                  { return getVarBoolean(LOCAL_BACKUP); }
    public void setLocalBackup(boolean v)            { setVar(LOCAL_BACKUP, Boolean.toString(v)); }
    public Boolean getRefreshLetsEncryptAuto()       { return getVarBoolean(REFRESH_LETSENCRYPT_AUTO); }
    public void setRefreshLetsEncryptAuto(boolean v) { setVar(REFRESH_LETSENCRYPT_AUTO, Boolean.toString(v)); }
    public Boolean getCheckLicenseAuto()             { return getVarBoolean(CHECK_LICENSE_AUTO); }
    public void setCheckLicenseAuto(boolean v)       { setVar(CHECK_LICENSE_AUTO, Boolean.toString(v)); }
    public String getTimeDailyBackup()               { return getVar(TIME_DAILY_BACKUP); }
    public void setTimeDailyBackup(String v)         { setVar(TIME_DAILY_BACKUP, v); }
    public Boolean getBackupStopLetto()              { return getVarBoolean(BACKUP_STOP_LETTO); }
    public void setBackupStopLetto(boolean v)        { setVar(BACKUP_STOP_LETTO, Boolean.toString(v)); }
    public Integer getBackupMinFreeDiskspaceMB()     { return getVarInteger(BACKUP_MIN_FREE_DISKSPACE_MB); }
    public void setBackupMinFreeDiskspaceMB(int v)   { setVar(BACKUP_MIN_FREE_DISKSPACE_MB, v); }
    public Boolean getDatabaseBackup()               { return getVarBoolean(DATABASE_BACKUP); }
    public void setDatabaseBackup(boolean v)         { setVar(DATABASE_BACKUP, Boolean.toString(v)); }
    public Boolean getDatabaseDayofWeekBackup()      { return getVarBoolean(DATABASE_DAYOFWEEK_BACKUP); }
    public void setDatabaseDayofWeekBackup(boolean v){ setVar(DATABASE_DAYOFWEEK_BACKUP, Boolean.toString(v)); }
    public Boolean getDatabaseMonthlyImage()         { return getVarBoolean(DATABASE_MONTHLY_IMAGE); }
    public void setDatabaseMonthlyImage(boolean v)   { setVar(DATABASE_MONTHLY_IMAGE, Boolean.toString(v)); }
    public Boolean getImageBackup()                  { return getVarBoolean(IMAGE_BACKUP); }
    public void setImageBackup(boolean v)            { setVar(IMAGE_BACKUP, Boolean.toString(v)); }
    public Boolean getImageDayofWeekBackup()         { return getVarBoolean(IMAGE_DAYOFWEEK_BACKUP); }
    public void setImageDayofWeekBackup(boolean v)   { setVar(IMAGE_DAYOFWEEK_BACKUP, Boolean.toString(v)); }
    public Boolean getImageMonthlyImage()            { return getVarBoolean(IMAGE_MONTHLY_IMAGE); }
    public void setImageMonthlyImage(boolean v)      { setVar(IMAGE_MONTHLY_IMAGE, Boolean.toString(v)); }
    public Boolean getProjekteBackup()               { return getVarBoolean(PROJEKTE_BACKUP); }
    public void setProjekteBackup(boolean v)         { setVar(PROJEKTE_BACKUP, Boolean.toString(v)); }
    public Boolean getProjekteDayofWeekBackup()      { return getVarBoolean(PROJEKTE_DAYOFWEEK_BACKUP); }
    public void setProjekteDayofWeekBackup(boolean v){ setVar(PROJEKTE_DAYOFWEEK_BACKUP, Boolean.toString(v)); }
    public Boolean getProjekteMonthlyImage()         { return getVarBoolean(PROJEKTE_MONTHLY_IMAGE); }
    public void setProjekteMonthlyImage(boolean v)   { setVar(PROJEKTE_MONTHLY_IMAGE, Boolean.toString(v)); }
}
