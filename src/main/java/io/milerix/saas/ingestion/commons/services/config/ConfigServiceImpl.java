package io.milerix.saas.ingestion.commons.services.config;

import io.milerix.saas.ingestion.commons.services.metadb.MetaDBServiceImpl;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;

import com.mongodb.client.model.Filters;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.bson.Document;
import org.bson.types.ObjectId;

/**
 * STATIC keys come from the settings file: the classpath resource {@value #SETTINGS_FILE}, or the
 * file named by the environment variable {@value #SETTINGS_ENV}; a JVM system property of the same
 * key wins over the file. ENTITY keys come from the metadata DB collection
 * {@value #ENTITY_COLLECTION} (documents {entity_type, entity_id, key, value}); when the entity has
 * no value, or the DB can't be reached, the caller's default is returned. Nothing here throws, so
 * static initialisers may call it.
 */
public class ConfigServiceImpl implements ConfigService {

    private static final Logger LOG = Logger.getLogger(ConfigServiceImpl.class);

    public static final String SETTINGS_FILE = "ingestion.properties";
    public static final String SETTINGS_ENV = "INGESTION_SETTINGS";
    public static final String ENTITY_COLLECTION = "entity_configs";

    private static final ConfigServiceImpl INSTANCE = new ConfigServiceImpl();

    private final Properties settings = loadSettings();
    private final AtomicBoolean entityLookupFailureLogged = new AtomicBoolean(false);

    private ConfigServiceImpl() {
    }

    public static ConfigServiceImpl getInstance() {
        return INSTANCE;
    }

    /**
     * Called by the cluster side with the platform's proxy endpoint. No proxy stands behind the
     * settings here (they are read from the file and the metadata DB directly), so this only returns
     * the singleton.
     */
    public static ConfigServiceImpl getInstance(String ip, String port, String delegationToken, String protocol,
                                                String readTimeoutInMillis, String connectTimeoutInMillis) {
        LOG.debug("Config service: proxy endpoint " + protocol + "://" + ip + ":" + port + " not needed, settings are read locally");
        return INSTANCE;
    }

    @Override
    public String getString(String key, String defaultValue) {
        String value = getStaticValue(key);
        return StringUtils.isEmpty(value) ? defaultValue : value;
    }

    @Override
    public String getString(String key, ConfigType type) {
        return getStaticValue(key);
    }

    @Override
    public String getString(String key, String defaultValue, ConfigType type) {
        return getString(key, defaultValue);
    }

    @Override
    public String getString(String key, String defaultValue, ConfigType type, String entityType, String entityId) {
        String value = getValue(key, type, entityType, entityId);
        return StringUtils.isEmpty(value) ? defaultValue : value;
    }

    @Override
    public Integer getInteger(String key, Integer defaultValue) {
        return toInteger(key, getStaticValue(key), defaultValue);
    }

    @Override
    public Integer getInteger(String key, Integer defaultValue, ConfigType type, String entityType, String entityId) {
        return toInteger(key, getValue(key, type, entityType, entityId), defaultValue);
    }

    @Override
    public Boolean getBoolean(String key, Boolean defaultValue, ConfigType type, String entityType, String entityId) {
        String value = StringUtils.trimToEmpty(getValue(key, type, entityType, entityId));
        if ("true".equalsIgnoreCase(value)) {
            return Boolean.TRUE;
        }
        if ("false".equalsIgnoreCase(value)) {
            return Boolean.FALSE;
        }
        if (!value.isEmpty()) {
            LOG.warn("Setting " + key + " is not a boolean: " + value + "; using " + defaultValue);
        }
        return defaultValue;
    }

    private String getValue(String key, ConfigType type, String entityType, String entityId) {
        if (type == ConfigType.ENTITY) {
            return getEntityValue(key, entityType, entityId);
        }
        return getStaticValue(key);
    }

    private String getStaticValue(String key) {
        if (key == null) {
            return null;
        }
        String value = System.getProperty(key);
        return value != null ? value : settings.getProperty(key);
    }

    private String getEntityValue(String key, String entityType, String entityId) {
        if (key == null || entityType == null || entityId == null) {
            return null;
        }
        try {
            List<Object> ids = new ArrayList<>();
            ids.add(entityId);
            if (ObjectId.isValid(entityId)) {
                ids.add(new ObjectId(entityId));
            }
            Document doc = MetaDBServiceImpl.getInstance().getCollection(ENTITY_COLLECTION)
                    .find(Filters.and(Filters.eq("entity_type", entityType), Filters.in("entity_id", ids),
                            Filters.eq("key", key)))
                    .first();
            Object value = doc == null ? null : doc.get("value");
            return value == null ? null : value.toString();
        } catch (Exception | LinkageError e) {
            if (entityLookupFailureLogged.compareAndSet(false, true)) {
                LOG.warn("Entity settings can't be read from the metadata DB; callers' defaults are used: " + e);
            }
            return null;
        }
    }

    private static Integer toInteger(String key, String value, Integer defaultValue) {
        if (StringUtils.isBlank(value)) {
            return defaultValue;
        }
        try {
            return Integer.valueOf(value.trim());
        } catch (NumberFormatException e) {
            LOG.warn("Setting " + key + " is not an integer: " + value + "; using " + defaultValue);
            return defaultValue;
        }
    }

    private static Properties loadSettings() {
        Properties props = new Properties();
        String file = System.getenv(SETTINGS_ENV);
        if (StringUtils.isNotBlank(file)) {
            try (InputStream in = new FileInputStream(file)) {
                props.load(new InputStreamReader(in, StandardCharsets.UTF_8));
                LOG.info("Settings read from " + file);
                return props;
            } catch (IOException e) {
                LOG.warn("Can't read the settings file " + file + " named by " + SETTINGS_ENV + "; using "
                        + SETTINGS_FILE + " from the classpath: " + e);
                props.clear();
            }
        }
        try (InputStream in = ConfigServiceImpl.class.getClassLoader().getResourceAsStream(SETTINGS_FILE)) {
            if (in == null) {
                LOG.warn(SETTINGS_FILE + " is not on the classpath; code defaults are used");
            } else {
                props.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            LOG.warn("Can't read " + SETTINGS_FILE + " from the classpath; code defaults are used: " + e);
        }
        return props;
    }
}
