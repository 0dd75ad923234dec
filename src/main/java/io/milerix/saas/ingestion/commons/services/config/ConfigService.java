package io.milerix.saas.ingestion.commons.services.config;

/**
 * Reads settings. Calls without a ConfigType read STATIC keys. ENTITY calls return the entity's
 * value when one is stored, else the given default. No call throws.
 */
public interface ConfigService {

    String getString(String key, String defaultValue);

    /** Returns null when the key is not set. */
    String getString(String key, ConfigType type);

    String getString(String key, String defaultValue, ConfigType type);

    String getString(String key, String defaultValue, ConfigType type, String entityType, String entityId);

    Integer getInteger(String key, Integer defaultValue);

    Integer getInteger(String key, Integer defaultValue, ConfigType type, String entityType, String entityId);

    Boolean getBoolean(String key, Boolean defaultValue, ConfigType type, String entityType, String entityId);
}
