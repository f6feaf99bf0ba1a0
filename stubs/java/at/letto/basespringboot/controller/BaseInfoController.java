// Stand-in for the maker's Spring Boot base library: ping and info endpoints of every service.
package at.letto.basespringboot.controller;

import at.letto.dto.ServiceInfoDTO;
import at.letto.service.microservice.AdminInfoDto;

import java.util.jar.Manifest;

import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.Order;
import org.springframework.http.ResponseEntity;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.WebSecurityConfigurerAdapter;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class BaseInfoController {

    private InfoControllerInterface infoControllerInterface;

    /** ping und info sind ohne Anmeldung erreichbar */
    @Order(5)
    @Configuration
    public static class InfoSecurityConfigurerAdapter extends WebSecurityConfigurerAdapter {
        @Override
        protected void configure(HttpSecurity http) throws Exception {
            http.requestMatchers().antMatchers("/ping", "/*/ping", "/info", "/*/info")
                    .and()
                    .authorizeRequests().anyRequest().permitAll()
                    .and()
                    .csrf().disable()
                    .sessionManagement().sessionCreationPolicy(SessionCreationPolicy.STATELESS);
        }
    }

    public void setInfoControllerInterface(InfoControllerInterface infoControllerInterface) {
        this.infoControllerInterface = infoControllerInterface;
    }

    /** Ping des Services, direkt oder unter dem Service-Pfad (z.B. /setup/ping) */
    @GetMapping({"/ping", "/*/ping"})
    public ResponseEntity<String> ping() {
        return ResponseEntity.ok("pong");
    }

    /** öffentliche Informationen über das Service, version ist die Revision des Services */
    @GetMapping({"/info", "/*/info"})
    public ResponseEntity<ServiceInfoDTO> info() {
        return ResponseEntity.ok(serviceInfo(false));
    }

    /** Informationen über das Service für den Administrator */
    @GetMapping("/*/auth/admin/info")
    public ResponseEntity<AdminInfoDto> adminInfo() {
        AdminInfoDto adminInfoDto = new AdminInfoDto();
        adminInfoDto.setServiceInfo(serviceInfo(true));
        if (infoControllerInterface != null) infoControllerInterface.setInfo(adminInfoDto);
        return ResponseEntity.ok(adminInfoDto);
    }

    private ServiceInfoDTO serviceInfo(boolean admin) {
        ServiceInfoDTO dto = new ServiceInfoDTO();
        if (infoControllerInterface == null) return dto;
        String version = null;
        Manifest manifest = infoControllerInterface.getManifest();
        if (manifest != null) {
            version = manifest.getMainAttributes().getValue("Implementation-Version");
        }
        Class<?> mainClass = infoControllerInterface.getMainClass();
        if (mainClass != null) {
            dto.setMainClass(mainClass.getName());
            if (version == null && mainClass.getPackage() != null) version = mainClass.getPackage().getImplementationVersion();
        }
        dto.setVersion(version != null ? version : "");
        infoControllerInterface.setInfo(dto, admin);
        return dto;
    }
}
