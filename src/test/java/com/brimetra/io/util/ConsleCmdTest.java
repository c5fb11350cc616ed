/*
 * Checks that ConsleCmd splits a line into a command and arguments, handling quotes, escapes and
 * Unicode spaces, and that it rejects a blank line.
 */
package com.brimetra.io.util;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class ConsleCmdTest {

    @Test
    void splitsCommandAndArguments() throws Exception {
        ConsleCmd cmd = new ConsleCmd("say  \"a b\\n\" '\\x41\\101\\u0042' \"\" plain");
        assertEquals("say", cmd.getCmd());
        assertArrayEquals(new String[] {"a b\n", "AAB", "", "plain"}, cmd.getArgs());
        assertArrayEquals(new String[0], new ConsleCmd("\u3000quit\u00a0").getArgs());
    }

    @Test
    void blankLineThrows() {
        assertThrows(Exception.class, () -> new ConsleCmd(" \t "));
    }
}
