/*
 * Holds the result of a status query on a Docker Compose setup: lists of containers, networks and
 * volumes, flags for database and login checks, and String-keyed maps for per-school results.
 * Lombok's @Data generates the accessors. Callers can look up one container by name or get a
 * name-sorted copy of the list.
 */
package at.letto.setupservice.model.docker;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import lombok.Data;

/**
 * Objekt für die Statusabfrage des Dockercompose
 */
@Data
public class DockerStatusDto {

	/** Liste der Container mit Status */
	private List<DockerContainerDto> containers = new ArrayList<>();

	/** Liste der Netzwerke mit Status */
	private List<DockerNetworkDto> networks = new ArrayList<>();

	/** Liste der Volumes */
	private List<DockerVolumeDto> volumes = new ArrayList<>();

	/**
	 * All flags start false, so a check that never ran reads the same as one that failed.
	 */
	boolean databaseRootLoginOk = false;
	boolean databaseLTILoginOk = false;
	boolean databaseLTILoginPasswordOk = false;
	boolean databaseLTILoginExists = false;
	boolean databaseLTILoginAdd = false;
	boolean databaseLTILoginDatabaseAdd = false;
	boolean databaseLTIDatabaseAdd = false;
	boolean databaseLTIExists = false;
	boolean databaseLTIDocker = false;

	boolean databaseLettoLoginOk = false;
	boolean databaseLettoLoginExists = false;
	boolean databaseLettoLoginAdd = false;
	/**
	 * Boxed and null at start, so unlike the flags above it has a third state besides true and
	 * false.
	 */
	Boolean mongoIndexOk = null;

	/**
	 * A key missing from these maps makes get return null, not false.
	 */
	HashMap<String,Boolean> databaseSchoolLettoLoginOk = new HashMap<>();
	HashMap<String,Boolean> databaseSchoolLettoLoginPasswordOk = new HashMap<>();
	HashMap<String,Boolean> databaseSchoolLettoLoginExists = new HashMap<>();
	HashMap<String,Boolean> databaseSchoolLettoLoginAdd = new HashMap<>();
	HashMap<String,Boolean> databaseSchoolLettoLoginDatabaseAdd = new HashMap<>();
	HashMap<String,Boolean> databaseSchoolLettoDatabaseAdd = new HashMap<>();
	HashMap<String,Boolean> databaseSchoolLettoExists = new HashMap<>();
	HashMap<String,Boolean> databaseSchoolLettoDocker = new HashMap<>();
	HashMap<String,String>  databaseSchoolRestKey = new HashMap<>();
	HashMap<String,String>  databaseSchoolLicense = new HashMap<>();

	/**
	 * Linear scan that trims both names, so " web " matches "web". Returns the first match, or
	 * null if none matches.
	 */
	public DockerContainerDto container(String containername) {
		for(DockerContainerDto container : containers)
			if(container.getName().trim().equals(containername.trim()))
				return container;
		return null;
	}

	/** nach Namen sortierte Liste der Container */
	public List<DockerContainerDto> sortedContainers() {
		// Sorting a copy leaves the order of the containers field unchanged.
		List<DockerContainerDto> sortedContainers = new ArrayList<>();
		try {
			for (int i = 0; i < containers.size(); i++) {
				sortedContainers.add(containers.get(i));
			}
		} catch (Exception ex) {
			// On an error the partial copy is still sorted and returned.
			ex.printStackTrace();
		}
		sortedContainers.sort(new Comparator<DockerContainerDto>() {
			@Override public int compare(DockerContainerDto o1, DockerContainerDto o2) {
				// String order is case-sensitive, so "Zeta" sorts before "alpha".
				return o1.getName().compareTo(o2.getName());
			}
		});
		return sortedContainers;
	}

}
