/*
 * Checks the format of RamInfo's long and short messages in MiB.
 */
package de.zalronix.commons.memory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RamInfoTest {
    
    @Test
    public void messagesGiveMemoryInMiB() {
        
        // Integer division twice, as in the expected text: 4294967296 bytes gives "4096". Only the
        // maximum is compared exactly, since used and allocated memory can change between calls.
        String max = String.valueOf(Runtime.getRuntime().maxMemory() / 1024 / 1024);
        String message = RamInfo.getMessage();
        assertTrue(message, message.matches("\\d+MiB used/\\d+MiB allocated/" + max + "MiB possible"));
        String[] parts = RamInfo.getShortMessage().split("/");
        assertEquals(3, parts.length);
        assertEquals(max, parts[2]);
        // The used amount must not exceed the allocated amount.
        assertTrue(Long.parseLong(parts[0]) <= Long.parseLong(parts[1]));
    }
    
}
