package at.letto.setupservice.service;

import at.letto.basespringboot.cmd.CmdThread;
import at.letto.tools.Cmd;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.springframework.stereotype.Service;
import org.springframework.ui.Model;

/**Startet Befehle als Shell-Scripts in eigenen Threads und verwaltet die Liste der Threads,
 * die auf der Command-Seite angezeigt werden.
 */
@Service
public class CmdService {

    private boolean windows    = System.getProperty("os.name","").toLowerCase().contains("win");
    private String  rootPath   = "";
    private String  cmdCharset = "UTF-8";

    /** registrierte Threads */
    private final List<CmdThread> threads = new CopyOnWriteArrayList<>();

    /**Voreinstellungen für alle neuen Threads
     * @param windows    true: Batch-Dateien, sonst bash
     * @param rootPath   Arbeitsverzeichnis, wenn kein eigenes angegeben wird
     * @param cmdCharset Zeichensatz der Ausgabe
     */
    public void init(boolean windows, String rootPath, String cmdCharset) {
        this.windows    = windows;
        this.rootPath   = rootPath==null ? "" : rootPath;
        this.cmdCharset = cmdCharset==null ? "UTF-8" : cmdCharset;
    }

    private CmdThread newThread(String homedir, String[] cmds) {
        String dir = homedir==null || homedir.trim().length()==0 ? rootPath : homedir.trim();
        return new CmdThread(dir, cmdCharset, windows ? CmdThread.CmdMode.BATCH : CmdThread.CmdMode.BASH, cmds);
    }

    /**Führt die Befehle als ein Script aus, registriert den Thread und wartet höchstens timeoutMillis auf das Ende
     * @return der Thread, der noch laufen kann, wenn die Zeit abgelaufen ist
     */
    public CmdThread cmdScriptForeground(long timeoutMillis, String... cmds) {
        return cmdScriptForeground(timeoutMillis, true, cmds);
    }

    public CmdThread cmdScriptForeground(long timeoutMillis, boolean register, String... cmds) {
        CmdThread t = newThread(rootPath, cmds);
        if (register) addThread(t);
        t.start();
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!t.isFinished() && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(Math.max(1, Math.min(50, end - System.currentTimeMillis())));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        return t;
    }

    /** Startet die Befehle als ein Script im Hintergrund im Verzeichnis homedir */
    public CmdThread cmdScriptBackground(String backlink, String homedir, String[] cmds) {
        return background(backlink, "", homedir, cmds);
    }

    /**Startet die Befehle als ein Script im Hintergrund im Verzeichnis homedir
     * @param template Template, das nach dem Ende angezeigt wird
     * @return der Thread oder null, wenn das Verzeichnis nicht existiert
     */
    public CmdThread cmdScriptBackgroundTL(String backlink, String template, String homedir, String[] cmds) {
        if (homedir!=null && homedir.trim().length()>0 && !new File(homedir.trim()).isDirectory()) return null;
        return background(backlink, template, homedir, cmds);
    }

    private CmdThread background(String backlink, String template, String homedir, String[] cmds) {
        CmdThread t = newThread(homedir, cmds);
        t.backlink(backlink);
        t.template(template);
        addThread(t);
        t.start();
        return t;
    }

    /** Startet die Befehle im Hintergrund */
    public CmdThread cmdBackground(String backlink, String homedir, String[] cmds) {
        return cmdScriptBackground(backlink, homedir, cmds);
    }

    public void addThread(CmdThread cmdThread) {
        if (cmdThread!=null && !threads.contains(cmdThread)) threads.add(cmdThread);
    }

    public void removeThread(CmdThread cmdThread) {
        threads.remove(cmdThread);
    }

    public CmdThread getThread(String id) {
        if (id==null) return null;
        for (CmdThread t : threads) if (id.equals(t.getId())) return t;
        return null;
    }

    public List<CmdThread> getThreads() {
        return threads;
    }

    /**Ausgabeseite eines Threads öffnen
     * @return Name des Templates
     */
    public String opencmd(Model model, String backlink, CmdThread cmdThread) {
        cmdThread.backlink(backlink);
        model.addAttribute("cmdDto", cmdThread.getCmdDto());
        model.addAttribute("cmdThread", cmdThread);
        model.addAttribute("threads", getThreads());
        return "cmdoutput";
    }

    /** laufende und gesamte Anzahl der Threads als HTML */
    public String htmlStatusInfo() {
        int running = 0;
        for (CmdThread t : threads) if (!t.isFinished()) running++;
        return (running>0 ? "<span style=\"color:orange;\">" : "<span style=\"color:green;\">")
                + running + " running</span> / " + threads.size() + " tasks";
    }

    /** Löscht eine Datei oder ein Verzeichnis mit Inhalt */
    public boolean delete(String path) {
        return Cmd.removeFile(new File(path));
    }
}
