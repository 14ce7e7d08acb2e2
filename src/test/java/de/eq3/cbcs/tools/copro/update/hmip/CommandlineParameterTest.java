/*
 * Checks CommandlineParameter's acceptance rules in-process, with no port or coprocessor.
 */
package de.eq3.cbcs.tools.copro.update.hmip;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class CommandlineParameterTest
{
    private static boolean ok(String... args)
    {
        return new CommandlineParameter(args).parameterOK();
    }

    @Test
    void needsAPortAndAnAction()
    {
        assertTrue(ok("-p", "port", "-v"));
        assertTrue(ok("-p", "port", "-r"));
        assertTrue(ok("-f", "file", "-p", "port"));
        // -a and -o without -v, -r or -f are no action, and -p with no value after it fails.
        assertFalse(ok("-p", "port", "-a", "-o"));
        assertFalse(ok("-v", "-p"));
    }

    @Test
    void helpEndsParsingAndOptionValuesAreTakenAsWritten()
    {
        // With -h first the rest is not parsed, so even a valid port and action give false.
        assertFalse(ok("-h", "-p", "port", "-v"));

        // -p takes the next word as written, so -f becomes the port and no update file is set.
        CommandlineParameter parameter = new CommandlineParameter(new String[] { "-p", "-f", "x", "-v", "-o" });
        assertEquals("-f", parameter.getComport());
        assertFalse(parameter.isUpdateFileSet());
        assertTrue(parameter.isOverwriteFlag());
    }
}
