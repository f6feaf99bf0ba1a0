package at.letto.basespringboot.service;

import at.letto.tools.ServerStatus;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.Charset;

/**
 * Stand-in for the maker's base library: facts about the system the service runs on
 * (operating system, Java version, memory, CPUs, user folder, charset, free ports).
 */
public class BaseSystemInfoService {

    /** Zeichensatz der Ausgaben von Shell-Kommandos */
    protected String cmdCharset = Charset.defaultCharset().name();

    public boolean isWindows() {
        return ServerStatus.isWindows();
    }

    public boolean isLinux() {
        return ServerStatus.isLinux();
    }

    public boolean isMac() {
        return ServerStatus.isMac();
    }

    public String getCmdCharset() {
        return cmdCharset;
    }

    /** Hauptversion der laufenden Java-VM, zB 17 */
    public int getJavaMajorVersion() {
        return Runtime.version().feature();
    }

    /** belegter Speicher der VM in Bytes */
    public long getMemoryUsed() {
        Runtime rt = Runtime.getRuntime();
        return rt.totalMemory() - rt.freeMemory();
    }

    /** maximaler Speicher der VM in Bytes */
    public long getMemoryMax() {
        return Runtime.getRuntime().maxMemory();
    }

    /** Anzahl der verfügbaren CPUs */
    public int getCPUanzahl() {
        return Runtime.getRuntime().availableProcessors();
    }

    /** Arbeitsverzeichnis des Services */
    public String getUserDir() {
        return System.getProperty("user.dir");
    }

    /** Name des Benutzers, unter dem der Service läuft */
    public String getSystemUsername() {
        return System.getProperty("user.name");
    }

    /** true wenn auf dem Port ein Server-Socket geöffnet werden kann */
    public boolean isPortAvailable(int port) {
        try (ServerSocket socket = new ServerSocket()) {
            socket.setReuseAddress(true);
            socket.bind(new InetSocketAddress(port));
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

}
