// Stand-in for the Databricks workspace session of the DBFS client library: holds the URL and token, reaches nothing.
package com.level11data.databricks.session;

import java.net.URI;

public class WorkspaceSession {
    private final URI workspaceUrl;
    private final String token;

    public WorkspaceSession(URI workspaceUrl, String token) {
        this.workspaceUrl = workspaceUrl;
        this.token = token;
    }

    public URI getWorkspaceUrl() {
        return workspaceUrl;
    }

    public String getToken() {
        return token;
    }
}
