package at.letto.setupservice.config;

import at.letto.setupservice.model.EmailConfigDto;

import lombok.Getter;
import lombok.Setter;

import org.springframework.context.annotation.Configuration;

/**
 * E-Mail-Einstellungen des Setup-Services, beim Start aus dem setup-.env geladen
 */
@Configuration
@Getter
@Setter
public class EmailConfiguration {

    private EmailConfigDto emailConfigDto = new EmailConfigDto();

}
