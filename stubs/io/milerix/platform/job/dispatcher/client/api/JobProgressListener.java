// Stand-in for the platform's job dispatcher client API: callbacks for an interactive job's progress.
package io.milerix.platform.job.dispatcher.client.api;

public interface JobProgressListener<T> {

    void onSubmit();

    void onStatusChange(JobState jobState);

    void onResult(T result);

    void onError(Exception e);

    void onCancel(String reason);
}
