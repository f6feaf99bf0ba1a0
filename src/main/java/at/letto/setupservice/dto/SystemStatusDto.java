/*
 * Holds one snapshot of system metrics (CPU load, RAM, swap, Java heap, disk space and Docker
 * containers) and converts it to and from a semicolon-separated text line. toString writes a
 * readable date, the time in seconds, the fifteen numeric fields in fixed order and then each
 * container's own text. parse reads the same columns back by position, so both methods must keep
 * an identical field order.
 */
package at.letto.setupservice.dto;

import at.letto.tools.Datum;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Statusbild eines Systems (CPU, Speicher, Festplatte und Docker Container)
 * Format: siehe toString, Felder durch ; getrennt
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class SystemStatusDto implements Cloneable {
    private long   time               = 0;
    private double cpuLoad            = 0;
    private int    memoryTotalMB      = 0;
    private int    memoryFreeMB       = 0;
    private int    memoryUsedMB       = 0;
    private int    memorySwapTotalMB  = 0;    // Virtuellen Speicher auf Festplatte
    private int    memorySwapFreeMB   = 0;    // Virtuellen Speicher auf Festplatte
    private int    memorySwapUsedMB   = 0;    // Virtuellen Speicher auf Festplatte
    private int    memoryBufferMB     = 0;
    private int    memoryAvailableMB  = 0;
    private int    memoryJavaUsedMB   = 0;
    private int    memoryJavaMaxMB    = 0;
    private int    totalDiskSpaceMB   = 0;
    private int    freeDiskSpaceMB    = 0;
    private int    useableDiskSpaceMB = 0;
    /**
     * Container entries are written after the sixteen fixed columns, one column each.
     */
    private List<DockerContainerStatusDto> dockerContainers = new ArrayList<>();

    /**
     * Formats the unrounded millisecond time, unlike toString, which rounds to whole seconds
     * first.
     */
    private String getTimeString(){ return Datum.formatDateTime(new Date(time)); }

    @Override
    public String toString(){
        // Rounds to the nearest second, for example 1499 ms becomes 1 s and 1500 ms becomes 2 s;
        // the date column uses this rounded value so both time columns agree.
        long t=(time+500)/1000; // time in s
        String ret = Datum.formatDateTime(new Date(t*1000))+";"+t+";"+cpuLoad+";"+memoryTotalMB+";"+memoryFreeMB+";"+memoryUsedMB+";"+memorySwapTotalMB+";"+ memorySwapFreeMB+";"+memorySwapUsedMB+";"+memoryBufferMB+";"+memoryAvailableMB+";"+memoryJavaUsedMB+";"+memoryJavaMaxMB+";"+totalDiskSpaceMB+";"+freeDiskSpaceMB+";"+useableDiskSpaceMB;
        for(DockerContainerStatusDto c:dockerContainers){
            ret+=";"+c;
        }
        return ret;
    }

    /**
     * Liest einen Systemstatus aus dem mit toString erzeugten Format.
     *
     * @param s Zeile im Format von toString
     * @return Systemstatus oder null bei einem Fehler
     */
    public static SystemStatusDto parse(String s){
        SystemStatusDto dto = new SystemStatusDto();
        try {
            // Group 1 is the formatted date and is never read; group 17 captures everything after
            // the sixteenth column, including its leading semicolon.
            Pattern p = Pattern.compile("^([^;]+);([^;]*);([^;]*);([^;]*);([^;]*);([^;]*);([^;]+);([^;]+);([^;]+);([^;]+);([^;]+);([^;]+);([^;]+);([^;]+);([^;]+);([^;]+)(.*)$");
            Matcher m;
            // A line that does not match still returns a default-filled object, not null.
            if((m=p.matcher(s)).find()){
                // Seconds are scaled back to milliseconds, so sub-second precision from the
                // original time is not restored.
                dto.time               = Long.parseLong(m.group(2).trim())*1000; // time in ms
                dto.cpuLoad            = Double.parseDouble(m.group(3).trim());
                dto.memoryTotalMB      = Integer.parseInt(m.group(4).trim());
                dto.memoryFreeMB       = Integer.parseInt(m.group(5).trim());
                dto.memoryUsedMB       = Integer.parseInt(m.group(6).trim());
                dto.memorySwapTotalMB  = Integer.parseInt(m.group(7).trim());
                dto.memorySwapFreeMB   = Integer.parseInt(m.group(8).trim());
                dto.memorySwapUsedMB   = Integer.parseInt(m.group(9).trim());
                dto.memoryBufferMB     = Integer.parseInt(m.group(10).trim());
                dto.memoryAvailableMB  = Integer.parseInt(m.group(11).trim());
                dto.memoryJavaUsedMB   = Integer.parseInt(m.group(12).trim());
                dto.memoryJavaMaxMB    = Integer.parseInt(m.group(13).trim());
                dto.totalDiskSpaceMB   = Integer.parseInt(m.group(14).trim());
                dto.freeDiskSpaceMB    = Integer.parseInt(m.group(15).trim());
                dto.useableDiskSpaceMB = Integer.parseInt(m.group(16).trim());
                s = m.group(17).trim();
                // Each container entry is found as "docker(" up to the first closing parenthesis,
                // not by splitting on semicolons.
                m=Pattern.compile("docker\\([^\\)]+\\)").matcher(s);
                while(m.find()){
                    DockerContainerStatusDto dcs = DockerContainerStatusDto.parse(m.group(0));
                    // Entries that the container parser rejects with null are skipped.
                    if (dcs!=null) dto.getDockerContainers().add(dcs);
                }
            }
            return dto;
        } catch (Exception e){
            // Any number-format or other exception while reading fields makes the whole result
            // null.
            return null;
        }
    }
}
