/*
 * Lists the file names of the resources Spring finds under the classpath folders proxy, yml, sql,
 * keystore and images, injected as arrays through the @Value patterns. Each getter copies the file
 * name of every resource into a new Vector, in array order.
 */
package at.letto.setupservice.service;

import at.letto.basespringboot.service.BaseResourcenService;

import java.util.Vector;

import lombok.Getter;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Service;

@Getter
@Service
public class ResourcenService extends BaseResourcenService {
    @Value("classpath:proxy/*")     private Resource[] proxyResources;
    @Value("classpath:yml/*")       private Resource[] ymlResources;
    @Value("classpath:sql/*")       private Resource[] sqlResources;
    @Value("classpath:keystore/*")  private Resource[] keystoreResources;
    @Value("classpath:images/*")    private Resource[] imagesResources;

    public Vector<String> getProxyFileResources() {
        return getFileResources(proxyResources);
    }

    public Vector<String> getYmlFileResources() {
        return getFileResources(ymlResources);
    }

    public Vector<String> getSqlFileResources() { return getFileResources(sqlResources); }

    public Vector<String> getKeystoreFileResources() { return getFileResources(keystoreResources); }

    public Vector<String> getImagesFileResources() { return getFileResources(imagesResources); }

    /**
     * An empty array gives an empty Vector. A resource for which getFilename returns null adds a
     * null entry.
     */
    private Vector<String> getFileResources(Resource[] resources) {
        Vector<String> ret = new Vector<>();
        for (Resource r : resources) {
            ret.add(r.getFilename());
        }
        return ret;
    }
}
