package at.letto.setupservice.model;

import at.letto.tools.Cmd;

import java.io.File;
import java.io.FileInputStream;
import java.util.Base64;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * Beinhaltet Dateiinformation zur Anzeige im Editor und diverse Konstruktoren zum Laden und Speichern
 */
@Data
@Accessors(prefix = {"f","m","b",""})
@NoArgsConstructor
public class FileEditDto {

    public enum EditMode { TEXT, HTML, IMG, BIN }

    /** Art der Datei um eine entsprechende Anzeige/Editorform zu aktivieren */
    private EditMode editmode = EditMode.TEXT;

    /**
     * Dateiname
     */
    private String filename = "";

    /**
     * Pfadangabe
     */
    private String path = "";

    /** Information über zu editierende Datei */
    private String info = "";

    /** Link zur Hilfeseite */
    private String helplink = "";

    /** Inhalt der zu editierenden Datei */
    private String inhalt = "";

    /** Originaler Inhalt der zu editierenden Datei - um ein Reset durchführen zu können **/
    private String origin = "";

    /** Aktionsflag für direkte Interaktion zwischen Browserseite und Controller.
     * Kann im JavaScript auf einen Befehl (Save, Auswahl, ...) gesetzt werden, auf den der Controller
     * entsprechend reagiert.
     */
    private String userAction = null;

    /** Link für den Zurückbutton im Formular */
    private String backlink = "";

    /**
     * Link für das Senden des Fomulares
     */
    private String oklink = "";


    /**
     * Liefert die Filedateninformation
     * @return File Objekt
     */
    public File getFile() {
        File f ;
        if (path.length()>0) {f = new File(path+"/"+filename);}
        else {f=new File(filename);}
        return f;
    }

    /**
     * Lädt den Inhalt der Datei in das Objekt
     */
    public void load() {
        if (filename.endsWith(".html") || filename.endsWith(".htm")) {editmode=EditMode.HTML;}
        else
        if (filename.endsWith(".jpg") || filename.endsWith(".jpeg") ||
            filename.endsWith(".png") || filename.endsWith(".gif") ||
                filename.endsWith(".svg") ) {editmode=EditMode.IMG;}
        else
        if (filename.endsWith(".txt") || filename.endsWith(".log") ||
            filename.endsWith(".conf")|| filename.endsWith(".yml") || filename.endsWith(".css") ||
            filename.endsWith(".js") || filename.endsWith(".java") || filename.endsWith(".c") ||
            filename.endsWith(".bat") || filename.endsWith(".sh") || filename.endsWith(".py") ||
            filename.equals(".env")   || filename.endsWith(".yaml")|| filename.endsWith(".php") ||
            filename.endsWith(".phtml")
                ) {editmode=EditMode.TEXT;}
        else
        if (filename.endsWith(".mp4") || filename.endsWith(".mp3") || filename.endsWith("gz") ||
            filename.endsWith(".zip") || filename.endsWith(".7z")  || filename.endsWith(".exe") ||
            filename.endsWith(".bin") || filename.endsWith(".rar") || filename.endsWith(".com")
                ) {editmode=EditMode.BIN;}
        else editmode=EditMode.TEXT;

        File file = getFile();

        inhalt="";
        StringBuilder sb=new StringBuilder();

        try {
            switch (editmode) {
                case TEXT :
                case HTML :
                            for (String s : Cmd.readfile(file)) {sb.append(s);sb.append("\n");}
                            inhalt=sb.toString();
                            break;
                case IMG :
                            if (file!=null && file.exists()) {
                                FileInputStream fis = null;
                                try {
                                    fis=new FileInputStream(file);

                                    byte[] fileContent = new byte[(int) file.length()];
                                    fis.read(fileContent);

                                    byte[] ret=Base64.getEncoder().encode(fileContent);

                                    if (filename.endsWith(".jpg") || filename.endsWith(".jpeg")) {inhalt="data:image/jpg;base64, ";}
                                    else
                                    if (filename.endsWith(".png")) {inhalt="data:image/png;base64, ";}
                                    else
                                    if (filename.endsWith(".gif")) {inhalt="data:image/gif;base64, ";}
                                    else
                                    if (filename.endsWith(".svg")) {inhalt="data:image/svg+xml;base64, ";}
                                    else inhalt="";
                                    inhalt = inhalt+new String(ret);

                                    fis.close();
                                } catch (Exception e) {}
                            }
                            break;
                default :
                            break;
            }
        } catch (Exception e) {}

        origin=inhalt;
    }

    /**
     * Speichert den Inhalt des Objektes als Datei
     * @return true -> Speicher ok, false -> Speicherfehler
     */
    public boolean save() {
        File f = getFile();
        try {
            Vector<String> data = new Vector<>();
            data.add(inhalt);
            Cmd.writefile(data,f);
            origin=inhalt;
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Alle Eingaben, die noch nicht gespeichert oder abgebrochen wurden, rückgängig machen
     */
    public void reset() {inhalt=origin;}

    /**
     * Dateiinhalt speichern und neu laden
     * @return true -> Speicher ok, false -> Speicherfehler
     */
    public boolean saveAndReload() {
        if (save()) {
            load();
            return true;
        } else
            return false;
    }

    public String getOklink() {
        if (oklink!=null && oklink.length()>0) {return oklink;}
        else                                   {return getBacklink();}
    }

    public boolean img() {
        return editmode==EditMode.IMG;
    }

    public boolean txt() {
        return editmode==EditMode.TEXT;
    }

    public boolean htm() {
        return editmode==EditMode.HTML;
    }

    public boolean bin() {
        return editmode==EditMode.BIN;
    }

    /* ************************************** Konstruktoren ********************************************** */

    /**
     * Konstruktor mit kompletter Dateiinfo
     * @param filename Dateiname
     * @param path Pfad als String Symbol
     * @param inhalt Dateiinhalt
     */
    public FileEditDto(String filename, String path, String inhalt){
        this.filename = filename;
        this.path = path;
        this.inhalt = inhalt;
        this.origin = inhalt;
    }

    /**
     * Konstruktor mit Dateinamen und Pfad. Datei wird gleich geladen
     * @param filename  Dateiname
     * @param path      Pfad als String Symbol
     */
    public FileEditDto(String filename, String path) {
        this.filename = filename;
        this.path = path;
        load();
    }

    /**
     * Konstruktor mit File Objekt. Datei wird gleich geladen
     * @param file File Objekt für Datei
     */
    public FileEditDto(File file) {
        String filename = file.getAbsolutePath().replaceAll("\\\\","/").trim();

        String pfad = "";
        String name = filename;
        Pattern p=Pattern.compile("(.*)/([^/]+)$");
        Matcher m ;

        if ((m=p.matcher(filename)).find()) {
            pfad=m.group(1);
            name=m.group(2);
        }
        this.filename = name;
        this.path = pfad;
        load();
    }


}
