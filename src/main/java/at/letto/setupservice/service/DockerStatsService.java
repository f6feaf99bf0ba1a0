/*
 * Gathers CPU, memory, network, block-I/O and PID figures for Docker containers by running the
 * docker command-line tool and parsing what it prints. The constructor starts a thread whose
 * endless loop calls runDockerStats every three seconds. Each pass reads the text table printed by
 * docker stats into the shared concurrent map keyed by container name. The CPU totals and lookup
 * methods read that map from other threads. The two static methods run separate one-shot commands
 * in JSON format and return new lists without touching the map.
 */
package at.letto.setupservice.service;

import at.letto.setupservice.dto.DockerStatsDto;
import at.letto.setupservice.model.docker.DockerContainerDto;
import at.letto.setupservice.model.docker.DockerPortDto;
import at.letto.tools.JSON;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class DockerStatsService implements Runnable {
    static final Logger LOGGER = LoggerFactory.getLogger(DockerStatsService.class);
    private AnalyzeService analyzeService;

    /**
     * Live table keyed by container name. It is written only in runDockerStats, which runs on the
     * background thread, and it is read by the query methods. Being concurrent lets readers
     * iterate while entries are added or removed.
     */
    private ConcurrentHashMap<String,DockerStatsDto> dockerStats = new ConcurrentHashMap<>();
    /**
     * Wall-clock milliseconds at which the latest header line of docker stats was read, that is,
     * the start of the newest table. It stays 0 until the first header arrives.
     */
    public long lastStatsTimeMillis = 0;

    /**
     * Starting the thread here means sampling begins as soon as Spring creates the bean. The field
     * initializers have already run at this point, so the map exists before the thread can use it.
     */
    public DockerStatsService(AnalyzeService analyzeService) {
        this.analyzeService=analyzeService;
        thread = new Thread(this);
        thread.start();
    }

    /**
     * dockerStats
     * Ressourcenverbrauch aller vorhandenen Container
     *
     * @return Liste der Container-Statistiken
     */
    public static List<DockerStatsDto> dockerStats() {
        List<DockerStatsDto> containers = new ArrayList<>();

        try {
            // Definition des Docker-Stats-Befehls mit Formatierung als JSON
            ProcessBuilder pb = new ProcessBuilder("docker", "stats","--no-stream", "--all", "--no-trunc", "--format", "json");

            // Leite Fehler-Stream in Standard-Ausgabe
            pb.redirectErrorStream(true);

            // Prozess starten
            Process process = pb.start();

            // Erhalte die JSON-Ausgabe
            InputStream inputStream = process.getInputStream();
            // readAllBytes blocks until the process closes its output, so the whole single
            // snapshot (--no-stream) is read before parsing starts. The exit code is never
            // checked.
            String json = new String(inputStream.readAllBytes());

            // With --format json docker prints one JSON object per container on its own line. An
            // exception while handling a line drops only that container and leaves the rest of the
            // list intact.
            for (String line : json.split("\n")) {
                try {
                    HashMap<String,String> c = JSON.jsonToObj(line,HashMap.class);
                    String id = c.get("ID");
                    String container = c.get("Container");
                    String blockIO = c.get("BlockIO");
                    String cpuPerc = c.get("CPUPerc");
                    String memPerc = c.get("MemPerc");
                    String memUsage = c.get("MemUsage");
                    String name = c.get("Name");
                    String netIO = c.get("NetIO");
                    String pids = c.get("PIDs");
                    DockerStatsDto dockerStatsDto = new DockerStatsDto(id,name);
                    dockerStatsDto.setPids(pids);

                    try {
                        // CPUPerc looks like "12.34%": the last character is cut off before
                        // parsing, giving 12.34. A value that does not parse leaves the CPU field
                        // unset, and each field below is guarded separately, so one bad value does
                        // not lose the others.
                        dockerStatsDto.setCpu(Double.parseDouble(cpuPerc.trim().substring(0, cpuPerc.trim().length() - 1)));
                    } catch (Exception ignore) {}
                    try {
                        // MemUsage has the form "used / limit", for example "150MiB / 2GiB".
                        // Splitting on a slash with optional spaces gives "150MiB" and "2GiB". A
                        // value without a slash throws on index 1 after the usage has already been
                        // set.
                        dockerStatsDto.setMemoryUsage(memUsage.split("\\s*\\/\\s*")[0].trim());
                        dockerStatsDto.setMemoryLimit(memUsage.split("\\s*\\/\\s*")[1].trim());
                    } catch (Exception ignore) {}
                    try {
                        dockerStatsDto.setMemory(Double.parseDouble(memPerc.trim().substring(0, memPerc.trim().length() - 1)));
                    } catch (Exception ignore) {}
                    try {
                        // NetIO and BlockIO follow the same "in / out" pattern, for example "1.2kB
                        // / 3.4kB" gives input "1.2kB" and output "3.4kB".
                        dockerStatsDto.setNetInput(netIO.split("\\s*\\/\\s*")[0].trim());
                        dockerStatsDto.setNetOutput(netIO.split("\\s*\\/\\s*")[1].trim());
                    } catch (Exception ignore) {}
                    try {
                        dockerStatsDto.setBlockInput(blockIO.split("\\s*\\/\\s*")[0].trim());
                        dockerStatsDto.setBlockOutput(blockIO.split("\\s*\\/\\s*")[1].trim());
                    } catch (Exception ignore) {}
                    containers.add(dockerStatsDto);
                } catch (Exception ignore){ }

            }

        } catch (Exception ignore) { }

        // If docker cannot be started, the outer catch swallows the failure and the list comes
        // back empty.
        return containers;
    }

    /**
     * dockerPS
     * Übersicht über alle vorhandenen Container
     *
     * @return Liste der Container
     */
    public static List<DockerContainerDto> dockerPS() {
        List<DockerContainerDto> containers = new ArrayList<>();

        try {
            // Definition des Docker-Container-Befehls mit Formatierung als JSON
            ProcessBuilder pb = new ProcessBuilder("docker", "ps", "--all", "--no-trunc", "--format", "json");

            // Leite Fehler-Stream in Standard-Ausgabe
            pb.redirectErrorStream(true);

            // Prozess starten
            Process process = pb.start();

            // Erhalte die JSON-Ausgabe
            InputStream inputStream = process.getInputStream();
            String json = new String(inputStream.readAllBytes());

            for (String line : json.split("\n")) {
                try {
                    // Each line is one container. Its Ports field is a single comma-separated
                    // string of mappings, which is parsed below.
                    HashMap<String,String> c = JSON.jsonToObj(line,HashMap.class);
                    String command = c.get("Command");
                    String createdAt = c.get("CreatedAt");
                    String id = c.get("ID");
                    String image = c.get("Image");
                    String labels = c.get("Labels");
                    String names = c.get("Names");
                    String networks = c.get("Networks");
                    String ports = c.get("Ports");
                    String runningfor = c.get("RunningFor");
                    String size = c.get("Size");
                    String state = c.get("State");
                    String status = c.get("Status");
                    List<DockerPortDto> dockerPorts = new ArrayList<>();
                    // An empty Ports value splits into one empty string that matches neither
                    // pattern, so the container gets an empty port list.
                    for (String port : ports.split(",\\s*")) {
                        try {
                            Matcher m;
                            Pattern p = Pattern.compile("^(.+):(\\d+)\\-\\>(\\d+)\\/(.+)$");
                            DockerPortDto portDto = null;
                            if ((m = p.matcher(port)).find()) {
                                portDto = new DockerPortDto(m.group(1),
                                        Integer.parseInt(m.group(2)),
                                        Integer.parseInt(m.group(3)),
                                        m.group(4));
                            } else {
                                // An exposed but unpublished port such as "80/tcp" has no host
                                // side, so ip is empty and the host port is 0. Strings matching
                                // neither form, such as port ranges like "8000-8001/tcp", are left
                                // out.
                                p = Pattern.compile("^(\\d+)\\/(.+)$");
                                if ((m = p.matcher(port)).find()) {
                                    portDto = new DockerPortDto("",
                                            0,
                                            Integer.parseInt(m.group(1)),
                                            m.group(2));
                                }
                            }
                            if (portDto != null) {
                                boolean found = false;
                                for (DockerPortDto dp : dockerPorts) {
                                    if (dp.getHostport() == portDto.getHostport()
                                            && dp.getContainerport() == portDto.getContainerport()) {
                                        found = true;
                                        dp.setIp(dp.getIp() + ((dp.getIp().length() > 0) ? "," : "") + portDto.getIp());
                                    }
                                }
                                if (!found) dockerPorts.add(portDto);
                            }
                        } catch (Exception ignore) { }
                    }
                    DockerContainerDto containerDto = new DockerContainerDto(id, image, command, createdAt, status, dockerPorts, names);
                    containers.add(containerDto);

                } catch (Exception ignore){ }

            }

        } catch (Exception ignore) { }

        return containers;
    }

    /**
     * runDockerStats
     * Liest die aktuellen Statistiken aller Container in die interne Tabelle ein
     */
    private void runDockerStats() {
        try {
            Process process = null;
            // Starte den Docker CLI-Befehl
            ProcessBuilder pb = new ProcessBuilder("docker", "stats", "--all", "--no-trunc", "--no-stream");
            // Leite Fehler-Stream in Standard-Ausgabe
            pb.redirectErrorStream(true);
            // Starte den Docker CLI-Befehl
            process = pb.start();

            // Lese die Ausgabe des Docker CLI-Befehls zeilenweise
            InputStream inputStream = process.getInputStream();
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            BufferedReader reader = new BufferedReader(inputStreamReader);
            String line;
            int[] pos = null;

            // Parse die Ausgabe in strukturierte Daten
            while ((line = reader.readLine()) != null) {

                // Thread.interrupted also clears the flag. Killing the process closes its output,
                // so the loop ends once the already buffered lines are consumed.
                if (Thread.interrupted()) {
                    process.destroyForcibly();
                }
                line = line.trim();
                // Text ahead of the header is cut away so that column offsets are measured from
                // the header's own start. This matches the data lines, which were trimmed above.
                if (line.contains("CONTAINER ID") && line.contains("NAME")) {
                    int p = line.indexOf("CONTAINER");
                    line = line.substring(p).trim();
                }

                if (line.startsWith("CONTAINER ID")) {
                    try {
                        // Each header starts a new sampling round. Entries still marked not-ok
                        // were missing from the previous round and are dropped, then every
                        // remaining entry is marked not-ok until a data row confirms it. A
                        // container that stops appearing therefore stays in the map, marked
                        // not-ok, for one more round before it is removed.
                        for (DockerStatsDto dockerStatsDto : dockerStats.values()) {
                            try {
                                if (!dockerStatsDto.isOk()) {
                                    dockerStats.remove(dockerStatsDto.getName());
                                }
                            } catch (Exception ignore) { }
                        }
                        for (DockerStatsDto dockerStatsDto : dockerStats.values()) {
                            dockerStatsDto.setOk(false);
                        }
                        // Column start offsets are taken from the header text. Each field is the
                        // slice from its own start to the next column's start, and PIDS runs to
                        // the end of the line. For example, the ID is characters 0 up to the index
                        // of NAME.
                        pos = new int[8];
                        pos[0]=0;
                        pos[1] = line.indexOf("NAME");
                        pos[2] = line.indexOf("CPU %");
                        pos[3] = line.indexOf("MEM USAGE");
                        pos[4] = line.indexOf("MEM %");
                        pos[5] = line.indexOf("NET I/O");
                        pos[6] = line.indexOf("BLOCK I/O");
                        pos[7] = line.indexOf("PIDS");
                        lastStatsTimeMillis = System.currentTimeMillis();
                        continue;
                    } catch (Exception ignore) {
                        continue;
                    }
                }
                // Data rows before any header are ignored. A row shorter than a column offset
                // throws in substring and is skipped entirely.
                if (pos != null) try {
                    // Container-Informationen extrahieren
                    String id    = line.substring(pos[0],pos[1]).trim();
                    String name  = line.substring(pos[1],pos[2]).trim();
                    String cpu   = line.substring(pos[2],pos[3]).trim();
                    String mem   = line.substring(pos[3],pos[4]).trim();
                    String memP  = line.substring(pos[4],pos[5]).trim();
                    String net   = line.substring(pos[5],pos[6]).trim();
                    String block = line.substring(pos[6],pos[7]).trim();
                    String pids  = line.substring(pos[7]).trim();
                    DockerStatsDto dockerStatsDto = null;
                    // For a known name the DTO is reused and only its id is refreshed. The same
                    // object therefore stays in the map across rounds, and references already
                    // returned by getContainers keep showing new values. A new name gets a fresh
                    // entry.
                    if (dockerStats.containsKey(name)) {
                        dockerStatsDto = dockerStats.get(name);
                        dockerStatsDto.setId(id);
                    } else {
                        dockerStatsDto=new DockerStatsDto(id,name);
                        dockerStats.put(name,dockerStatsDto);
                    }
                    // Marks the entry as seen in this round, so the next header does not remove
                    // it.
                    dockerStatsDto.setOk(true);
                    dockerStatsDto.setPids(pids);

                    try {
                        // Same "12.34%" trimming as in dockerStats. Each field below is set
                        // independently of the others.
                        dockerStatsDto.setCpu(Double.parseDouble(cpu.trim().substring(0, cpu.trim().length() - 1)));
                    } catch (Exception ignore) {}
                    try {
                        dockerStatsDto.setMemoryUsage(mem.split("\\s*\\/\\s*")[0].trim());
                        dockerStatsDto.setMemoryLimit(mem.split("\\s*\\/\\s*")[1].trim());
                    } catch (Exception ignore) {}
                    try {
                        dockerStatsDto.setMemory(Double.parseDouble(memP.trim().substring(0, memP.trim().length() - 1)));
                    } catch (Exception ignore) {}
                    try {
                        dockerStatsDto.setNetInput(net.split("\\s*\\/\\s*")[0].trim());
                        dockerStatsDto.setNetOutput(net.split("\\s*\\/\\s*")[1].trim());
                    } catch (Exception ignore) {}
                    try {
                        dockerStatsDto.setBlockInput(block.split("\\s*\\/\\s*")[0].trim());
                        dockerStatsDto.setBlockOutput(block.split("\\s*\\/\\s*")[1].trim());
                    } catch (Exception ignore) {}

                } catch (Exception ignore) { }

            }
            // The output was read to end-of-file before waiting, so waitFor cannot block on a full
            // output pipe. The exit code is not used.
            int exitCode = 0;
            // Warte, bis der Prozess beendet ist, und hole den Exit-Code
            try {
                exitCode = process.waitFor();
            } catch (InterruptedException ignore) {
            }
            reader.close();
            inputStreamReader.close();
            inputStream.close();
            // Force-kills the process in case it is still alive; on a process that has already
            // finished this has no effect.
            process.destroyForcibly();
        } catch (Exception ignore) { }
    }

    /**
     * Sampling thread started in the constructor; this class never stops it.
     */
    public Thread thread;
    @Override
    public void run()  {
        // An interrupt during the sleep is swallowed and sampling continues. One cycle therefore
        // lasts one docker stats call plus 3 seconds.
        while (true) {
            runDockerStats();
            try {
                Thread.sleep(3000);
            } catch (InterruptedException ignore) { }
        }
    }

    public double cpuUsage() {
        // Host CPU usage from AnalyzeService is multiplied by the number of CPUs, for example 25 ×
        // 4 = 100. A product not above -1, such as a negative usage value, falls back to the
        // summed container CPU from the map.
        double cpu = analyzeService.getCpuUsage() * analyzeService.getCPUanzahl();
        if (cpu > -1) return cpu;
        return cpuDockerUsage();
    }

    public double cpuUsagePercent() {
        // Divides the total back by the CPU count, for example 100 / 4 = 25.
        return cpuUsage() / analyzeService.getCPUanzahl();
    }

    public double cpuDockerUsage() {
        double sum = 0;
        int ct = 0;
        // Sums the per-container CPU percentages of the latest round. docker stats can report more
        // than 100 for one container on several cores, so containers at 50 and 120 give 170.
        for (DockerStatsDto dockerStatsDto : dockerStats.values()) {
            try {
                sum += dockerStatsDto.getCpu();
            } catch (Exception ignore) { }
        }
        return sum;
    }

    public double cpuDockerUsagePercent() {
        // Relates the summed container CPU to the host: 170 over 4 CPUs gives 42.5.
        return cpuDockerUsage() / analyzeService.getCPUanzahl();
    }

    public double cpuUsageAvg() {
        double sum = 0;
        int ct = 0;
        // Same summation, but over each DTO's getCpuAvg value.
        for (DockerStatsDto dockerStatsDto : dockerStats.values()) {
            try {
                sum += dockerStatsDto.getCpuAvg();
            } catch (Exception ignore) { }
        }
        return sum;
    }

    public double cpuUsageAvgPercent() {
        return cpuUsageAvg() / analyzeService.getCPUanzahl();
    }

    public DockerStatsDto getContainerByName(String name) {
        // Names are stored trimmed from the table, so the argument is trimmed too before the
        // exact-match lookup. Unknown names give null.
        name = name.trim();
        if (dockerStats.containsKey(name)) return dockerStats.get(name);
        return null;
    }

    public DockerStatsDto getContainerById(String id) {
        // Linear scan comparing the full, untruncated id produced by --no-trunc. An exception
        // during the scan also yields null.
        id = id.trim();
        try {
            for (DockerStatsDto dockerStatsDto : dockerStats.values()) {
                if (dockerStatsDto.getId().equals(id)) return dockerStatsDto;
            }
            return null;
        } catch (Exception e) {
        }
        return null;
    }

    public List<DockerStatsDto> getContainers() {
        // Copies the map's values into a new list. The list holds the same DTO objects that the
        // background thread keeps updating, not snapshots of their values.
        List<DockerStatsDto> ret = new ArrayList<>();
        try {
            for (DockerStatsDto dockerStatsDto : dockerStats.values()) {
                ret.add(dockerStatsDto);
            }
        } catch (Exception e) {
        }
        return ret;
    }

}
