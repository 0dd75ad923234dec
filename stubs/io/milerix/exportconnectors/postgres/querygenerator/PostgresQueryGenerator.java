// Stand-in for the PostgreSQL export connector's query generator: the core's export query as is.
package io.milerix.exportconnectors.postgres.querygenerator;

import io.milerix.saas.ingestion.core.job.export.querygenerator.AbstractExportQueryGenerator;
import io.milerix.saas.ingestion.pojo.Table;

public class PostgresQueryGenerator extends AbstractExportQueryGenerator {

    public PostgresQueryGenerator(Table tableDetails) {
        super(tableDetails);
    }
}
