/*
 * Listens on the Spark listener bus for IWCustomEvent instances. On the SET_SCHEMA action it
 * copies the event's schema into the crawl options of the TableOptions given at construction, and
 * it ignores every other event and action.
 */
package io.milerix.saas.ingestion.core.connectors.streaming.listners;

import io.milerix.saas.ingestion.core.job.pojo.TableOptions;
import io.milerix.saas.ingestion.core.job.utils.IWCustomEvent;

import org.apache.log4j.Logger;
import org.apache.spark.scheduler.SparkListener;
import org.apache.spark.scheduler.SparkListenerEvent;

public class SchemaListener extends SparkListener {

    public static final Logger LOG = Logger.getLogger(SchemaListener.class);
    TableOptions tableOptions;

    public SchemaListener(TableOptions tableOptions) {
        this.tableOptions = tableOptions;
    }

    @Override
    public void onOtherEvent(SparkListenerEvent event) {
        if(event instanceof IWCustomEvent) {
            IWCustomEvent ice = (IWCustomEvent) event;
            switch (ice.getAction()) {
                case SET_SCHEMA:
                    // Changes the TableOptions object in place, so any other holder of the same
                    // object sees the new schema on its next read.
                    tableOptions.getCrawlOptions().setSchema(ice.getSchema());
                    break;
                default:
                    break;
            }
        }
    }
}
