/*
 * Checks that the two craft toggle commands flip their setting for an op and write it to
 * rayguncraft.json, while a non-op player and the console are refused and leave the file as it
 * was. Both tests share one host and one config file, but each joins its own players and checks a
 * different key. The weapon test never touches the ammo key, and the ammo test never touches the
 * weapon key, so run order does not matter.
 */
package co.fennoro.starkymods;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertTrue;

class RayGunCraftToggleTest {
    @TempDir
    static Path dir;
    static HostSession host;

    @BeforeAll
    static void start() throws Exception {
        host = new HostSession(dir);
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    /**
     * The file is read again on each call, so every assertion sees what the last command wrote to
     * disk.
     */
    private static String craftConfig() throws Exception {
        return Files.readString(dir.resolve("mods/StarkyRayGun/rayguncraft.json"));
    }

    @Test
    void rayguncraftTogglesAndSavesForOpsOnly() throws Exception {
        // Crafting is allowed on a fresh host, so the first toggle reports Disabled and saves
        // false.
        assertTrue(host.run("join Alice op", "/rayguncraft").contains("[to Alice] RayGun Craft Disabled"));
        assertTrue(craftConfig().contains("\"Allow RayGun Crafting\": false"));

        assertTrue(host.run("join Bob", "/rayguncraft").contains("[to Bob] You must be OP to use this command."));
        // The "console" prefix sends the command from the server console, which is not a player
        // and is refused before the OP check matters.
        assertTrue(host.run("console rayguncraft").contains("[console] Only players can use this command."));
        assertTrue(craftConfig().contains("\"Allow RayGun Crafting\": false"));

        // Bob was the acting player, so the session switches back to Alice. Her second toggle
        // restores true, which shows the command flips the value rather than setting it.
        assertTrue(host.run("as Alice", "/rayguncraft").contains("[to Alice] RayGun Craft Enabled"));
        assertTrue(craftConfig().contains("\"Allow RayGun Crafting\": true"));
    }

    @Test
    void raygunammocraftTogglesAndSavesForOpsOnly() throws Exception {
        // The ammo craft is still allowed here whatever the weapon test did, so this first toggle
        // also disables it.
        assertTrue(host.run("join Carol op", "/raygunammocraft").contains("[to Carol] RayGun Ammo Craft Disabled"));
        assertTrue(craftConfig().contains("\"Allow RayGun Ammo Crafting\": false"));
        // Dave is refused for lacking OP and the console for not being a player. Neither changes
        // the saved false.
        String refused = host.run("join Dave", "/raygunammocraft", "console raygunammocraft");
        assertTrue(refused.contains("[to Dave] You must be OP to use this command."), refused);
        assertTrue(refused.contains("[console] Only players can use this command."), refused);
        assertTrue(craftConfig().contains("\"Allow RayGun Ammo Crafting\": false"));
    }
}
