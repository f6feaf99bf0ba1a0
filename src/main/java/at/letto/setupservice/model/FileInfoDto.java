package at.letto.setupservice.model;

import at.letto.tools.Datum;

import java.io.File;
import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * Klasse welche die wichtigsten Dateiinformationen zusammenfasst
 */
@Data
@Accessors(prefix = {"f","m","b",""})
@NoArgsConstructor
@AllArgsConstructor
public class FileInfoDto implements Comparable<FileInfoDto> {
    private String filename        = "";        // Filenname (ohne Pfad)
    private String parentDirectory = "";        // übergeordneter Pfad
    private Date   date;                        // Datum der letzten Änderung
    private long   size;                        // Dateigröße in Byte
    private File   file;                        // File Objekt

    /**
     * Übernimmt die Dateiinformationen aus einem File Objekt
     * @param file File Objekt der Datei
     */
    public FileInfoDto(File file) {
        filename = file.getName();
        parentDirectory = file.getParent();
        date = new Date(file.lastModified());
        size = file.length();
        this.file = file;
    }

    public String dateFormatted() {
        return Datum.formatDateTime(date);
    }
    public String sizeFormatted() {
        return formatByte(size);
    }
    public String absolutPath() {
        if (file!=null) {return file.getAbsolutePath();}
        return "";
    }

    /**
     * Formatiert die Bytegrössenangabe als String sichtbar
     * @param size  Dateigrösse
     * @return Text mit Vorzeichen ( 123 B, 51.3kB, 6.2MB, 3.4GB, ... )
     */
    public static String formatByte(long size){
        String sign = " ";
        if (size < 0) {
            sign = "-";
            size = -size;
        }
        String ret = size+"";
        if (size < 1000) {
            ret = ret + " B";
        } else if (size < (1000000)) {
            ret = (size / 1000) + "."+((size /100) % 10)+ "kB";
        } else if (size < (1000000000)) {
            ret = (size / 1000000) + "."+((size /100000) % 10)+ "MB";
        } else if (size < (1000000000000L)) {
            ret = (size / 1000000000) + "."+((size /100000000) % 10)+ "GB";
        } else {
            ret = (size / 1000000000000L) + "."+((size /100000000000L) % 10)+ "TB";
        }
        ret=sign+ret;
        return ret;
    }

    /**
     * Vergleichung der Filenames für eine Sortierung der Listen
     * @param o Objekt welches verglichen werden soll
     * @return negativ, 0 oder positiv
     */
    @Override
    public int compareTo(FileInfoDto o) {
        return filename.compareTo(o.filename);
    }

}
