/*
 * Entry point that prints usage when given no arguments or an invalid configuration, and otherwise
 * builds the Configuration and runs one upload.
 */
package com.raldefen.jira.suitest;

import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.ParseException;

public class SuiTestSenderMain {

    public static void main(final String[] args) throws ParseException {
        if (args.length == 0) {
            printHelp();
        } else {
            // InvalidConfiguration, which covers both parse errors and missing required values,
            // shows only the usage text without its message; any other exception prints just its
            // message.
            try {
                final SenderCommandLineParser parser = new SenderCommandLineParser(args);
                execute(parser.prepareConfiguration());
            } catch (final InvalidConfiguration exception) {
                printHelp();
            } catch (final Exception exception) {
                System.out.println("Error message: " + exception.getMessage());
            }
        }
    }

    private static void printHelp() {
        final HelpFormatter formatter = new HelpFormatter();
        formatter.printHelp(200, "java -jar testFLO-execution-result-sender-VERSION.jar", null,
                SenderCommandLineParser.OPTIONS, null, true);
    }

    public static void execute(final Configuration configuration) {
        // The Boolean is auto-unboxed here; it is false unless -v was given on the command line.
        if (configuration.getShowConfiguration()) {
            System.out.println("suitest-execution-result-sender:" + configuration.toString());
        }

        final SuiTestSender sender = new SuiTestSender(configuration);
        sender.send();
    }

}
