/*
 * Bundles the current and candidate setup revisions with per-service update entries; both lookups
 * scan the services list from the start and return the first match or null.
 */
package at.letto.setupservice.model;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class UpdateDto {
    private String newplan         = "";    // Neuer Plan
    private String newsetuprev     = "";    // Neue Revision
    private String setupRev        = "";    // Aktuelle Revision
    private String setupRevBeta    = "";    // Aktuelle Beta Revision
    private String setupRevDaily   = "";    // Aktuelle Daily Revision
    private String setupRevStable  = "";    // Aktuelle Stable Revision
    private String setupLastUpdate = "";    // Zeitpunkt des letzten Updates
    private List<UpdateServiceDto> services = new ArrayList<>();
    private List<String> availableServices = new ArrayList<>();

    /**
     * Returns the first entry whose servicename equals the argument, or null if none does; later
     * entries with the same name are never reached.
     */
    public UpdateServiceDto getServiceFromServiceName(String servicename) {
        for (UpdateServiceDto dto : services) {
            if (dto.getServicename().equals(servicename)) return dto;
        }
        return null;
    }

    /**
     * Same linear scan as the lookup by service name, but keyed on the container name.
     */
    public UpdateServiceDto getServiceFromContainerName(String containername) {
        for (UpdateServiceDto dto : services) {
            if (dto.getContainername().equals(containername)) return dto;
        }
        return null;
    }

}
