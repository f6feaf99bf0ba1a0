package at.letto.setupservice.enumeration;

public enum FileEditMode {
    /** Datei ist ein Text und wird mit Texteditor bearbeitet */
    TEXT,
    /** Datei ist htm und wird mit htm Editor bearbeitet */
    HTML,
    /** Datei ist ein Bild und wird zum anzeigen geöffnet */
    IMG,
    /** Datei ist binär und wird nicht bearbeitet */
    BIN ,
    /** Dateimodus unbestimmt */
    NULL
}
