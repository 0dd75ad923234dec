// Stand-in for the delimited-file export connector's query generator: the core's export query as is.
package io.milerix.exportconnectors.delimited.querygenerator;

import io.milerix.saas.ingestion.core.job.export.querygenerator.AbstractExportQueryGenerator;
import io.milerix.saas.ingestion.pojo.Table;

public class DelimitedQueryGenerator extends AbstractExportQueryGenerator {

    public DelimitedQueryGenerator(Table tableDetails) {
        super(tableDetails);
    }
}
