/*
 * Runs one crawl task per table on a fixed thread pool while a shared ConnectionPool caps the
 * total database connections in use at once. The scheduling loop walks the map of pending tables
 * and asks the pool for each table's connection quota. When the quota is granted, it submits a
 * task that calls submitJobToDataPlane and removes the table from the map, sleeping a second
 * between passes while any tables remain. Each task hands its connections back when it ends, which
 * lets waiting tables proceed. Afterwards it takes one result per metastore table from the
 * completion service and marks the job completed or failed, with start and end times recorded
 * around the run.
 */
package io.milerix.saas.ingestion.core.connectors.jdbc.sourcecrawler;

import io.milerix.saas.ingestion.core.job.ingest.controller.driver.AbstractSourceCrawler;
import io.milerix.saas.ingestion.core.job.ingest.utils.ConnectionPool;
import io.milerix.saas.ingestion.core.job.ingest.utils.CrawlHelper;
import io.milerix.saas.ingestion.core.utils.CoreHelper;
import io.milerix.saas.ingestion.dao.impl.SourceDAOImpl;
import io.milerix.saas.ingestion.dao.utils.DAOHelper;
import io.milerix.saas.ingestion.dao.utils.ProgressUtil;
import io.milerix.saas.ingestion.pojo.Job;
import io.milerix.saas.ingestion.pojo.Source;
import io.milerix.saas.ingestion.pojo.Table;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;

public class AbstractJDBCSourceCrawler extends AbstractSourceCrawler {
	public static final Logger LOG = Logger.getLogger(AbstractJDBCSourceCrawler.class);

	public AbstractJDBCSourceCrawler(final Job job) {
		super(job);
	}

	@Override
	public boolean crawlTables() {
		boolean allTablesPassed = true;
		// The start time is written before any scheduling, so it covers time spent waiting for
		// connections.
		ProgressUtil.updateJobStartTime(job.getId());

		Job.Params.TableGroup tableGroup = params.getTableGroup();
		tablesFromMetaStore = DAOHelper.getTablesFromJobTables(tablesFromJob);
		Integer maxConnections = tableGroup.getMaxConnections();
		Integer maxParallelEntities = getMaxParallelEntities();
		// The thread count limits how many tables crawl at once; the connection pool created below
		// limits connections separately, so both limits apply.
		ExecutorService executor = Executors.newFixedThreadPool(maxParallelEntities);
		ExecutorCompletionService<Boolean> executorCompletionService = new ExecutorCompletionService<Boolean>(executor);
		Map<String, Integer> tableToConnectionQuota = CrawlHelper.getConnectionQuotaMap(tablesFromJob);
		ConnectionPool connPool = new ConnectionPool(maxConnections);
		Map<String, Table> tableIdtoObjectMap = getTableObjectMap();
		Map<String, Job.Params.Table> tableIdToTableFromJobMap = CoreHelper.getTableIdToTableFromJobMap(tablesFromJob);

		int size = tablesFromMetaStore.size();
		// Each table's share of job progress, handed to every task: with 4 tables each gets 25.0.
		double progressFactor = 100.0 / size;

		try {
			while (tableIdtoObjectMap.size() > 0) {
				Iterator mapIter =  tableIdtoObjectMap.entrySet().iterator();
				while(mapIter.hasNext()) {
					Map.Entry<String, Table> entry = (Map.Entry<String, Table>) mapIter.next();
					boolean connectionGrantedForTable = false;
					int numConnectionsForTable = 0;
					String tableId = entry.getKey();
					Table tableFromMetaStore = entry.getValue();
					try {
						// grantConnections returning false leaves the table in the map to be tried
						// again on the next pass.
						numConnectionsForTable = CrawlHelper.getNumberOfConnections(tableToConnectionQuota, tableId, maxConnections);
						if (connPool.grantConnections(numConnectionsForTable)) {
							LOG.info("Granted " + numConnectionsForTable + " connections");
							connectionGrantedForTable = true;
							JSONObject clusterJobArguments = new JSONObject();
							clusterJobArguments.put("connectionsForJob", numConnectionsForTable);
							int grantedConnections = numConnectionsForTable;
							// The task hands its connections back to the pool when it ends.
							executorCompletionService.submit(() -> {
								try {
									return submitJobToDataPlane(clusterJobArguments, tableIdToTableFromJobMap.get(tableId), tableFromMetaStore, progressFactor, tableFromMetaStore.getTableName());
								} finally {
									connPool.releaseConnections(grantedConnections);
								}
							});
							// Cleared after submission because the task now owns these
							// connections; releasing them in the finally block as well would
							// return them twice and let the pool overcommit.
							connectionGrantedForTable = false;
							// Removing through the iterator is required, because removing from the
							// map directly during iteration would throw
							// ConcurrentModificationException.
							mapIter.remove();
						}
					} catch (Exception e) {
						LOG.error("Table Crawling failed for table : " + tableId);
						LOG.error(e);
					} finally {
						// The flag ensures only connections that were granted and not handed to a
						// task are handed back here.
						if (connectionGrantedForTable)
							connPool.releaseConnections(numConnectionsForTable);
					}
				}
				// Tables still waiting get their connections when a running task ends.
				if (tableIdtoObjectMap.size() > 0)
					Thread.sleep(1000);
			}

			// take blocks until some task finishes, so results arrive in completion order.
			// future.get rethrows a task's exception wrapped in ExecutionException, which lands in
			// the outer catch.
			while (size-- > 0) {
				Future<Boolean> future = executorCompletionService.take();
				boolean status = future.get();
				if(!status) {
					allTablesPassed = false;
				}
			}

			if(allTablesPassed){
				ProgressUtil.updateStatus(job.getId(), "completed");
			} else {
				ProgressUtil.updateFailedTableObjects(failedTables, job.getId());
				ProgressUtil.updateStatus(job.getId(), "failed");
			}

		} catch (Exception e) {
			allTablesPassed = false;
			ProgressUtil.updateFailedTableObjects(failedTables, job.getId());
			ProgressUtil.updateStatus(job.getId(), "failed");
			e.printStackTrace();
		} finally {
			// shutdownNow interrupts tasks still running, such as when the outer catch exits
			// early.
			executor.shutdownNow();
			ProgressUtil.updateJobEndTime(job.getId());
		}
		return allTablesPassed;
	}

	@Override
	public boolean preJob() {
		return true;
	}

	@Override
	protected void addConnectorSpecificOptions(JSONObject clusterJobArguments, Source source, Table table) {
		//Do Nothing. Override in custom crawler impl
	}

	/**
	 * Reloads the source up to 120 times, 10 seconds apart, which is about 20 minutes. It returns
	 * true once the temp table is created and its creation lock is off. An interrupted sleep is
	 * logged and polling continues.
	 */
	private boolean checkLogbased() {
		long sleepTime = 10000;
		long loopTime = 120;

		String sourceId = job.getEntityId();
		Source source = null;

		while(loopTime-- > 0) {
			source = new SourceDAOImpl().getSource(sourceId);
			if (source.getConfiguration().getLogBasedTmpTableCreated() && !source.getConfiguration().getLockTmpTableCreation()) {
				return true;
			}

			try {
				Thread.sleep(sleepTime);
			} catch (InterruptedException interruptedException) {
				LOG.error("Sleep interrupted....", interruptedException);
			}
		}
		LOG.info("Wait time for tem table creation exceeded...");
		return false;
	}
}
