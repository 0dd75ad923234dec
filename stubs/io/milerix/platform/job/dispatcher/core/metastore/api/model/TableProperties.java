// Stand-in for the platform metastore's table properties: the common supertype of engine-specific properties.
package io.milerix.platform.job.dispatcher.core.metastore.api.model;

public class TableProperties {
}
