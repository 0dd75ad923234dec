/*
 * Describes a batch job that exports one table. The constructor records the table, the raw params
 * and the compute type. The submitter then asks the job for the files to ship, the main-class
 * arguments and the engine settings. Shipped files are every regular file under the table's
 * connector folder and the common library folders. Main-class arguments carry the params encoded
 * under one key. Engine settings are the parent's set plus any pairs added through
 * addEngineConfiguration, which must be called before getEngineConfigurations for them to appear.
 */
package io.milerix.saas.ingestion.core.job.export.submitter;

import io.milerix.platform.common.core.EntityType;
import io.milerix.platform.job.dispatcher.commons.configuration.IWConfiguration;
import io.milerix.platform.metadb.core.model.entities.environment.compute.ComputeType;
import io.milerix.saas.ingestion.core.job.export.utils.ExportHelper;
import io.milerix.saas.ingestion.core.job.submitter.batch.AbstractBatchJob;
import io.milerix.saas.ingestion.core.utils.CoreHelper;
import io.milerix.saas.ingestion.pojo.Job;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;

public class SourceExportJob  extends AbstractBatchJob {


    private static Logger LOG = Logger.getLogger(SourceExportJob.class);

    private Job.Params.Table table;

    JSONObject params;

    /**
     * Extra engine settings collected by addEngineConfiguration; it starts empty, and a later put
     * with the same key replaces the earlier value.
     */
    Map<String, String> additionalEngineConfigurations;

    public SourceExportJob(String jobId, Job.Params.Table table, JSONObject params, ComputeType computeType) {
        // The table name is passed as the job's name, and the table id and type become the job's
        // sub-entity, tying the run to this table.
        super(jobId, table.getTableName(), computeType);
        this.table = table;
        this.params = params;
        this.subEntityId = table.getId();
        this.subEntityType = EntityType.table;
        this.additionalEngineConfigurations = new HashMap<>();
    }

    /**
     * The resource to pass to the spark job to submit
     */
    public List<String> getDependentResources(String runtimeResourceBasePath) {
        List<String> localAndRemoteResourcePairList = new ArrayList<>();

        List<String> allPathsToUpload = new ArrayList<>();

        // The connector folder is chosen by the lowercased export target type under the runtime
        // base path, so a target of DELIMITED maps to a folder ending in delimited.
        String connectorName = ExportHelper.getConnectorName(table);
        String connectorPath = ExportHelper.getConnectorPath(runtimeResourceBasePath, connectorName);
        allPathsToUpload.add(connectorPath);
        addCommonLibs(allPathsToUpload, runtimeResourceBasePath);

        LOG.info("Loading dependent resources from : " +allPathsToUpload);
        try {
            for (String pathToUpload: allPathsToUpload){
                // Files.walk descends into all subfolders, and try-with-resources closes the
                // stream after each folder so its directory handles are released.
                try (Stream<Path> walk = Files.walk(Paths.get(pathToUpload))) {
                    localAndRemoteResourcePairList.addAll(
                        walk
                            .filter(Files::isRegularFile)
                            .map(f -> Paths.get(f.getParent().toString(), f.getFileName().toString()).toAbsolutePath().toString())
                            .collect(Collectors.toList())
                    );
                }
            }
        } catch (IOException e) {
            // An IOException ends the walk and fails the submission, so no job is submitted with
            // a partial resource list.
            throw new RuntimeException("Error while loading dependent resources from " + allPathsToUpload, e);
        }
        return localAndRemoteResourcePairList;
    }

    /**
     * The file or files to pass as arg to the spark job
     */
    public List<String> getDependentFiles() {
        return new ArrayList<>();
    }

    /**
     * The args to pass to the main class
     */
    public IWConfiguration getMainClassArgs() {
        IWConfiguration configuration = new IWConfiguration();
        // The whole params object travels as one encoded value under paramJson, not as separate
        // arguments.
        configuration.put("paramJson", CoreHelper.getEncodedParams(params) );
        return configuration;
    }

    /**
     * The configurations to set for the spark job
     */
    @Override
    public IWConfiguration getEngineConfigurations() {
        IWConfiguration engineConfigurations = super.getEngineConfigurations();
        // Additions are applied after the parent has built its settings, so they go in on top of
        // what the parent produced.
        setAdditionalEngineConfiguration(engineConfigurations);
        return engineConfigurations;
    }

    private void setAdditionalEngineConfiguration(IWConfiguration engineConfigurations) {
        if (!additionalEngineConfigurations.isEmpty()){
            engineConfigurations.putAll(additionalEngineConfigurations);
        }
    }

    public void addEngineConfiguration(String key, String value) {
        additionalEngineConfigurations.put(key, value);
    }
}
