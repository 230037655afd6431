/*
 * Tests CryptToolCLI's command line and CryptTool's strict, prefix and seed options through
 * encrypt and decrypt round trips.
 */
package de.zalronix.commons.tools.encoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class CryptToolTest {
    
    /** Runs the program and gives what it printed on stdout and stderr. */
    private static String[] run(final String... args) {
        
        // System.out and System.err are swapped for buffers and restored in finally, even if main
        // throws; stdout comes back trimmed and stderr as it is.
        PrintStream out = System.out;
        PrintStream err = System.err;
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        ByteArrayOutputStream e = new ByteArrayOutputStream();
        System.setOut(new PrintStream(o, true));
        System.setErr(new PrintStream(e, true));
        try {
            CryptToolCLI.main(args);
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        return new String[] { o.toString().trim(), e.toString() };
    }
    
    @Test
    public void cliEncryptsAndDecrypts() {
        
        String encrypted = run("-e", "secret")[0];
        // The CLI wraps its output between "!#" and "#!".
        assertTrue(encrypted, encrypted.startsWith("!#") && encrypted.endsWith("#!"));
        assertEquals("secret", run("-d", encrypted)[0]);
    }
    
    @Test
    public void cliWithoutOptionPrintsUsageAndReportsBadCommandLine() {
        
        assertTrue(run()[0].startsWith("usage: CryptTool"));
        String[] missing = run("-e");
        // A missing option argument prints nothing on stdout and reports the error on stderr.
        assertEquals("", missing[0]);
        assertTrue(missing[1], missing[1].contains("Missing argument for option: e"));
    }
    
    @Test
    public void strictModeRejectsUnwrappedValue() {
        
        CryptTool strict = new CryptTool(true, false);
        String encrypted = strict.encrypt("secret");
        assertTrue(encrypted.startsWith(CryptTool.ENCRYPTED_VALUE_PREFIX));
        assertEquals("secret", strict.decrypt(encrypted));
        // Cutting two characters off each end removes the wrapping and leaves bare cipher text,
        // which strict mode refuses.
        String unwrapped = encrypted.substring(2, encrypted.length() - 2);
        assertThrows(RuntimeException.class, () -> strict.decrypt(unwrapped));
    }
    
    @Test
    public void nonStrictGivesPlainValueBackAndReadsUnwrappedCipherText() {
        
        // Without strict mode, text that is not encrypted comes back unchanged.
        assertEquals("just text", CryptTool.decryptPassword("just text"));
        CryptTool noPrefix = new CryptTool(false, false);
        String encrypted = noPrefix.encrypt("secret");
        // Cipher text written without the prefix can still be decrypted by the same settings.
        assertFalse(encrypted.contains(CryptTool.ENCRYPTED_VALUE_PREFIX));
        assertEquals("secret", noPrefix.decrypt(encrypted));
    }
    
    @Test
    public void ownSeedGivesOwnCipherText() {
        
        // Seed 42 gives cipher text unlike the default's, and the default decryptPassword fails on
        // it.
        CryptTool seeded = new CryptTool(42L);
        String encrypted = seeded.encrypt("secret");
        assertNotEquals(CryptTool.encryptPassword("secret"), encrypted);
        assertEquals("secret", seeded.decrypt(encrypted));
        assertThrows(RuntimeException.class, () -> CryptTool.decryptPassword(encrypted));
    }
    
}
