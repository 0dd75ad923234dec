// Stand-in for the platform's data-lake file system: IWFS over Hadoop FileSystem (the local disk here).
package io.milerix.platform.job.dispatcher.core.fs.hadoop;

import io.milerix.platform.job.dispatcher.core.fs.api.IWFS;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

/**
 * Implements IWFS by resolving each path's Hadoop FileSystem from the given Configuration on every
 * call, so a scheme in the path picks the file system; IOExceptions surface as
 * UncheckedIOException.
 */
public class HadoopIWFS implements IWFS {
    private final Configuration configuration;

    public HadoopIWFS(Configuration configuration) {
        this.configuration = configuration;
    }

    @Override
    public boolean exists(String path) {
        try {
            Path p = new Path(path);
            return fileSystem(p).exists(p);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public boolean mkdirs(String path) {
        try {
            Path p = new Path(path);
            return fileSystem(p).mkdirs(p);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public boolean delete(String path) {
        try {
            Path p = new Path(path);
            return fileSystem(p).delete(p, true);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public String readFileToString(String path) {
        Path p = new Path(path);
        try (InputStream in = fileSystem(p).open(p)) {
            return IOUtils.toString(in, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void write(String path, String data) {
        Path p = new Path(path);
        try (OutputStream out = fileSystem(p).create(p, true)) {
            out.write(data.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private FileSystem fileSystem(Path path) throws IOException {
        return path.getFileSystem(configuration);
    }
}
