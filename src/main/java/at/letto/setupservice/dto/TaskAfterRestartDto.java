package at.letto.setupservice.dto;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Inhalt der Datei restart-setup-info: Thread und Kommando, die nach einem Restart des
 * Setup-Services fortgesetzt werden, und optionale Daten
 */
@Data
@NoArgsConstructor
public class TaskAfterRestartDto {
    private String thread;
    private String cmd;
    private String dto;
}
