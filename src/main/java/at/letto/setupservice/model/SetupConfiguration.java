package at.letto.setupservice.model;

/**
 * Alle Konfigurationen, die in jedem der Service gebraucht werden.
 */
public class SetupConfiguration {
}
