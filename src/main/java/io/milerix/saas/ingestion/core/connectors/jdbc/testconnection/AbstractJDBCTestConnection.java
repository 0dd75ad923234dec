/*
 * Tests a source's JDBC settings by opening a connection, recording database metadata on the
 * source, and writing the outcome to the job's progress record. A null connection and a thrown
 * exception both mark the job failed with an error message, and success sets progress to 100 and
 * status to completed. The connection is closed in the finally block on every path.
 */
package io.milerix.saas.ingestion.core.connectors.jdbc.testconnection;

import io.milerix.platform.job.dispatcher.core.context.RunTimeContext;
import io.milerix.saas.ingestion.core.connectors.jdbc.utils.JdbcUtils;
import io.milerix.saas.ingestion.core.job.ingest.testconnection.AbstractTestConnection;
import io.milerix.saas.ingestion.dao.utils.ProgressUtil;
import io.milerix.saas.ingestion.pojo.Job;
import io.milerix.saas.ingestion.pojo.Source;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

public class AbstractJDBCTestConnection extends AbstractTestConnection {
	private static final Logger LOGGER = Logger.getLogger(AbstractJDBCTestConnection.class.getName());
	public static final String ERROR_MESSAGE = "Connection is not successful.";
	public static final String SUCCESS_MESSAGE = "Connection successful.";

	/**
	 * Stores the cluster runtime context first, then runs the same check as the two-argument form.
	 */
	@Override
	public Boolean testConnection(RunTimeContext runTimeContextOnCluster, Job job, Source source) {
		setRunTimeContext(runTimeContextOnCluster);
		return testConnection(job, source);
	}

	@Override
	public Boolean testConnection(Job job, Source source) {
		Connection conn = null;
		boolean status = false;
		try {
			LOGGER.info("Connecting to data source");
			LOGGER.info("dbUrl:" + source.getConnection().getConnectionString() + " dbUser:" + source.getConnection().getUsername());

			ProgressUtil.addToJobSummary(job.getId(), "Validating the credentials");
			ProgressUtil.addToJobSummary(job.getId(), "Connecting to source");
			conn = getConnectionToDataStore(source);
			if (conn != null) {
				// The flag is set only when it is unset, so an existing false value is left
				// unchanged.
				if (source.getSourceConnectionVerified() == null) {
					source.setSourceConnectionVerified(true);
				}
				LOGGER.info(SUCCESS_MESSAGE);
				LOGGER.info("Capturing DB info");
				DatabaseMetaData metaData = conn.getMetaData();
				updateSourceDBinfo(metaData, source);
				ProgressUtil.addToJobSummary(job.getId(), "Test Connection successful");
				ProgressUtil.updateProgress(job.getId(), 100.0);
				ProgressUtil.updateStatus(job.getId(), "completed");
				status = true;
			} else {
				status = false;
				LOGGER.info(ERROR_MESSAGE);
				ProgressUtil.addToJobSummary(job.getId(), ERROR_MESSAGE);
				ProgressUtil.updateErrorMessage(job.getId(), ERROR_MESSAGE);
				ProgressUtil.updateProgress(job.getId(), 0.0);
				ProgressUtil.updateStatus(job.getId(), "failed");
			}
		} catch (Exception e) {
			status = false;
			LOGGER.info(ERROR_MESSAGE);
			ProgressUtil.updateStatus(job.getId(), "failed");
			ProgressUtil.addToJobSummary(job.getId(), ERROR_MESSAGE + e.getMessage());
			ProgressUtil.updateErrorMessage(job.getId(), ERROR_MESSAGE + e.getMessage());
			LOGGER.error("Failed with exception", e);
		} finally {
			JdbcUtils.closeConnection(conn);
		}
		return status;
	}

	/**
	 * Returns every schema the driver reports; the source argument is not used here.
	 */
	public ResultSet getSchemaNamesFromDbmd(DatabaseMetaData dbmd, final Source source) throws SQLException {
		return dbmd.getSchemas();
	}
}
