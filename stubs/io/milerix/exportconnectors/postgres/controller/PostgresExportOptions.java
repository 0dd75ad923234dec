// Stand-in for the PostgreSQL export connector's options: the common export options plus the connection and the merge keys.
package io.milerix.exportconnectors.postgres.controller;

import io.milerix.saas.ingestion.core.job.export.pojo.ExportOptions;

import java.util.List;

public class PostgresExportOptions extends ExportOptions {
    private String url;
    private String user;
    private String password;
    private List<String> naturalKeys;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public List<String> getNaturalKeys() {
        return naturalKeys;
    }

    public void setNaturalKeys(List<String> naturalKeys) {
        this.naturalKeys = naturalKeys;
    }
}
