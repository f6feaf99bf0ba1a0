package at.letto.setupservice.controller;

import at.letto.basespringboot.controller.BaseInfoController;
import at.letto.basespringboot.controller.InfoControllerInterface;
import at.letto.dto.ServiceInfoDTO;
import at.letto.service.microservice.AdminInfoDto;
import at.letto.setupservice.SetupserviceApplication;
import at.letto.setupservice.config.TomcatConfiguration;

import javax.annotation.PostConstruct;

import java.util.jar.Manifest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;

/** Controller für Infos über die eigene Service-Instanz<br>
 *  Implementation des Interfaces InfoControllerInterface
 */
@Service
public class InfoControllerImplementation implements InfoControllerInterface {

    @Autowired
    private BaseInfoController infoController;

    @Autowired
    private TomcatConfiguration tomcatConfiguration;

    @PostConstruct
    private void init() {
        infoController.setInfoControllerInterface(this);
    }

    /** Info Objekt<br>
     *  Zusätzliche Daten des Sub-Service für die Mainclasse setzen<br>
     *  Wird durch das Interface InfoControllerInterface vorgegeben
     * @param admin boolean - falls true sollen nicht öffentlich zugängliche Daten mit in dieses Objekt gesetzt werden
     * @param serviceInfoDTO das ServiceInfoDTO Objekt
     */
    @Override
    public void setInfo(ServiceInfoDTO serviceInfoDTO, boolean admin) {
        serviceInfoDTO.setServiceName("setupservice");
        serviceInfoDTO.setAuthor("Erika Beispiel");
    }

    @Override
    public void setInfo(AdminInfoDto adminInfoDto) {
        // Ports für den Administrator sichtbar machen
        adminInfoDto.setHttpPort(tomcatConfiguration.getHttpPort());
        adminInfoDto.setHttpsPort(tomcatConfiguration.getHttpsPort());
        adminInfoDto.setAjpPort(tomcatConfiguration.getAjpPort());
    }

    /**holt sich den SetupserviceApplication-Context und gibt diesen zurück<br>
     *  Wird durch das Interface InfoControllerInterface vorgegeben
     * @return Context
     */
    @Override
    public ApplicationContext getContext() {
        return SetupserviceApplication.context;
    }

    /**holt sich das Manifest und gibt dieses zurück<br>
     *  Wird durch das Interface InfoControllerInterface vorgegeben
     * @return   Manifest
     */
    @Override
    public Manifest getManifest() {
        return SetupserviceApplication.manifest;
    }

    /**gibt die Zugehörige Mainclasse zurück<br>
     *  Wird durch das Interface InfoControllerInterface vorgegeben
     * @return Mainclasse
     */
    @SuppressWarnings("rawtypes")
	@Override
    public Class getMainClass() {
        return SetupserviceApplication.class;
    }

}
