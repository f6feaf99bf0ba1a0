package at.letto.setupservice.model;

import at.letto.setupservice.configFiles.SchuleEnv;

import lombok.Data;

/**
 * Klasse für gemeinsame Parameter
 */
@Data
public class SchoolConfigDto {

    private SchuleEnv schule;           // Übernommener SchuleEnv Record

    private String userAction = null;   // aktuelle Useraction speichern, die dann commited wird
    private String commitedAction;      // Commited Useraction

    // Parameter fürs speichern während Einrichtung
    private String schulkuerzel = "";
    private String schulname = "";
    private String lizenz = "";

}
