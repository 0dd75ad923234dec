/*
 * Reads files from a Databricks file system (DBFS) workspace into memory, and lists paths there.
 * The constructor builds one client, and every other method uses it. Both getInputStream variants
 * first look up the file's status to learn its size. They then request chunks at a growing offset,
 * Base64-decode each one and append it to an in-memory buffer. Client failures are logged and
 * rethrown as IWException or as unchecked exceptions.
 */
package io.milerix.saas.ingestion.core.utils;

import com.google.common.base.Throwables;
import com.level11data.databricks.client.DbfsClient;
import com.level11data.databricks.client.entities.dbfs.DbfsListResponseDTO;
import com.level11data.databricks.client.entities.dbfs.FileInfoDTO;
import com.level11data.databricks.client.entities.dbfs.ReadResponseDTO;
import com.level11data.databricks.session.WorkspaceSession;

import io.milerix.saas.ingestion.commons.exception.IWException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class DbfsUtils {
  private static final Logger LOGGER = Logger.getLogger(DbfsUtils.class);
  private String dbfsToken;
  private String dbfsHost;
  /**
   * Set only by init during construction and shared by every read, list and status call.
   */
  private DbfsClient dbfsClient;

  /**
   * Connects eagerly, so a bad host URI or a session failure surfaces here instead of on first
   * use.
   */
  public DbfsUtils(String dbfsHost, String dbfsToken) {
    this.dbfsToken = dbfsToken;
    this.dbfsHost = dbfsHost;
    this.init();
  }

  private void init() {
    try {
      LOGGER.info("Initializing dbfs client ...");
      WorkspaceSession session = new WorkspaceSession(URI.create(dbfsHost), dbfsToken);
      dbfsClient = new DbfsClient(session);
    } catch (Exception e) {
      LOGGER.error("Failed to initialize dbfs client", e);
      // propagate rethrows runtime exceptions unchanged and wraps checked ones in
      // RuntimeException, so a constructed instance always has a client.
      Throwables.propagate(e);
    }
  }

  /**
   * Loads the file into a byte buffer, reading chunks until more than three times
   * the given number of records has been read or the end of the file is reached.
   * NOTE : Performance will depend on file size.
   * @param dbfsFilePath path of the file on dbfs
   * @param recordCount number of records wanted
   * @param recordSeparator regex separating records; line breaks when empty
   * @return stream over the loaded data; a failed read throws
   */
  public InputStream getInputStream(String dbfsFilePath, long recordCount, String recordSeparator) {
    LOGGER.info("Copying file from dbfs://" + dbfsFilePath + " to buffer");
    FileInfoDTO fileInfoDTO = getDbfsFileInfo(dbfsFilePath);
    // Both a missing file and a directory are rejected before any read, because the read loop
    // needs a known byte size.
    if (fileInfoDTO == null || fileInfoDTO.IsDir) {
      LOGGER.error("Failed to get dbfs file info");
      throw new IWException("File does not exist or it is a directory");
    }

    // The default regex tries "\r\n" first, so a Windows line break counts as one separator rather
    // than two.
    recordSeparator = StringUtils.isEmpty(recordSeparator) ? "\r\n|\r|\n" : recordSeparator;
    long dbfsFileSize = fileInfoDTO.FileSize;
    try {
      long offset = 0l, recordCountSoFar = 0l;
      ByteArrayOutputStream data = new ByteArrayOutputStream();
      // The loop continues while the count is at most three times the request. With recordCount 10
      // it stops after the chunk that pushes the count past 30. With recordCount 0 it still reads
      // one chunk, since any split yields at least one element.
      while( (offset < dbfsFileSize) && (recordCountSoFar <= (3 * recordCount)) ) {
        ReadResponseDTO readResponseDTO = dbfsClient.read(dbfsFilePath, offset);
        byte[] responseDataInBytes = Base64.decodeBase64(readResponseDTO.data);
        String responseDataInString = new String(responseDataInBytes, StandardCharsets.UTF_8);
        // split drops trailing empty strings, so "a\nb\n" counts as 2. An empty chunk counts as 1.
        long readCountThisIteration = responseDataInString.split(recordSeparator).length ;
        recordCountSoFar += readCountThisIteration;
        // The next read starts where the server says this one stopped, not at the decoded length.
        offset += readResponseDTO.BytesRead;
        // Each chunk is kept whole, so the result can run past the target and end partway through
        // a record.
        data.write(responseDataInBytes);
      }
      return new ByteArrayInputStream(data.toByteArray());
    } catch (Exception e) {
      LOGGER.error("Failed to open stream for file " + dbfsFilePath);
      Throwables.propagate(e);
    }
    // Not reached in practice, because propagate always throws.
    return null;
  }

  public InputStream getInputStream(String dbfsFilePath) {
    LOGGER.info("Copying file from dbfs://" + dbfsFilePath + " to buffer");
    FileInfoDTO fileInfoDTO = getDbfsFileInfo(dbfsFilePath);
    if (fileInfoDTO == null || fileInfoDTO.IsDir) {
      LOGGER.error("Failed to get dbfs file info");
      throw new IWException("File does not exist or it is a directory");
    }

    long dbfsFileSize = fileInfoDTO.FileSize;
    try {
      int offset = 0;
      ByteArrayOutputStream data = new ByteArrayOutputStream();
      // Buffers the whole file in memory. A zero-size file skips the loop and yields an empty
      // stream.
      while (offset < dbfsFileSize) {
        ReadResponseDTO readResponseDTO = dbfsClient.read(dbfsFilePath, offset);
        byte[] responseDataInBytes = Base64.decodeBase64(readResponseDTO.data);
        offset += readResponseDTO.BytesRead;
        data.write(responseDataInBytes);
      }
      return new ByteArrayInputStream(data.toByteArray());
    } catch (Exception e) {
      LOGGER.error("Failed to open stream for file " + dbfsFilePath);
      Throwables.propagate(e);
    }
    return null;
  }

  public DbfsListResponseDTO getListOfFiles(String dbfsPath) {
    DbfsListResponseDTO list = null;
    try {
      list = dbfsClient.list(dbfsPath);
    } catch (Exception e) {
      LOGGER.error("Failed to get list of files from dbfs with path : " + dbfsPath, e);
      // Only the message is kept in the thrown exception; the full stack trace is logged just
      // above.
      throw new IWException(e.getMessage());
    }
    return list;
  }

  private FileInfoDTO getDbfsFileInfo(String dbfsPath) {
    try {
      return dbfsClient.getStatus(dbfsPath);
    } catch (Exception e) {
      LOGGER.error("Failed to get file status of dbfs://" + dbfsPath, e);
      throw new IWException(e.getMessage());
    }

  }
}
