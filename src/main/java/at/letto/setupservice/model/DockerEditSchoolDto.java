/*
 * Carries the settings for one school entry: a MySQL connection, an import file, school,
 * department and admin details, plus numeric ids and counters. Every field except the two action
 * fields has an initializer, so unset text reads as an empty string and unset numbers as 0 or -1
 * rather than null.
 */
package at.letto.setupservice.model;

import lombok.Data;

/**
 * Lombok generates getters, setters, equals, hashCode and toString from every field, so renaming a
 * field also renames its accessors.
 */
@Data
public class DockerEditSchoolDto {

    /**
     * Unlike the other strings, these two have no initializer and stay null until set.
     */
    private String userAction;      // Button über den der User kommt
    private String commitedAction;  // Button über den der commit ausgelöst wird

    private String mysqlLettoHost       = "letto-mysql.nw-letto";
    private String mysqlLettoDatabase   = "";
    private String mysqlLettoUser       = "letto";
    private String mysqlLettoPassword   = "";

    private String importfile     = "";

    private String schulkuerzel   = "";
    private String schulname      = "";
    private String schulinfo      = "";
    private String adminglobal    = "";
    private String adminglobalpassword  = "";
    private String adminglobalpasswordencoded  = "";
    /**
     * Lombok gives each spelling its own getter and setter, so both encoded fields hold values
     * independently.
     */
    private String adminglobalpasswortencoded  = ""; // Schreibvariante mit "passwort"
    private String adminschule    = "";
    private String adminschulepassword  = "";
    private String adminschulepasswordencoded  = "";
    private String adminschulepasswortencoded  = ""; // Schreibvariante mit "passwort"
    private String lizenz         = "";
    private String schuladresse   = "";
    private String schulansprechpartner = "";
    private String schulemail     = "";
    private String schuldirektor  = "";
    private String schulskz       = "";
    private String schultel       = "";
    private String schulweb       = "";

    private String abteilungkuerzel       = "";
    private String abteilungname          = "";
    private String abteilunginfo          = "";
    private String abteilungvorstand      = "";
    private String abteilungemail         = "";
    private String abteilungtel           = "";
    private String abteilungweb           = "";

    /**
     * Defaults to -1, while the id fields below default to 0.
     */
    private int envId       = -1;
    private int idSchuleLizenz = 0;
    private int idAdminGlobal = 0;
    private int idAdminSchule = 0;
    private int idSchule      = 0;
    private int idAbteilung   = 0;
    private int idLizenzcode  = 0;
    private int schuelerAnzahl = 0;
    private int schuelerLizenzAnzahl  = 0;
    private int lehrerAnzahl = 0;

    private String mode           = "init";

}
