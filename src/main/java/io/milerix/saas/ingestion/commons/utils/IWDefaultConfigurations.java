package io.milerix.saas.ingestion.commons.utils;

/**
 * Defaults used where a setting is read without its own "_default" key.
 */
public final class IWDefaultConfigurations {

    public static final String SHOULD_SEND_NOTIFICATIONS_DEFAULT = "true";

    public static final String OEM_QUOTE_CHARACTER_DEFAULT = "\"";

    /** No OEM licence key ships with this project. */
    public static final String OEM_KEY_DEFAULT_VALUE = "";

    private IWDefaultConfigurations() {
    }
}
