package at.letto.setupservice.service;

import at.letto.setupservice.config.MicroServiceConfiguration;
import at.letto.setupservice.configFiles.SchuleEnv;
import at.letto.tools.LicenseKey;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

/**
 * Client of the licence server at MicroServiceConfiguration.getLicenseServer(). Licences and
 * restkeys are made and checked by the licence server only; nothing is decoded or made here.
 */
@Service
public class LizenzService {

    public DockerService dockerService;

    @Autowired private MicroServiceConfiguration microServiceConfiguration;

    private RestTemplate restTemplate() {
        SimpleClientHttpRequestFactory f = new SimpleClientHttpRequestFactory();
        f.setConnectTimeout(3000);
        f.setReadTimeout(5000);
        return new RestTemplate(f);
    }

    private String uri(String path) {
        String server = microServiceConfiguration.getLicenseServer();
        if (server == null) server = "";
        server = server.trim();
        while (server.endsWith("/")) server = server.substring(0, server.length() - 1);
        return server + path;
    }

    /** true if the licence server answers its ping with "pong" */
    public boolean isLicensServerAvailable() {
        try {
            return "pong".equals(restTemplate().getForObject(uri("/open/ping"), String.class));
        } catch (Exception ex) {
            return false;
        }
    }

    /** the licence as a key; without the maker's keys none of its values can be read */
    public LicenseKey toLicenseKey(String licence) {
        return new LicenseKey();
    }

    /**
     * Asks the licence server for the current licence of the school (with the server's restkey)
     * and stores it in schule.licence.
     * @param force also when the school is marked licenceNoUpdate
     * @return "OK: ..." if the server gave a licence, else the reason
     */
    public String updateLicenseSchool(SchuleEnv schule, boolean force) {
        if (!force && schule.licenceNoUpdate) return "licence of " + schule.school + " is not updated";
        try {
            Map<String, String> request = new HashMap<>();
            request.put("school", schule.school);
            request.put("licence", schule.licence);
            request.put("restkey", dockerService.getRestKey());
            String licence = restTemplate().postForObject(uri("/open/license/update"), request, String.class);
            if (licence == null || licence.trim().length() == 0)
                return "licence server gave no licence for " + schule.school;
            schule.licence = licence.trim();
            return "OK: licence of " + schule.school + " updated";
        } catch (Exception ex) {
            return "licence server not available: " + ex.getMessage();
        }
    }
}
