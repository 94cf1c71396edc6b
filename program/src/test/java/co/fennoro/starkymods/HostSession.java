package co.fennoro.starkymods;

import standin.Host;

import java.nio.file.Path;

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
}
