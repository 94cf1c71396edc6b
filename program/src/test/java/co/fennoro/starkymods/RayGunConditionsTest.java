/*
 * Checks two conditions on the host. One passes only for plugins the host reports as loaded; the
 * other passes only when the held item has the given id. The system property set before start-up
 * adds one extra plugin to those reported, while the ray gun plugin itself is found without it.
 */
package co.fennoro.starkymods;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertTrue;

class RayGunConditionsTest {
    @TempDir
    static Path dir;
    static HostSession host;

    @BeforeAll
    static void start() throws Exception {
        // Must be set before HostSession is created; System.setProperty is JVM-wide, so the value
        // stays set for test classes run later in the same JVM.
        System.setProperty("standin.plugins", "Config:Endgame&QoL");
        host = new HostSession(dir);
        host.run("join Alice", "give Weapon_RayGun_Starky 1 0");
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    @Test
    void pluginPresentConditionPassesOnlyForLoadedPlugins() {
        // The ray gun's own plugin counts as loaded, as does the one named in the property; a
        // group and name that are not loaded fail.
        assertTrue(host.run("interact RayGunPluginPresentCondition {\"PluginGroup\": \"Starky\", \"PluginName\": \"StarkyRayGun\"}")
                .contains("state NotFinished"));
        assertTrue(host.run("interact RayGunPluginPresentCondition {\"PluginGroup\": \"Config\", \"PluginName\": \"Endgame&QoL\"}")
                .contains("state NotFinished"));
        assertTrue(host.run("interact RayGunPluginPresentCondition {\"PluginGroup\": \"SampleDev\", \"PluginName\": \"MajorDungeons\"}")
                .contains("state Failed"));
    }

    @Test
    void itemConditionFollowsTheHeldItem() {
        // Alice holds the ray gun from the setup, so only its id passes.
        assertTrue(host.run("interact StarkyItemCondition {\"ItemId\": \"Weapon_RayGun_Starky\"}").contains("state NotFinished"));
        assertTrue(host.run("interact StarkyItemCondition {\"ItemId\": \"Weapon_Sword_Iron\"}").contains("state Failed"));
    }
}
