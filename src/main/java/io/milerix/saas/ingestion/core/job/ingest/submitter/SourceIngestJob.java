/*
 * Describes a batch ingestion job for one source table, holding the job, source, table and
 * parameter JSON handed to the batch submitter. getDependentResources gathers the absolute local
 * paths of the files the job needs: the connector's built jars, its libraries filtered by driver
 * version, the folders of connectors it depends on, and common libraries, then JDBC driver and
 * transformation jars added by CoreHelper. The parameters become one encoded main-class argument,
 * engine settings are the base ones plus any added here, and two getters expose the cancel-by-file
 * settings.
 */
package io.milerix.saas.ingestion.core.job.ingest.submitter;

import io.milerix.platform.common.core.EntityType;
import io.milerix.platform.job.dispatcher.commons.configuration.IWConfiguration;
import io.milerix.platform.metadb.core.model.entities.environment.compute.ComputeType;
import io.milerix.saas.ingestion.commons.utils.IWSaasPathUtil;
import io.milerix.saas.ingestion.core.job.ingest.utils.CrawlHelper;
import io.milerix.saas.ingestion.core.job.submitter.batch.AbstractBatchJob;
import io.milerix.saas.ingestion.core.job.utils.ClassResolverFactory;
import io.milerix.saas.ingestion.core.utils.CoreHelper;
import io.milerix.saas.ingestion.pojo.Job;
import io.milerix.saas.ingestion.pojo.Source;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.json.simple.JSONObject;

public class SourceIngestJob extends AbstractBatchJob {

    public static Logger LOG = Logger.getLogger(SourceIngestJob.class);
    JSONObject params;
    Job job;
    Source source;
    Job.Params.Table table;
    /**
     * Extra engine settings applied on top of the base ones by getEngineConfigurations; both
     * constructors start it empty.
     */
    Map<String, String> additionalEngineConfigurations;
    /**
     * False with the first constructor; the second constructor takes both this flag and the cancel
     * file base path from the caller.
     */
    Boolean isCancelJobViaFile;
    String cancelFileBasePath;
    
    public SourceIngestJob(Job job, Source source, Job.Params.Table table, JSONObject params, ComputeType computeType,
                           String jobname, String subEntityId, EntityType subEntityType) {
        super(job.getId(), jobname, computeType);
        this.job = job;
        this.source = source;
        this.table = table;
        this.params = params;
        this.subEntityId = subEntityId;
        this.subEntityType = subEntityType;
        additionalEngineConfigurations = new HashMap<>();
        this.isCancelJobViaFile = false;
        this.cancelFileBasePath = "";
    }

    
    public SourceIngestJob(Job job, Source source, Job.Params.Table table, JSONObject params, ComputeType computeType,
            String jobname, String subEntityId, EntityType subEntityType, Boolean isCancelJobViaFile,
            String cancelFileBasePath) {
        super(job.getId(), jobname, computeType);
        this.job = job;
        this.source = source;
        this.table = table;
        this.params = params;
        this.subEntityId = subEntityId;
        this.subEntityType = subEntityType;
        additionalEngineConfigurations = new HashMap<>();
        this.isCancelJobViaFile = isCancelJobViaFile;
        this.cancelFileBasePath = cancelFileBasePath;
    }

    /**
     * Returns a flat list in which each entry the shown code adds is a single absolute file path,
     * not a local and remote pair.
     */
    public List<String> getDependentResources(String runtimeResourceBasePath) {
        List<String> localAndRemoteResourcePairList = new ArrayList<>();

        List<String> allPathsToUpload = new ArrayList<>();

        String connectorName = CrawlHelper.getConnectorName(this.source);

        LOG.info("All Paths to upload are : " + allPathsToUpload);

        String connectorPath = IWSaasPathUtil.getConnectorFullPath(connectorName);

        // Add Connector Jar
        addConnectorJar(localAndRemoteResourcePairList, connectorPath);
        // Add Connector Libs
        addConnectorLibs(localAndRemoteResourcePairList, connectorPath);

        // Add the connectors this source depends on
        List<String> connectorDependencies = ClassResolverFactory.getConnectorDependencies(source);
        // Dependent connectors are added as whole folders under the connectors base path and
        // walked below, so each regular file in them, at any depth, is included.
        for (String dependentConn : connectorDependencies) {
            allPathsToUpload.add(IWSaasPathUtil.getConnectorsBasePath() + dependentConn);
        }

        addCommonLibs(allPathsToUpload, runtimeResourceBasePath);

        LOG.info("All Paths to upload are : " + allPathsToUpload);

        // The try wraps the whole loop, so one IOException stops the walk of all remaining paths
        // and fails the job's submission.
        try {
            for (String pathToUpload : allPathsToUpload) {
                // The try-with-resources closes each walk's stream; walking a path that does not
                // exist throws NoSuchFileException, an IOException, which ends the loop as
                // described above.
                try (Stream<Path> walk = Files.walk(Paths.get(pathToUpload))) {
                    localAndRemoteResourcePairList.addAll(walk
                            .filter(path -> Files.isRegularFile(path))
                            .map((f) -> Paths.get(f.getParent().toString(), f.getFileName().toString()).toAbsolutePath()
                                    .toString())
                            .collect(Collectors.toList())
                    );
                }
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        // These run after the walk, so any JDBC driver or transformation jars that CoreHelper adds
        // come after the connector and library files.
        CoreHelper.addGenericJDBCDriversIfNeeded(this.source, connectorName, localAndRemoteResourcePairList);
        CoreHelper.addTransformationsJarsIfNeeded(this.source, localAndRemoteResourcePairList);

        LOG.info("All resources to get uploaded are : " + localAndRemoteResourcePairList);

        return localAndRemoteResourcePairList;
    }

    /**
     * Adds files anywhere under the connector's lib folder; when a driver version is set, it keeps
     * only files whose absolute path contains that version as a substring, so version 4.2 keeps
     * .../lib/driver-4.2.jar. Any exception, such as a missing lib folder, is printed and
     * swallowed, and the job goes on without these libraries.
     */
    private void addConnectorLibs(List<String> localAndRemoteResourcePairList, String connectorPath) {
        try {
            String driverVersion = this.source.getConnection().getDriverVersion();
            String connectorLibPath = connectorPath + "/lib";

            try (Stream<Path> walk = Files.walk(Paths.get(connectorLibPath))) {
                Iterator<Path> files = walk.filter(path -> Files.isRegularFile(path)).iterator();
                while (files.hasNext()) {
                    Path file = files.next();
                    String absolutePath = Paths.get(file.getParent().toString(), file.getFileName().toString()).toAbsolutePath().toString();

                    if (StringUtils.isNotEmpty(driverVersion)) {
                        if (absolutePath.contains(driverVersion)) {
                            localAndRemoteResourcePairList.add(absolutePath);
                        }
                    } else {
                        localAndRemoteResourcePairList.add(absolutePath);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds only regular files that sit directly inside the connector's target folder (walk depth
     * 1), not those in its subfolders; a missing folder is printed and skipped instead of failing
     * the job.
     */
    private void addConnectorJar(List<String> localAndRemoteResourcePairList, String connectorPath) {
        try (Stream<Path> walk = Files.walk(Paths.get(connectorPath, "target"), 1)) {
            localAndRemoteResourcePairList.addAll(
                    walk.filter(path -> Files.isRegularFile(path))
                            .map((f) -> Paths.get(f.getParent().toString(), f.getFileName().toString())
                                    .toAbsolutePath().toString())
                            .collect(Collectors.toList())
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public List<String> getDependentFiles() {
        return new ArrayList<>();
    }

    
    public IWConfiguration getMainClassArgs() {
        IWConfiguration configuration = new IWConfiguration();
        // The whole parameter JSON is passed as one encoded value under the key paramJson.
        configuration.put("paramJson", CoreHelper.getEncodedParams(params));
        return configuration;
    }

    @Override
    public IWConfiguration getEngineConfigurations() {
        // Additional settings are put after the base ones are fetched, so they are applied on top
        // of whatever the superclass returns.
        IWConfiguration engineConfigurations = super.getEngineConfigurations();
        setAdditionalEngineConfiguration(engineConfigurations);
        return engineConfigurations;
    }

    private void setAdditionalEngineConfiguration(IWConfiguration engineConfigurations) {
        if(!additionalEngineConfigurations.isEmpty()) {
            engineConfigurations.putAll(additionalEngineConfigurations);
        }
    }

    /**
     * Entries added here are lost if setAdditionalEngineConfigurations later replaces the map.
     */
    public void addEngineConfiguration(String key, String value) {
        additionalEngineConfigurations.put(key, value);
    }

    /**
     * Replaces the map, including its earlier entries, instead of merging into it; the map passed
     * in is kept and read later by getEngineConfigurations.
     */
    public void setAdditionalEngineConfigurations(Map<String, String> additionalEngineConfigurations) {
        this.additionalEngineConfigurations = additionalEngineConfigurations;
    }


	/**
	 * Unboxes the stored Boolean, so a null passed to the second constructor makes this throw
	 * NullPointerException.
	 */
	public boolean isCancelJobUsingFileEnabled() {
		return this.isCancelJobViaFile;
	}


	public String getCancelFileBasePath() {
		return this.cancelFileBasePath;
	}
}
