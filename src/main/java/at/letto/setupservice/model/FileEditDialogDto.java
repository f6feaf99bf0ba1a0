package at.letto.setupservice.model;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * Model für Verarbeitung eines Dialoges zum Editieren von Dateien
 */
@Data
@Accessors(prefix = {"f","m","b",""})
@NoArgsConstructor
public class FileEditDialogDto {
    /**
     * Information welcher user action ausgeführt wird oder wurde
     */
    private String userAction = null;

    /**
     * Text mit einem Teil der Datei
     */
    private String partText = "";

    /**
     * Zeilennummer für den gesuchten Bereich
     */
    private String gotoLine = "";

}
