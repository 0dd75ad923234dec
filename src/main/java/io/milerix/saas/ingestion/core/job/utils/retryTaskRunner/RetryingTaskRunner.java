/*
 * Wraps a task in a loop that returns its first successful result; each caught exception is either
 * rethrown, once the attempt count reaches the limit, or logged and followed by a sleep whose
 * length doubles for the next round.
 */
package io.milerix.saas.ingestion.core.job.utils.retryTaskRunner;

import org.apache.log4j.Logger;

/**
 * Runs a task up to numAttempts times in all. Between attempts it sleeps baseSleepInterval
 * seconds, doubled after each failure. The last failure is rethrown.
 */
public class RetryingTaskRunner {
    private static final Logger LOG = Logger.getLogger(RetryingTaskRunner.class);

    private final int numAttempts;
    private final int baseSleepInterval;

    public RetryingTaskRunner(int numAttempts, int baseSleepInterval) {
        this.numAttempts = numAttempts;
        this.baseSleepInterval = baseSleepInterval;
    }

    public Object runWithRetries(RetryableTask task) throws Exception {
        long sleepSeconds = baseSleepInterval;
        // Example: numAttempts 3, base 5 gives sleeps of 5s then 10s, and the third failure is
        // rethrown; a limit of 0 or 1 rethrows the first failure.
        for (int attempt = 1; ; attempt++) {
            try {
                return task.run();
            } catch (Exception e) {
                if (attempt >= numAttempts) {
                    throw e;
                }
                LOG.warn("Attempt " + attempt + " of " + numAttempts + " failed, retrying in " + sleepSeconds + "s: " + e.getMessage());
                try {
                    Thread.sleep(sleepSeconds * 1000L);
                } catch (InterruptedException ie) {
                    // The interrupt flag is restored, and the task's exception is thrown instead
                    // of the InterruptedException.
                    Thread.currentThread().interrupt();
                    throw e;
                }
                sleepSeconds *= 2;
            }
        }
    }
}
