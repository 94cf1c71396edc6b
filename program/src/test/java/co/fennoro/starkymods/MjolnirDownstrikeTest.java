/*
 * Exercises the one-use approval that gates starting a downstrike and the short guard that limits
 * forced downstrikes, through interactions run by name on Alice holding the hammer. An approval is
 * used up by whichever guard or condition checks it first.
 */
package co.fennoro.starkymods;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MjolnirDownstrikeTest {
    @TempDir
    static Path dir;
    static HostSession host;

    @BeforeAll
    static void start() throws Exception {
        host = new HostSession(dir);
        host.run("join Alice", "give Weapon_Mjolnir_Starky 1 0");
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    @Test
    void oneApprovalLetsExactlyOneDownstrikeStart() {
        // With no approval the start guard fails and starts nothing.
        String unapproved = host.run("interact Mjolnir_Downstrike_Start_Guard");
        assertTrue(unapproved.contains("state Failed"), unapproved);
        assertFalse(unapproved.contains("root "), unapproved);

        // One arm lets the plain start through and runs its internal root. That start uses up the
        // approval, so the O start right after it fails.
        String started = host.run("interact Mjolnir_Downstrike_Approval_Arm", "interact Mjolnir_Downstrike_Start_Guard");
        assertTrue(started.contains("Mjolnir_Downstrike_Start_Guard state NotFinished\n[host] root Root_Mjolnir_Downstrike_Internal"), started);
        assertTrue(host.run("interact Mjolnir_Downstrike_O_Start_Guard").contains("state Failed"));

        assertTrue(host.run("interact Mjolnir_Downstrike_Approval_Arm", "interact Mjolnir_Downstrike_O_Start_Guard")
                .contains("root Root_Mjolnir_Downstrike_O_Internal"));
        // The approval condition also uses it up: it passes once after an arm and fails on the
        // next call. A clear between the arm and the check leaves it failing.
        assertTrue(host.run("interact Mjolnir_Downstrike_Approval_Arm", "interact Mjolnir_Downstrike_Approval_Condition")
                .contains("Mjolnir_Downstrike_Approval_Condition state NotFinished"));
        assertTrue(host.run("interact Mjolnir_Downstrike_Approval_Condition").contains("state Failed"));
        assertTrue(host.run("interact Mjolnir_Downstrike_Approval_Arm", "interact Mjolnir_Downstrike_Approval_Clear", "interact Mjolnir_Downstrike_Approval_Condition")
                .contains("Mjolnir_Downstrike_Approval_Condition state Failed"));
    }

    @Test
    void theForceGuardsLetOneForcePerVariantThroughIn300Ms() throws Exception {
        // Trace: the first force passes and a second one right away fails. The O variant still
        // passes, since each variant keeps its own window. Polling every 100 ms lets the plain one
        // through again once its window has passed.
        assertTrue(host.run("interact Mjolnir_Downstrike_Force_Guard").contains("state NotFinished"));
        assertTrue(host.run("interact Mjolnir_Downstrike_Force_Guard").contains("state Failed"));
        assertTrue(host.run("interact Mjolnir_Downstrike_O_Force_Guard").contains("state NotFinished"));
        assertTrue(host.runUntil("interact Mjolnir_Downstrike_Force_Guard", "state NotFinished").contains("state NotFinished"));
    }
}
