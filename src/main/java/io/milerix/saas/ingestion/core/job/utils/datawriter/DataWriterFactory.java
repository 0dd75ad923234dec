/*
 * Picks the writer implementation: DeltaWriter when the storage format equals "delta" ignoring
 * case, and CommonWriter for any other value.
 */
package io.milerix.saas.ingestion.core.job.utils.datawriter;

import io.milerix.platform.job.dispatcher.core.context.RunTimeContext;
import io.milerix.saas.ingestion.core.job.ingest.pojo.CrawlOptions;

public class DataWriterFactory {

    /**
     * Reads the format from the options, so a null format throws NullPointerException here.
     */
    public static AbstractWriter getDataWriter(RunTimeContext runTimeContext, CrawlOptions targetOptions) {
        String storageFormat = targetOptions.getStorageFormat();
        if (storageFormat.equalsIgnoreCase("delta")) return new DeltaWriter(runTimeContext, targetOptions);
        else return new CommonWriter(runTimeContext, targetOptions);
    }

    /**
     * Lets createTable choose a writer for a format other than the options' one.
     */
    public static AbstractWriter getDataWriter(String storageFormat, RunTimeContext runTimeContext, CrawlOptions targetOptions) {
        if (storageFormat.equalsIgnoreCase("delta")) return new DeltaWriter(runTimeContext, targetOptions);
        else return new CommonWriter(runTimeContext, targetOptions);
    }
}
