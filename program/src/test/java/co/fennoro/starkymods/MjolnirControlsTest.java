/*
 * Checks how the saved control bindings and attack toggles decide which root interaction a
 * dispatch or check runs, by reading the state, next and root lines the host prints. Alice joins
 * as an operator with the hammer in slot 0, so she can change settings through the editor page.
 * The binding test saves edits part way through, and the shared host keeps them for the other
 * tests.
 */
package co.fennoro.starkymods;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MjolnirControlsTest {
    /**
     * Asks whether the Groundslam rune may go on. With default controls it answers NotFinished and
     * names that rune as next.
     */
    private static final String GROUNDSLAM_CHECK = "interact MjolnirConfigCheck {\"Next\": \"Mjolnir_Signature_Groundslam_OSC\"}";
    /**
     * Router holding a normal root and a forced return-kick root; the root it runs shows whether
     * the kick window is open.
     */
    private static final String KICK_ROUTER = "interact Mjolnir_ShieldCap_Throw_Kick_Root_Router_Java "
            + "{\"RootInteraction\": \"Root_Mjolnir_Call\", \"ReturnKickRootInteraction\": \"Root_Mjolnir_Call_Forced\"}";

    @TempDir
    static Path dir;
    static HostSession host;

    @BeforeAll
    static void start() throws Exception {
        host = new HostSession(dir);
        host.run("join Alice op", "give Weapon_Mjolnir_Starky 1 0");
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    @Test
    void editedBindingsAndTogglesDecideWhichControlRootRuns() {
        // By default the check lets Groundslam go on, and the Ability 1 dispatch runs the
        // Groundslam control root followed by the Ability 1 ChangeStat root.
        String defaults = host.run(GROUNDSLAM_CHECK, "interact Mjolnir_Ability1_Configured_Target_Dispatch");
        assertTrue(defaults.contains("MjolnirConfigCheck state NotFinished\n[host] next Mjolnir_Signature_Groundslam_OSC"), defaults);
        assertTrue(defaults.contains("root Root_Mjolnir_Control_Signature_Groundslam_OSC\n[host] root Root_Mjolnir_Control_Ability1_Signature_ChangeStat_Alt"), defaults);

        // Groundslam and Overcharged Mode swap keys: Ability 1 now runs the Overcharged root.
        host.run("/mjolnirmodsettings", "ui set Controls.Thor Groundslam Hold Ability 1", "ui set Controls.Overcharged Mode Ability 1", "ui save");
        // After the swap the same check fails and hands off to the remapped Ability 1 root. That
        // root reaches the Overcharged guard and never the ChangeStat root.
        String swapped = host.run(GROUNDSLAM_CHECK, "interact Mjolnir_Ability1_Configured_Target_Dispatch");
        assertTrue(swapped.contains("MjolnirConfigCheck state Failed\n[host] root Root_Mjolnir_Control_Ability1_Remapped"), swapped);
        assertTrue(swapped.contains("root Root_Mjolnir_Control_Overcharged_Ready_Guard"), swapped);
        assertFalse(swapped.contains("ChangeStat"), swapped);
        // Checking the Overcharged guard now leads to the Groundslam crouch-condition root.
        assertTrue(host.run("interact MjolnirConfigCheck {\"Next\": \"Mjolnir_Overcharged_Ready_Guard\"}")
                .contains("root Root_Mjolnir_Control_Signature_Groundslam_Crouch_Condition"));

        // IgnoreControls keeps the rune's own ability; a disabled attack fails the chain.
        assertTrue(host.run("interact MjolnirConfigCheck {\"Next\": \"Mjolnir_Signature_Groundslam_OSC\", \"IgnoreControls\": true}")
                .contains("next Mjolnir_Signature_Groundslam_OSC"));
        // The earlier swap is still saved, so this disables the attack now bound to Ability 1. The
        // check then prints no root line at all.
        host.run("/mjolnirmodsettings", "ui set Attacks.Overcharged Mode false", "ui save");
        String disabled = host.run(GROUNDSLAM_CHECK);
        assertTrue(disabled.contains("MjolnirConfigCheck state Failed"), disabled);
        assertFalse(disabled.contains("root "), disabled);
    }

    @Test
    void forkAndStandRoutersRunTheNamedRootOnly() {
        // The fork runs exactly the root it is given, and the newline after the name keeps a
        // longer root name from matching. An unknown root name runs nothing.
        assertTrue(host.run("interact Mjolnir_Fork_Root_Interaction_Java {\"RootInteraction\": \"Root_Mjolnir_Call\"}").contains("root Root_Mjolnir_Call\n"));
        // With both a root and a Wan root set, the stand router runs the plain root.
        assertTrue(host.run("interact Mjolnir_Stand_Root_Router_Java {\"RootInteraction\": \"Root_Mjolnir_Stand\", \"WanRootInteraction\": \"Root_Mjolnir_Call\"}")
                .contains("root Root_Mjolnir_Stand\n"));
        assertFalse(host.run("interact Mjolnir_Fork_Root_Interaction_Java {\"RootInteraction\": \"Root_Unknown\"}").contains("root "));
    }

    @Test
    void theShieldKickMarkerOpensTheReturnKickWindow() {
        // Without the marker the window check fails and the router takes the normal call root.
        // After the Recent marker the window opens and the forced root runs instead.
        assertTrue(host.run("interact Mjolnir_ShieldCap_Throw_Kick_Window_Java").contains("state Failed"));
        assertTrue(host.run(KICK_ROUTER).contains("root Root_Mjolnir_Call\n"));

        host.run("interact Mjolnir_ShieldCap_Throw_Kick_Recent_Java");
        assertTrue(host.run("interact Mjolnir_ShieldCap_Throw_Kick_Window_Java").contains("state NotFinished"));
        assertTrue(host.run(KICK_ROUTER).contains("root Root_Mjolnir_Call_Forced\n"));
    }
}
