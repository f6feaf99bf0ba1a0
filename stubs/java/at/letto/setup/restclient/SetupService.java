// Stand-in for the maker's setup-API library: the API the setup service offers the other services.
package at.letto.setup.restclient;

import at.letto.setup.dto.ServiceSchuleDto;
import at.letto.setup.dto.ServiceStatusDto;
import at.letto.setup.dto.config.ConfigServiceDto;
import at.letto.setup.dto.config.ConfigServicesDto;
import at.letto.setup.dto.config.RegisterServiceResultDto;

import java.util.List;

public interface SetupService {
    List<ServiceSchuleDto> getSchulen();
    ServiceSchuleDto getSchule(String school);
    String getRestKey();
    String setSchoolLicense(String school, String restkey, String license);
    ServiceStatusDto checkServiceStatus();
    ServiceStatusDto checkServiceStatusLocal();
    ConfigServicesDto getPlugins();
    ConfigServicesDto getServices();
    RegisterServiceResultDto registerPlugin(ConfigServiceDto configServiceDto);
    RegisterServiceResultDto registerService(ConfigServiceDto configServiceDto);
    ConfigServiceDto getService(String service);
    ConfigServiceDto getSchuleService(String schule);
}
