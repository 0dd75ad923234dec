// Stand-in for the platform's job dispatcher configuration: main-class arguments or engine settings as string pairs.
package io.milerix.platform.job.dispatcher.commons.configuration;

import java.util.HashMap;

public class IWConfiguration extends HashMap<String, String> {
}
