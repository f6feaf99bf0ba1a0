package at.letto.setupservice.dto;

public enum LettoConfigPhase {
    NEW,                // Ausgangsstatus, keine Konfiguration
    SET_ADMIN_PASSWORD, // Adminpasswort muss eingetragen werden
    CONFIG_OK           // LeTTo komplett konfiguriert
}
