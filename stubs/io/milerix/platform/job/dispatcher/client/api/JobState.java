// Stand-in for the platform's job dispatcher client API: states a dispatched job reports to its listener.
package io.milerix.platform.job.dispatcher.client.api;

public enum JobState {
    COMPLETED, FAILED, SKIPPED, CANCELED, CANCEL_REQUESTED
}
