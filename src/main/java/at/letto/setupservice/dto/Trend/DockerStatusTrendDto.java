package at.letto.setupservice.dto.Trend;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Daten für das Dockerstatus Trenddiagramm
 */
@Data
@NoArgsConstructor
public class DockerStatusTrendDto {

    // Containername
    protected String name = "";

    // ob der Container running ist
    protected List<String> running = new ArrayList<>();

    // Healthy status des Docker Containers
    protected List<String> healthy = new ArrayList<>();

    // CPU Verbrauch in Prozent vom Container
    protected List<String> cpuProzent = new ArrayList<>();

    // RAM Auslastung in Prozent
    protected List<String> memoryProzent = new ArrayList<>();

}
