package at.letto.basespringboot.config;

import at.letto.tools.config.MicroServiceConfigurationInterface;
import at.letto.tools.logging.EasyLeTToLogger;

import java.io.File;
import java.util.HashMap;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.FileAppender;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the maker's base library: named loggers, each writing into its own
 * log file through a Logback file appender.
 */
public class BaseLoggingConfiguration {

    /** Präfix der Logback-Logger der Log-Dateien */
    public static final String LOGGER_PREFIX = "letto.logfile.";

    private MicroServiceConfigurationInterface microServiceConfigurationInterface;

    private final HashMap<String, EasyLeTToLogger> loggers = new HashMap<>();

    public void config(MicroServiceConfigurationInterface microServiceConfigurationInterface) {
        this.microServiceConfigurationInterface = microServiceConfigurationInterface;
    }

    /**
     * Erzeugt einen Logger, der in die Datei file schreibt
     * @param name     Name des Loggers
     * @param file     Log-Datei
     * @param additive true wenn die Meldungen auch an die allgemeinen Logs gehen
     */
    public void createLettoLogger(String name, String file, boolean additive) {
        LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
        Logger logger = context.getLogger(LOGGER_PREFIX + name);
        File f = new File(file);
        if (f.getParentFile() != null) f.getParentFile().mkdirs();

        PatternLayoutEncoder encoder = new PatternLayoutEncoder();
        encoder.setContext(context);
        encoder.setPattern("%d{yyyy-MM-dd HH:mm:ss} %-5level %msg%n");
        encoder.start();

        FileAppender<ILoggingEvent> appender = new FileAppender<>();
        appender.setContext(context);
        appender.setName(name);
        appender.setFile(f.getAbsolutePath());
        appender.setAppend(true);
        appender.setEncoder(encoder);
        appender.start();

        logger.detachAndStopAllAppenders();
        logger.addAppender(appender);
        logger.setAdditive(additive);
        loggers.put(name, new EasyLeTToLogger(LOGGER_PREFIX + name));
    }

    public EasyLeTToLogger getLettoLogger(String name) {
        return loggers.get(name);
    }
}
