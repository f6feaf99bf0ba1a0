package at.letto.setupservice.configFiles;

import at.letto.setup.dto.ServiceSchuleDto;

/**
 * One school of the letto .env. Its values are the keys LETTO_&lt;envID&gt;_&lt;FIELD&gt; of the
 * letto .env (see LettoEnvFile); envID is also the suffix of the school's compose services.
 */
public class SchuleEnv {

    public int envID = 0;
    public String school = "";
    public String schulname = "";
    public String licence = "";
    public boolean licenceNoUpdate = false;
    public String mysqlHost = "";
    public String mysqlDatabase = "";
    public String mysqlUser = "";
    public String mysqlPassword = "";
    public String dataURI = "";
    public String dataUser = "";
    public String dataPassword = "";
    public String lettoURI = "";
    public String loginURIextern = "";
    public String lettoURIextern = "";
    public int idSchuleData = 0;
    public int idSchuleLizenz = 0;

    public SchuleEnv() {
    }

    public SchuleEnv(int envID) {
        this.envID = envID;
    }

    public ServiceSchuleDto toServiceSchuleDto() {
        ServiceSchuleDto dto = new ServiceSchuleDto();
        dto.setShortname(school);
        return dto;
    }
}
