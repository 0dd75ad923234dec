// Stand-in for the platform's job dispatcher client API: what a job is handed to run in (RunTimeContext here).
package io.milerix.platform.job.dispatcher.client.api;

public interface Context {
}
