package at.letto.setupservice.model;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * Zu verarbeitende Daten für Dateiexplorer
 */
@Data
@Accessors(prefix = {"f","m","b",""})
@NoArgsConstructor
public class FileExplorerModel {

    /** Erster angezeigter Pfad */
    private String pfad1;

    /** Datei im ersten Pfad */
    private String datei1;

    /** Liste der aktuellen Dateiinformationen in Pfad 1 */
    private List<FileInfoDto> dateiliste1;

    /** Zweiter angezeigter Pfad */
    private String pfad2;

    /** Datei im zweiten Pfad */
    private String datei2;

    /** Liste der aktuellen Dateiinformationen in Pfad 2 */
    private List<FileInfoDto> dateiListe2;

    /** Dateiname für Upload */
    private String uploadFilename;

}
