/*
 * Defines the sender's command-line options once, in a static block, and turns an argument array
 * into a validated Configuration. Apache Commons CLI's DefaultParser checks option syntax and the
 * required options against OPTIONS. Configuration then reads the values and enforces its own
 * required fields. OPTIONS is public so that the help printer lists the same options.
 */
package com.raldefen.jira.suitest;

import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public class SenderCommandLineParser {

    /**
     * Built once when the class loads and reused by every parse and by the help text.
     */
    public static final Options OPTIONS;

    private final String[] args;

    static {

        final Options options = new Options();

        final Option file = Option.builder("f")
                .longOpt("file")
                .desc("XML file result or folder to import.")
                .hasArg(true)
                .numberOfArgs(1)
                .required()
                .optionalArg(false)
                .build();

        final Option url = Option.builder("u")
                .longOpt("url")
                .desc("JIRA URL.")
                .hasArg(true)
                .numberOfArgs(1)
                .required()
                .optionalArg(false)
                .build();

        // Not marked required here, so parsing succeeds without it; Configuration.validate rejects
        // its absence afterwards with its own message.
        final Option parentIssueKey = Option.builder("pik")
                .longOpt("parentIssueKey")
                .desc("JIRA Issue Key of the parent for the newly created issues.")
                .hasArg(true)
                .numberOfArgs(1)
                .optionalArg(false)
                .build();

        final Option login = Option.builder("l")
                .longOpt("login")
                .desc("JIRA user login.")
                .hasArg(true)
                .numberOfArgs(1)
                .required()
                .optionalArg(false)
                .build();

        final Option pass = Option.builder("p")
                .longOpt("password")
                .desc("JIRA user password.")
                .hasArg(true)
                .numberOfArgs(1)
                .required()
                .optionalArg(false)
                .build();

        // Has only the short name -v; its presence, not a value, sets showConfiguration.
        final Option verbose = Option.builder("v")
                .desc("Show configuration.")
                .hasArg(false)
                .build();

        // With an optional argument, -pa given alone parses without error and yields a null value,
        // which Configuration replaces with the Auto-Pass default.
        final Option passAction = Option.builder("pa").longOpt("passAction").desc(
                "JIRA TestCase workflow action name that transits from initial to the Pass status. \"Auto-Pass\" is used if nothing is specified.")
                .hasArg(true)
                .numberOfArgs(1)
                .optionalArg(true)
                .build();

        final Option failAction = Option.builder("fa").longOpt("failAction").desc(
                "JIRA TestCase workflow action name that transits from initial to the Fail status. \"Auto-Fail\" is used if nothing is specified.")
                .hasArg(true)
                .numberOfArgs(1)
                .optionalArg(true)
                .build();

        final Option buildUrl = Option.builder("bu")
                .longOpt("buildUrl")
                .desc("Build URL")
                .hasArg(true)
                .numberOfArgs(1)
                .optionalArg(true)
                .build();

        // The insertion order here does not set the help order, because HelpFormatter sorts
        // options by name by default.
        options.addOption(url);
        options.addOption(login);
        options.addOption(pass);
        options.addOption(parentIssueKey);
        options.addOption(buildUrl);
        options.addOption(file);
        options.addOption(verbose);
        options.addOption(passAction);
        options.addOption(failAction);

        OPTIONS = options;
    }

    /**
     * Rejects a null array with NullPointerException and an empty one with
     * IllegalArgumentException; the main class checks for zero arguments first and prints help.
     */
    public SenderCommandLineParser(final String[] args) {
        if (args == null) {
            throw new NullPointerException();
        } else {
            if (args.length == 0) {
                throw new IllegalArgumentException("arguments can't by empty");
            }
        }

        this.args = args;
    }

    /**
     * Uses a new DefaultParser per call. With stopAtNonOption true, parsing stops at the first
     * token that is not a known option and keeps the rest as unparsed arguments instead of
     * failing. A missing required option or bad syntax arrives as ParseException and is rethrown
     * as InvalidConfiguration.
     */
    public Configuration prepareConfiguration() throws InvalidConfiguration {
        final CommandLineParser parser = new DefaultParser();

        try {
            return new Configuration(parser.parse(OPTIONS, this.args, true));
        } catch (final ParseException exp) {
            throw new InvalidConfiguration(exp);
        }

    }
}
