/*
 * Probes a Docker host from inside the setup service by running docker and shell commands as child
 * processes, and renders the findings as HTML fragments. A background thread first fills hostInfo
 * and dockerCompatibility. It then runs one throwaway container per MySQL, MongoDB and Redis image
 * and stores each DbCheckResult in a map keyed by the exact image name. Every command goes through
 * run, which starts the process, drains both pipes and enforces a timeout. The html methods only
 * read that shared state, so they can be called at any time and show RUNNING or NOT CHECKED until
 * the matching result exists.
 */
package at.letto.setupservice.service;

import at.letto.setupservice.model.docker.CommandResult;
import at.letto.setupservice.model.docker.DbCheckResult;
import at.letto.setupservice.model.docker.DockerCompatibilityResult;
import at.letto.setupservice.model.docker.HostInfo;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * As a Spring singleton, the volatile fields, the map and the two flags are shared by the
 * background thread and every caller of the html methods.
 */
@Service
public class DockerDiagnosticService {

    static final Logger logger = LoggerFactory.getLogger(DockerDiagnosticService.class);

    @Autowired
    DockerService dockerService;

    /**
     * Image tags double as cache keys: htmlInfo looks results up with these same constants, so
     * changing a tag here changes both what is tested and what is displayed.
     */
    private final String MYSQL80="mysql:8.4.0-oraclelinux8";
    private final String MYSQL84="mysql:8.4.8";
    private final String MYSQL9="mysql:9";
    private final String MONGO8 ="mongo:8";

    private final String MONGO44 ="mongo:4.4.29";

    private final String REDIS8 ="redis:8-alpine";
    private final String REDIS74="redis:7.4-alpine";

    // Mögliche Images
    private final String[] mySQLContainers = { MYSQL80, MYSQL84, MYSQL9 };

    /**
     * Array order is the order in which runDiagnostic and checkAll test the images, and each entry
     * becomes one cache entry.
     */
    private final String[] mongoContainers = { MONGO8, MONGO44 };

    private final String[] redisContainers = { REDIS8, REDIS74 };

    /**
     * Finales Host/Docker-Info Objekt.
     * Wenn null -> RUNNING in HTML-Hilfsmethoden.
     */
    public volatile HostInfo hostInfo=null;

    /**
     * Ergebnis der Docker-Client/Server-Kompatibilitätsprüfung.
     * Wenn null -> RUNNING in HTML-Dockeranzeige.
     */
    public volatile DockerCompatibilityResult dockerCompatibility;

    /**
     * Container-Status.
     * Key EXAKT der Image-Name.
     * Beispiel: mysql:8.4.0-oraclelinux8
     */
    private final ConcurrentHashMap<String, DbCheckResult> cache = new ConcurrentHashMap<>();

    /**
     * True only while runDiagnostic is inside its body; htmlInfo uses it to tell a pending image
     * (RUNNING) from one that no run has reached (NOT CHECKED).
     */
    private final AtomicBoolean diagnosticRunning = new AtomicBoolean(false);

    /**
     * Set once and never reset, so startDiagnosticInBackground launches at most one thread per
     * service instance; runDiagnostic itself stays callable for later runs.
     */
    private final AtomicBoolean diagnosticStarted = new AtomicBoolean(false);

    /**
     * Diagnose einmalig im Hintergrund starten.
     */
    public void startDiagnosticInBackground() {
        // Only the caller that flips false to true creates the thread; every later or concurrent
        // call returns at once.
        if (!diagnosticStarted.compareAndSet(false, true)) return;

        Thread t = new Thread(this::runDiagnostic, "docker diagnostic");
        // Daemon thread, so a probe still waiting on docker does not keep the JVM alive at
        // shutdown.
        t.setDaemon(true);
        t.start();
    }

    /**
     * Hintergrundlauf.
     * Trägt HostInfo und Docker-Kompatibilität als Erstes ein.
     * Danach werden alle MySQL/Mongo/Redis-Tests einzeln ergänzt.
     */
    public void runDiagnostic() {
        // Prevents overlapping runs, for example a direct call while the background thread is
        // still working; the second caller only logs and returns.
        if (!diagnosticRunning.compareAndSet(false, true)) {
            logger.info("Docker diagnostic already running");
            return;
        }

        logger.info("Starting docker diagnostic");

        // hostInfo and dockerCompatibility are written before the cache is refilled, so the host
        // tables can show data while per-image cells still read RUNNING; on a rerun the old values
        // stay visible until replaced.
        hostInfo=hostInfo();

        dockerCompatibility=checkDockerCompatibility();

        // After clearing, every image cell falls back to RUNNING during the new run, because
        // diagnosticRunning is already true here.
        cache.clear();

        try {
            for (String container : mySQLContainers) cacheResult(checkMysql(container));

            for (String container : mongoContainers) cacheResult(checkMongo(container));

            for (String container : redisContainers) cacheResult(checkRedis(container));

            logger.info("docker diagnostic finished");
        } finally {
            // Reset in finally so an exception in the image loops neither leaves htmlInfo
            // reporting RUNNING nor makes later compareAndSet calls fail.
            diagnosticRunning.set(false);
        }
    }

    private void cacheResult(DbCheckResult result) {
        cache.put(result.image(), result);
    }

    /**
     * Detaillierte Host-Prüfung.
     */
    public HostInfo hostInfo() {
        // Each of the three commands gets ten seconds; runText returns error or timeout text in
        // place of output, so these strings may hold a message rather than data.
        String dockerVersion =
                runText(
                        Duration.ofSeconds(10),
                        "docker", "version",
                        "--format", "{{.Server.Version}}"
                );

        String dockerInfo =
                runText(
                        Duration.ofSeconds(10),
                        "docker", "info",
                        "--format",
                        "OSType={{.OSType}}\n" +
                                "Architecture={{.Architecture}}\n" +
                                "Kernel={{.KernelVersion}}\n" +
                                "OperatingSystem={{.OperatingSystem}}\n" +
                                "CgroupDriver={{.CgroupDriver}}\n" +
                                "DockerRootDir={{.DockerRootDir}}"
                );

        // The trailing || true keeps the shell exit code zero when egrep finds nothing; runText
        // ignores the exit code anyway and merges stderr into the text.
        String cpu =
                runText(
                        Duration.ofSeconds(10),
                        "sh", "-c",
                        "lscpu | egrep 'Model name|Architecture|CPU\\(s\\)|Thread|Core|Socket|Flags' || true"
                );

        // Flags are matched as whole words by requiring a leading space and a following space,
        // newline or comma. In a line such as 'Flags: fpu sse4_2 avx avx2 ...', ' avx ' matches,
        // while avx2 cannot satisfy the avx test because the character after ' avx' is '2'.
        boolean avx = cpu.contains(" avx ") || cpu.contains(" avx\n") || cpu.contains(" avx,");
        boolean avx2 = cpu.contains(" avx2 ") || cpu.contains(" avx2\n") || cpu.contains(" avx2,");

        // All three flags must appear with spaces on both sides. They are only part of the
        // x86-64-v2 feature set, so the value is an estimate.
        boolean x64v2Likely =
                cpu.contains(" sse4_2 ") &&
                        cpu.contains(" popcnt ") &&
                        cpu.contains(" cx16 ");

        return new HostInfo(
                dockerVersion.trim(),
                dockerInfo.trim(),
                cpu.trim(),
                avx,
                avx2,
                x64v2Likely
        );
    }

    /* =========================
       Prüfungen
       ========================= */

    public List<DbCheckResult> checkAll(){

        // Runs every image probe synchronously in the caller's thread and returns fresh results
        // without touching the cache or the running flag. With seven images at up to sixty seconds
        // each, it can block for several minutes.
        List<DbCheckResult> result=new ArrayList<>();

        for(String container: mySQLContainers)
            result.add(checkMysql(container));

        for(String container: mongoContainers)
            result.add(checkMongo(container));

        for(String container: redisContainers)
            result.add(checkRedis(container));

        return result;
    }

    public DbCheckResult checkMysql(String image) {
        // The entrypoint is replaced by mysqld, so the image's startup script is skipped and only
        // the server binary prints its version. --pull=always fetches the tag first, so the sixty
        // seconds also cover the download. --rm removes the container afterwards, and no volume is
        // mounted.
        return checkImage(
                "mysql",
                image,
                Duration.ofSeconds(60),
                "docker", "run", "--rm",
                "--pull=always",
                "--entrypoint", "mysqld",
                image,
                "--version"
        );
    }

    public DbCheckResult checkMysqlClient(String image) {
        // Same probe as checkMysql but runs the mysql client binary, and the result carries the
        // label mysql-client.
        return checkImage(
                "mysql-client",
                image,
                Duration.ofSeconds(60),
                "docker", "run", "--rm",
                "--pull=always",
                "--entrypoint", "mysql",
                image,
                "--version"
        );
    }

    public DbCheckResult checkMongo(String image) {
        // Here the image's entrypoint is kept and mongod --version is passed as the container
        // command after the image name; checkRedis does the same with redis-server.
        return checkImage(
                "mongo",
                image,
                Duration.ofSeconds(60),
                "docker", "run", "--rm",
                "--pull=always",
                image,
                "mongod",
                "--version"
        );
    }

    public DbCheckResult checkRedis(String image) {
        return checkImage(
                "redis",
                image,
                Duration.ofSeconds(60),
                "docker", "run", "--rm",
                "--pull=always",
                image,
                "redis-server",
                "--version"
        );
    }

    private DbCheckResult checkImage(
            String db,
            String image,
            Duration timeout,
            String... command
    ) {
        // Timing brackets the whole run, pull included; on a timeout durationMs is roughly the
        // timeout itself.
        long started = System.currentTimeMillis();

        CommandResult result = run(timeout, command);

        long durationMs = System.currentTimeMillis() - started;

        // stdout and stderr are joined only for hint matching; the result keeps them separate.
        String combined =
                (result.stdout() + "\n" + result.stderr()).trim();

        // Only exit code zero counts as runnable; -1 (timeout) and -2 (exception) from run are
        // failures like any non-zero docker exit.
        boolean ok = result.exitCode() == 0;

        String hint = createHint(db, combined, ok);

        return new DbCheckResult(
                db,
                image,
                ok,
                result.exitCode(),
                durationMs,
                result.stdout(),
                result.stderr(),
                hint
        );
    }

    /* =========================
       Hint Creation
       ========================= */

    private String createHint(String db, String output, boolean ok) {
        // Tests run in a fixed order and the first match wins, so output mentioning avx anywhere
        // yields the AVX hint even if it also says 'not found'. Matching uses the lowered copy, so
        // case does not matter; 'Exec Format Error' gives the architecture hint.
        String lower=output.toLowerCase();

        if (ok) return "Image ist grundsätzlich lauffähig. Es wurde kein produktives Volume verwendet.";
        if (lower.contains("avx")) return "CPU/VM liefert kein AVX. MongoDB 5.0+ wird damit nicht laufen. In Proxmox CPU-Type=host prüfen.";
        if (lower.contains("x86-64-v2")) return "CPU/VM erfüllt x86-64-v2 nicht. Aktuelle MySQL-Images können damit scheitern. MySQL 8.0.40 kann noch laufen, neuere Images ggf. nicht.";
        if (lower.contains("exec format error")) return "Image-Architektur passt nicht zur Host-Architektur.";
        if (lower.contains("pull access denied") || lower.contains("not found")) return "Docker-Image oder Tag existiert nicht oder ist nicht öffentlich verfügbar.";

        return "Container konnte nicht erfolgreich starten. Details siehe stdout/stderr.";
    }

    /* =========================
       Prozess Ausführung
       ========================= */

    private String runText(Duration timeout, String... command) {
        // The exit code is dropped; stdout and stderr are joined with a newline and trimmed, so an
        // empty stderr leaves no trailing line.
        CommandResult result = run(timeout, command);

        return (result.stdout() + "\n" + result.stderr()).trim();
    }

    private CommandResult run(Duration timeout, String... command) {
        try {
            ProcessBuilder pb = new ProcessBuilder(command);

            // Pipes stay separate so CommandResult can report stdout and stderr independently.
            pb.redirectErrorStream(false);

            Process process = pb.start();
            // Both pipes are drained while waiting, each in a thread of its own, so a long output does not block the command.
            Executor ownThread = r -> new Thread(r).start();
            // A read failure yields an empty string rather than failing the whole command result.
            CompletableFuture<String> out = CompletableFuture.supplyAsync(() -> { try { return read(process.getInputStream()); } catch (Exception e) { return ""; } }, ownThread);
            CompletableFuture<String> err = CompletableFuture.supplyAsync(() -> { try { return read(process.getErrorStream()); } catch (Exception e) { return ""; } }, ownThread);

            // Waits at most the timeout; on false the process is still running and the reader
            // threads are still attached to it.
            boolean finished =
                    process.waitFor(timeout.toMillis(), TimeUnit.MILLISECONDS);

            if (!finished) {
                // On timeout the child is killed and any output captured so far is discarded; exit
                // code -1 marks this case.
                process.destroyForcibly();

                return new CommandResult(
                        -1,
                        "",
                        "Timeout nach " + timeout.toSeconds() + " Sekunden"
                );
            }

            // get blocks until each reader reaches end of stream; the process has exited by now,
            // so this normally returns quickly.
            String stdout = out.get();
            String stderr = err.get();

            return new CommandResult(
                    process.exitValue(),
                    stdout,
                    stderr
            );

        } catch (Exception e) {
            // Any exception, such as docker missing from PATH when start runs or an interrupt
            // during waitFor, becomes exit code -2 with the exception class and message as stderr.
            return new CommandResult(
                    -2,
                    "",
                    e.getClass().getSimpleName() + ": " + e.getMessage()
            );
        }
    }

    /**
     * Lines are decoded with the platform default charset, rejoined with '\n' and trimmed, so CRLF
     * endings are normalised and blank lines at the ends vanish.
     */
    private String read(InputStream inputStream) throws Exception {
        StringBuilder sb = new StringBuilder();

        try (
                BufferedReader br =
                        new BufferedReader(new InputStreamReader(inputStream))
        ) {
            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line).append('\n');
            }
        }

        return sb.toString().trim();
    }

    /* =========================
    HTML Finalinterface
    ========================= */

    private final String HTML_OK="<span style='color:green;font-weight:bold'>OK</span>";
    /**
     * Fixed HTML snippets returned as they are by the html methods; htmlDockerInfo rewrites the
     * FAIL label to NOT OK.
     */
    private final String HTML_FAIL="<span style='color:red;font-weight:bold'>FAIL</span>";
    private final String HTML_RUNNING="<span style='color:blue;font-weight:bold'>RUNNING</span>";
    private final String HTML_NOT_CHECKED="<span style='color:orange;font-weight:bold'>NOT CKECKED</span>";

    /**
     * Zentrale HTML-Abfrage pro exakt getestetem Image-Namen.
     */
    public String htmlInfo(String container) {
        // The argument must equal the tested image string exactly, e.g. mysql:8.4.8; any other
        // spelling finds nothing and shows RUNNING or NOT CHECKED. A failure appends the plain
        // hint text after the FAIL label.
        DbCheckResult r=cache.get(container);

        if (r==null)
            return diagnosticRunning.get()
                    ? HTML_RUNNING
                    : HTML_NOT_CHECKED;

        return r.runnable()
                ? HTML_OK
                : HTML_FAIL + " " + r.hint();
    }

    /**
     * These wrappers bind htmlInfo to the image constants, so each one stays in step with the key
     * used when caching.
     */
    public String htmlInfoMysql80() {
        return htmlInfo(MYSQL80);
    }

    public String htmlInfoMysql84() {
        return htmlInfo(MYSQL84);
    }

    public String htmlInfoMysql9() {
        return htmlInfo(MYSQL9);
    }

    public String htmlInfoMongo44() {
        return htmlInfo(MONGO44);
    }

    public String htmlInfoMongo8() {
        return htmlInfo(MONGO8);
    }

    public String htmlInfoRedis8() {
        return htmlInfo(REDIS8);
    }

    public String htmlInfoRedis74() {
        return htmlInfo(REDIS74);
    }

    /**
     * Dokumentiert alle gefundenen CPU/Docker-Informationen.
     * Solange hostInfo null ist, ist die Prüfung noch nicht beendet.
     */
    public String htmlHostInfo() {
        // Newlines in the lscpu and docker info text become <br> so each line stays separate
        // inside its cell; the docker version and the CPU flag booleans are not shown here.
        if (hostInfo==null) return HTML_RUNNING;

        StringBuilder sb=new StringBuilder();

        sb.append("<table>");

        sb.append("<tr><td>CPU</td><td>")
          .append(hostInfo.cpuInfo().replace("\n","<br>"))
          .append("</td></tr>");

        sb.append("<tr><td>Docker-Info</td><td>")
          .append(hostInfo.dockerInfo().replace("\n","<br>"))
          .append("</td></tr>");

        // Adds the compatibility rows only once that check has finished; until then the table
        // holds just the two host rows.
        htmlDockerInfo(sb);

        sb.append("</table>");

        return sb.toString();
    }

    private void htmlDockerInfo(StringBuilder sb) {
        if (dockerCompatibility==null)
            return;

        // Copying the volatile field to a local means all rows below come from one result, even if
        // a rerun replaces it meanwhile.
        DockerCompatibilityResult d=dockerCompatibility;

        sb.append("<tr><td>Docker Update:</td><td>");

        if (d.ok())
            sb.append(HTML_OK);
        else
            sb.append(HTML_FAIL.replace("FAIL","NOT OK"));

        sb.append("</td></tr>");

        sb.append("<tr><td>Client-Version (Config-Service)</td><td>")
          .append(d.clientVersion())
          .append("</td></tr>");

        sb.append("<tr><td>Client-API (Config-Service)</td><td>")
          .append(d.clientApiVersion())
          .append("</td></tr>");

        sb.append("<tr><td>Server-Version (Host)</td><td>")
          .append(d.serverVersion())
          .append("</td></tr>");

        sb.append("<tr><td>Server-API (Host)</td><td>")
          .append(d.serverApiVersion())
          .append("</td></tr>");

        sb.append("<tr><td>Server-Min-API (Host)</td><td>")
          .append(d.serverMinApiVersion())
          .append("</td></tr>");

        sb.append("<tr><td>Recommended Docker API</td><td>")
          .append(d.recommendedDockerApiVersion())
          .append("</td></tr>");

        // The warning row appears only when the text is non-blank; a fully compatible setup has an
        // empty warning.
        if (d.warning().trim().length()>0) {
            sb.append("<tr><td>Warning</td><td>")
              .append(d.warning().replace("\n","<br>"))
              .append("</td></tr>");
        }
    }

    public String htmlDockerInfo() {
        // Unlike the host table, this returns RUNNING instead of an empty table while the check is
        // pending.
        if (dockerCompatibility==null)
            return HTML_RUNNING;

        StringBuilder sb=new StringBuilder();

        sb.append("<table>");
        htmlDockerInfo(sb);
        sb.append("</table>");

        return sb.toString();
    }

    /* =========================
       Checks
       ========================= */

    /**
     * Prüft:
     * - docker erreichbar?
     * - Client ↔ Server API kompatibel?
     * - docker ps und docker images funktionieren?
     */
    public DockerCompatibilityResult checkDockerCompatibility() {
        // One key=value line per field lets extract parse the output; if the command fails, the
        // text holds error output instead, the lines are missing and the extracted fields stay
        // blank.
        String versionRaw=runText(
                Duration.ofSeconds(10),
                "docker", "version",
                "--format",
                "ClientVersion={{.Client.Version}}\n" +
                        "ClientApiVersion={{.Client.APIVersion}}\n" +
                        "ServerVersion={{.Server.Version}}\n" +
                        "ServerApiVersion={{.Server.APIVersion}}\n" +
                        "ServerMinApiVersion={{.Server.MinAPIVersion}}"
        );

        String infoRaw=runText(
                Duration.ofSeconds(10),
                "docker", "info"
        );

        // ps and images are run for their exit codes; their output is only kept raw in the result.
        CommandResult ps=run(
                Duration.ofSeconds(10),
                "docker", "ps"
        );

        CommandResult images=run(
                Duration.ofSeconds(10),
                "docker", "images"
        );

        String clientVersion=extract(versionRaw,"ClientVersion=");
        String clientApi=extract(versionRaw,"ClientApiVersion=");
        String serverVersion=extract(versionRaw,"ServerVersion=");
        String serverApi=extract(versionRaw,"ServerApiVersion=");
        String serverMinApi=extract(versionRaw,"ServerMinApiVersion=");

        // Basic access requires both version strings and successful ps and images listings.
        boolean basicOk=
                !clientVersion.isBlank() &&
                        !serverVersion.isBlank() &&
                        ps.exitCode()==0 &&
                        images.exitCode()==0;

        String warning="";

        // Branches are exclusive and ordered, so a basic failure hides any API mismatch. Client
        // newer than server, e.g. 1.47 against 1.45, only warns and keeps ok true; client below
        // the server minimum, e.g. 1.23 against 1.24, clears ok.
        if (!basicOk) {
            warning="Docker-Zugriff funktioniert nicht zuverlässig. Aktualisieren sie das Docker-System am Host!";
        } else if (compareApi(clientApi,serverApi)>0) {
            warning="Docker-Client ist neuer als die Host-API. Normalerweise negotiatet Docker das, aber bei Problemen DOCKER_API_VERSION="+serverApi+" setzen.";
        } else if (compareApi(clientApi,serverMinApi)<0) {
            basicOk=false;
            warning="Docker-Client-API ist älter als die minimale API des Hosts. Config-Service-Image muss aktualisiert werden.";
        }

        // serverApi is passed a second time as the recommended API version.
        return new DockerCompatibilityResult(
                basicOk,
                clientVersion,
                clientApi,
                serverVersion,
                serverApi,
                serverMinApi,
                serverApi,
                warning,
                versionRaw,
                infoRaw,
                ps.stdout()+ ps.stderr(),
                images.stdout()+ images.stderr()
        );
    }

    /**
     * Returns the trimmed value of the first line starting with the prefix, or an empty string.
     * ClientVersion= does not match ClientApiVersion=, so the keys cannot collide;
     * 'ServerApiVersion=1.45' yields '1.45'.
     */
    private String extract(String text,String prefix) {
        return text.lines()
                .filter(l -> l.startsWith(prefix))
                .map(l -> l.substring(prefix.length()).trim())
                .findFirst()
                .orElse("");
    }

    /**
     * Compares major, then minor, numerically: 1.45 against 1.44 is positive, 1.9 against 1.10
     * negative. Blank or non-numeric input, or a missing minor part when majors match, throws and
     * yields 0, so neither API branch fires.
     */
    private int compareApi(String a,String b) {
        try {
            String[] pa=a.split("\\.");
            String[] pb=b.split("\\.");

            int ai=Integer.parseInt(pa[0]);
            int bi=Integer.parseInt(pb[0]);

            if (ai!=bi)
                return Integer.compare(ai,bi);

            return Integer.compare(
                    Integer.parseInt(pa[1]),
                    Integer.parseInt(pb[1])
            );

        } catch (Exception e) {
            return 0;
        }
    }

}
