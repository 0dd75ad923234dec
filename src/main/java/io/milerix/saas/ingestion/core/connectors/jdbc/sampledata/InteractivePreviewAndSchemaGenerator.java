/*
 * Interactive job that makes a table preview and schema on request. execute reads the job
 * parameters, stores the runtime context, and then generatePreviewAndSchema loads the browse-table
 * record and the source, builds the sample query from the source-specific query generator, and
 * hands it to the source-specific preview-and-schema generator along with the timestamp that names
 * the output location.
 */
package io.milerix.saas.ingestion.core.connectors.jdbc.sampledata;

import io.milerix.platform.job.dispatcher.client.api.Context;
import io.milerix.platform.job.dispatcher.commons.configuration.IWConfiguration;
import io.milerix.platform.job.dispatcher.core.context.RunTimeContext;
import io.milerix.saas.ingestion.commons.exception.IWException;
import io.milerix.saas.ingestion.core.connectors.jdbc.querygenerator.AbstractQueryGenerator;
import io.milerix.saas.ingestion.core.job.ingest.controller.classresolver.AbstractClassResolver;
import io.milerix.saas.ingestion.core.job.ingest.previewandschema.AbstractPreviewAndSchemaGenerator;
import io.milerix.saas.ingestion.core.job.ingest.utils.SourceType;
import io.milerix.saas.ingestion.core.job.submitter.interactive.AbstractInteractiveJob;
import io.milerix.saas.ingestion.core.job.utils.ClassResolverFactory;
import io.milerix.saas.ingestion.dao.impl.BrowseSourceTableDAOImpl;
import io.milerix.saas.ingestion.dao.impl.SourceDAOImpl;
import io.milerix.saas.ingestion.pojo.BrowseSourceTable;
import io.milerix.saas.ingestion.pojo.Source;
import io.milerix.saas.ingestion.pojo.Table;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.json.simple.JSONObject;

public class InteractivePreviewAndSchemaGenerator  extends AbstractInteractiveJob {


	public void execute(Context context, IWConfiguration iwConfiguration) {
		try {
			JSONObject params = getParams(iwConfiguration);
			setGenericConfiguration(params);
			// The context must be a RunTimeContext, and it is stored before
			// generatePreviewAndSchema because that method passes the field on.
			runTimeContext = (RunTimeContext) context;
			generatePreviewAndSchema(params);
			LOG.error("Working Fine");
		} catch (Exception e) {
			LOG.error(ExceptionUtils.getStackTrace(e));
			throw new IWException(e);
		}
	}

    private void generatePreviewAndSchema(JSONObject params) {
		final String sourceId = (String) params.get("sourceId");
		final String sourceTableId = (String) params.get("sourceTableId");
		// maxNumOfRows arrives as a string; Integer.valueOf parses it below, and a non-numeric
		// value throws there.
		final String numberOfRows = (String) params.get("maxNumOfRows");
		final String timestamp = (String) params.get("timestamp");			//timeStamp

		//get Table Name corresponding to sourceTableId;
		BrowseSourceTableDAOImpl browseSourceDAO = new BrowseSourceTableDAOImpl();
		BrowseSourceTable sourceTable = browseSourceDAO.getBrowseSourceTable(sourceTableId);
		String tableName = sourceTable.getTableName();

		//Source Details
		SourceDAOImpl sourceDAO = new SourceDAOImpl();
		Source source = sourceDAO.getSource(sourceId);

		AbstractClassResolver classResolver = ClassResolverFactory.getClassResolver(source,false);

		//Generate the query.
		AbstractQueryGenerator queryGenerator = classResolver.getQueryGenerator(new Table(), source);

		//For custom JDBC source, setting the quoteChar
		if (source.getSourceType().equalsIgnoreCase(SourceType.GENERIC_JDBC.toString())){
			// For generic JDBC sources the quote character is taken from the source's quoted
			// identifier, which this branch assumes is set.
			char quoteChar = source.getQuotedIdentifier().charAt(0);
			queryGenerator.setQuoteChar(quoteChar);
		}

		final String sourceSchemaName = sourceTable.getSchemaName();

		final String catalogName = sourceTable.getCatalogName();
		final String sampleDataQuery = queryGenerator.getSampleDataQueryWithTBName(catalogName, sourceSchemaName ,tableName, Integer.valueOf(numberOfRows), source);

		//Generate Schema and Preview
		AbstractPreviewAndSchemaGenerator previewAndSchemaGenerator = classResolver.getPreviewAndSchemaGenerator();
		// The source and browse-table record travel on with the query, so the generator can open
		// its own connection and name the output files.
		previewAndSchemaGenerator.generatePreviewAndSchema(runTimeContext, source, sourceTable, sampleDataQuery, timestamp);
	}
}
