// Stand-in for the DBFS client library: DBFS paths map onto the local folder of the STATIC setting dbfs_local_root.
package com.level11data.databricks.client;

import com.level11data.databricks.client.entities.dbfs.DbfsListResponseDTO;
import com.level11data.databricks.client.entities.dbfs.FileInfoDTO;
import com.level11data.databricks.client.entities.dbfs.ReadResponseDTO;
import com.level11data.databricks.session.WorkspaceSession;

import io.milerix.saas.ingestion.commons.services.config.ConfigServiceFactory;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.Base64;

import org.apache.commons.lang.StringUtils;

/**
 * "/a/b.csv" and "dbfs:/a/b.csv" both name {dbfs_local_root}/a/b.csv. A missing path throws, as the
 * service answers RESOURCE_DOES_NOT_EXIST. read returns up to 1 MB from the offset, 0 bytes at the end.
 */
public class DbfsClient {
    static final int READ_CHUNK_BYTES = 1024 * 1024;

    /**
     * The session is kept but never read: the library's client sends each call to the workspace's
     * DBFS REST API, while this stub reads the local folder named by dbfs_local_root.
     */
    private final WorkspaceSession session;

    public DbfsClient(WorkspaceSession session) {
        this.session = session;
    }

    public FileInfoDTO getStatus(String path) {
        return fileInfo(dbfsPath(path), existing(path));
    }

    public DbfsListResponseDTO list(String path) {
        File file = existing(path);
        DbfsListResponseDTO response = new DbfsListResponseDTO();
        if (file.isDirectory()) {
            String parent = StringUtils.stripEnd(dbfsPath(path), "/");
            File[] children = file.listFiles();
            Arrays.sort(children);
            response.Files = Arrays.stream(children)
                    .map(child -> fileInfo(parent + "/" + child.getName(), child))
                    .toArray(FileInfoDTO[]::new);
        } else {
            response.Files = new FileInfoDTO[]{fileInfo(dbfsPath(path), file)};
        }
        return response;
    }

    public ReadResponseDTO read(String path, long offset) {
        File file = existing(path);
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            long remaining = Math.max(0, in.length() - offset);
            byte[] chunk = new byte[(int) Math.min(READ_CHUNK_BYTES, remaining)];
            in.seek(offset);
            in.readFully(chunk);
            ReadResponseDTO response = new ReadResponseDTO();
            response.BytesRead = chunk.length;
            response.data = Base64.getEncoder().encodeToString(chunk);
            return response;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static FileInfoDTO fileInfo(String dbfsPath, File file) {
        FileInfoDTO info = new FileInfoDTO();
        info.Path = dbfsPath;
        info.IsDir = file.isDirectory();
        info.FileSize = file.isDirectory() ? 0 : file.length();
        return info;
    }

    private static String dbfsPath(String path) {
        String p = StringUtils.removeStart(path, "dbfs:");
        return p.startsWith("/") ? p : "/" + p;
    }

    private static File existing(String path) {
        String root = ConfigServiceFactory.getConfigService().getString("dbfs_local_root", "/milerix/dbfs");
        File file = new File(root, dbfsPath(path));
        if (!file.exists()) {
            throw new IllegalArgumentException("RESOURCE_DOES_NOT_EXIST: No file or directory exists on path " + path);
        }
        return file;
    }
}
