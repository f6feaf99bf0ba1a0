// Stand-in for the maker's setup-API library: the service status exchanged between the host and the container setup.
package at.letto.setup.dto;

import java.util.HashMap;
import java.util.Map;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class ServiceStatusDto {
    private boolean lettoLicense;
    private boolean lettoLicenseHost;
    private boolean login;
    private boolean loginHost;
    private boolean setup;
    private boolean setupHost;
    private boolean lti;
    private boolean question;
    private boolean plugin;
    private boolean pluginsourcecode;
    private boolean export;
    private boolean main;
    private boolean math;
    private boolean mail;
    private boolean image;
    private boolean print;
    private boolean v12ymlpresent;
    private boolean v12servicesOk;
    private boolean v13ymlpresent;
    private boolean v13servicesOk;
    private HashMap<String,Boolean> data = new HashMap<>();
    private Map<String,Boolean> serviceInstalled = new HashMap<>();
    private Map<String,Boolean> serviceOk = new HashMap<>();
}
