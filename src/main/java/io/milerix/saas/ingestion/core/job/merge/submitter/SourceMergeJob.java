/*
 * Defines a batch job that merges one table of a source and supplies what the run needs: local
 * files to upload, main-class arguments and engine settings. getDependentResources collects the
 * connector's built files, its lib files filtered by the connection's driver version, every file
 * under the dependent connectors' directories and the common library paths, then lets CoreHelper
 * append JDBC drivers and transformation jars. getMainClassArgs passes the whole params object
 * under one key. getEngineConfigurations adds the extra settings collected through
 * addEngineConfiguration or setAdditionalEngineConfigurations to the base class settings, so those
 * must be set before the engine settings are read.
 */
package io.milerix.saas.ingestion.core.job.merge.submitter;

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

public class SourceMergeJob extends AbstractBatchJob {

    public static Logger LOG = Logger.getLogger(SourceMergeJob.class);
    JSONObject params;
    Job job;
    Source source;
    Job.Params.Table table;
    Map<String, String> additionalEngineConfigurations;

    /**
     * The job is described as "Merging <table name>" and tracked against the table's id with
     * entity type table. Extra engine settings start out as an empty map.
     */
    public SourceMergeJob(Job job, Source source, Job.Params.Table table, JSONObject params, ComputeType computeType) {
        super(job.getId(), "Merging " + table.getTableName(), computeType);
        this.job = job;
        this.source = source;
        this.table = table;
        this.params = params;
        this.subEntityId = table.getId();
        this.subEntityType = EntityType.table;
        this.additionalEngineConfigurations = new HashMap<>();
    }

    /**
     * Returns absolute local file paths in this order: connector target files, connector lib
     * files, walked dependency and common-lib files, then drivers and transformation jars. A
     * failure reading the connector's own directories is only printed, but a failed walk of any
     * other path aborts the call.
     */
    public List<String> getDependentResources(String runtimeResourceBasePath) {
        List<String> localAndRemoteResourcePairList = new ArrayList<>();
        List<String> allPathsToUpload = new ArrayList<>();
        String connectorName = CrawlHelper.getConnectorName(source);
        LOG.info("All Paths to upload are : " + allPathsToUpload);
        String connectorPath = IWSaasPathUtil.getConnectorFullPath(connectorName);
        addConnectorJar(localAndRemoteResourcePairList, connectorPath);
        addConnectorLibs(localAndRemoteResourcePairList, connectorPath);
        List<String> connectorDependencies = ClassResolverFactory.getConnectorDependencies(source);
        // Each dependency name is joined to the connectors base path by plain string
        // concatenation, with no separator added.
        for(String dependentConn : connectorDependencies) {
            allPathsToUpload.add(IWSaasPathUtil.getConnectorsBasePath() + dependentConn);
        }
        // The list is passed in before the walk, so whatever this call adds is walked too.
        addCommonLibs(allPathsToUpload, runtimeResourceBasePath);
        LOG.info("All Paths to upload are : " + allPathsToUpload);

        // Each path is walked recursively. If one walk fails, the job cannot be shipped without
        // that path's libraries, so the IOException is thrown on.
        try {
            for (String pathToUpload: allPathsToUpload) {
                // try-with-resources closes each recursive walk's directory handles even when the
                // walk fails.
                try (Stream<Path> walk = Files.walk(Paths.get(pathToUpload))) {
                    localAndRemoteResourcePairList.addAll(
                            walk.
                                    filter(path -> Files.isRegularFile(path)).
                                    map(f -> Paths.get(f.getParent().toString(), f.getFileName().toString()).toAbsolutePath().toString()).
                                    collect(Collectors.toList()));
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
        // These are appended after every walked file, so they come last in the returned list.
        CoreHelper.addGenericJDBCDriversIfNeeded(source, connectorName, localAndRemoteResourcePairList);
        CoreHelper.addTransformationsJarsIfNeeded(source, localAndRemoteResourcePairList);
        LOG.info("All resources to get uploaded are : " + localAndRemoteResourcePairList);
        return localAndRemoteResourcePairList;
    }

    /**
     * When the connection has a driver version, a lib file is kept only if its absolute path
     * contains that text anywhere. With version "8.0", ".../lib/driver-8.0.jar" is kept, and so is
     * ".../lib/driver-18.0.jar". Any exception, including a missing lib directory, is printed and
     * swallowed, leaving whatever was added before it.
     */
    private void addConnectorLibs(List<String> localAndRemoteResourcePairList, String connectorPath) {
        try {
            String driverVersion = source.getConnection().getDriverVersion();
            String connectorLibPath = connectorPath + "/lib";
            try (Stream<Path> walk = Files.walk(Paths.get(connectorLibPath))) {
                Iterator<Path> files = walk
                        .filter(path -> Files.isRegularFile(path)).iterator();
                while (files.hasNext()) {
                    Path file = files.next();
                    String absolutePath = Paths.get(file.getParent().toString(), file.getFileName().toString()).
                            toAbsolutePath().toString();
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

    private void addConnectorJar(List<String> localAndRemoteResourcePairList, String connectorPath) {
        // Depth 1 lists only entries directly inside target, not its subfolders, and it keeps
        // every regular file there, not just jars.
        try (Stream<Path> walk = Files.walk(Paths.get(connectorPath, "target"), 1)) {
            localAndRemoteResourcePairList.addAll(
                    walk.
                            filter(path -> Files.isRegularFile(path)).
                            map(f -> Paths.get(f.getParent().toString(), f.getFileName().toString()).toAbsolutePath().toString()).
                            collect(Collectors.toList()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns a new empty list on each call.
     */
    public List<String> getDependentFiles() {
        return new ArrayList<>();
    }

    public IWConfiguration getMainClassArgs() {
        IWConfiguration configuration = new IWConfiguration();
        // The whole params object goes in encoded form under the single key "paramJson".
        configuration.put("paramJson", CoreHelper.getEncodedParams(params));
        return configuration;
    }

    @Override
    public IWConfiguration getEngineConfigurations() {
        IWConfiguration engineConfigurations = super.getEngineConfigurations();
        // Applied on every call, so settings added after an earlier call still show up the next
        // time.
        setAdditionalEngineConfiguration(engineConfigurations);
        return engineConfigurations;
    }

    private void setAdditionalEngineConfiguration(IWConfiguration engineConfigurations) {
        // The map must not be null; a null passed to setAdditionalEngineConfigurations makes this
        // check throw a NullPointerException.
        if(!additionalEngineConfigurations.isEmpty()) {
            engineConfigurations.putAll(additionalEngineConfigurations);
        }
    }

    /**
     * Puts into whichever map is current. After setAdditionalEngineConfigurations, that is the
     * caller's own map, so an unmodifiable map there makes this throw.
     */
    public void addEngineConfiguration(String key, String value) {
        additionalEngineConfigurations.put(key, value);
    }

    /**
     * Replaces the map by reference, so earlier addEngineConfiguration entries are dropped.
     */
    public void setAdditionalEngineConfigurations(Map<String, String> additionalEngineConfigurations) {
        this.additionalEngineConfigurations = additionalEngineConfigurations;
    }
}
