// Stand-in for the maker's Spring Boot base library: what a service supplies to the info endpoints of BaseInfoController.
package at.letto.basespringboot.controller;

import at.letto.dto.ServiceInfoDTO;
import at.letto.service.microservice.AdminInfoDto;

import java.util.jar.Manifest;

import org.springframework.context.ApplicationContext;

public interface InfoControllerInterface {
    void setInfo(ServiceInfoDTO serviceInfoDTO, boolean admin);
    void setInfo(AdminInfoDto adminInfoDto);
    ApplicationContext getContext();
    Manifest getManifest();
    @SuppressWarnings("rawtypes")
    Class getMainClass();
}
