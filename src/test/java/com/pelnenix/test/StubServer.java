/*
 * Starts the Python stub server as a child process and reads the base URL it prints first. It
 * stores that URL in a system property, which is global, so the most recently started server is
 * the one the app uses. get reads a JSON reply from it, and close stops the process. idleUntil
 * drives the main looper until a condition holds.
 */
package com.pelnenix.test;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.json.JSONObject;

/**
 * Runs stubs/events_server.py on a free port and points the app's network layer at it.
 */
public class StubServer implements AutoCloseable {

    public final String baseUrl;
    private final Process process;

    public StubServer(String... options) throws Exception {
        // Four fixed arguments come first and the caller's options are copied after them.
        String[] command = new String[options.length + 4];
        command[0] = "python3";
        command[1] = "stubs/events_server.py";
        command[2] = "--port";
        // Port 0 lets the operating system pick a free port, which the script reports in its base
        // URL.
        command[3] = "0";
        System.arraycopy(options, 0, command, 4, options.length);
        // Standard error is merged into standard output, so one stream carries all of the script's
        // output.
        process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Blocks until the script prints its first line, which is taken as the base URL.
        baseUrl = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8)).readLine();
        System.setProperty("com.pelnenix.server", baseUrl);
    }

    public JSONObject get(String path) throws Exception {
        try (Scanner scanner = new Scanner(new URL(baseUrl + path).openStream(), "UTF-8")) {
            // The \A delimiter matches only at the start of input, so next() returns the whole
            // body.
            return new JSONObject(scanner.useDelimiter("\\A").next());
        }
    }

    @Override
    public void close() {
        // Stops the process but leaves the system property pointing at it.
        process.destroy();
    }

    /**
     * Runs the main looper (where Volley and loaders deliver), its clock going on with real time,
     * until the condition holds, for ten seconds at most.
     */
    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        // Loops for ten seconds of real time, sleeping 20 ms between steps. Each step also
        // advances the looper's clock by 20 ms, so delayed posts come due.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // The condition is checked after each idle, on the test thread.
            if (condition.call()) {
                return;
            }
        }
        throw new AssertionError("condition not met within 10 s");
    }
}
