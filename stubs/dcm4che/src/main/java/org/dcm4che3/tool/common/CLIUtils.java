/*
 * Stand-in for dcm4che3 (org.dcm4che3.*), which no registry here serves: the members this
 * project calls, written for it.
 */
package org.dcm4che3.tool.common;

import java.util.ResourceBundle;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public final class CLIUtils {

    /**
     * Help texts come from the storescu bundle, while dcm4che's CLIUtils reads its own common
     * bundle.
     */
    private static final ResourceBundle RB = ResourceBundle.getBundle("org.dcm4che3.tool.storescu.messages");

    private CLIUtils() {
    }

    /**
     * Adds -h/--help and -V/--version.
     */
    public static void addCommonOptions(Options opts) {
        opts.addOption("h", "help", false, RB.getString("help"));
        opts.addOption("V", "version", false, RB.getString("version"));
    }

    /**
     * Parses the arguments; on --help prints the usage, description and options from the
     * bundle, on --version the program's version, and ends the program.
     */
    public static CommandLine parseComandLine(String[] args, Options opts, ResourceBundle rb, Class<?> clazz)
            throws ParseException {
        CommandLine cl = new DefaultParser().parse(opts, args);
        if (cl.hasOption("h")) {
            new HelpFormatter().printHelp(rb.getString("usage"), rb.getString("description"), opts, "");
            System.exit(0);
        }
        if (cl.hasOption("V")) {
            String version = clazz.getPackage().getImplementationVersion();
            System.out.println(clazz.getSimpleName().toLowerCase() + " " + (version == null ? "unknown" : version));
            System.exit(0);
        }
        return cl;
    }
}
