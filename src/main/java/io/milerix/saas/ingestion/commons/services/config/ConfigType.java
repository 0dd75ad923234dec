package io.milerix.saas.ingestion.commons.services.config;

/**
 * STATIC: environment settings from the settings file. ENTITY: per-entity settings kept in the
 * metadata DB (collection entity_configs).
 */
public enum ConfigType {
    STATIC,
    ENTITY
}
