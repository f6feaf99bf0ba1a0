// Stand-in for the maker's spring-boot base library: a background job that runs shell scripts
// (bash, or a .bat through cmd on Windows), collects their output as lines and as HTML, and can be stopped.
// It owns a worker thread instead of extending java.lang.Thread, so that subclasses may override stop().
package at.letto.basespringboot.cmd;

import at.letto.tools.threads.ThreadStatus;
import org.springframework.web.util.HtmlUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicLong;

public class CmdThread implements Runnable {

    public enum CmdMode { BATCH, BASH }

    private static final AtomicLong idCounter = new AtomicLong();

    private final String   workDir;
    private final String   charset;
    private final CmdMode  mode;
    private final String[] commands;
    private final String   id = "" + idCounter.incrementAndGet();

    private volatile ThreadStatus threadStatus = ThreadStatus.CREATED;
    private volatile Date    startdate = null;
    private volatile long    starttime = 0;
    private volatile long    stoptime  = 0;
    private volatile boolean stopped   = false;
    private volatile Thread  worker    = null;
    private volatile Process process   = null;
    private volatile Vector<String> preparedOut = null;
    private volatile String  lastError = null;

    private final StringBuffer html = new StringBuffer();
    private final Vector<Vector<String>> out = new Vector<>();

    /** page to go back to from the output page */
    protected String backlink = null;
    private   String template = "";

    public CmdThread(String workDir, String charset, CmdMode mode, String... commands) {
        this.workDir  = workDir;
        this.charset  = charset;
        this.mode     = mode == null ? CmdMode.BASH : mode;
        this.commands = commands == null ? new String[0] : commands;
    }

    /** starts the job in its own thread */
    public synchronized void start() {
        if (worker != null || stopped) return;
        if (getClass() == CmdThread.class) {
            preparedOut = new Vector<>();
            out.add(preparedOut);
        }
        startdate    = new Date();
        starttime    = startdate.getTime();
        threadStatus = ThreadStatus.RUNNING;
        worker = new Thread(this, "cmd-" + id);
        worker.setDaemon(true);
        worker.start();
    }

    @Override
    public void run() {
        boolean failed = false;
        try {
            if (!stopped) task();
        } catch (Throwable e) {
            failed = true;
            String m = e.getMessage() == null ? e.toString() : e.getMessage();
            if (!stopped && !m.equals(lastError)) htmlErr(m);
        } finally {
            process  = null;
            stoptime = System.currentTimeMillis();
            threadStatus = stopped ? ThreadStatus.STOPPED : (failed ? ThreadStatus.ERROR : ThreadStatus.FINISHED);
        }
    }

    /** the job itself: by default all commands as one script */
    public void task() {
        runCmd(commands);
    }

    /** stops the running script and the job, waits a moment for the job to end */
    public void stop() {
        stopped = true;
        Process p = process;
        if (p != null) kill(p);
        Thread w;
        synchronized (this) {
            w = worker;
            if (w == null) {
                if (threadStatus == ThreadStatus.CREATED) {
                    stoptime = System.currentTimeMillis();
                    threadStatus = ThreadStatus.STOPPED;
                }
                return;
            }
        }
        if (w != Thread.currentThread()) {
            w.interrupt();
            try {
                w.join(3000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** kills the script with all it started: on Linux its whole process group, so that no late child keeps the output open */
    private void kill(Process p) {
        if (mode != CmdMode.BATCH) {
            try {
                new ProcessBuilder("kill", "-9", "--", "-" + p.pid()).start().waitFor();
            } catch (Exception ignored) {
            }
        }
        p.descendants().forEach(ProcessHandle::destroyForcibly);
        p.destroyForcibly();
    }

    /** reports an error of the job */
    public void error(String msg) {
        htmlErr(msg);
    }

    /** runs the lines as one script in the working folder and waits for its end
     * @return true if the script ended with exit code 0 */
    public boolean runCmd(String... cmds) {
        Vector<String> lines = preparedOut;
        if (lines != null) preparedOut = null;
        else {
            lines = new Vector<>();
            out.add(lines);
        }
        if (stopped || cmds == null) return false;
        Charset cs;
        try {
            cs = Charset.forName(charset);
        } catch (Exception e) {
            cs = Charset.defaultCharset();
        }
        boolean bat = mode == CmdMode.BATCH;
        File script = null;
        try {
            script = File.createTempFile("cmd", bat ? ".bat" : ".sh");
            StringBuilder sb = new StringBuilder();
            if (bat) sb.append("@echo off\r\n");
            for (String c : cmds) if (c != null) sb.append(c).append(bat ? "\r\n" : "\n");
            Files.write(script.toPath(), sb.toString().getBytes(cs));
            ProcessBuilder pb = bat ? new ProcessBuilder("cmd", "/c", script.getAbsolutePath())
                                    : new ProcessBuilder("setsid", "bash", script.getAbsolutePath());
            if (workDir != null && workDir.length() > 0) pb.directory(new File(workDir));
            Process p = pb.start();
            process = p;
            if (stopped) kill(p);
            p.getOutputStream().close();
            final Charset fcs = cs;
            Thread errReader = new Thread(() -> {
                try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getErrorStream(), fcs))) {
                    String line;
                    while ((line = r.readLine()) != null) htmlErr(line);
                } catch (Exception ignored) {
                }
            }, "cmd-" + id + "-err");
            errReader.setDaemon(true);
            errReader.start();
            try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), cs))) {
                String line;
                while ((line = r.readLine()) != null) {
                    lines.add(line);
                    htmlOut(line);
                }
            }
            int rc = p.waitFor();
            errReader.join(2000);
            return rc == 0;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        } catch (Exception e) {
            if (!stopped) htmlErr(e.getMessage() == null ? e.toString() : e.getMessage());
            return false;
        } finally {
            process = null;
            if (script != null) script.delete();
        }
    }

    private static String esc(String s) {
        return s == null ? "" : HtmlUtils.htmlEscape(s).replace("\r", "").replace("\n", "<br>");
    }

    /** normal output line */
    public synchronized void htmlOut(String s) {
        html.append(esc(s)).append("<br>");
    }

    /** error line, shown in red */
    public synchronized void htmlErr(String s) {
        lastError = s;
        html.append("<span style=\"color:red;\">").append(esc(s)).append("</span><br>");
    }

    /** command or heading line */
    public synchronized void htmlCmd(String s) {
        html.append("<span style=\"color:blue;font-weight:bold;\">").append(esc(s)).append("</span><br>");
    }

    public String getHtmlOutput() {
        return html.toString();
    }

    /** stdout lines, one vector per script run */
    public Vector<Vector<String>> getOut() {
        return out;
    }

    /** the last n lines of stdout joined with a space */
    public String lastOutputLine(int n) {
        List<String> all = new ArrayList<>();
        synchronized (out) {
            for (Vector<String> v : out) all.addAll(v);
        }
        return String.join(" ", all.subList(Math.max(0, all.size() - n), all.size()));
    }

    public ThreadStatus getThreadStatus() {
        return threadStatus;
    }

    public boolean isFinished() {
        ThreadStatus s = threadStatus;
        return s == ThreadStatus.FINISHED || s == ThreadStatus.STOPPED || s == ThreadStatus.ERROR;
    }

    public String getTimeInfoHTML() {
        if (startdate == null) return "not started";
        String start = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(startdate);
        if (isFinished()) return "started " + start + ", duration " + String.format("%.1f", (stoptime - starttime) / 1000.0) + " s";
        return "started " + start + ", running " + String.format("%.1f", (System.currentTimeMillis() - starttime) / 1000.0) + " s";
    }

    public Date getStartdate() {
        return startdate;
    }

    public long getStarttime() {
        return starttime;
    }

    /** end of the job; while it runs, the time now */
    public long getStoptime() {
        return starttime > 0 && stoptime == 0 ? System.currentTimeMillis() : stoptime;
    }

    public String getCommand() {
        return String.join(" ", commands);
    }

    public String getId() {
        return id;
    }

    public CmdDto getCmdDto() {
        CmdDto dto = new CmdDto();
        dto.setId(id);
        dto.setCmd(String.join("\n", commands));
        dto.setHomedir(workDir);
        return dto;
    }

    public String getBacklink() {
        return backlink;
    }

    public CmdThread backlink(String backlink) {
        this.backlink = backlink;
        return this;
    }

    public String getTemplate() {
        return template == null ? "" : template;
    }

    public CmdThread template(String template) {
        this.template = template;
        return this;
    }
}
