/*
 * Carries the run, health, CPU and memory state of one container, filled from a
 * DockerContainerDto. It converts that state to and from a compact one-line text. toString writes
 * docker(name;running;healthy;cpu;mem;limit) and parse reads that form back, so both must keep the
 * same field order and separator.
 */
package at.letto.setupservice.dto;

import at.letto.setupservice.model.docker.DockerContainerDto;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Statusinformationen für einen Container
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode
public class DockerContainerStatusDto {

    private String name = "";       // Name des Containers
    private boolean running = false; // läuft der Container ?
    private boolean healthy = false; // ok
    private int cpuProzent = 0;     // CPU Auslastung in Prozent
    private int memoryProzent = 0;  // Speicherplatz Auslastung in Prozent
    private String memoryLimit = ""; // Speicherplatz Grenzwert

    public DockerContainerStatusDto(DockerContainerDto dockerContainerDto) {
        name = dockerContainerDto.getName();
        running = dockerContainerDto.running();
        healthy = dockerContainerDto.healthy();
        cpuProzent = dockerContainerDto.getCpuProzent();
        memoryProzent = dockerContainerDto.getMemProzent();
        memoryLimit = dockerContainerDto.getMemoryLimit();
    }

    @Override
    public String toString() {
        // Semicolons are removed from the name so it cannot break the ';'-separated format that
        // parse reads.
        return "docker(" + name.replaceAll(";", "") + ";" + running + ";" + healthy + ";" + cpuProzent + ";" + memoryProzent + ";" + memoryLimit + ")";
    }

    public static DockerContainerStatusDto parse(String s) {
        DockerContainerStatusDto dto = new DockerContainerStatusDto();
        // The name must be non-empty, while the other fields may be empty. For example,
        // docker(web;true;false;12;40;2GiB) gives name web, running true, healthy false and cpu
        // 12.
        Pattern p = Pattern.compile("^\\s*docker\\(([^;]+);([^;]*);([^;]*);([^;]*);([^;]*);([^;]*)\\)\\s*$");
        Matcher m;
        // A line that does not match, or a number that fails to parse, makes the result null.
        // Boolean.parseBoolean yields false for anything but "true", ignoring case.
        if ((m=p.matcher(s)).find()) {
            try {
                dto.name = m.group(1).trim();
                dto.running = Boolean.parseBoolean(m.group(2).trim());
                dto.healthy = Boolean.parseBoolean(m.group(3).trim());
                dto.cpuProzent = Integer.parseInt(m.group(4).trim());
                dto.memoryProzent = Integer.parseInt(m.group(5).trim());
                dto.memoryLimit = m.group(6).trim();
                return dto;
            } catch (Exception ex) { }
        }
        return null;
    }

}
