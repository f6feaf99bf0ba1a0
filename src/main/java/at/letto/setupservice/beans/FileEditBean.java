package at.letto.setupservice.beans;

import at.letto.setupservice.enumeration.FileEditMode;
import at.letto.setupservice.service.DockerService;
import at.letto.tools.Cmd;

import java.io.File;
import java.io.FileInputStream;
import java.util.Base64;
import java.util.Vector;

import lombok.Data;
import lombok.Getter;
import lombok.Setter;

@Data
public class FileEditBean {

    /// Maximale Anzahl der Zeilen eines Parts. Sofern es zu Veränderungen kommt,
    /// werden die Parts neu eingeteilt, damit die Anzahl der Zeilen diesem Schnitt nahe kommt, also nicht zu groß und nicht zu klein wird.
    private @Getter @Setter int partLines = 50;
    private @Getter @Setter File file = null;
    private @Getter @Setter FileEditMode fileEditMode= FileEditMode.NULL;
    private @Getter @Setter String extension = "";

    /// Wenn TEXT, HTML oder NULL Typ ist, wird hier der Text der Datei jeweils als Liste von Stringzeilen gespeichert
    private @Getter @Setter Vector<String> textLines = null;

    /// Wenn TEXT oder HTML, wird hier der Text als Liste von Parts gespeichert
    private @Getter @Setter Vector<FilePart> textParts = null;

    /// Wenn eine Bilddatei geöffnet wird, wird das Bild in diesem String BASE64 codiert gespeichert. Direkt als src brauchbar.
    private @Getter @Setter String imageBase64 = null;

    /// Zusätzliche Information, ev. Sinnvolles zum HTML Editor
    private @Getter @Setter String info = "";
    private @Getter @Setter String helplink = "";

    /// Link hierhin wird benutzt um bei Verlassen des Editors es nur zu verlassen oder auf Abbruch zu klicken
    private @Getter @Setter String backlink = "";

    /// Link hierhin wird benutzt um bei Verlassen des Editors die Daten zu speichern, dann zu reload und ev. Zurücksprung
    private @Getter @Setter String oklink = "";


    private @Getter @Setter int part = 0;
    private @Getter @Setter int lines = 0;

    /**
     * true, wenn es sich um ein LogFile handelt (file muss aber trotzdem gesetzt sein!)
     */
    private @Getter @Setter boolean logfile = false;
    private @Getter @Setter String container = "";

    public void reloadFile(DockerService dockerService) {
        if (logfile && container!=null && container.length()>0) {
            file = dockerService.dockerLogsFile(container);
        }
        loadFile(file);
    }

    public void loadFile(File f) {
        textLines = null;
        imageBase64 = null;
        textParts = null;
        lines = 0;
        part = 0;
        this.file = f;
        if (file.exists()) {
            try {
                String filename=file.getName();
                String[] np=filename.split("\\.");
                extension=np[np.length-1].toLowerCase();
                switch (extension) {
                    case "html":
                    case "htm":
                    case "xhtml":
                    case "xhtm":
                        fileEditMode = FileEditMode.HTML;
                        break;
                    case "jpg":
                    case "jpeg":
                    case "png":
                    case "gif":
                    case "svg":
                        fileEditMode= FileEditMode.IMG;
                        break;
                    case "env":
                    case "txt":
                    case "log":
                    case "js":
                    case "yml":
                    case "yaml":
                    case "sh":
                    case "c":
                    case "cpp":
                    case "java":
                    case "py":
                    case "bat":
                    case "conf":
                    case "csv":
                    case "sql":
                        fileEditMode= FileEditMode.TEXT;
                        break;
                    case "mp4":
                    case "mp3":
                    case "gz":
                    case "zip":
                    case "bin":
                    case "exe":
                    case "7z":
                    case "rar":
                    case "com":
                    case "mov":
                    case "ogg":
                    case "wav":
                    case "wave":
                    case "doc":
                    case "xls":
                    case "xlsx":
                    case "docx":
                        fileEditMode= FileEditMode.BIN;
                        break;
                    default:
                        fileEditMode= FileEditMode.NULL;
                }

                /// Spezialfehlerbehandlung.
                /// Wenn die Datei eine Textdatei ist oder unbekannt wird versucht sie zu lesen
                if (fileEditMode==FileEditMode.HTML || fileEditMode==FileEditMode.TEXT || fileEditMode==FileEditMode.NULL) {
                    try {
                        textLines = Cmd.readfile(file);

                        for (int i = 0; i < textLines.size(); i++) {
                            String line = textLines.get(i);
                            line = line.replaceAll("\\r", "");
                            line = line.replaceAll("\\t", "   ");
                            if (fileEditMode == FileEditMode.NULL &&
                                    !line.matches("^[\\w\\d_ \\-\\.\\*\\+\\#\\'\\\"\\,;:\\!\\$\\%\\&/\\(\\)\\[\\]\\{\\}ß\\?\\\\°\\^\\|<>²³µöäüÖÄÜ]*$")) {
                                throw new Exception("Nicht unterstützte Zeichen!!");
                            }
                            textLines.set(i, line);
                        }
                    } catch (Exception ex) {
                        // Wenn es zu Fehlern gekommen ist, wird die Datei ab sofort als Binärdatei interpretiert!
                        fileEditMode = FileEditMode.BIN;
                    }
                }

                if (fileEditMode== FileEditMode.BIN) {
                    textLines=new Vector<>();
                    textLines.add("Datei " + file.getName() + " ist eine Binärdatei und wird deshalb nicht geladen!");
                } else if (fileEditMode== FileEditMode.IMG) {
                    try {
                        FileInputStream fis = new FileInputStream(file);
                        byte[] fileContent = new byte[(int) file.length()];
                        fis.read(fileContent);

                        byte[] ret = Base64.getEncoder().encode(fileContent);
                        if (extension.equals("jpg") || extension.equals("jpeg")) {
                            imageBase64 = "data:image/jpg;base64, ";
                        } else if (extension.equals("png")) {
                            imageBase64 = "data:image/png;base64, ";
                        } else if (extension.equals("gif")) {
                            imageBase64 = "data:image/gif;base64, ";
                        } else if(extension.equals("svg")) {
                            imageBase64 = "data:image/svg+xml;base64, ";
                        } else {
                            imageBase64 ="";
                        }
                        imageBase64 +=new String(ret);
                        fis.close();
                    }
                    catch (Exception ep) {
                    }
                }

                splitTextIntoParts();

            } catch ( Exception e) {
            }
        } else {
            fileEditMode= FileEditMode.NULL;
        }

    }

    /**
     * Der Text wird in textLines geladen, dann wird daraus FilePart generiert mit splitTextIntoParts
     */
    public void splitTextIntoParts() {
        textParts=new Vector<>();
        if (textLines!=null && textLines.size()>0) {
            lines = textLines.size();
            StringBuilder sb = new StringBuilder(); // Text des Part
            int n = 0;  // Linenzähler für Part
            int startLineNumber = 1;
            boolean split = true;
            for (int i = 0; i < textLines.size(); i++) {
                String line =textLines.get(i);

                if (n>=partLines && split) {
                    if (i+(partLines/2)>=textLines.size()) {
                        // Die nächsten Zeilen werden nicht mehr abgeschnitten
                        split=false;
                    } else {
                        textParts.add(new FilePart(sb.toString(), startLineNumber, n));
                        n=0;
                        startLineNumber = i + 1;
                        sb = new StringBuilder();
                    }
                }

                n++;
                if (n>1) {
                    sb.append("\n");
                }
                sb.append(line);
            }
            textParts.add(new FilePart(sb.toString(), startLineNumber, n));
            if (part>=textParts.size()) part=textParts.size()-1;
        } else {
            textParts.add(new FilePart("",0,0));
        }
    }

    /**
     * Textparts werden zu textLines
     */
    public void partsToText() {
        textLines = new Vector<>();
        for (FilePart part: textParts) {
            for (String line: part.getText().split("\\n", -1)) {
                textLines.add(line);
            }
        }
    }

    /**
     * Wenn es eine Textdatei ist wird diese aus textParts gespeichert
     * @return true: wenn schreiben erfolgreich
     */
    public boolean saveFile() {
        switch (fileEditMode) {
            case TEXT:
            case HTML:
                try {
                    partsToText();
                    Cmd.writelnfile(textLines,this.file);
                    return true;
                } catch (Exception ex) {};
            default:
                return false;
        }
    }

    public boolean saveAndReload(DockerService dockerService) {
        if (saveFile()) {
            reloadFile(dockerService);
            return true;
        } else return false;
    }

    // ----- Direkte Informationsbeschaffung
    public boolean img() {return fileEditMode== FileEditMode.IMG;}
    public boolean txt() {return fileEditMode== FileEditMode.TEXT;}
    public boolean htm() {return fileEditMode== FileEditMode.HTML;}
    public boolean bin() {return fileEditMode== FileEditMode.BIN;}
    public boolean notexists() {return fileEditMode== FileEditMode.NULL;}

    public String getFilename() {if (file!=null) return file.getName(); else return "";}
    public String getPath() {if (file!=null) return file.getParentFile().getAbsolutePath().replaceAll("\\\\","/").trim(); else return "";}

    // ----- Parts Behandlung ---------------------

    public int getParts() {
        if (fileEditMode!= FileEditMode.TEXT && fileEditMode!= FileEditMode.HTML) return 0;
        return textParts.size();
    }
    public FilePart getFilePart(int partnr) {
        if ((fileEditMode!= FileEditMode.TEXT && fileEditMode!= FileEditMode.HTML) || partnr>=textParts.size() || partnr<0)
            return new FilePart("",0,0);
        return textParts.get(partnr);
    }
    public FilePart getFilePart() {
        return getFilePart(part);
    }

    public String getPartText() {
        return getFilePart(part).getText();
    }

    /**
     * Setzt einen neuen Part
     * @param partnr part Nummer
     * @param part Der Text für den Teil der kommt
     * @return true, wenn die Anzahl der Zeilen des Teils zu gering oder zu groß ist
     */
    public boolean setPart(int partnr, String part) {
        if (fileEditMode!= FileEditMode.TEXT && fileEditMode!= FileEditMode.HTML) return false;

        if (partnr<textParts.size() && partnr>=0) {
            textParts.set(partnr, new FilePart(part, textParts.get(partnr).getStartLineNumber()));

            // Neue Linienberechnung
            for (int i=partnr+1; i<textParts.size(); i++) {
                textParts.get(i).setStartLineNumber(textParts.get(i-1).startLineNumber+textParts.get(i-1).lines);
            }
            lines = textParts.lastElement().startLineNumber+textParts.lastElement().lines-1;

            // Nun muss überprüft werden, ob es sich lohnt, die Daten neu durchzuformatieren
            if (textParts.size()>1 && part.split("\n").length<partLines/2) return true;
            if (part.split("\n").length>2*partLines) return true;
        }

        return false;
    }

    public void setPartText(String text) {
        boolean reorganize = setPart(part, text);
        if (reorganize) {
            partsToText();  // Erstellt textLines neu
            splitTextIntoParts(); // Splittet Lines neu in Parts auf
        }
    }

    // Blättere direkt zu einer Line
    public void toLine(int line) {
        if (line<1) {
            part=0;
            return;
        }

        for (int i=textParts.size()-1; i>=0; i--) {
            if (line>=textParts.get(i).startLineNumber) {
                part=i;
                return;
            }
        }
    }

    public String getInhalt() {
        StringBuilder sb=new StringBuilder();
        for (FilePart part: textParts) {
            sb.append(part.getText());
            sb.append("\n");
        }
        return sb.toString();
    }

}
