/*
 * Turns a job's command-line arguments into one object that holds the settings for a cluster
 * ingestion job. The constructor reads two required options and builds a runtime context from the
 * application configuration value. It then Base32-decodes the parameter value, parses it as JSON
 * and copies its entries into fields. While copying, it sets static proxy and Governor
 * configuration and loads the job, table and source records through DAO calls, so building an
 * instance has effects beyond this object. Any failure is rethrown from the constructor as a
 * RuntimeException; the other members are plain accessors.
 */
package io.milerix.saas.ingestion.core.job.arguments.cluster;

import io.milerix.platform.job.dispatcher.commons.util.JobDispatcherCommonsUtil;
import io.milerix.platform.job.dispatcher.core.context.BatchApplicationContext;
import io.milerix.platform.job.dispatcher.core.context.RunTimeContext;
import io.milerix.platform.metadb.core.model.entities.environment.compute.ComputeType;
import io.milerix.saas.ingestion.commons.exception.IWException;
import io.milerix.saas.ingestion.commons.utils.Governor;
import io.milerix.saas.ingestion.commons.utils.IWSaasPathUtil;
import io.milerix.saas.ingestion.core.job.pojo.ProxyServerConfiguration;
import io.milerix.saas.ingestion.core.job.pojo.SparkConfiguration;
import io.milerix.saas.ingestion.core.job.pojo.TableOptions;
import io.milerix.saas.ingestion.core.job.utils.ClusterJobType;
import io.milerix.saas.ingestion.core.job.utils.DistJobsUtil;
import io.milerix.saas.ingestion.core.utils.CoreHelper;
import io.milerix.saas.ingestion.dao.impl.JobDAOImpl;
import io.milerix.saas.ingestion.dao.impl.SourceDAOImpl;
import io.milerix.saas.ingestion.dao.impl.TableDAOImpl;
import io.milerix.saas.ingestion.pojo.Job;
import io.milerix.saas.ingestion.pojo.Source;
import io.milerix.saas.ingestion.pojo.Table;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.codec.binary.Base32;
import org.apache.commons.lang3.EnumUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class JobArguments {

    public static final Logger LOG = Logger.getLogger(JobArguments.class);

    /**
     * Names of the two command-line options; initialize uses the same strings as option names,
     * argument names and lookup keys.
     */
    final public String  paramJson  =   "paramJson";
    final public String  appConf    =   "appConf";

    /**
     * Decoded parameter JSON kept after initialize; every setting below is read from it once, so a
     * later change to this object does not update the fields.
     */
    protected JSONObject params;

    ProxyServerConfiguration proxyServerConfiguration;
    private Table tableFromMetaStore;
    private Job jobObject;
    private Job.Params.Table tableFromJob;
    private Source source;

    /**
     * Phase flags read from the runCrawl, runMerge, runExport and runOptimizeTable keys; of these,
     * setGenericConfiguration supplies a default (false) only for runOptimizeTable.
     */
    public boolean runCrawl;
    public boolean runMerge;
    public boolean runExport;
    public boolean runOptimizeTable;
    public boolean isSegmentLoadJob;
    public boolean runSegmentsAsSingleJob;
    /**
     * Set only for a segment-load job; for any other job it stays null, not an empty array.
     */
    public JSONArray segments;
    /**
     * Set to 1 when connectionsForJob is absent from the parameters.
     */
    public int  numberOfConnections;


    private String  jobId;
    private String  tableId;
    private TableOptions tableOptions;
    /**
     * Scheme prefix computed from the runtime context and joined in front of the table's target
     * base path to build cancelFilePath.
     */
    private String  schemeForPath;

    private ComputeType computeType;
    private boolean isHiveCompatibleTable;

    private JSONObject  crawlOptions;
    private JSONObject  exportOptions;

    private Map<String, String> customMappings;
    public SparkConfiguration sparkConfiguration;

    private ClusterJobType clusterJobType;

    private RunTimeContext runTimeContext;
    private String environmentHome;
    private boolean cancelJobViaFile;
    /**
     * Derived rather than read from the parameters; setGenericConfiguration builds it from
     * schemeForPath and the metastore table.
     */
    private String cancelFilePath;

    public ClusterJobType getClusterJobType() {
        return clusterJobType;
    }

    public boolean  isCancelJobViaFile() {
        return cancelJobViaFile;
    }

    public void setCancelJobViaFile(boolean cancelJobViaFile) {
        this.cancelJobViaFile = cancelJobViaFile;
    }

    public String getEnvironmentHome() {
        return environmentHome;
    }

    public void setEnvironmentHome(String environmentHome) {
        this.environmentHome = environmentHome;
    }

    public void setClusterJobType(ClusterJobType clusterJobType) {
        this.clusterJobType = clusterJobType;
    }

    public Map<String, String> getCustomMappings() {
        return customMappings;
    }

    public void setCustomMappings(Map<String, String> customMappings) {
        this.customMappings = customMappings;
    }

    public String getSchemeForPath() {
        return schemeForPath;
    }

    public void setSchemeForPath(String schemeForPath) {
        this.schemeForPath = schemeForPath;
    }

    public ComputeType getComputeType() {
        return computeType;
    }

    public void setComputeType(ComputeType computeType) {
        this.computeType = computeType;
    }

    public boolean isHiveCompatibleTable() {
        return isHiveCompatibleTable;
    }

    public void setHiveCompatibleTable(boolean hiveCompatibleTable) {
        isHiveCompatibleTable = hiveCompatibleTable;
    }

    public String getJobId() {
        return jobId;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public String getTableId() {
        return tableId;
    }

    public void setTableId(String tableId) {
        this.tableId = tableId;
    }

    public RunTimeContext getRunTimeContext() {
        return runTimeContext;
    }

    public void setRunTimeContext(RunTimeContext runTimeContext) {
        this.runTimeContext = runTimeContext;
    }

    public Source getSource() {
        return source;
    }

    public Table getTableFromMetaStore() {
        return tableFromMetaStore;
    }

    public Job getJobObject() {
        return jobObject;
    }

    public Job.Params.Table getTableFromJob() {
        return tableFromJob;
    }

    public boolean isSegmentLoadJob() {
        return isSegmentLoadJob;
    }

    public boolean isRunSegmentsAsSingleJob() {
        return runSegmentsAsSingleJob;
    }

    public JSONArray getSegments() {
        return segments;
    }

    public void setTableFromMetaStore(Table tableFromMetaStore) {
        this.tableFromMetaStore = tableFromMetaStore;
    }

    public void setJobObject(Job jobObject) {
        this.jobObject = jobObject;
    }

    public void setTableFromJob(Job.Params.Table tableFromJob) {
        this.tableFromJob = tableFromJob;
    }

    public void setSource(Source source) {
        this.source = source;
    }

    public void setSegmentLoadJob(boolean segmentLoadJob) {
        isSegmentLoadJob = segmentLoadJob;
    }

    public void setRunSegmentsAsSingleJob(boolean runSegmentsAsSingleJob) {
        this.runSegmentsAsSingleJob = runSegmentsAsSingleJob;
    }

    public void setSegments(JSONArray segments) {
        this.segments = segments;
    }

    public void setNumberOfConnections(int numberOfConnections) {
        this.numberOfConnections = numberOfConnections;
    }

    public boolean isRunCrawl() {
        return runCrawl;
    }

    public void setRunCrawl(boolean runCrawl) {
        this.runCrawl = runCrawl;
    }

    public boolean isRunMerge() {
        return runMerge;
    }

    public void setRunMerge(boolean runMerge) {
        this.runMerge = runMerge;
    }

    public boolean isRunExport() {
        return runExport;
    }

    public void setRunExport(boolean runExport) {
        this.runExport = runExport;
    }

    public TableOptions getTableOptions() {
        return tableOptions;
    }

    public void setTableOptions(TableOptions tableOptions) {
        this.tableOptions = tableOptions;
    }

    public JSONObject getExportOptions() {
        return exportOptions;
    }

    public void setExportOptions(JSONObject exportOptions) {
        this.exportOptions = exportOptions;
    }

    public JSONObject getCrawlOptions() {
        return crawlOptions;
    }

    public void setCrawlOptions(JSONObject crawlOptions) {
        this.crawlOptions = crawlOptions;
    }

    public boolean isRunOptimizeTable() {
        return runOptimizeTable;
    }

    public void setRunOptimizeTable(boolean runOptimizeTable) {
        this.runOptimizeTable = runOptimizeTable;
    }

    public int getNumberOfConnections() {
        return numberOfConnections;
    }

    /**
     * Any exception from option parsing, decoding, enum checks or DAO lookups is wrapped here, so
     * callers only see a RuntimeException with the original cause attached.
     */
    public JobArguments(String [] args){
        try {
            initialize(args);
        } catch (Exception e) {
            throw new RuntimeException("Error parsing arguments ", e);
        }
    }

    public ProxyServerConfiguration getProxyServerConfiguration() {
        return proxyServerConfiguration;
    }

    public void setProxyServerConfiguration(ProxyServerConfiguration proxyServerConfiguration) {
        this.proxyServerConfiguration = proxyServerConfiguration;
    }



    public SparkConfiguration getSparkConfiguration() {
        return sparkConfiguration;
    }

    public void setSparkConfiguration(SparkConfiguration sparkConfiguration) {
        this.sparkConfiguration = sparkConfiguration;
    }

    public String getCancelFilePath() {
        return cancelFilePath;
    }

    public void setCancelFilePath(String cancelFileBasePath) {
        this.cancelFilePath = cancelFileBasePath;
    }

    /**
     * Step order matters. It must run after initialize sets runTimeContext, because schemeForPath
     * is computed from it. The job must be loaded before the source, which is looked up by its
     * entity id, and before tableFromJob is resolved. The metastore table must be loaded before
     * the cancel path is built.
     */
    private void setGenericConfiguration(JSONObject params) {

        // Checked first, so an unknown cluster_job_type stops the job before any static
        // configuration or DAO call.
        setClusterJobTypeEnum(params);
        //set proxy configuration
        setProxyServerConfiguration(new ProxyServerConfiguration((JSONObject)DistJobsUtil.getValueFromJsonObject(params, "proxyServerConfiguration")));
        //Set configServer Details for config server access.
        DistJobsUtil.setConfigServerConfig(getProxyServerConfiguration());

        //Set configServer Details for MetaDB Service access.
        DistJobsUtil.setMetaDBServiceConfig(getProxyServerConfiguration());

        //Set configServer Details for Notification Sender access.
        DistJobsUtil.setNotificationSenderConfig(getProxyServerConfiguration());

        //Set Governor details.
        Governor.setGovernorHost(getProxyServerConfiguration().getIp());
        Governor.setGovernorPort(getProxyServerConfiguration().getPort());
        Governor.setGovernorProtocol(getProxyServerConfiguration().getProtocol());

        // These Boolean casts unbox directly, so a value stored as a string such as "true" throws
        // ClassCastException instead of being parsed.
        setCancelJobViaFile((Boolean) DistJobsUtil.getValueFromJsonObject(params, "cancel_job_via_file", false));
        // When the key is absent, this falls back to "/milerix".
        setEnvironmentHome((String) DistJobsUtil.getValueFromJsonObject(params, "environment_home","/milerix"));

        // Unlike runOptimizeTable just below, these three keys are read without a default value.
        setRunCrawl((Boolean)DistJobsUtil.getValueFromJsonObject(params, "runCrawl"));
        setRunMerge((Boolean)DistJobsUtil.getValueFromJsonObject(params, "runMerge"));
        setRunExport((Boolean)DistJobsUtil.getValueFromJsonObject(params, "runExport"));

        setRunOptimizeTable((Boolean)DistJobsUtil.getValueFromJsonObject(params, "runOptimizeTable", false));

        //set the job and table parameters
        String jobId = (String)DistJobsUtil.getValueFromJsonObject(params, "jobId");
        String tableId = (String)DistJobsUtil.getValueFromJsonObject(params, "tableId");

        setTableId(tableId);
        setJobId(jobId);
        // Each lookup uses a new DAO instance; the source is found through the loaded job's entity
        // id, not through a parameter key.
        Job job= new JobDAOImpl().getJob(getJobId());
        Table table= new TableDAOImpl().getTable(getTableId());
        Source source=  new SourceDAOImpl().getSource(job.getEntityId());

        setJobObject(job);
        setTableFromMetaStore(table);
        setSource(source);
        // Picks this table's entry out of the job's own table list; getTableJob throws if the job
        // does not list tableId.
        setTableFromJob(getTableJob(getJobObject(), getTableId()));

        setRunSegmentsAsSingleJob((Boolean)DistJobsUtil.getValueFromJsonObject(params, "singleJobForAllSegments", false));

        setSegmentLoadJob((Boolean)DistJobsUtil.getValueFromJsonObject(params, "is_segmentload_job", false));

        // segmentsToCrawl is read only in this branch; when the flag is false, any segments in the
        // parameters are ignored.
        if (isSegmentLoadJob()) {
            setSegments((JSONArray)DistJobsUtil.getValueFromJsonObject(params, "segmentsToCrawl", new JSONArray()));
        }

        // Using toString accepts both a JSON number (which json-simple parses as a Long) and a
        // numeric string: 4 and "4" both give 4, while 4.5 or "four" throw NumberFormatException.
        setNumberOfConnections(Integer.parseInt(DistJobsUtil.getValueFromJsonObject(params, "connectionsForJob", 1).toString()));

        // No default is given for computeType, so a missing or misspelled value fails inside
        // jobComputeType.
        setComputeType(jobComputeType((String)DistJobsUtil.getValueFromJsonObject(params, "computeType")));

        setSchemeForPath(CoreHelper.getSchemePrefixForPath(getRunTimeContext()));

        // The cancel path depends on both the runtime context's scheme and the metastore table's
        // target base path, so a change to either moves the file.
        String jobCancelFilePath = JobDispatcherCommonsUtil.getJobCancelFilePath(IWSaasPathUtil.getJoinedPath(getSchemeForPath(), tableFromMetaStore.getTargetBasePath()));
        setCancelFilePath(jobCancelFilePath);

        setHiveCompatibleTable((Boolean)DistJobsUtil.getValueFromJsonObject(params, "createHiveCompatibleTable", false));

        setCrawlOptions((JSONObject)DistJobsUtil.getValueFromJsonObject(params, "crawlOptions", new JSONObject()));
        setExportOptions((JSONObject)DistJobsUtil.getValueFromJsonObject(params, "exportOptions", new JSONObject()));

        // The cast is unchecked: values in the map are not verified to be strings, so a non-string
        // value only fails later, when it is read as a String.
        setCustomMappings((Map<String, String>)DistJobsUtil.getValueFromJsonObject(params, "custom_mappings", new HashMap<String, String>()));

    }

    private void setClusterJobTypeEnum(JSONObject params) {
        // An absent key falls back to CRAWL_AND_MEGRE; matching is exact and case-sensitive, so
        // "crawl_and_megre" is rejected.
        String clusterJobType = (String) DistJobsUtil.getValueFromJsonObject(params, "cluster_job_type", ClusterJobType.CRAWL_AND_MEGRE.name());
        if(EnumUtils.isValidEnum(ClusterJobType.class, clusterJobType)){
            setClusterJobType(EnumUtils.getEnum(ClusterJobType.class, clusterJobType));
        } else throw new RuntimeException("Invalid Cluster JOB TYPE");
    }


    /**
     * EnumUtils.isValidEnum returns false for null, so a missing computeType ends in an
     * IWException whose message ends with "null".
     */
    private ComputeType jobComputeType(String computeType){
        if (EnumUtils.isValidEnum(ComputeType.class, computeType)){
            return Enum.valueOf(ComputeType.class, computeType);
        } else throw new IWException("Invalid computetype " + computeType);
    }


    /**
     * Ids are compared without regard to case, and the first match in list order is returned.
     */
    private Job.Params.Table getTableJob(Job jobObject, String tableId){
        List<Job.Params.Table> tables = jobObject.getParams().getTables();
        for (Job.Params.Table table : tables){
            if (table.getId().equalsIgnoreCase(tableId)){
                return table;
            }
        }

        throw new RuntimeException("Table not found in job object");

    }


    /**
     * appConf is checked before paramJson, because the runtime context it produces must exist
     * before setGenericConfiguration runs.
     */
    private void initialize(String[] args) throws Exception {

        Options options = createOptions();
        CommandLine line = getCommandLine(options, args);

        if(line.hasOption(appConf)){
            String val = line.getOptionValue(appConf);
            if (StringUtils.isNotEmpty(val)) {
                // The appConf value is passed to the batch application context, which produces the
                // runtime context for this job.
                BatchApplicationContext applicationContext =  BatchApplicationContext.applicationContext();

                setRunTimeContext(applicationContext.runtimeContext(val));
                if(line.hasOption(paramJson)){
                    String paramJsonValue = line.getOptionValue(paramJson);
                    if (StringUtils.isNotEmpty(paramJsonValue)) {
                        params = getJSONObject(paramJsonValue);
                        setGenericConfiguration(params);
                    } else {
                        throw new RuntimeException("Param json is empty "+paramJsonValue);
                    }
                }else
                    throw new RuntimeException("Param json is not passed as parameter to job");
            } else {
                throw new RuntimeException("Application Configuration is empty");
            }
        }else
            throw new RuntimeException("Param json is not passed as parameter to job");
    }

    /**
     * Both options are marked required, so GnuParser throws a ParseException before initialize's
     * own presence checks run if either one is missing.
     */
    @SuppressWarnings("static-access")
    protected Options createOptions() {
        Options options = new Options();
        // OptionBuilder keeps these settings in static state that create consumes, so each group
        // of with and has calls must come directly before its own create call.
        OptionBuilder.withType(String.class);
        OptionBuilder.withArgName(paramJson);
        OptionBuilder.hasArg();
        OptionBuilder.isRequired();
        OptionBuilder.withDescription(paramJson);
        options.addOption(OptionBuilder.create(paramJson));

        OptionBuilder.withType(String.class);
        OptionBuilder.withArgName(appConf);
        OptionBuilder.hasArg();
        OptionBuilder.isRequired();
        OptionBuilder.withDescription("Application configuration");
        options.addOption(OptionBuilder.create(appConf));

        return options;
    }

    protected CommandLine getCommandLine(Options options, String[] args) throws ParseException {
        // The options are created with single names, so they are passed as, for example,
        // -paramJson <value> -appConf <value>.
        CommandLineParser parser = new GnuParser();
        return parser.parse(options, args);
    }

    // Decodes the Base32-encoded parameter string and parses it as JSON.
    protected JSONObject getJSONObject(String val) throws org.json.simple.parser.ParseException {
        Base32 base32 = new Base32();
        // Base32 writes every 5 bytes as 8 characters, so the argument is about 1.6 times as long
        // as the JSON text. Both getBytes and the String constructor use the platform default
        // charset.
        String params = new String(base32.decode(val.getBytes()));
        JSONParser parser = new JSONParser();
        // A top-level JSON array or scalar fails this cast with ClassCastException; malformed text
        // throws json-simple's ParseException instead.
        return (JSONObject) parser.parse(params);
    }

}
