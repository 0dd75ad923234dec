/*
 * Connection helpers for JDBC sources. getConnectionForDatabase turns a Source's stored details
 * into arguments for getDBConnection, which builds the property set and opens the connection.
 * executeQuery runs a query, and the close helpers release resources, logging failures instead of
 * throwing them.
 */
package io.milerix.saas.ingestion.core.connectors.jdbc.utils;

import io.milerix.platform.common.encryption.EncryptionUtil;
import io.milerix.saas.ingestion.commons.exception.IWException;
import io.milerix.saas.ingestion.core.utils.CoreHelper;
import io.milerix.saas.ingestion.pojo.Source;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Opens and closes JDBC connections and runs plain queries.
 */
public class JdbcUtils {
    private static final Logger LOG = Logger.getLogger(JdbcUtils.class);

    private JdbcUtils() {
    }

    /**
     * Loads the driver class when one is named, then connects with the given properties plus user
     * and password. A non-empty dbSchema becomes the connection's current schema when the driver
     * supports it. Any failure is thrown as IWException.
     */
    public static Connection getDBConnection(String driver, String url, String user, String password, String dbSchema, Properties info) {
        try {
            if (StringUtils.isNotEmpty(driver)) {
                // Loading a named driver class registers it with DriverManager; when no driver is
                // named, the connection relies on JDBC's automatic driver discovery.
                Class.forName(driver);
            }
            // A fresh Properties object, so the caller's info is not changed by the user and
            // password set below.
            Properties props = new Properties();
            if (info != null) {
                props.putAll(info);
            }
            // user and password override any entries of the same name in info; a null value leaves
            // those entries as they are.
            if (user != null) {
                props.setProperty("user", user);
            }
            if (password != null) {
                props.setProperty("password", password);
            }
            Connection connection = DriverManager.getConnection(url, props);
            if (StringUtils.isNotEmpty(dbSchema)) {
                // If setting the schema fails, the failure is only logged and the connection is
                // still returned.
                try {
                    connection.setSchema(dbSchema);
                } catch (Exception | AbstractMethodError e) {
                    LOG.warn("Could not set schema " + dbSchema + " on the connection: " + e);
                }
            }
            return connection;
        } catch (ClassNotFoundException | SQLException e) {
            LOG.error("Error while connecting to " + url, e);
            throw new IWException("Error while connecting to the database: " + e.getMessage(), e);
        }
    }

    /**
     * Connects with the source's stored connection details. The source's connection parameters
     * come first and the given props override them.
     */
    public static Connection getConnectionForDatabase(Source source, Properties props) {
        Source.Connection connection = source.getConnection();
        String password = connection.getPassword();
        // Only a non-empty stored password is decrypted; a null or empty one is passed on
        // unchanged.
        if (StringUtils.isNotEmpty(password)) {
            password = EncryptionUtil.decryptPassword(password);
        }
        Properties info = CoreHelper.getConnectionParametersAsProperties(connection.getConnectionParameters());
        // The given props are added last, so they override the source's connection parameters; the
        // source's user and password still override both inside getDBConnection.
        if (props != null) {
            info.putAll(props);
        }
        return getDBConnection(connection.getDriverName(), connection.getConnectionString(), connection.getUsername(),
                password, connection.getSchema(), info);
    }

    /**
     * The statement closes itself when the returned result set is closed.
     */
    public static ResultSet executeQuery(Connection connection, String sql) throws SQLException {
        Statement statement = connection.createStatement();
        try {
            ResultSet resultSet = statement.executeQuery(sql);
            // This ties the statement's lifetime to the result set, so a caller only needs
            // closeResultSet.
            statement.closeOnCompletion();
            return resultSet;
        } catch (SQLException e) {
            // The statement is closed here because the caller never receives it when the query
            // fails.
            statement.close();
            throw e;
        }
    }

    public static void closeConnection(Connection connection) {
        if (connection != null) {
            try {
                connection.close();
            } catch (SQLException e) {
                LOG.warn("Error while closing connection", e);
            }
        }
    }

    public static void closeResultSet(ResultSet resultSet) {
        if (resultSet != null) {
            try {
                resultSet.close();
            } catch (SQLException e) {
                LOG.warn("Error while closing result set", e);
            }
        }
    }

    public static void closeStatement(PreparedStatement statement) {
        if (statement != null) {
            try {
                statement.close();
            } catch (SQLException e) {
                LOG.warn("Error while closing statement", e);
            }
        }
    }
}
