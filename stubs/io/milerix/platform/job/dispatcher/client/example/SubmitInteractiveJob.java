// Stand-in for the platform API's part of an interactive job: creates the named job, sets its params, entity and name, submits it and prints the outcome.
package io.milerix.platform.job.dispatcher.client.example;

import io.milerix.platform.common.core.EntityType;
import io.milerix.platform.metadb.core.repository.EnvironmentRepository;
import io.milerix.saas.ingestion.core.job.submitter.interactive.AbstractInteractiveJob;
import io.milerix.saas.ingestion.core.job.submitter.interactive.InteractiveBrowseSourceJobProgressListener;
import io.milerix.saas.ingestion.core.job.submitter.interactive.InteractiveJobProgressListener;
import io.milerix.saas.ingestion.core.job.submitter.interactive.JobSubmitter;
import io.milerix.saas.ingestion.core.utils.Pair;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Usage: SubmitInteractiveJob JOB_CLASS PARAMS_JSON ENTITY_TYPE ENTITY_ID [--async]
 * e.g. io.milerix.saas.ingestion.core.job.browsesource.InteractiveBrowseSourceJob '{"interactiveJobId":"..."}' source 5f...
 * With --async the job goes through submitJobAsync with the interactive progress listener
 * (the browse-source listener for InteractiveBrowseSourceJob).
 */
public class SubmitInteractiveJob {

    public static void main(String[] args) throws Exception {
        AbstractInteractiveJob job = (AbstractInteractiveJob) Class.forName(args[0]).getDeclaredConstructor().newInstance();
        JSONObject params = (JSONObject) new JSONParser().parse(args[1]);
        EntityType entityType = EntityType.valueOf(args[2]);
        job.setParams(params);
        job.setEntityId(args[3]);
        job.setEntityType(entityType);
        job.setJobName(job.getClass().getSimpleName() + " for " + args[2] + " " + args[3]);

        JobSubmitter submitter = new JobSubmitter();
        Pair<Boolean, Exception> outcome;
        if (args.length > 4 && "--async".equals(args[4])) {
            String interactiveJobId = (String) params.get("interactiveJobId");
            InteractiveJobProgressListener listener = job.getClass().getSimpleName().equals("InteractiveBrowseSourceJob")
                    ? new InteractiveBrowseSourceJobProgressListener(interactiveJobId, args[3])
                    : new InteractiveJobProgressListener(interactiveJobId);
            outcome = submitter.submitJobAsync(job, EnvironmentRepository.findOneForEntity(args[3], entityType).getComputeType(), listener);
        } else {
            outcome = submitter.submitJobSync(job, EnvironmentRepository.findOneForEntity(args[3], entityType).getComputeType());
        }
        System.out.println(job.getJobName() + ": " + (outcome.first ? "succeeded" : "failed: " + outcome.second.getMessage()));
    }
}
