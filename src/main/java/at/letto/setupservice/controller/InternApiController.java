package at.letto.setupservice.controller;

import at.letto.security.LettoToken;
import at.letto.setup.dto.AuthenticationRequestDto;
import at.letto.setupservice.service.DockerService;
import at.letto.setupservice.service.SetupUserDetailsService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import io.swagger.v3.oas.annotations.tags.Tag;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Tag(name="Intern Api Controller",description = "Endpoints für das Login-Service für den Login eines Setup-Admins")
@RestController
@RequestMapping
public class InternApiController {

    @Autowired
    private DockerService dockerService;

    @Autowired
    private SetupUserDetailsService setupUserDetailsService;

    /**
     * Benutzername und Passwort prüfen<br>
     * Läuft Docker nicht, wird ein leerer Token geliefert
     * @param dto AuthenticationRequestDto mit Benutzername, Passwort
     * @return neuer Token-String des Lettoproxy-Setupservices
     */
    @Operation(
            summary = "Passwordcheck",
            hidden = true,
            description =
                    "Prüft Benutzername und Passwort am Setup-Service" +
                    "<br>Body: [AuthenticationRequestDto](https://build.example/pluginuhr/open/javadoc/at/letto/setup/dto/AuthenticationRequestDto.html)" +
                    "<br>Result: String - neuer Token",
            security = { @SecurityRequirement(name = "BasicAuth") }
    )
    @PostMapping(value = "/config/auth/user/checkpassword")
    public ResponseEntity<String> loginBase(@RequestBody AuthenticationRequestDto dto) {
        if (!dockerService.isDockerRunning()) return ResponseEntity.ok("");
        LettoToken lettoToken = setupUserDetailsService.checkSetupUsernamePassword(dto.getUsername(), dto.getPassword(), dto.getFingerprint(), dto.getIpaddress(), dto.getService(), dto.getInfos(), dto.getUserAgent());
        String token = lettoToken==null ? "" : lettoToken.getToken();
        return ResponseEntity.ok(token);
    }

 }
