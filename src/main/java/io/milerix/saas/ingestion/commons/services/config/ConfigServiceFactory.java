package io.milerix.saas.ingestion.commons.services.config;

public class ConfigServiceFactory {

    private ConfigServiceFactory() {
    }

    public static ConfigService getConfigService() {
        return ConfigServiceImpl.getInstance();
    }
}
