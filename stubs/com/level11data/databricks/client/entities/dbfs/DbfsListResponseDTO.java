// Stand-in for the DBFS client library's listing result.
package com.level11data.databricks.client.entities.dbfs;

public class DbfsListResponseDTO {
    public FileInfoDTO[] Files;
}
