/*
 * Implements the setup REST interface on top of DockerService and SetupStorageService. Status
 * checks ask DockerService, while service and plugin listings and lookups read the storage and
 * registration writes to it. registerPlugin also rebuilds the JavaScript libraries through a
 * SetupPluginManagerService built around this instance, once the registration has succeeded.
 */
package at.letto.setupservice.service;

import at.letto.setup.dto.ServiceSchuleDto;
import at.letto.setup.dto.ServiceStatusDto;
import at.letto.setup.dto.config.ConfigServiceDto;
import at.letto.setup.dto.config.ConfigServicesDto;
import at.letto.setup.dto.config.RegisterServiceResultDto;
import at.letto.setup.restclient.SetupService;
import at.letto.setupservice.config.MicroServiceConfiguration;
import at.letto.setupservice.service.setupStorage.SetupStorageService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Service Methoden im Setup
 */
@Service
public class ImpSetupService implements SetupService {

    @Autowired
    private CmdService cmdService;
    @Autowired
    private DockerService dockerService;
    @Autowired
    private SetupStorageService setupStorageService;
    @Autowired
    private MicroServiceConfiguration microServiceConfiguration;

    @Override
    public List<ServiceSchuleDto> getSchulen() {
        return null;
    }

    @Override
    public ServiceSchuleDto getSchule(String school) {
        return null;
    }

    @Override
    public String getRestKey() {
        return null;
    }

    @Override
    public String setSchoolLicense(String school, String restkey, String license) {
        return null;
    }

    @Override
    public ServiceStatusDto checkServiceStatus() {
        // Both status methods call getServiceStatus with null, so the local and the general check
        // ask DockerService in exactly the same way.
        return dockerService.getServiceStatus(null);
    }

    @Override
    public ServiceStatusDto checkServiceStatusLocal() {
        return dockerService.getServiceStatus(null);
    }

    @Override
    public ConfigServicesDto getPlugins() {
        ConfigServicesDto servicesDto = new ConfigServicesDto();
        servicesDto.setServices(setupStorageService.getPlugins());
        return servicesDto;
    }

    @Override
    public ConfigServicesDto getServices() {
        ConfigServicesDto servicesDto = new ConfigServicesDto();
        servicesDto.setServices(setupStorageService.getServices());
        return servicesDto;
    }

    @Override
    public RegisterServiceResultDto registerPlugin(ConfigServiceDto configServiceDto) {
        // Only DTOs flagged as plugins are accepted. Others get a failed result with count 0, and
        // nothing is stored.
        if (!configServiceDto.isPlugin()) {
            return new RegisterServiceResultDto(false,false,0,"service is not marked as plugin");
        }
        RegisterServiceResultDto result = registerService(configServiceDto);
        if (result != null && result.isOk()) {
            // Runs only after a successful registration, and is given this service instance.
            SetupPluginManagerService pm = new SetupPluginManagerService(this);
            pm.saveJsLibs();
        }
        return result;
    }

    @Override
    public RegisterServiceResultDto registerService(ConfigServiceDto configServiceDto) {
        boolean isnew=false;
        boolean ok = true;
        int count = 0;
        try {
            // isnew is the negation of addUpdateService's return value, and count is the number of
            // stored services now sharing the name. Any exception gives ok = false with whatever
            // isnew and count held at that point, so a failing name lookup keeps isnew but reports
            // count 0. The message is always empty.
            isnew = !setupStorageService.addUpdateService(configServiceDto);
            count = setupStorageService.getServicesByName(configServiceDto.getName()).size();
        } catch (Exception ex) {
            ok = false;
        }
        return new RegisterServiceResultDto(ok,isnew,count,"");
    }

    @Override
    public ConfigServiceDto getService(String service) {
        List<ConfigServiceDto> services = setupStorageService.getServicesByName(service);
        // Several services may share a name. Only the first one in the storage's list is returned,
        // or null if there is none.
        if (services.size()>0) return services.get(0);
        return null;
    }

    @Override
    public ConfigServiceDto getSchuleService(String schule) {
        // A school's service is found by its Docker name, which is the fixed prefix followed by
        // the school key.
        return setupStorageService.getServiceByDockerName("letto-data-"+schule);
    }

}
