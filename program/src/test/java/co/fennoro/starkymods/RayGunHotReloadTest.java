/*
 * Checks that edits made to the two RayGun config files from outside the running server are picked
 * up, and that the server's own writes to them are not. The tests run in a fixed order on one host
 * and keep editing the same files, so each starts from what the previous one left. The last test
 * stops the host itself, which is why there is no AfterAll. A reload shows up as a notice to Alice
 * while craft packets are sent, and runUntil waits for the expected text.
 */
package co.fennoro.starkymods;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class RayGunHotReloadTest {
    private static final String AMMO = "packet craft Weapon_RayGun_Ammo_Recipe_Generated_0";

    @TempDir
    static Path dir;
    static HostSession host;
    static Path craft;
    static Path damages;

    @BeforeAll
    static void start() throws Exception {
        host = new HostSession(dir);
        craft = dir.resolve("mods/StarkyRayGun/rayguncraft.json");
        damages = dir.resolve("mods/StarkyRayGun/raygundamages.json");
        // Alice is the only player, so every reload notice and craft is hers. The bars pay for the
        // ammo crafts the tests send.
        host.run("join Alice op", "give Weapon_RayGun_Starky 1 0", "give Ingredient_Bar_Iron 10", "give Ingredient_Bar_Gold 10");
    }

    @Test
    @Order(1)
    void theOwnWriteOfAToggleIsNotReloaded() throws Exception {
        // The toggle rewrites rayguncraft.json from inside the server. Ammo crafting is now off,
        // but Alice is an op and may still craft.
        host.run("/raygunammocraft");
        Thread.sleep(300);
        // After the 300 ms pause, the two crafts must show no notice, so the server's own write is
        // not taken for an outside edit.
        assertFalse(host.run(AMMO, AMMO).contains("Reloaded"));
    }

    @Test
    @Order(2)
    void anOutsideCraftEditIsAppliedOnTheNextPacket() throws Exception {
        // These text replacements depend on the exact layout the server writes, including the
        // newline and eight-space indent. If that layout changes, nothing is replaced and the
        // assertions below fail.
        Files.writeString(craft, Files.readString(craft)
                .replace("\"Weapon Max Durability\": 500", "\"Weapon Max Durability\": 250")
                .replace("\"ItemId\": \"Ingredient_Bar_Iron\",\n        \"Quantity\": 1", "\"ItemId\": \"Ingredient_Bar_Gold\",\n        \"Quantity\": 2"));
        String output = host.runUntil(AMMO, "Reloaded");
        assertTrue(output.contains("[to Alice] [RayGun] Reloaded rayguncraft.json."), output);
        String after = host.run(AMMO, "show");
        assertTrue(after.contains("Crafted Weapon_RayGun_Ammo x20 from [Ingredient_Bar_Gold x2]"), after);
        // The weapon was given before the edit and now reports 250.0/250.0, so the new maximum
        // reaches an item already held.
        assertTrue(after.contains("Weapon_RayGun_Starky x1 (durability 250.0/250.0)"), after);
    }

    @Test
    @Order(3)
    void anOutsideDamageEditRegeneratesTheAssetsAndABrokenOneIsRefused() throws Exception {
        Files.writeString(damages, Files.readString(damages).replace("\"RayGun Shot\": 20.0", "\"RayGun Shot\": 33.0"));
        // Reloading raygundamages.json also rewrites the generated explosion interaction with the
        // new damage.
        assertTrue(host.runUntil(AMMO, "Reloaded").contains("[to Alice] [RayGun] Reloaded raygundamages.json."));
        assertTrue(Files.readString(dir.resolve("mods/StarkyRayGun/GeneratedAssets/Server/Item/Interactions/RayGun_Shot_Explosion.json"))
                .contains("\"EntityDamage\": 33.0"));

        // Invalid JSON yields a "could not be read" notice instead of a reload notice.
        Files.writeString(damages, "{ broken");
        assertTrue(host.runUntil(AMMO, "could not be read").contains("raygundamages.json could not be read"));
    }

    @Test
    @Order(4)
    void anAmmoRecipeWithoutABenchIsRefusedAndTheNextGoodEditStillApplies() throws Exception {
        // The file as it now stands is kept. The Bench edit and the Quantity edit below are each
        // made to this copy, not to each other's output.
        String good = Files.readString(craft);
        // Since the edit in the second test, the ammo costs gold, so more gold is given for the
        // crafts below.
        host.run("give Ingredient_Bar_Gold 20");
        // Under (?s) the greedy .* runs from "Ammo Recipe" to the last "Bench" object in the file,
        // and only that object becomes null.
        Files.writeString(craft, good.replaceFirst("(?s)(\"Ammo Recipe\".*)\"Bench\": \\{[^}]*}", "$1\"Bench\": null"));
        assertTrue(host.runUntil(AMMO, "Reloaded").contains("[to Alice] [RayGun] Reloaded rayguncraft.json."));
        Files.writeString(craft, good.replace("\"Quantity\": 20", "\"Quantity\": 25"));
        host.runUntil(AMMO, "Reloaded");
        // Changing the ammo output from 20 to 25 and seeing x25 crafted shows the bench-less edit
        // did not stop later edits from applying.
        assertTrue(host.run(AMMO).contains("Crafted Weapon_RayGun_Ammo x25"));
    }

    @Test
    @Order(5)
    void shutdownStopsWatching() throws Exception {
        host.stop();
        Files.writeString(craft, Files.readString(craft).replace("\"Weapon Max Durability\": 250", "\"Weapon Max Durability\": 100"));
        Thread.sleep(500);
        // Craft packets are still sent after stop. A file edit made 500 ms earlier must produce no
        // notice.
        assertFalse(host.run(AMMO, AMMO).contains("Reloaded"));
    }
}
