/*
 * Keeps a synchronized count of free connections. Callers reserve a batch with grantConnections
 * and later give the same number back with releaseConnections. Both methods lock the pool
 * instance, so concurrent grants cannot together take more than the count.
 */
package io.milerix.saas.ingestion.core.job.ingest.utils;

import org.apache.log4j.Logger;

public class ConnectionPool{
    private static final Logger LOGGER = Logger.getLogger(ConnectionPool.class.getName());

    private int numAvailableConnections;

    public ConnectionPool(int numConnections){
        this.numAvailableConnections = numConnections;
    }

    /**
     * A grant is all-or-nothing. With 2 connections left, a request for 3 returns false and leaves
     * the count at 2. A request for 2 returns true and leaves 0.
     */
    public synchronized boolean grantConnections(int numGrantConnections){
        if (numGrantConnections <= numAvailableConnections) {
            numAvailableConnections = numAvailableConnections - numGrantConnections;
            return true;
        }else{
            return false;
        }
    }

    /**
     * Adds the number back with no upper bound, so callers should release exactly what they were
     * granted.
     */
    public synchronized void releaseConnections(int numReleaseConnections){
        LOGGER.info("Releasing " + numReleaseConnections + " connections to pool");
        numAvailableConnections = numAvailableConnections + numReleaseConnections;
    }
}
