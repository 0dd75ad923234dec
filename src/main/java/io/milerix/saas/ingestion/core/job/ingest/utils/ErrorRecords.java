/*
 * Buffers error-record strings in memory and writes them to uniquely named newline-delimited files
 * under errorRecordPath through the Hadoop FileSystem. The Hadoop configuration is kept in
 * SerializableConfiguration so it travels with the object when serialized. errorRecordCount counts
 * the current buffer and is zeroed on each flush, while totalErrorRecordCount keeps the running
 * total. Records still buffered are written only when writeErrorRecordsToDisk is called.
 */
package io.milerix.saas.ingestion.core.job.ingest.utils;

import io.milerix.saas.ingestion.commons.utils.IWSaasPathUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.log4j.Logger;
import org.apache.spark.util.SerializableConfiguration;

public class ErrorRecords implements Serializable {
  public final static Logger LOG = Logger.getLogger(ErrorRecords.class);
  private final SerializableConfiguration hadoopConf;
  private final String errorRecordPath;
  List<String> errorRecords = new ArrayList<>();
  Long errorRecordCount;
  Long totalErrorRecordCount;

  public ErrorRecords(SerializableConfiguration hadoopConf, String errorRecordPath) {
    this.hadoopConf = hadoopConf;
    this.errorRecordPath = errorRecordPath;
    this.errorRecordCount = Long.valueOf(0L);
    this.totalErrorRecordCount = Long.valueOf(0L);
  }

  public void addErrorRecord(ErrorRecord e) {
    // The check runs before the add. The buffer flushes on the add that follows the 100001st
    // record, after which the count is 1.
    if (errorRecordCount > 100000L) {
      writeErrorRecordsToDisk();
      resetErrorRecords();
    }
    errorRecords.add(e.toJsonString());
    errorRecordCount++;
    totalErrorRecordCount++;
  }

  public void addErrorRecord(String error) {
    if (errorRecordCount > 100000L) {
      writeErrorRecordsToDisk();
      resetErrorRecords();
    }
    errorRecords.add(error);
    errorRecordCount++;
    totalErrorRecordCount++;
  }

  public void writeErrorRecordsToDisk() {
    Configuration conf = this.hadoopConf.value();
    // Each flush picks a new random-UUID file name, so the create branch is the one normally
    // taken.
    Path filePath = new Path(IWSaasPathUtil.addSeparatorIfNotExists(errorRecordPath) + UUID.randomUUID() + ".json");
    try {
      { FileSystem fs = filePath.getFileSystem(conf);
        // Creates the parent of errorRecordPath, not errorRecordPath itself.
        if (!fs.exists(new Path(errorRecordPath).getParent())) {
          fs.mkdirs(new Path(errorRecordPath).getParent());
        }
        // An empty buffer writes no file.
        if (!errorRecords.isEmpty()) {
          if (!fs.exists(filePath)) {
            try (FSDataOutputStream outputStream = fs.create(filePath)) {
              for (String errorRecord: errorRecords) {
                // Bytes use the platform default charset. Each record is followed by a newline,
                // giving one record per line.
                outputStream.write(errorRecord.getBytes());
                outputStream.write("\n".getBytes());
              }
            }
          } else {
            try (FSDataOutputStream outputStream = fs.append(filePath)) {
              for (String errorRecord: errorRecords) {
                outputStream.write(errorRecord.getBytes());
                outputStream.write("\n".getBytes());
              }
            }
          }
        }
        }
    } catch (Exception e) {
      e.printStackTrace();
      throw new RuntimeException("Error while writing error records to disk", e);
    } finally {
      // The buffer is cleared even when the write fails, so those records are dropped and the
      // failure is rethrown as a RuntimeException.
      resetErrorRecords();
    }
  }
  /**
   * Clears only the buffer and its count; totalErrorRecordCount keeps its value.
   */
  public void resetErrorRecords() {
    this.errorRecords = new ArrayList<>();
    errorRecordCount=0L;
  }

  public List<String> getErrorRecords() {
    return errorRecords;
  }

  public void setErrorRecords(List<String> errorRecords) {
    this.errorRecords = errorRecords;
  }

  public Long getErrorRecordCount() {
    return errorRecordCount;
  }

  public void setErrorRecordCount(Long errorRecordCount) {
    this.errorRecordCount = errorRecordCount;
  }

  public String getErrorRecordPath() {
    return errorRecordPath;
  }
}
