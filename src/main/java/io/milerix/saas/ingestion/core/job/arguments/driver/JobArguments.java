/*
 * Parses a command-line array with Apache Commons CLI into one required job id and fails fast on
 * any problem. The constructor calls initialize, which builds the option set, parses the array
 * with GnuParser, checks that the option is present with a non-empty value, and stores it through
 * the setter. Any parse or validation error comes out of the constructor as a RuntimeException
 * that carries the original cause.
 */
package io.milerix.saas.ingestion.core.job.arguments.driver;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.lang3.StringUtils;

public class JobArguments {
    /**
     * The same name serves as the option key in createOptions and as the lookup key in initialize,
     * so the two always match.
     */
    final String jobIdParamName = "jobId";

    String jobId;

    public String getJobId() {
        return jobId;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }


    /**
     * Catching Exception means both checked ParseExceptions and the RuntimeExceptions from
     * initialize reach the caller as one RuntimeException type with the cause attached.
     */
    public JobArguments(String[] args) {
        try {
            initialize(args);
        } catch (Exception e) {
            throw new RuntimeException("Error parsing arguments ", e);
        }
    }

    @SuppressWarnings("static-access")
    private void initialize(String[] args) throws Exception {
        Options options = createOptions();
        CommandLine line = getCommandLine(options, args);

        if (line.hasOption(jobIdParamName)) {

            String val = line.getOptionValue(jobIdParamName);

            // isNotEmpty rejects both a null and a zero-length value, so either one ends in the
            // exception below.
            if (StringUtils.isNotEmpty(val)) {
                setJobId(val);
            } else {
                throw new RuntimeException("Param json is empty " + val);
            }

        } else {
            throw new RuntimeException("Param json is not passed as parameter to job");
        }
    }


    private CommandLine getCommandLine(Options options, String[] args) throws ParseException {
        CommandLineParser parser = new GnuParser();
        return parser.parse(options, args);
    }

    /**
     * OptionBuilder keeps its settings in static state, which create() consumes and resets, so the
     * withX, hasArg and isRequired calls must come just before create with no other builder use in
     * between.
     */
    private Options createOptions() {
        @SuppressWarnings("static-access")
        Options options = new Options();
        OptionBuilder.withType(String.class);
        OptionBuilder.withArgName(jobIdParamName);
        OptionBuilder.hasArg();
        OptionBuilder.isRequired();
        OptionBuilder.withDescription(jobIdParamName);
        options.addOption(OptionBuilder.create(jobIdParamName));

        return options;
    }

}
