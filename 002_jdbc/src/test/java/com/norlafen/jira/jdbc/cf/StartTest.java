/*
 * Runs standin.Main in a separate JVM with the sample data and both plug-ins' class folders. It
 * feeds one SELECT on standard input and closes the input, then reads everything the process
 * prints. The checks require a successful Launcher2 start, a licence refusal of the statement, and
 * the pool's disposal on stop.
 */
package com.norlafen.jira.jdbc.cf;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** The start as its users run it: both plug-ins in the stand-in host with its unpaid licence, then the stop. */
class StartTest {

    @Test
    void bothPluginsStartRefuseStatementsWithoutALicenceAndStop() throws Exception {
        // This plug-in's classes folder sits next to the test classes' output folder; the other
        // plug-in's folder comes from the sqlPluginClasses property.
        Path classes = Paths.get(StartTest.class.getProtectionDomain().getCodeSource().getLocation().toURI()).resolveSibling("classes");
        List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString()));
        // This JVM's --add-opens options are copied so that the child runs with the same module
        // access.
        ManagementFactory.getRuntimeMXBean().getInputArguments().stream().filter(a -> a.startsWith("--add-opens")).forEach(command::add);
        // The data path is relative, so the test must run from a module folder that sits beside
        // stubs.
        command.addAll(List.of("-cp", System.getProperty("java.class.path"), "standin.Main",
                "../stubs/src/main/resources/standin/sample-data.json", System.getProperty("sqlPluginClasses"), classes.toString()));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Closing standard input after one statement ends the input, and the checks below expect
        // the process to stop then.
        try (OutputStream in = process.getOutputStream()) {
            in.write("SELECT * FROM USERS\n".getBytes(StandardCharsets.UTF_8));
        }
        // All output is read before waitFor so the child cannot block on a full pipe; stderr is
        // merged, so this one stream carries every log line.
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // waitFor returns false on timeout, and the output becomes the failure message.
        assertTrue(process.waitFor(60, TimeUnit.SECONDS), out);
        assertTrue(out.contains("Launcher2 - ...launched successfully!"), out);
        assertFalse(out.contains("unexpected error during launch"), out);
        assertTrue(out.contains("ERROR: ") && out.contains("No license (valid or invalid) can be found."), out);
        assertTrue(out.contains("Pool disposed."), out);
    }
}
