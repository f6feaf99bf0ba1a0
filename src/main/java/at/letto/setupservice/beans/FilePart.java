package at.letto.setupservice.beans;

import lombok.Data;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class FilePart {
    /**
     * Der Text der im Teil zurückgegeben wird.
     */
    private @Getter
    String text = "";
    /**
     * Die Nummer der ersten Zeile
     */
    public int startLineNumber = 1;
    /**
     * Anzahl der Zeilen im Text, wird von setText berechnet
     */
    public int lines = 1;

    public FilePart(String text, int startLineNumber) {
        setText(text);
        this.startLineNumber = startLineNumber;
    }

    public FilePart(String text, int startLineNumber, int lines) {
        this.text = text;
        this.startLineNumber = startLineNumber;
        this.lines = lines;
    }

    /**
     * Berechnet die nummer der letzten Zeile des Parts
     * @return Letzte Linennummer
     */
    public int endLineNumber() {
        return startLineNumber+lines-1;
    }

    public void setText(String text) {
        if (text==null) text="";
        this.text = text.replace("\r", "");
        lines = text.split("\n", -1).length;
    }
}
