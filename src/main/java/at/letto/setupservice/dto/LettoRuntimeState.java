package at.letto.setupservice.dto;

/**
 * Möglichkeiten für den Zustand des LeTTo Systems
 */
public enum LettoRuntimeState {
    RUNNING,    // alles OK, Normalbetrieb
    STOPPED,    // alle LeTTo-Container gestoppt
    BACKUP,     // LeTTo muss gestoppt werden um Backup durchzuführen
    UPDATE,     // LeTTo kann nicht gestartet werden, da ein Update läuft
    FAIL        // Dieser Status kann gesetzt werden wenn das LeTTo System wegen eines Fehlers abgeschaltet wird
}
