/*
 * Exposes the setup service's data to other services over REST. Each endpoint hands its work to
 * DockerService or ImpSetupService and wraps the result in an HTTP 200 response. The
 * container-version endpoint is the exception: it queries the given container itself through a
 * BaseRestClient. The /config and /setup prefixes reach the same delegates, and the user and admin
 * paths are separate mappings. Every operation declares BasicAuth as its documented security
 * requirement.
 */
package at.letto.setupservice.controller;

import at.letto.service.rest.BaseRestClient;
import at.letto.setup.dto.SchoolLicenseDto;
import at.letto.setup.dto.ServiceSchuleDto;
import at.letto.setup.dto.ServiceSchulenListDto;
import at.letto.setup.dto.ServiceStatusDto;
import at.letto.setupservice.service.DockerService;
import at.letto.setupservice.service.ImpSetupService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import io.swagger.v3.oas.annotations.tags.Tag;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Controller für REST-Anfragen von den anderen Letto-Diensten
 */
@RestController
@RequestMapping
@Tag(name = "Setup Rest Controller", description = "Informationen für andere Services")
public class SetupRestController {

    /**
     * Source of the school list, school details, the rest key, licence setting and main
     * deactivation, injected by Spring.
     */
    @Autowired
    DockerService dockerService;

    /**
     * Supplies the two service-status checks, the overall one and the local one.
     */
    @Autowired
    ImpSetupService impSetupService;

    /**
     * Gibt alle Schulen zurück, die lokal am Server installiert sind
     */
    @Operation(summary = "Liste der Schulen",
            description = "Liefert eine Liste aller Schulen die auf dem Server installiert sind<br>" +
                    "Result: [ServiceSchulenListDto](https://javadoc.example/pluginuhr/open/javadoc/at/letto/setup/dto/ServiceSchulenListDto.html)",
            security = {@SecurityRequirement(name = "BasicAuth")}
    )
    @GetMapping("/config/auth/user/getschulen")
    public ResponseEntity<ServiceSchulenListDto> getSchulen() {
        // The list from DockerService is wrapped in a DTO, so the JSON body is an object holding
        // the schools rather than a bare array.
        ServiceSchulenListDto schulenListDto = new ServiceSchulenListDto();
        schulenListDto.setSchulen(dockerService.getSchulen());
        return ResponseEntity.ok(schulenListDto);
    }

    /**
     * Gibt Daten über die angegebene Schule zurück, die lokal am Server installiert sind
     */
    @Operation(summary = "Information über eine Schule",
            description = "Liefert alle Informationen über eine Schule die lokal am Server installiert ist<br>" +
                    "Body: String - K&uuml;rzel der Schule<br>" +
                    "Result: [ServiceSchuleDto](https://javadoc.example/pluginuhr/open/javadoc/at/letto/setup/dto/ServiceSchuleDto.html)",
            security = {@SecurityRequirement(name = "BasicAuth")}
    )
    @PostMapping("/setup/auth/user/postschule")
    public ResponseEntity<ServiceSchuleDto> getSchuleLocal(@RequestBody String schule) {
        // The request body is taken as the plain school abbreviation string. The same
        // DockerService lookup serves this /setup path and the /config path below, so both return
        // identical data.
        ServiceSchuleDto schuleDto = dockerService.getSchule(schule);
        return ResponseEntity.ok(schuleDto);
    }

    /**
     * Gibt Daten über eine Schule zurück
     */
    @Operation(summary = "Information über eine Schule",
            description = "Liefert alle Informationen über eine Schule<br>" +
                    "Body: String - K&uuml;rzel der Schule<br>" +
                    "Result: [ServiceSchuleDto](https://javadoc.example/pluginuhr/open/javadoc/at/letto/setup/dto/ServiceSchuleDto.html)",
            security = {@SecurityRequirement(name = "BasicAuth")}
    )
    @PostMapping("/config/auth/user/postschule")
    public ResponseEntity<ServiceSchuleDto> getSchule(@RequestBody String schule) {
        // Delegates exactly like getSchuleLocal; only the URL prefix differs.
        ServiceSchuleDto schuleDto = dockerService.getSchule(schule);
        return ResponseEntity.ok(schuleDto);
    }

    /**
     * Liefert den Restkey
     */
    @Operation(summary = "Restkey", hidden = true,
            description = "Liefert den Restkey des Servers<br>" +
                    "Result: String - Restkey",
            security = {@SecurityRequirement(name = "BasicAuth")}
    )
    @GetMapping("/config/auth/user/getrestkey")
    public ResponseEntity<String> getRestKey() {
        // The key from DockerService is passed straight through as the response body without any
        // checks.
        String restKey = dockerService.getRestKey();
        return ResponseEntity.ok(restKey);
    }

    /**
     * Setzt die Lizenz einer Schule
     */
    @Operation(summary = "setzt die Lizenz einer Schule", hidden = true,
            description = "setzt die Lizenz einer Schule<br>" +
                    "Body: " + "[SchoolLicenseDto](https://javadoc.example/pluginuhr/open/javadoc/at/letto/setup/dto/SchoolLicenseDto.html)<br>" +
                    "Result: String - Fehlermeldung oder Leerstring",
            security = {@SecurityRequirement(name = "BasicAuth")}
    )
    @PostMapping("/config/auth/user/setschoollicense")
    public ResponseEntity<String> setSchoolLicense(@RequestBody SchoolLicenseDto dto) {
        // Per the operation description, the returned string is an error message, or empty on
        // success. It is sent with status 200 in both cases, so callers must inspect the text
        // rather than the status.
        return ResponseEntity.ok(dockerService.setSchoolLicense(dto));
    }

    /**
     * Status aller Service checken
     */
    @Operation(summary = "checkt den Service-Status",
            description = "liefert den Status aller Services<br>" +
                    "Result: [ServiceStatusDto](https://javadoc.example/pluginuhr/open/javadoc/at/letto/setup/dto/ServiceStatusDto.html)",
            security = {@SecurityRequirement(name = "BasicAuth")}
    )
    @PostMapping("/config/auth/admin/checkservicestatus")
    public ResponseEntity<ServiceStatusDto> checkServiceStatus() {
        // The overall status comes from checkServiceStatus, while the /setup/auth/admin endpoint
        // below calls checkServiceStatusLocal instead.
        return ResponseEntity.ok(impSetupService.checkServiceStatus());
    }

    /**
     * Deaktiviert den Main-Betrieb des Setup-Services
     */
    @Operation(summary = "deaktiviert die Main-Funktion des Setup-Services", hidden = true,
            description = "falls die Setup-Instanz gerade die Main-funktion hat, wird diese deaktiviert<br>" +
                    "Result: String - Information über den Vorgang",
            security = {@SecurityRequirement(name = "BasicAuth")}
    )
    @GetMapping("/config/auth/admin/deactivatemain")
    public ResponseEntity<String> deactivateMain() {
        // The text describes what happened, so it is returned with 200 whether or not this
        // instance held the main role.
        String result = dockerService.deactivateMain();
        return ResponseEntity.ok(result);
    }

    /**
     * lokale Status aller Service checken
     */
    @Operation(summary = "checkt den Service-Status", hidden = true,
            description = "liefert den Status aller Services<br>" +
                    "Result: [ServiceStatusDto](https://javadoc.example/pluginuhr/open/javadoc/at/letto/setup/dto/ServiceStatusDto.html)",
            security = {@SecurityRequirement(name = "BasicAuth")}
    )
    @PostMapping("/setup/auth/admin/checkservicestatus")
    public ResponseEntity<ServiceStatusDto> checkServiceStatusLocal() {
        return ResponseEntity.ok(impSetupService.checkServiceStatusLocal());
    }

    /**
     * Asks the service at the given name or IP for its revision through a BaseRestClient created
     * fresh for each request. The raw body string is used as the client's base address.
     */
    @Operation(summary = "liefert die Container-Version",
            description = "liefert die Revision des Containers mit dem angegebenen Hostnamen<br>" +
                    "Body: String - Namen oder IP des Containers<br>" +
                    "Result: String - Revision des Services",
            security = {@SecurityRequirement(name = "BasicAuth")}
    )
    @PostMapping("/config/auth/admin/getContainerVersion")
    public ResponseEntity<String> getContainerVersion(@RequestBody String uri) {
        BaseRestClient baseRestClient = new BaseRestClient(uri);
        String version = baseRestClient.version();
        // A null or empty version both end up as an empty body, so callers only need to test for
        // an empty string.
        if ( version == null || version.length() == 0 ) version = "";
        return ResponseEntity.ok(version);
    }
}
