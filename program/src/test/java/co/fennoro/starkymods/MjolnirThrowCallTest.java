/*
 * Follows the hammer through throw and call on one session where each test joins its own player,
 * so one test's thrown hammer does not affect another. A throw swaps the held hammer for a caller
 * item that records the original item id in its metadata. The call interactions turn it back,
 * either at once or through a calling item. The route interactions pick an alternate or normal
 * call root depending on whether a hammer is out.
 */
package co.fennoro.starkymods;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MjolnirThrowCallTest {
    /**
     * The text show prints for a hammer held in slot 0; tests append the durability to it or match
     * it as a prefix.
     */
    private static final String HELD_HAMMER = "Hotbar 0 (held): Weapon_Mjolnir_Starky x1";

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

    @Test
    void aThrownHammerLeavesItsCallerAndTheCallBringsItBack() {
        // Joining makes Alice the acting player, so give, select and the throw all apply to her.
        host.run("join Alice", "give Weapon_Mjolnir_Starky 1 0", "select 0", "interact Mjolnir_Throw_NEW");
        assertTrue(host.run("show").contains("Hotbar 0 (held): Weapon_Mjolnir_Caller_Starky x1 (durability 1000.0/1000.0) "
                + "{\"_MjolnirOriginItemId\": \"Weapon_Mjolnir_Starky\"}"));
        host.run("interact Mjolnir_Call_NEW");
        // The trailing newline checks that no metadata follows the durability once the hammer is
        // back.
        assertTrue(host.run("show").contains(HELD_HAMMER + " (durability 1000.0/1000.0)\n"));
    }

    @Test
    void callingTurnsTheCallerIntoTheCallingItemThenTheHammer() throws Exception {
        // Mjolnir_Calling_NEW turns the caller into the calling item at once; the hammer comes
        // back later, so the second check polls show.
        host.run("join Dana", "give Weapon_Mjolnir_Starky 1 0", "select 0", "interact Mjolnir_Throw_NEW", "interact Mjolnir_Calling_NEW");
        assertTrue(host.run("show").contains("Hotbar 0 (held): Weapon_Mjolnir_Calling_Starky x1"));
        assertTrue(host.runUntil("show", HELD_HAMMER).contains(HELD_HAMMER));
    }

    @Test
    void aRecalledAltHammerIsCaughtAndTheCallEffectsEnd() throws Exception {
        // Carol throws and gets the call movement effect, then enables homing. A Hammer projectile
        // is shot, marked and then misses, which leaves an alternate throw out.
        host.run("join Carol", "give Weapon_Mjolnir_Starky 1 0", "select 0", "interact Mjolnir_Throw_NEW", "effect Mjolnir_Call_Movement",
                "interact Mjolnir_Throw_Homing_Enable_Alt", "shoot Hammer 3 65 0 5 0 0", "interact Mjolnir_Throw_Homing_Mark_Projectile_Alt from Hammer",
                "interact Mjolnir_Throw_Homing_Miss_Alt from Hammer");
        // With an alternate throw out, the secondary route picks the alt call root; the newline
        // rules out longer root names that begin with it.
        assertTrue(host.run("interact Mjolnir_Call_Route_Secondary").contains("root Root_Mjolnir_Call_Alt\n"));
        host.run("interact Mjolnir_Force_Return_Alt");
        // Within 30 ticks the forced return ends the call movement effect.
        assertTrue(host.run("tick 30").contains("effect Mjolnir_Call_Movement removed"));
        // A short real-time wait and one more tick let the hammer be caught: it is then held, and
        // the Hammer projectile is gone.
        Thread.sleep(100);
        host.run("tick");
        String shown = host.run("show");
        assertTrue(shown.contains(HELD_HAMMER), shown);
        assertFalse(shown.contains("projectile Hammer"), shown);
    }

    @Test
    void withNoThrownHammerTheCallsChangeNothingAndRouteToTheNormalCall() {
        // Bob has thrown nothing, so both calls and the forced return leave the held hammer as it
        // was.
        host.run("join Bob", "give Weapon_Mjolnir_Starky 1 0", "select 0", "interact Mjolnir_Call_NEW", "interact Mjolnir_Call_OLD",
                "interact Mjolnir_Force_Return_Alt");
        assertTrue(host.run("show").contains(HELD_HAMMER));
        // With no thrown hammer, the routes pick the normal call root and the forced call root.
        assertTrue(host.run("interact Mjolnir_Call_Route_Secondary").contains("root Root_Mjolnir_Call\n"));
        assertTrue(host.run("interact Mjolnir_Call_Route_Secondary_Forced").contains("root Root_Mjolnir_Call_Forced\n"));
    }
}
