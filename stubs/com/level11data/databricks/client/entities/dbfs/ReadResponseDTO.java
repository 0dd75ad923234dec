// Stand-in for the DBFS client library's read result: bytes read and the chunk as Base64.
package com.level11data.databricks.client.entities.dbfs;

public class ReadResponseDTO {
    public long BytesRead;
    public String data;
}
