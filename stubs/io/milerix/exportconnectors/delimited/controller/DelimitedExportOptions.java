// Stand-in for the delimited-file export connector's options: the common export options plus the target folder and the delimiter.
package io.milerix.exportconnectors.delimited.controller;

import io.milerix.saas.ingestion.core.job.export.pojo.ExportOptions;

public class DelimitedExportOptions extends ExportOptions {
    private String path;
    private String delimiter;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getDelimiter() {
        return delimiter;
    }

    public void setDelimiter(String delimiter) {
        this.delimiter = delimiter;
    }
}
