/*
 * Loads the letto and setup env files when it is constructed and keeps them for other beans
 * through Lombok getters; saveConfiguration writes both files back.
 */
package at.letto.setupservice.config;

import at.letto.setupservice.configFiles.EnvFile;
import at.letto.setupservice.configFiles.LettoEnvFile;
import at.letto.setupservice.configFiles.SetupEnvFile;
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
	private SetupEnvFile setupEnvFile;
	private EnvFile mysqlEnvFile;
	/**
	 * Set again by each loadConfiguration, so static readers see the most recently loaded letto
	 * env file.
	 */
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
		this.setupEnvFile = new SetupEnvFile(microServiceConfiguration.getSetupEnvFile());
		// the mysql compose file lies beside the letto compose files and reads their .env
		this.mysqlEnvFile = lettoEnvFile;
	}
	
	/**
	 * mysqlEnvFile is the same object as lettoEnvFile, so its edits are written by the first call
	 * here.
	 */
	public void saveConfiguration() {
		// for letto Environment
		lettoEnvFile.writeFile();
		setupEnvFile.writeFile();
	}

}
