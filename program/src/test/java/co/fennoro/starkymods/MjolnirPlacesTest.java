/*
 * Moves players between the default world, a temple world and a dungeon instance through the
 * hammer's Bifrost and instance interactions, reading positions and world names from show. Bob is
 * placed close to Alice and Carol far away, so the area teleport's reach decides who travels. Both
 * tests run on the same session, so each starts from wherever the last one left Alice.
 */
package co.fennoro.starkymods;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertTrue;

class MjolnirPlacesTest {
    @TempDir
    static Path dir;
    static HostSession host;

    @BeforeAll
    static void start() throws Exception {
        host = new HostSession(dir);
        // Alice joins last and is the acting player. Bob at (3,64,3) is about 2.8 blocks from her
        // at (1,64,1); Carol at (20,64,0) is about 19 away.
        host.run("join Bob", "tp 3 64 3", "join Carol", "tp 20 64 0", "join Alice", "give Weapon_Mjolnir_Starky 1 0", "tp 1 64 1");
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    @Test
    void bifrostTakesTheCasterAndNearbyPlayersToTheTempleAndBack() {
        host.run("interact Mjolnir_Bifrost_Area_Teleport_Java");
        assertTrue(host.run("as Bob", "show").contains("world Forgotten_Temple"));
        assertTrue(host.run("as Carol", "show").contains("world default"), "Carol stood too far");
        assertTrue(host.run("as Alice", "show").contains("world Forgotten_Temple"));
        // A second cast from the temple brings Alice back to the exact spot she left in the
        // default world.
        host.run("interact Mjolnir_Bifrost_Area_Teleport_Java");
        String back = host.run("show");
        assertTrue(back.contains("Alice at (1.00, 64.00, 1.00)") && back.contains("world default"), back);
    }

    @Test
    void instanceConditionAndPowerSwingGuardFollowTheWorldAndExitInstanceReturns() {
        // At x=100 in the default world the condition fails and the guard picks the plain forward
        // root rather than NoBlock.
        host.run("tp 100 64 0");
        assertTrue(host.run("interact Mjolnir_Major_Dungeons_Instance_Condition").contains("state Failed"));
        assertTrue(host.run("interact Mjolnir_PowerSwing_ThrustSelector_Instance_Guard").contains("root Root_Mjolnir_PowerSwing_Next_ThrustSelector_Forward"));
        host.run("instance instance-mj_crypt");
        assertTrue(host.run("interact Mjolnir_Major_Dungeons_Instance_Condition").contains("state NotFinished"));
        assertTrue(host.run("interact Mjolnir_PowerSwing_ThrustSelector_Instance_Guard").contains("root Root_Mjolnir_PowerSwing_Next_ThrustSelector_NoBlock_Forward"));
        // ExitInstance returns Alice to the point she entered from, (100, 64, 0).
        host.run("interact ExitInstance");
        String back = host.run("show");
        assertTrue(back.contains("Alice at (100.00, 64.00, 0.00)") && back.contains("world default"), back);
        host.run("tp 10 64 0");
        // At x=10 the guard picks NoBlock again outside any instance, which the message ties to
        // spawn protection.
        assertTrue(host.run("interact Mjolnir_PowerSwing_ThrustSelector_Instance_Guard").contains("NoBlock_Forward"), "spawn protection");
    }
}
