// Stand-in for the PostgreSQL connector plug-in: the core's JDBC resolver plus a PostgreSQL query generator.
package io.milerix.connectors.rdbms.postgresql.classresolver;

import io.milerix.connectors.rdbms.postgresql.querygenerator.QueryGenerator;
import io.milerix.saas.ingestion.core.connectors.jdbc.classresolver.AbstractJDBCClassResolver;
import io.milerix.saas.ingestion.core.connectors.jdbc.querygenerator.AbstractQueryGenerator;
import io.milerix.saas.ingestion.pojo.Source;
import io.milerix.saas.ingestion.pojo.Table;

public class ClassResolver extends AbstractJDBCClassResolver {

    @Override
    public AbstractQueryGenerator getQueryGenerator(Table table, Source source) {
        return new QueryGenerator(table, source);
    }
}
