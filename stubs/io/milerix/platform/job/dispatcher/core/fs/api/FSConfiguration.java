// Stand-in for the platform's data-lake storage settings: the Hadoop keys (credentials) to reach the lake.
package io.milerix.platform.job.dispatcher.core.fs.api;

import java.util.Collections;
import java.util.Map;

public class FSConfiguration {
    private final Map<String, String> properties;

    public FSConfiguration(Map<String, String> properties) {
        this.properties = Collections.unmodifiableMap(properties);
    }

    public Map<String, String> fsConfigurationProperties() {
        return properties;
    }
}
