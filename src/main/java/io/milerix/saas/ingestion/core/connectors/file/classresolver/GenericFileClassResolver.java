/*
 * Abstract base for file-based connectors that answers all three component lookups below with
 * null, so concrete subclasses get these answers unless they override them.
 */
package io.milerix.saas.ingestion.core.connectors.file.classresolver;

import io.milerix.saas.ingestion.core.connectors.jdbc.querygenerator.AbstractQueryGenerator;
import io.milerix.saas.ingestion.core.job.ingest.controller.classresolver.AbstractClassResolver;
import io.milerix.saas.ingestion.core.job.ingest.metadata.AbstractMetaCrawler;
import io.milerix.saas.ingestion.core.job.ingest.testconnection.AbstractTestConnection;
import io.milerix.saas.ingestion.pojo.Job;
import io.milerix.saas.ingestion.pojo.Source;
import io.milerix.saas.ingestion.pojo.Table;

/**
 * GenericFileClassResolver: provides no query generator, test connection or meta crawler.
 */
public abstract class GenericFileClassResolver extends AbstractClassResolver {

    @Override
    public AbstractQueryGenerator getQueryGenerator(Table table, Source source) {
        // Both table and source are ignored, so every table gets the same null result.
        return null;
    }

    @Override
    public AbstractTestConnection getTestConnection() {
        // Takes no arguments and keeps no state, so each call gives null.
        return null;
    }

    @Override
    public AbstractMetaCrawler getMetaCrawler(Job curJob, Source curSource) {
        // curJob and curSource are unused here.
        return null;
    }
}
