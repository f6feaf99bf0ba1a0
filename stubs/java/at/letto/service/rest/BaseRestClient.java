// Stand-in for the maker's service library: base of the REST clients, a RestTemplate on a base URI with short timeouts.
package at.letto.service.rest;

import at.letto.dto.ServiceInfoDTO;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.web.client.RestTemplate;

public class BaseRestClient {

    protected final String baseUri;
    protected final String user;
    protected final String password;
    protected final RestTemplate restTemplate;

    public BaseRestClient(String baseUri) {
        this(baseUri, null, null);
    }

    public BaseRestClient(String baseUri, String user, String password) {
        this.baseUri = baseUri == null ? "" : baseUri.replaceAll("/+$", "");
        this.user = user;
        this.password = password;
        SimpleClientHttpRequestFactory factory = new SimpleClientHttpRequestFactory();
        factory.setConnectTimeout(2000);
        factory.setReadTimeout(15000);
        this.restTemplate = new RestTemplate(factory);
    }

    protected HttpHeaders headers() {
        HttpHeaders headers = new HttpHeaders();
        if (user != null && password != null) headers.setBasicAuth(user, password);
        return headers;
    }

    /** GET auf baseUri+path */
    public <T> T get(String path, Class<T> cls) {
        return restTemplate.exchange(baseUri + path, HttpMethod.GET, new HttpEntity<>(headers()), cls).getBody();
    }

    /** POST von body auf baseUri+path */
    public <T> T post(String path, Object body, Class<T> cls) {
        return restTemplate.exchange(baseUri + path, HttpMethod.POST, new HttpEntity<>(body, headers()), cls).getBody();
    }

    /** true wenn das Service unter baseUri+path mit pong antwortet */
    protected boolean ping(String path) {
        try {
            return "pong".equals(get(path, String.class));
        } catch (Exception e) {
            return false;
        }
    }

    public boolean ping() {
        return ping("/ping");
    }

    /** Revision des Services, null wenn das Service nicht antwortet */
    public String version() {
        try {
            ServiceInfoDTO info = get("/info", ServiceInfoDTO.class);
            return info != null ? info.getVersion() : null;
        } catch (Exception e) {
            return null;
        }
    }
}
