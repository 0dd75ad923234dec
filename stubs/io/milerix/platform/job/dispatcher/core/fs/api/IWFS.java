// Stand-in for the platform's data-lake file system API (String paths, with or without a scheme).
package io.milerix.platform.job.dispatcher.core.fs.api;

public interface IWFS {

    boolean exists(String path);

    boolean mkdirs(String path);

    /** Deletes a file or a whole directory; false if nothing was there. */
    boolean delete(String path);

    String readFileToString(String path);

    /** Creates or overwrites the file (UTF-8), creating missing parent directories. */
    void write(String path, String data);
}
