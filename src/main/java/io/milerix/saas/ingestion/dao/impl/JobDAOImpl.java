/*
 * Reads jobs from the jobs collection that ProgressUtil names, and sends status writes through
 * ProgressUtil so both use one collection.
 */
package io.milerix.saas.ingestion.dao.impl;

import io.milerix.saas.ingestion.dao.utils.DAOHelper;
import io.milerix.saas.ingestion.dao.utils.ProgressUtil;
import io.milerix.saas.ingestion.pojo.Job;

public class JobDAOImpl {

  public Job getJob(String jobId) {
    return DAOHelper.findById(ProgressUtil.JOBS_COLLECTION, jobId, Job.class);
  }

  /** Same field as ProgressUtil.updateStatus. */
  public void updateJobStatus(String jobId, String status) {
    ProgressUtil.updateStatus(jobId, status);
  }
}
