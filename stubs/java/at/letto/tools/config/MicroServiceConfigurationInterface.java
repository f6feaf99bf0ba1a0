package at.letto.tools.config;

/**
 * Stand-in for the maker's tools library: the part of a micro-service configuration
 * that the logging configuration reads (paths of the log files).
 */
public interface MicroServiceConfigurationInterface {

    /** Datei des Login-Logs */
    String getLogfileLogin();

    /** Datei des Error-Logs */
    String getLogfileError();

    /** Datei des Start-Logs */
    String getLogfileStart();
}
