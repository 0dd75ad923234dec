package io.milerix.saas.ingestion.commons.utils;

import io.milerix.saas.ingestion.commons.services.config.ConfigServiceFactory;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.config.Configurator;

/**
 * Run first in every driver main: sets the level of the project's loggers (STATIC key
 * ingestion_log_level, default INFO) so their messages show whatever the root level is. The log4j
 * 1.2 loggers the code uses are bridged to log4j2, where the level is set for the whole package.
 */
public class IngestionPreJobHook {

    public static void configureLoggerForIngestion() {
        String level = ConfigServiceFactory.getConfigService().getString("ingestion_log_level", "INFO");
        Configurator.setLevel("io.milerix", Level.toLevel(level, Level.INFO));
    }
}
