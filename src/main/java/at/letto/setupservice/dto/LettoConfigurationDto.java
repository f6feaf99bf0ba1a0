package at.letto.setupservice.dto;

/**
 * Konfiguration des LeTTo Systems
 * Darstellung für UserInterface
 */
public class LettoConfigurationDto {
    LettoConfigPhase lettoConfigPhase = LettoConfigPhase.NEW;
}
