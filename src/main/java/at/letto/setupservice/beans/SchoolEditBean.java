package at.letto.setupservice.beans;

import at.letto.setupservice.model.DockerEditSchoolDto;
import at.letto.setupservice.service.LizenzService;
import at.letto.tools.LicenseKey;

import lombok.Data;

import org.springframework.beans.factory.annotation.Autowired;

@Data
public class SchoolEditBean {

    /** Interface um aus einem lizenzKeyJson String ein LicenseKey-Objekt zu erzeugen **/
    @Autowired
    private LizenzService lizenzService;

    /** DTO Objekt mit allen Daten zum Editieren / Hinzufügen einer Schule  **/
    private DockerEditSchoolDto dockerEditSchoolDto = null;
    /** LicenseKey Objekt zu dockerEditSchoolDto.getLizenz() **/
    private LicenseKey licenseKey = null;

    /**
     * Setze dockerEditSchoolDto und berechne licenseKey
     * @param dockerEditSchoolDto
     */
    public void setDockerEditSchoolDto(DockerEditSchoolDto dockerEditSchoolDto) {
        this.dockerEditSchoolDto = dockerEditSchoolDto;
        licenseKey = lizenzService.toLicenseKey(dockerEditSchoolDto.getLizenz());
    }

    public String getSchool() { return dockerEditSchoolDto.getSchulkuerzel(); }

    public void setSchool(String school) { dockerEditSchoolDto.setSchulkuerzel(school);}

    public boolean isEdit() { return dockerEditSchoolDto.getMode().equalsIgnoreCase("edit"); }

    public boolean isAdd() { return dockerEditSchoolDto.getMode().equalsIgnoreCase("add"); }
}
