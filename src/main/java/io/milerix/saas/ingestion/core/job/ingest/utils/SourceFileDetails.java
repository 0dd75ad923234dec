/*
 * Holds one source file's path, size and optional modification time, with an ordering by size and
 * a JSON form. toJSONObject always writes filePath and size, even when they are null, but writes
 * the timestamp only when it is set.
 */
package io.milerix.saas.ingestion.core.job.ingest.utils;

import java.util.Comparator;

import org.json.simple.JSONObject;

public class SourceFileDetails {

  private String filePath;
  private Long size;
  private Long fileModifiedTimestamp;

  /**
   * Orders by size, smallest first. A null size on either side throws NullPointerException during
   * the comparison.
   */
  public static Comparator<SourceFileDetails> getSizeComparator() {
    return Comparator.comparing(SourceFileDetails::getSize);
  }

  public String getFilePath() {
    return filePath;
  }

  public void setFilePath(String filePath) {
    this.filePath = filePath;
  }

  public Long getSize() {
    return size;
  }

  public void setSize(Long size) {
    this.size = size;
  }

  public Long getFileModifiedTimestamp() {
    return fileModifiedTimestamp;
  }

  public void setFileModifiedTimestamp(Long fileModifiedTimestamp) {
    this.fileModifiedTimestamp = fileModifiedTimestamp;
  }

  public JSONObject toJSONObject() {
    JSONObject jsonObject = new JSONObject();
    jsonObject.put("filePath", this.filePath);
    jsonObject.put("size", this.size);
    if (this.fileModifiedTimestamp != null) {
      jsonObject.put("fileModifiedTimestamp", this.fileModifiedTimestamp);
    }
    return jsonObject;
  }
}
