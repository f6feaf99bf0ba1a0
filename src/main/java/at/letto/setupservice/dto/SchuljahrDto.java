package at.letto.setupservice.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Ein Schuljahr mit Beginn und Ende als DateInteger
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class SchuljahrDto {
	/** Name des Schuljahres zB 2024/25 */
	private String name;
	private long dateIntegerVon;
	private long dateIntegerBis;
}
