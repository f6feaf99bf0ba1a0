/*
 * Holds one container's listing fields from the constructor, plus resource stats that start as
 * empty strings until setStats copies them from a DockerStatsDto. The status text drives running,
 * starting and healthy, and those checks pick the colour statusHtml uses. portsHtml renders the
 * port list the same coloured-span way. The percent getters read back the strings setStats wrote.
 */
package at.letto.setupservice.model.docker;

import at.letto.setupservice.dto.DockerStatsDto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class DockerContainerDto {
    private String id;
    private String image;
    private String command;
    private String created;
    private String status;
    private List<DockerPortDto> ports;
    private String name;

    // die folgenden Werte werden nachträglich gesetzt
    private String cpu = "";
    private String memoryUsage = "";
    private String memoryLimit = "";
    /**
     * Stays "" until setStats runs, so getMemProzent returns 0 before then.
     */
    private String memoryPercent = "";
    private String netInput = "";
    private String netOutput = "";
    private String blockInput = "";
    private String blockOutput = "";
    private String pids = "";
    private String revision = "";

    /**
     * Leaves every stats field at its "" default.
     */
    public DockerContainerDto(String id, String image, String command, String created, String status, List<DockerPortDto> ports, String name) {
        this.id = id;
        this.image = image;
        this.command = command;
        this.created = created;
        this.status = status;
        this.ports = ports;
        this.name = name;
    }

    public void setStats(DockerStatsDto dockerStatsDto){
        // Adding 0.5 before the int cast rounds non-negative values half up: 12.6 becomes 13.1 and
        // then "13", while 12.4 becomes "12".
        cpu = "" + (int)(dockerStatsDto.getCpu() +0.5);
        memoryPercent = "" + (int)(dockerStatsDto.getMemory() +0.5);
        pids = dockerStatsDto.getPids();
        memoryUsage = dockerStatsDto.getMemoryUsage();
        memoryLimit = dockerStatsDto.getMemoryLimit();
        netInput = dockerStatsDto.getNetInput();
        netOutput = dockerStatsDto.getNetOutput();
        blockInput = dockerStatsDto.getBlockInput();
        blockOutput = dockerStatsDto.getBlockOutput();
    }

    /**
     * Throws if ports is null, and entries with containerport 0 or less are skipped. For mappings
     * (8080,80) and (0,443), the result is green 8080, "-&gt;", orange 80, then ", " and orange
     * 443.
     */
    public String portsHtml() {
        String ret = "";
        for (DockerPortDto port : ports) {
            if (port.getContainerport() > 0) {
                if (ret.length() > 0) ret += ", ";
                if (port.getHostport()>0) ret += "<span style=\"color:green;\">" + port.getHostport() + "</span>-&gt;";
                ret += "<span style=\"color:orange;\">" + port.getContainerport() + "</span>";
            }
        }
        return ret;
    }

    /**
     * Running and healthy gives green, running only gives orange, and anything else returns the
     * raw status.
     */
    public String statusHtml() {
        if (running() && healthy()) {
            return "<span style=\"color:green;\">" + status + "</span>";
        }
        if (running()) {
            return "<span style=\"color:orange;\">" + status + "</span>";
        }
        return status;
    }

    public boolean running() {
        // Needs a non-null status, as does every status check here.
        return status.trim().startsWith("Up");
    }

    public boolean starting() {
        if (status.contains("starting")) return true;
        return false;
    }

    /** healthy = running und (status nicht in Klammern oder in Klammer (healthy)) */
    public boolean healthy() {
        // "Up 3 hours (healthy)" and "Up 3 hours" are true. "Up 3 hours (unhealthy)" and "Up 1
        // minute (health: starting)" are false because they contain "(".
        if (status.trim().startsWith("Up")) {
            // docker hat healthcheck
            if (status.contains("(healthy)")) return true;
            if (status.contains("(")) return false;
            // docker hat keinen healthcheck
            return true;
        }
        return false;
    }

    public int getCpuProzent() {
        try {
            // An empty or unparseable cpu string lands in the catch and yields 0.
            double d = Double.parseDouble(cpu);
            return (int) d;
        } catch (Exception e) {
            return 0;
        }
    }

    public int getMemProzent() {
        try {
            double d = Double.parseDouble(memoryPercent);
            return (int) d;
        } catch (Exception e) {
            return 0;
        }
    }

}
