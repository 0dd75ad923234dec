// Stand-in for the platform's job dispatcher client API: the cluster a job needs is not running.
package io.milerix.platform.job.dispatcher.client.api;

public class InvalidClusterStateException extends RuntimeException {

    public InvalidClusterStateException(String message) {
        super(message);
    }
}
