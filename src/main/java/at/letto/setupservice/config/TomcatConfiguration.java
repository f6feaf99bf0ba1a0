/*
 * Configures the embedded Tomcat server and message lookup for the setup service. Ports for HTTP,
 * HTTPS and AJP are read from MicroServiceConfiguration once, at construction. The factory bean
 * adds extra AJP and plain HTTP connectors. The inner customizer sets the main port to the HTTPS
 * port, and message texts come from a reloadable locale bundle.
 */
package at.letto.setupservice.config;

import lombok.Getter;

import org.springframework.boot.web.embedded.tomcat.TomcatServletWebServerFactory;
import org.springframework.boot.web.server.WebServerFactoryCustomizer;
import org.springframework.boot.web.servlet.server.ConfigurableServletWebServerFactory;
import org.springframework.boot.web.servlet.server.ServletWebServerFactory;
import org.springframework.context.MessageSource;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.support.ReloadableResourceBundleMessageSource;

@Configuration
public class TomcatConfiguration {

    private MicroServiceConfiguration microServiceConfiguration;

    @Getter
    private int httpPort;
    @Getter
    private int httpsPort;
    @Getter
    private int ajpPort;

    /**
     * The ports are copied once here; later changes in MicroServiceConfiguration do not reach the
     * beans below.
     */
    public TomcatConfiguration(MicroServiceConfiguration microServiceConfiguration) {
        this.microServiceConfiguration = microServiceConfiguration;
        this.httpPort = this.microServiceConfiguration.getSetupHttpPort();
        this.httpsPort = this.microServiceConfiguration.getSetupHttpsPort();
        this.ajpPort = this.microServiceConfiguration.getSetupAjpPort();
    }

    @Bean
    public ServletWebServerFactory servletHTTPContainer() {
        TomcatServletWebServerFactory tomcat = new TomcatServletWebServerFactory();
        // These are additional connectors beside the main one: AJP on ajpPort and plain HTTP on
        // httpPort.
        tomcat.addAdditionalTomcatConnectors(microServiceConfiguration.createAjpConnector(ajpPort));
        tomcat.addAdditionalTomcatConnectors(microServiceConfiguration.createStandardConnector(httpPort));
        return tomcat;
    }

    @Bean
    public WebServerFactoryCustomizer<ConfigurableServletWebServerFactory> webServerFactoryCustomizer() {
        return microServiceConfiguration.webServerFactoryCustomizer();
    }

    @Configuration
    public class CustomContainer implements WebServerFactoryCustomizer<ConfigurableServletWebServerFactory> {
        @Override
        public void customize(ConfigurableServletWebServerFactory factory) {
            factory.setPort(httpsPort);
        }
    }

    @Bean
    public MessageSource messageSource() {
        ReloadableResourceBundleMessageSource messageSource = new ReloadableResourceBundleMessageSource();
        // The classpath:locale/messages basename resolves per-locale files such as
        // messages_de.properties; with a 10-second cache, edited files are picked up again after
        // at most that time.
        messageSource.setBasename("classpath:locale/messages");
        messageSource.setCacheSeconds(10);
        messageSource.setDefaultEncoding("UTF-8");
        return messageSource;
    }


}
