/*
 * Keeps two setup files under the Docker storage directory in memory: a key/value config file and
 * a services file holding one JSON-serialised service per line. Each public read first checks, at
 * most once per second, whether the file's modification time differs from the recorded one and
 * reloads on a change. Every write records the new time, so the service does not reload its own
 * output. Public methods are synchronized, so lookups and add, update or remove operations on the
 * shared cache do not interleave.
 */
package at.letto.setupservice.service.setupStorage;

import at.letto.setup.dto.config.ConfigServiceDto;
import at.letto.setupservice.service.DockerService;
import at.letto.tools.Cmd;
import at.letto.tools.FileMethods;
import at.letto.tools.JSON;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import lombok.Setter;

import org.springframework.stereotype.Service;

@Service
public class SetupStorageService {
    @Setter private DockerService dockerService;
    private static final String SETUP_FILE_PATH = "/opt/letto/docker/storage/setup";
    private static final String SERVICES_FILE = SETUP_FILE_PATH + "/services.json";
    private static final String CONFIG_FILE = SETUP_FILE_PATH + "/setup.conf";
    /**
     * Throttle for the modification-time checks, so frequent reads do not stat the files on every
     * call.
     */
    private static final long CHECK_INTERVAL_MS = 1000; // Mindestens 1 Sekunde zwischen den Prüfungen

    // config-Datei
    private long configFileLastModified = 0;
    /**
     * `File.lastModified` returns 0 for a missing file, which matches these initial values, so an
     * absent file does not trigger repeated reloads.
     */
    private long servicesFileLastModified = 0;
    private HashMap<String,String> data = new HashMap<>();

    // services
    private Vector<ConfigServiceDto> services = new Vector<>();

    // Variablen für die Zeitüberwachung
    private long configLastCheck = 0;
    private long servicesLastCheck = 0;

    /**
     * Loads both files once at construction. The times are read again here so they are recorded
     * even if loading failed.
     */
    public SetupStorageService() {
        loadConfigFile();
        loadServicesFile();
        servicesFileLastModified = new File(SERVICES_FILE).lastModified();
        configFileLastModified = new File(CONFIG_FILE).lastModified();
    }

    //#######################################################################################################
    //###
    //### Config-Methoden
    //###

    private void checkConfigFile() {
        // Example: after a check at 10 000 ms, a call at 10 800 is skipped because 10 000 ≥ 9 800,
        // while one at 11 001 proceeds.
        if (configLastCheck >= System.currentTimeMillis() - CHECK_INTERVAL_MS) return;
        configLastCheck = System.currentTimeMillis();
        if (this.configFileLastModified != new File(CONFIG_FILE).lastModified()) {
            loadConfigFile();
        }
    }

    private void loadConfigFile() {
        try {
            this.data = FileMethods.loadConfigFile(new File(CONFIG_FILE));
            configFileLastModified = new File(CONFIG_FILE).lastModified();
        } catch (Exception e) {}
        // If loading throws, the previous map is kept; only a null result is replaced by an empty
        // map.
        if (this.data==null) this.data = new HashMap<>();
    }

    private synchronized boolean writeConfigFile() {
        try {
            FileMethods.writeConfigFile(this.data, new File(CONFIG_FILE));
            configFileLastModified = new File(CONFIG_FILE).lastModified();
            return true;
        } catch (Exception e) {
        }
        return false;
    }

    public synchronized String getConfig(String key) {
        checkConfigFile();
        return this.data.get(key);
    }

    public synchronized Set<String> keysConfig() {
        checkConfigFile();
        return this.data.keySet();
    }

    public synchronized void putConfig(String key,String value) {
        this.data.put(key,value);
        // The write result is ignored, so on a failed write the new value still stays in memory.
        writeConfigFile();
    }

    //#######################################################################################################
    //###
    //### Service-Methoden
    //###

    private synchronized void checkServicesFile() {
        if (servicesLastCheck >= System.currentTimeMillis() - CHECK_INTERVAL_MS) return;
        servicesLastCheck = System.currentTimeMillis();
        if (this.servicesFileLastModified != new File(SERVICES_FILE).lastModified()) {
            loadServicesFile();
        }
    }

    private void loadServicesFile() {
        try {
            // Builds a fresh list and swaps it in only after the whole file has been read, so a
            // read failure keeps the old list. Lines that fail to parse are skipped one by one.
            Vector<ConfigServiceDto> services = new Vector<>();
            for (String line : FileMethods.readFileInList(SERVICES_FILE)) {
                try {
                    ConfigServiceDto service = JSON.jsonToObj(line, ConfigServiceDto.class);
                    services.add(service);
                } catch (Exception e) {}
            }
            this.services = services;
            servicesFileLastModified = new File(SERVICES_FILE).lastModified();
        } catch (Exception e) {}
    }

    private synchronized boolean writeServicesFile() {
        try {
            List<ConfigServiceDto> ls = this.services;
            Vector<String> data = new Vector<>();
            for (ConfigServiceDto service : ls) {
                String line = JSON.objToJson(service);
                // Newlines are removed so each service stays on exactly one line, which
                // `loadServicesFile` relies on when parsing line by line.
                line = line.replaceAll("\n", "");
                data.add(line);
            }
            Cmd.writelnfile(data, new File(SERVICES_FILE));
            servicesFileLastModified = new File(SERVICES_FILE).lastModified();
            return true;
        } catch (Exception e) {}
        return false;
    }

    public boolean addUpdateService(ConfigServiceDto service) {
        return addUpdateRemoveService(service,false);
    }

    public boolean removeService(ConfigServiceDto service) {
        return addUpdateRemoveService(service,true);
    }

    /**
     * Matches an existing entry by trimmed Docker name or, failing that, by trimmed external URI;
     * blank values never match. It returns true when a matching entry was replaced or removed.
     * When nothing matches but the service has an identifier, the service is appended and false is
     * returned; without either identifier it throws.
     */
    private synchronized boolean addUpdateRemoveService(ConfigServiceDto service, boolean remove) {
        checkServicesFile();
        for (int i=0; i<services.size();i++) {
            ConfigServiceDto s = services.get(i);
            if ((service.getDockerName()!=null && service.getDockerName().trim().length()>0 && s.getDockerName()!=null && service.getDockerName().trim().equals(s.getDockerName().trim()))
                || (service.getUriExtern()!=null && service.getUriExtern().trim().length()>0 && s.getUriExtern()!=null && service.getUriExtern().trim().equals(s.getUriExtern().trim())))
            {
                if (remove) services.remove(i);
                else services.set(i, service);
                writeServicesFile();
                return true;
            }
        }
        if ((service.getDockerName()!=null && service.getDockerName().trim().length()>0 ) || (service.getUriExtern()!=null && service.getUriExtern().trim().length()>0)) {
            services.add(service);
            writeServicesFile();
            return false;
        }
        throw new RuntimeException("Service hat weder Dockername noch externe URI und kann deshalb nicht angelegt oder gelöscht werden!");
    }

    public synchronized ConfigServiceDto getServiceByDockerName(String name) {
        checkServicesFile();
        for (ConfigServiceDto service : this.services) {
            // Services mit nur externer URI haben keinen Dockernamen
            if (service.getDockerName() != null && service.getDockerName().equals(name)) return service;
        }
        return null;
    }

    public synchronized List<ConfigServiceDto> getServicesByName(String name) {
        checkServicesFile();
        List<ConfigServiceDto> services = new ArrayList<>();
        for (ConfigServiceDto service: this.services) {
            if (service.getName().equals(name)) services.add(service);
        }
        return services;
    }

    public synchronized List<ConfigServiceDto> getPlugins() {
        checkServicesFile();
        List<ConfigServiceDto> services = new ArrayList<>();
        for (ConfigServiceDto service: this.services) {
            if (service.isPlugin()) services.add(service);
        }
        return services;
    }

    public synchronized List<ConfigServiceDto> getServices() {
        checkServicesFile();
        // Returns a new list, so callers can change the list without affecting the cache, though
        // the service objects themselves are shared.
        List<ConfigServiceDto> services = new ArrayList<>();
        for (ConfigServiceDto service: this.services) {
            services.add(service);
        }
        return services;
    }

}
