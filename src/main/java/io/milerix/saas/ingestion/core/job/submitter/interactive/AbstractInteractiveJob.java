/*
 * Provides shared state and helpers for interactive jobs. On the submit side, setParams stores the
 * job's JSON params and adds the proxy server settings, and getMainClassArgs packs the params
 * under "paramJson". getDependentResources lists every local file to upload: connector jars,
 * connector libs, dependent connectors, core and compute-type libraries, and extra drivers or jars
 * from CoreHelper. On the cluster side, getParams reverses the packing and setGenericConfiguration
 * points service clients at the proxy settings. markJobStart and markJobEnd record wall-clock
 * times that updateInteractiveJobStatus and timeTakenOnCluster read, so they must run first.
 */
package io.milerix.saas.ingestion.core.job.submitter.interactive;

import io.milerix.platform.common.core.EntityJobType;
import io.milerix.platform.common.core.EntityType;
import io.milerix.platform.job.dispatcher.client.api.InteractiveJobBase;
import io.milerix.platform.job.dispatcher.commons.configuration.IWConfiguration;
import io.milerix.platform.job.dispatcher.core.context.RunTimeContext;
import io.milerix.platform.metadb.core.model.entities.environment.compute.ComputeType;
import io.milerix.saas.ingestion.commons.utils.Governor;
import io.milerix.saas.ingestion.commons.utils.IWSaasPathUtil;
import io.milerix.saas.ingestion.core.job.ingest.utils.CrawlHelper;
import io.milerix.saas.ingestion.core.job.ingest.utils.RdbmsMappingsUtil;
import io.milerix.saas.ingestion.core.job.pojo.ProxyServerConfiguration;
import io.milerix.saas.ingestion.core.job.utils.ClassResolverFactory;
import io.milerix.saas.ingestion.core.job.utils.DistJobsUtil;
import io.milerix.saas.ingestion.core.utils.CoreHelper;
import io.milerix.saas.ingestion.dao.impl.InteractiveJobDAOImpl;
import io.milerix.saas.ingestion.dao.impl.SourceDAOImpl;
import io.milerix.saas.ingestion.pojo.InteractiveJob;
import io.milerix.saas.ingestion.pojo.Source;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.codec.binary.Base32;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public abstract class AbstractInteractiveJob extends InteractiveJobBase {
    final public static Logger LOG = Logger.getLogger(AbstractInteractiveJob.class);
    /**
     * Epoch millis set by markJobStart. It stays 0 until then, and updateInteractiveJobStatus
     * would then write a start time at the epoch.
     */
    protected long jobStartTimeOnCluster;
    /**
     * Epoch millis set only by markJobEnd. It is 0 before that call.
     */
    protected long jobEndTimeOnCluster;
    /**
     * Must be set through setParams before addCustomMappingsToParams or getMainClassArgs. Both
     * write to or read this object.
     */
    protected JSONObject params;
    protected IWConfiguration engineConfiguration;
    protected EntityJobType jobType;
    protected String sourceSubType;
    protected String interactiveId;
    protected String jobName;
    protected InteractiveJob interactiveJob;
    protected RunTimeContext runTimeContext;
    protected ComputeType computeType;

    /**
     * Loads the source by the inherited entityId and resolves a mapping path from its subtype.
     * Only a non-empty path adds "custom_mappings" to params, so this must run after setParams and
     * before getMainClassArgs for the mappings to reach the cluster. The local sourceSubType
     * shadows the field, and the field is left unchanged.
     */
    public void addCustomMappingsToParams() {
        SourceDAOImpl sourceDAO = new SourceDAOImpl();
        Source source = sourceDAO.getSource(entityId);
        String sourceSubType = source.getSourceSubType();
        String mappingPath = RdbmsMappingsUtil.getMappingPath(sourceSubType);
        if (!StringUtils.isEmpty(mappingPath)) {
            Map<String, String> customMappings = CoreHelper.getDataTypeMappings(mappingPath);
            params.put("custom_mappings", customMappings);
        }
    }

    public boolean shouldRunPostExecute() {
        return false;
    }

    public ComputeType getComputeType() {
        return computeType;
    }

    public void setComputeType(ComputeType computeType) {
        this.computeType = computeType;
    }

    /**
     * Only the encoded params travel as main-class arguments. getParams on the cluster reads the
     * same "paramJson" key back.
     */
    public IWConfiguration getMainClassArgs() {
        IWConfiguration configuration = new IWConfiguration();
        configuration.put("paramJson", CoreHelper.getEncodedParams(params));
        return configuration;
    }

    /**
     * Keeps the caller's object itself, not a copy. The proxy entry is therefore also written into
     * the caller's JSONObject, and a null argument throws NullPointerException on put.
     */
    public void setParams(JSONObject params) {
        this.params = params;
        this.params.put("proxyServerConfiguration", CoreHelper.getProxyServerConfiguration());
    }

    /**
     * A missing "paramJson" key yields null, and getDecodedParams then throws NullPointerException
     * on getBytes. The whole decoded params object is logged at info level.
     */
    protected JSONObject getParams(IWConfiguration iwConfiguration) throws ParseException {
        String encodedParamJson = (String) iwConfiguration.get("paramJson");
        JSONObject params = getDecodedParams(encodedParamJson);
        LOG.info("Got Params" + params);
        return params;
    }

    /**
     * Base32-decodes the string and parses the result as JSON, using the platform default charset
     * for both byte conversions. Malformed JSON throws ParseException. Valid JSON that is not an
     * object throws ClassCastException on the cast.
     */
    public static JSONObject getDecodedParams(String encodedParams) throws ParseException {
        String paramsAsString = new String(new Base32().decode(encodedParams.getBytes()));
        return (JSONObject) new JSONParser().parse(paramsAsString);
    }

    public IWConfiguration getEngineConfigurations() {
        return engineConfiguration;
    }

    public void setEngineConfiguration(IWConfiguration engineConfiguration) {
        this.engineConfiguration = engineConfiguration;
    }

    /**
     * The returned list holds absolute file paths in this order: connector target files, filtered
     * connector lib files, files under dependent connectors, core and compute-type library files,
     * then anything CoreHelper appends. allPathsToUpload holds directories only, and they are
     * expanded into files below. Errors in the connector jar and lib steps are printed and
     * swallowed, while a failure walking the directories throws.
     */
    public List<String> getDependentResources(String runtimeResourceBasePath) {
        System.out.println("runtimeResourceBasePath = " + runtimeResourceBasePath);
        List<String> localAndRemoteResourcePairList = new ArrayList<>();
        List<String> allPathsToUpload = new ArrayList<>();
        SourceDAOImpl sourceDAO = new SourceDAOImpl();
        Source source = sourceDAO.getSource(entityId);
        String connectorName = CrawlHelper.getConnectorName(source);
        String connectorPath = IWSaasPathUtil.getConnectorFullPath(connectorName);
        LOG.info("Identified Connector Type : " + connectorName + " ::: " + connectorPath);
        addConnectorJar(localAndRemoteResourcePairList, connectorPath);
        addConnectorLibs(localAndRemoteResourcePairList, connectorPath, source);
        List<String> connectorDependencies = ClassResolverFactory.getConnectorDependencies(source);
        for (String dependentConn : connectorDependencies) {
            // Each dependency name is appended to the connectors base path as a directory that is
            // walked below.
            allPathsToUpload.add(IWSaasPathUtil.getConnectorsBasePath() + dependentConn);
        }
        addCommonLibs(allPathsToUpload, runtimeResourceBasePath);
        LOG.info("All Paths to upload are : " + allPathsToUpload);
        // The catch is outside the loop, so an IOException stops the remaining directories and
        // fails the call rather than returning the files gathered so far.
        try {
            for (String pathToUpload : allPathsToUpload) {
                // Files.walk recurses into every subdirectory. Try-with-resources closes the
                // stream so its open directory handles are released after each walk.
                try (Stream<Path> walk = Files.walk(Paths.get(pathToUpload))) {
                    localAndRemoteResourcePairList.addAll(walk
                            .filter(path -> Files.isRegularFile(path))
                            .map(f -> Paths.get(f.getParent().toString(), f.getFileName().toString()).toAbsolutePath().toString())
                            .collect(Collectors.toList()));
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException("Error while loading dependent resources from " + allPathsToUpload, e);
        }
        LOG.info("All resources to get uploaded are : " + localAndRemoteResourcePairList);
        CoreHelper.addGenericJDBCDriversIfNeeded(source, connectorName, localAndRemoteResourcePairList);
        CoreHelper.addTransformationsJarsIfNeeded(source, localAndRemoteResourcePairList);
        return localAndRemoteResourcePairList;
    }

    /**
     * Walks connectorPath/lib recursively. When the connection has a non-empty driver version,
     * only files whose absolute path contains it as a substring are kept. For example, version
     * "2.1" keeps lib/x-2.1.jar and skips lib/x-3.0.jar, and a null or empty version keeps every
     * file. Any exception, such as a missing lib directory or a null connection, is printed and
     * swallowed, and files added before it stay in the list.
     */
    private void addConnectorLibs(List<String> localAndRemoteResourcePairList, String connectorPath, Source source) {
        try {
            String driverVersion = source.getConnection().getDriverVersion();
            String connectorLibPath = connectorPath + "/lib";
            try (Stream<Path> walk = Files.walk(Paths.get(connectorLibPath))) {
                Iterator<Path> files = walk
                        .filter(path -> Files.isRegularFile(path)).iterator();
                while (files.hasNext()) {
                    Path file = files.next();
                    String absolutePath = Paths.get(file.getParent().toString(), file.getFileName().toString()).toAbsolutePath().toString();
                    if (StringUtils.isNotEmpty(driverVersion)) {
                        if (absolutePath.contains(driverVersion))
                            localAndRemoteResourcePairList.add(absolutePath);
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
        // Depth 1 limits the walk to files directly inside target, not its subdirectories. A
        // missing target directory is printed and ignored.
        try (Stream<Path> walk = Files.walk(Paths.get(connectorPath, "target"), 1)) {
            localAndRemoteResourcePairList.addAll(walk
                    .filter(path -> Files.isRegularFile(path))
                    .map(f -> Paths.get(f.getParent().toString(), f.getFileName().toString()).toAbsolutePath().toString())
                    .collect(Collectors.toList()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the "proxyServerConfiguration" object that setParams added on the submit side. It
     * passes that object to the config server, metadata DB, notification and scheduler setups
     * through static calls on DistJobsUtil. It also sets the Governor host, port and protocol from
     * it.
     */
    protected void setGenericConfiguration(JSONObject params) {
        ProxyServerConfiguration proxyServerConfiguration = new ProxyServerConfiguration((JSONObject) DistJobsUtil.getValueFromJsonObject(params, "proxyServerConfiguration"));
        DistJobsUtil.setConfigServerConfig(proxyServerConfiguration);
        DistJobsUtil.setMetaDBServiceConfig(proxyServerConfiguration);
        DistJobsUtil.setNotificationSenderConfig(proxyServerConfiguration);
        DistJobsUtil.setSchedulerConfig(proxyServerConfiguration);
        Governor.setGovernorHost(proxyServerConfiguration.getIp());
        Governor.setGovernorPort(proxyServerConfiguration.getPort());
        Governor.setGovernorProtocol(proxyServerConfiguration.getProtocol());
    }

    public String getEntityId() {
        return entityId;
    }

    public EntityType getEntityType() {
        return entityType;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public void setEntityType(EntityType entityType) {
        this.entityType = entityType;
    }

    public String getJobName() {
        return jobName;
    }

    public void setJobName(String jobName) {
        this.jobName = jobName;
    }

    public InteractiveJob getInteractiveJob() {
        return interactiveJob;
    }

    public void setInteractiveJob(InteractiveJob interactiveJob) {
        this.interactiveJob = interactiveJob;
    }

    public boolean preExecute() {
        return true;
    }

    public boolean postExecute() {
        return true;
    }

    /**
     * Reloads the record by id rather than using the interactiveJob field, and the parameter
     * shadows the interactiveId field. The start time comes from markJobStart, but the end time is
     * the current time, not jobEndTimeOnCluster. Any exception, including a missing record, is
     * only logged, so the caller cannot tell whether the update was saved.
     */
    protected void updateInteractiveJobStatus(String interactiveId, String status, String responseMessage) {
        try {
            InteractiveJobDAOImpl interactiveJobDAO = new InteractiveJobDAOImpl();
            InteractiveJob interactiveJob = interactiveJobDAO.getInteractiveJob(interactiveId);
            interactiveJob.setJobStartTime(new Date(jobStartTimeOnCluster));
            interactiveJob.setJobStatus(status);
            interactiveJob.setJobResponseMessage(responseMessage);
            interactiveJob.setJobEndTime(new Date());
            interactiveJobDAO.updateInteractiveJob(interactiveJob);
        } catch (Exception e) {
            LOG.error(ExceptionUtils.getStackTrace(e));
        }
    }

    public List<String> getDependentFiles() {
        return new ArrayList<>();
    }

    public String getEntityName() {
        return null;
    }

    /**
     * Computes end minus start, for example 1000 and 4500 give 3500 ms. If markJobEnd has not run,
     * end is 0 and the duration is negative.
     */
    protected Duration timeTakenOnCluster() {
        return Duration.ofMillis(jobEndTimeOnCluster - jobStartTimeOnCluster);
    }

    private void logDuration() {
        // get(SECONDS) returns whole seconds only, so 3500 ms is logged as 3 seconds.
        LOG.info("Time Taken On Cluster " + timeTakenOnCluster().get(ChronoUnit.SECONDS) + " Seconds");
    }

    protected void markJobStart() {
        jobStartTimeOnCluster = System.currentTimeMillis();
    }

    protected void markJobEnd() {
        jobEndTimeOnCluster = System.currentTimeMillis();
        // Logs immediately, so a markJobStart call must come first for the logged duration to mean
        // anything.
        logDuration();
    }

    /**
     * Unlike the batch counterpart, this adds no data connector commons directory. A null compute
     * type skips the environment libraries with a log line instead of failing, but an unsupported
     * non-null type still throws from getComputeTypePath. A missing compute-type directory is
     * skipped without error.
     */
    protected void addCommonLibs(List<String> allPathsToUpload, String runtimeResourceBasePath) {
        String coreLibrariesPath = IWSaasPathUtil.getCoreIngestionLibrariesPath();
        if (isDirectoryExists(coreLibrariesPath)) {
            allPathsToUpload.add(coreLibrariesPath);
            if (getComputeType() != null) {
                LOG.info("Uploading env specific dependencies for compute type " + computeType.name());
                String computeTypePath = getComputeTypePath(runtimeResourceBasePath, getComputeType());
                if (isDirectoryExists(computeTypePath)) {
                    allPathsToUpload.add(computeTypePath);
                }
            } else {
                LOG.info("Compute type is not set, skipped uploading env specific dependencies");
            }
        } else {
            throw new RuntimeException("Ingestion core libraries are missing " + coreLibrariesPath);
        }
    }

    protected boolean isDirectoryExists(String path) {
        return Files.exists(new File(path).toPath());
    }

    /**
     * Takes the compute type as an argument, and non-null values map to the same three paths as
     * the batch job. Unsupported values throw a RuntimeException.
     */
    private String getComputeTypePath(String runtimeResourceBasePath, ComputeType computeType) {
        String envSpecificPath;
        switch (computeType) {
            case dataproc:
            case dataprocInteractive:
                envSpecificPath = IWSaasPathUtil.getDataProcPath(runtimeResourceBasePath);
                break;

            case emr:
            case emrInteractive:
                envSpecificPath = IWSaasPathUtil.getEMRPath(runtimeResourceBasePath);
                break;

            case databricks:
            case databricksInteractive:
                envSpecificPath = IWSaasPathUtil.getDatabricksPath(runtimeResourceBasePath);
                break;

            default:
                throw new RuntimeException("Environment path is not specified for computetype " + computeType);
        }
        return envSpecificPath;
    }
}
