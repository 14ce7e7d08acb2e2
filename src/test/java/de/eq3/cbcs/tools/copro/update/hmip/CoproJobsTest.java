/*
 * Each coprocessor test calls startStandIn, which fills the socat, coprocessorEnd and port fields
 * that stopStandIn releases afterwards. The CoprocessorStandIn keeps its state for the whole test,
 * so a later updater run sees what an earlier one wrote.
 */
package de.eq3.cbcs.tools.copro.update.hmip;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.eq3.cbcs.lib.nrjavaserialdevice.SerialCommDevice;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Both programs' jobs against the coprocessor stand-in on a socat pseudo-terminal pair. The updater
 * runs as its own process, so its output and exit code are checked as a user sees them.
 */
class CoproJobsTest
{
    @TempDir
    Path dir;

    private Process socat;
    private SerialCommDevice coprocessorEnd;
    private String port;

    private void startStandIn(boolean applicationInstalled) throws Exception
    {
        Path coprocessorPort = dir.resolve("copro");
        port = dir.resolve("updater").toString();
        // raw,echo=0 passes bytes unchanged without echoing them back, and link gives each end a
        // fixed path in dir.
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + coprocessorPort, "pty,raw,echo=0,link=" + port).start();
        // socat makes the links after start returns, so this polls every 50 ms until both exist.
        while (!Files.exists(coprocessorPort) || !Files.exists(Path.of(port)))
        {
            Thread.sleep(50);
        }
        coprocessorEnd = new SerialCommDevice(coprocessorPort.toString());
        // The constructor registers the object as the device's listener and opens the device, so
        // no reference needs to be kept.
        new CoprocessorStandIn(coprocessorEnd, applicationInstalled);
    }

    @AfterEach
    void stopStandIn() throws Exception
    {
        if (socat != null)
        {
            coprocessorEnd.close();
            socat.destroy();
            socat.waitFor();
        }
    }

    private String runUpdater(int exitCode, String... args) throws Exception
    {
        // A new JVM, using this one's java binary and class path, runs the updater's main class on
        // the same classes.
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), HmipCoproUpdater.class.getName()));
        command.addAll(List.of(args));
        Process updater = new ProcessBuilder(command).redirectErrorStream(true).start();
        // stderr is merged into this stream. Reading it to the end before waitFor keeps the child
        // from blocking on a full pipe.
        String output = new String(updater.getInputStream().readAllBytes());
        assertEquals(exitCode, updater.waitFor(), output);
        return output;
    }

    private String firmware(String version, String hexText) throws Exception
    {
        // The version sits in the file name, where the updater reads it: copro-3.0.1.hex carries
        // 3.0.1.
        return Files.writeString(dir.resolve("copro-" + version + ".hex"), hexText).toString();
    }

    private static void assertContains(String text, String expected)
    {
        assertTrue(text.contains(expected), text);
    }

    @Test
    void printsUsageOrPortErrorWithExitCode1() throws Exception
    {
        // These fail on the arguments or on the port, so no CoprocessorStandIn is needed.
        assertContains(runUpdater(1), "Usage");
        assertContains(runUpdater(1, "-p", "port", "-a"), "Usage");
        assertContains(runUpdater(1, "-p", dir.resolve("none").toString(), "-v"), "Error while trying to open serial port: ");
    }

    @Test
    void printsSgtinVersionsAndRadioAddress() throws Exception
    {
        startStandIn(true);
        String output = runUpdater(0, "-p", port, "-v", "-a");
        assertContains(output, "SGTIN = 3014F711A061731D29000042");
        assertContains(output, "Bootloader version = 1.0.4");
        assertContains(output, "Application version = 2.4.2");
        assertContains(output, "Radio address = 123456");
    }

    @Test
    void performsFactoryReset() throws Exception
    {
        startStandIn(true);
        assertContains(runUpdater(0, "-p", port, "-r"), "Factory reset done.");
    }

    @Test
    void updatesToAnotherVersionOrWhenOverwriting() throws Exception
    {
        startStandIn(true);
        // Block 1 is 03 00 01 AA BB, so the CoprocessorStandIn takes 3.0.1 as the new version.
        // Block 2 is CC DD EE.
        String update = firmware("3.0.1", "0005030001AABB\n0003CCDDEE\n");
        assertContains(runUpdater(0, "-p", port, "-f", update, "-v"), "Application version = 3.0.1");
        // The same file again now equals the running version and has no -o, so it is skipped with
        // exit code 1.
        assertContains(runUpdater(1, "-p", port, "-f", update), "No update performed.");
        assertContains(runUpdater(0, "-p", port, "-f", update, "-o"), "Writing firmware version 3.0.1");
        assertContains(runUpdater(1, "-p", port, "-f", dir.resolve("none-3.0.2.hex").toString()), "could not be found");
        // The stand-in refuses a block shorter than three bytes; the blocks after it are not written.
        assertContains(runUpdater(1, "-p", port, "-f", firmware("3.0.2", "0003030002 0002AABB")), "refused block 2");
    }

    @Test
    void installsAnApplicationWhereNoneIs() throws Exception
    {
        startStandIn(false);
        String output = runUpdater(0, "-p", port, "-v", "-a");
        // With no application, the version reads as null and the radio address as -1.
        assertContains(output, "No application installed.");
        assertContains(output, "Unable to read radio address");
        // The TRX subsystem is answered only while the application runs, so the reset is refused.
        assertContains(runUpdater(1, "-p", port, "-r"), "refused the factory reset");

        runUpdater(0, "-p", port, "-f", firmware("3.0.1", "0005030001AABB"));
        assertContains(runUpdater(0, "-p", port, "-v"), "Application version = 3.0.1");
    }

    @Test
    void identifierStartsTheApplicationThenReadsTheMcuType() throws Exception
    {
        startStandIn(true);
        PrintStream standardOut = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // The identifier and the CoprocessorStandIn both run in this JVM and print to System.out,
        // so the buffer collects both. finally restores the stream.
        System.setOut(new PrintStream(log, true));
        CoproIdentifierUtil identifier = new CoproIdentifierUtil(new SerialCommDevice(port));
        try
        {
            // The CoprocessorStandIn starts in its bootloader, so this identify gets HMIP_TRX_Bl
            // and is expected to start the application. The second identify then leads to the MCU
            // type.
            identifier.getIdentify();
            awaitLog(log, "Id: HMIP_TRX_App");
            identifier.getIdentify();
            awaitLog(log, "MCU Type: CC1310");
            identifier.startHmIPBootloader();
            awaitLog(log, "HmipCoproUpdater - OK");
        }
        finally
        {
            identifier.close();
            System.setOut(standardOut);
        }
        assertContains(log.toString(), "Id: HMIP_TRX_Bl");
    }

    private static void awaitLog(ByteArrayOutputStream log, String expected) throws InterruptedException
    {
        // Output may arrive after the call returns, so this polls every 100 ms, up to 50 times
        // (about 5 s), before asserting.
        for (int i = 0; i < 50 && !log.toString().contains(expected); i++)
        {
            Thread.sleep(100);
        }
        assertContains(log.toString(), expected);
    }
}
