/*
 * Launches the game's client main class in a new JVM on the test's own classpath, writes all
 * actions to its standard input as newline-terminated lines, and returns everything it printed,
 * with standard error merged in. A launch or I/O failure, an interruption, or a run longer than
 * 120 seconds is raised as an AssertionError.
 */
package com.brinovan.mapamundi;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

/** Starts the host as its own process, as the README's start command does, and feeds it actions. */
public final class HostRun {
    private HostRun() {
    }

    public static String run(Path gameDir, String... actions) {
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        ProcessBuilder builder = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
                "net.minecraft.client.main.Main", "--gameDir", gameDir.toString()).redirectErrorStream(true);
        try {
            Process process = builder.start();
            // Closing standard input after the actions marks the end of input, which is what lets
            // the host stop by itself.
            try (OutputStream input = process.getOutputStream()) {
                input.write(String.join("\n", actions).concat("\n").getBytes(StandardCharsets.UTF_8));
            }
            // Reading to end of stream before waiting keeps the child from stalling on a full
            // output pipe; this read returns only once the process closes its output.
            String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            // A host that has not stopped is killed, and its output is attached to the failure.
            if (!process.waitFor(120, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                throw new AssertionError("host did not stop:\n" + output);
            }
            return output;
        } catch (IOException | InterruptedException exception) {
            throw new AssertionError(exception);
        }
    }
}
