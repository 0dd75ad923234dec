/*
 * Sample-data crawler for OEM sources that keeps the JDBC crawler's row sampling unchanged and
 * only replaces how the connection is opened, using the ConnectorUtils driver helper for the given
 * source.
 */
package io.milerix.saas.ingestion.core.connectors.oem.sampledata;

import io.milerix.saas.ingestion.core.connectors.jdbc.sampledata.AbstractJDBCSampleDataCrawler;
import io.milerix.saas.ingestion.core.job.ingest.utils.ConnectorUtils;
import io.milerix.saas.ingestion.pojo.Source;
import io.milerix.saas.ingestion.pojo.Table;

import java.sql.Connection;

public class AbstractOEMSampleDataCrawler extends AbstractJDBCSampleDataCrawler {

  public AbstractOEMSampleDataCrawler(Table table, Integer numberOfRows) {
    super(table, numberOfRows);
  }

  public AbstractOEMSampleDataCrawler(Table table) {
    super(table);
  }

  @Override
  public Connection getConnectionForDatabase(Source source) {
    return ConnectorUtils.getConnectionUsingCDataDriver(source);
  }
}
