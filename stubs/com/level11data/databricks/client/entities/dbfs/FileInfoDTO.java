// Stand-in for the DBFS client library's file status: path, directory flag, size in bytes.
package com.level11data.databricks.client.entities.dbfs;

public class FileInfoDTO {
    public String Path;
    public boolean IsDir;
    public long FileSize;

    @Override
    public String toString() {
        return "FileInfoDTO{Path=" + Path + ", IsDir=" + IsDir + ", FileSize=" + FileSize + "}";
    }
}
