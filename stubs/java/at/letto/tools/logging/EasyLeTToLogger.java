package at.letto.tools.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the maker's tools library: a named logger that writes its messages
 * into its own log file (the appender is attached by BaseLoggingConfiguration).
 */
public class EasyLeTToLogger {

    private final Logger logger;

    public EasyLeTToLogger(String name) {
        this.logger = LoggerFactory.getLogger(name);
    }

    public String getName() {
        return logger.getName();
    }

    /** normale Meldung */
    public void logMessage(String msg) {
        logger.info(msg);
    }

    /** kritische Meldung */
    public void logMessageCritical(String msg) {
        logger.error(msg);
    }
}
