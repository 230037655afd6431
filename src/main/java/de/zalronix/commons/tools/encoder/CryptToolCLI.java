/*
 * Command-line entry that encrypts the value given with -e or decrypts the one given with -d
 * through CryptTool's shared default instance and prints the result. If both are given, only -e is
 * handled; with neither, usage help is printed. Parse errors are logged, while encryption or
 * decryption errors propagate out of main.
 */
package de.zalronix.commons.tools.encoder;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Command-Line-Interface für das CryptTool um Passwörter zu encoden und decoden.<br/>
 *
 */
public class CryptToolCLI {

    private static final Logger LOGGER = LoggerFactory.getLogger(CryptToolCLI.class);

    public static void main(final String[] args) {
        final Options options = new Options();
        // Both options require an argument value.
        options.addOption("e", true, "encrypts a password");
        options.addOption("d", true, "decrypts a password");
        CommandLineParser parser = null;
        CommandLine cmd = null;
        parser = new BasicParser();
        try {
            cmd = parser.parse(options, args);
            String pw = null;
            // Checking -e first gives it precedence over -d.
            if ((pw = cmd.getOptionValue('e')) != null) {
                final String encPW = CryptTool.encryptPassword(pw);
                System.out.println(encPW);
            } else if ((pw = cmd.getOptionValue('d')) != null) {
                final String decPW = CryptTool.decryptPassword(pw);
                System.out.println(decPW);
            } else {
                final HelpFormatter help = new HelpFormatter();
                help.printHelp("CryptTool", options, true);
            }
        } catch (final ParseException e) {
            // Errors are logged rather than rethrown, so main returns normally.
            LOGGER.error(e.getMessage(), e);
        }
    }
}
