// Stand-in for the platform's job dispatcher client API: the final result of a dispatched job.
package io.milerix.platform.job.dispatcher.client.api;

public class JobStatus {
    private final String jobName;
    private final JobState state;
    private final String message;

    public JobStatus(String jobName, JobState state, String message) {
        this.jobName = jobName;
        this.state = state;
        this.message = message;
    }

    public String getJobName() {
        return jobName;
    }

    public JobState getState() {
        return state;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "JobStatus{jobName=" + jobName + ", state=" + state + ", message=" + message + "}";
    }
}
