package io.milerix.saas.ingestion.commons.sftpclient;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;
import io.milerix.platform.job.dispatcher.core.fs.api.IWFS;
import io.milerix.saas.ingestion.commons.exception.IWException;
import io.milerix.saas.ingestion.commons.utils.IWSaasPathUtil;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/**
 * SFTP access with jsch: password and/or private key (identity = key file path or the key text).
 */
public class SFTPClient {

    private static final Logger LOG = Logger.getLogger(SFTPClient.class);

    private final String identity;
    private final String userName;
    private final String password;
    private final String host;
    private final int port;
    private Session session;

    public SFTPClient(String identity, String userName, String password, String host, Integer port) {
        this.identity = identity;
        this.userName = userName;
        this.password = password;
        this.host = host;
        this.port = port == null ? 22 : port;
    }

    /** Opens a session and returns a connected sftp channel. */
    public ChannelSftp createSFTPChannel() {
        try {
            JSch jsch = new JSch();
            if (StringUtils.isNotEmpty(identity)) {
                if (identity.contains("-----BEGIN")) {
                    jsch.addIdentity("identity", identity.getBytes(StandardCharsets.UTF_8), null, null);
                } else {
                    jsch.addIdentity(identity);
                }
            }
            session = jsch.getSession(userName, host, port);
            if (password != null) {
                session.setPassword(password);
            }
            Properties config = new Properties();
            config.put("StrictHostKeyChecking", "no");
            session.setConfig(config);
            session.connect();
            ChannelSftp channel = (ChannelSftp) session.openChannel("sftp");
            channel.connect();
            return channel;
        } catch (Exception e) {
            disconnectSession();
            throw new IWException("Could not connect to sftp server " + host + ":" + port, e);
        }
    }

    public void releaseConnection(ChannelSftp channel) {
        if (channel != null) {
            channel.disconnect();
        }
        disconnectSession();
    }

    /**
     * Copies each remote file (absolute path, or "sftp://host[:port]/path") to tempDir joined with
     * its remote path. Returns remote path as given -> copied path, in input order.
     */
    public Map<String, String> copyFilesMethod(String[] sourceFilePaths, String tempDir, IWFS fs) {
        Map<String, String> copied = new LinkedHashMap<>();
        if (sourceFilePaths == null || sourceFilePaths.length == 0) {
            return copied;
        }
        ChannelSftp channel = createSFTPChannel();
        try {
            for (String sourceFilePath : sourceFilePaths) {
                String remotePath = sourceFilePath.replaceFirst("^sftp://[^/]*", "");
                String targetPath = IWSaasPathUtil.getJoinedPath(tempDir, StringUtils.stripStart(remotePath, "/"));
                byte[] data;
                try (InputStream in = channel.get(remotePath)) {
                    data = in.readAllBytes();
                }
                // IWFS offers only a String write: the bytes go through UTF-8, so text files
                // copy exactly.
                fs.write(targetPath, new String(data, StandardCharsets.UTF_8));
                LOG.info("Copied sftp file " + sourceFilePath + " to " + targetPath);
                copied.put(sourceFilePath, targetPath);
            }
        } catch (Exception e) {
            throw new IWException("Could not copy files from sftp server " + host, e);
        } finally {
            releaseConnection(channel);
        }
        return copied;
    }

    private void disconnectSession() {
        if (session != null) {
            session.disconnect();
            session = null;
        }
    }
}
