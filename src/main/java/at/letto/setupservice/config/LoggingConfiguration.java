/*
 * Registers three named letto loggers, for logins, errors and start-up. Each one writes to the log
 * file that the microservice configuration names for it, and the getters look them up by the same
 * names.
 */
package at.letto.setupservice.config;

import at.letto.basespringboot.config.BaseLoggingConfiguration;
import at.letto.tools.config.MicroServiceConfigurationInterface;
import at.letto.tools.logging.EasyLeTToLogger;

import org.springframework.context.annotation.Configuration;

@Configuration
public class LoggingConfiguration extends BaseLoggingConfiguration {

    private static final String LOGGER_LOGIN = "login";
    private static final String LOGGER_ERROR = "error";
    private static final String LOGGER_START = "start";


    private MicroServiceConfigurationInterface microServiceConfiguration;

    public LoggingConfiguration(MicroServiceConfigurationInterface microServiceConfiguration) {
       // The base class receives the configuration before any logger is created.
       config(microServiceConfiguration);
       createLettoLogger(LOGGER_LOGIN, microServiceConfiguration.getLogfileLogin(), false);
       createLettoLogger(LOGGER_ERROR, microServiceConfiguration.getLogfileError(), false);
       createLettoLogger(LOGGER_START, microServiceConfiguration.getLogfileStart(), false);
   }

    /**
     * Each getter uses the same constant as its createLettoLogger call, so a renamed logger must
     * change in both places.
     */
    public EasyLeTToLogger getLoginLogger() {
        return getLettoLogger(LOGGER_LOGIN);
    }

    public EasyLeTToLogger getErrorLogger() {
        return getLettoLogger(LOGGER_ERROR);
    }

    public EasyLeTToLogger getStartLogger() {
        return getLettoLogger(LOGGER_START);
    }
}
