/*
 * Holds a school configuration and its license key; Lombok generates the accessors, and nothing in
 * this class derives the key from the configuration.
 */
package at.letto.setupservice.beans;

import at.letto.setupservice.model.SchoolConfigDto;
import at.letto.setupservice.service.LizenzService;
import at.letto.tools.LicenseKey;

import lombok.Data;

import org.springframework.beans.factory.annotation.Autowired;

@Data
public class SchoolConfigBean {

    /**
     * Spring fills this field only when it manages the instance, and no code in this class calls
     * the service.
     */
    @Autowired
    private LizenzService lizenzService;

    /** Schulkonfiguration **/
    private SchoolConfigDto schoolConfigDto;
    /** LicenseKey Objekt zur Lizenz der Schulkonfiguration **/
    private LicenseKey licenseKey;

}
