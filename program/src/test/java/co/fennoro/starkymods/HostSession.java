package co.fennoro.starkymods;

import standin.Host;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

/**
 * One stand-in host per test class (each class runs in its own JVM), started the way a user
 * starts it, with its folder in a temporary directory.
 */
final class HostSession {
    private final Host host;

    HostSession(Path dir) throws Exception {
        host = new Host(dir, System.out);
        host.start();
    }

    String run(String... lines) {
        StringBuilder output = new StringBuilder();
        for (String line : lines) {
            output.append(host.run(line));
        }
        return output.toString();
    }

    /**
     * Repeats the line until its output holds the text (for work done on other threads), and
     * returns the last output.
     */
    String runUntil(String line, String expected) throws InterruptedException {
        String output = "";
        for (int attempt = 0; attempt < 50 && !output.contains(expected); attempt++) {
            Thread.sleep(100);
            output = host.run(line);
        }
        return output;
    }

    void stop() {
        host.stop();
    }

    /**
     * Runs the host as a process of its own on the folder, as a restarted server would start, and
     * returns all it printed.
     */
    static String runProcess(Path dir, String... lines) throws Exception {
        Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "-Dstandin.dir=" + dir, "standin.Host")
                .redirectErrorStream(true).start();
        try (OutputStream in = process.getOutputStream()) {
            in.write((String.join("\n", lines) + "\nquit\n").getBytes(StandardCharsets.UTF_8));
        }
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (!process.waitFor(60, TimeUnit.SECONDS)) {
            throw new IllegalStateException("The host did not quit.");
        }
        return output;
    }
}
