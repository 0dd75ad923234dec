/*
 * Single unit of work that returns any object or throws, handed to a retrying runner.
 */
package io.milerix.saas.ingestion.core.job.utils.retryTaskRunner;

public interface RetryableTask {
  Object run() throws Exception;
}
