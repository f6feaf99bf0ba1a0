package at.letto.setupservice.config;

import at.letto.setupservice.configFiles.LettoEnvFile;
import at.letto.setupservice.service.LettoService;

import java.util.HashMap;

import lombok.Getter;

import org.springframework.context.annotation.Configuration;

@Configuration
@Getter
public class DockerConfiguration {


	private MicroServiceConfiguration microServiceConfiguration;
    private LettoService lettoService;
	private LettoEnvFile lettoEnvFile;
	public static LettoEnvFile staticEnvFile = null;
	private HashMap<String,String> setupConfig = null;
	
	public DockerConfiguration(MicroServiceConfiguration microServiceConfiguration,
	   		   LettoService lettoService) {
		this.microServiceConfiguration = microServiceConfiguration;
	    this.lettoService = lettoService;

	    loadConfiguration();
	}
	
	public void loadConfiguration() {
		
		this.lettoEnvFile = new LettoEnvFile(microServiceConfiguration.getLettoEnvFile());
		staticEnvFile = lettoEnvFile;
	}
	
	public void saveConfiguration() {
		// for letto Environment
		lettoEnvFile.writeFile();
	}

}
