/*
 * Test-connection check for OEM sources that opens the connection through the ConnectorUtils
 * driver helper and lists either catalogs or schemas, depending on the source's useCatalogs flag.
 */
package io.milerix.saas.ingestion.core.connectors.oem.testconnection;

import io.milerix.saas.ingestion.core.connectors.jdbc.testconnection.AbstractJDBCTestConnection;
import io.milerix.saas.ingestion.core.job.ingest.utils.ConnectorUtils;
import io.milerix.saas.ingestion.pojo.Source;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;

public class AbstractOEMTestConnection extends AbstractJDBCTestConnection {

  @Override
  public Connection getConnectionToDataStore(Source source) {
    return ConnectorUtils.getConnectionUsingCDataDriver(source);
  }

  @Override
  public ResultSet getSchemaNamesFromDbmd(DatabaseMetaData dbmd, Source source)
      throws SQLException {
    // A null useCatalogs counts as false, so schemas are listed.
    if (source.getUseCatalogs() != null && source.getUseCatalogs()) {
      return dbmd.getCatalogs();
    }
    return dbmd.getSchemas();
  }
}
