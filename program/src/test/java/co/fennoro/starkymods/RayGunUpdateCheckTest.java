/*
 * Checks the notice of a newer plugin version: it goes only to ops and comes again on each new
 * session. Once the advertised version equals the running 1.1.5, it no longer comes. The
 * advertised versions come from updates.json in the host's directory.
 */
package co.fennoro.starkymods;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RayGunUpdateCheckTest {
    @TempDir
    static Path dir;
    static HostSession host;

    @BeforeAll
    static void start() throws Exception {
        // The file is written before the host starts, so it is in place for the first check.
        Files.writeString(dir.resolve("updates.json"), "{\"StarkyRayGun\": \"1.2.0\"}");
        host = new HostSession(dir);
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    @Test
    void opsAreToldOfANewerVersionOncePerSession() throws Exception {
        host.run("join Bob");
        String output = host.run("join Alice op");
        // The notice may come with the join or a little later, so runUntil keeps ticking until it
        // appears.
        if (!output.contains("A new version")) {
            output += host.runUntil("tick", "A new version");
        }
        assertTrue(output.contains("[to Alice] [RayGun] A new version is available: 1.2.0 (this server runs 1.1.5)."), output);
        // Bob is not an op and gets no notice.
        assertFalse(output.contains("[to Bob]"), output);

        // Leaving ends the session, so the next join is told again.
        String again = host.run("leave Alice", "join Alice op");
        if (!again.contains("A new version")) {
            again += host.runUntil("tick", "A new version");
        }
        assertTrue(again.contains("[to Alice] [RayGun] A new version is available: 1.2.0"), again);

        // The advertised version is now the one the server runs. After a rejoin and a 500 ms
        // pause, the next tick must bring no notice.
        Files.writeString(dir.resolve("updates.json"), "{\"StarkyRayGun\": \"1.1.5\"}");
        host.run("leave Alice", "join Alice op");
        Thread.sleep(500);
        assertFalse(host.run("tick").contains("A new version"));
    }
}
