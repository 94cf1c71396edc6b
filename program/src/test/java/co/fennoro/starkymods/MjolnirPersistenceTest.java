package co.fennoro.starkymods;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Each run is a host process of its own, so the second one starts from the saved files as a
 * restarted server would.
 */
class MjolnirPersistenceTest {
    @TempDir
    static Path dir;

    @Test
    void signatureEnergyComesBackAfterASwapAndTheHammerAfterARestart() throws Exception {
        String first = HostSession.runProcess(dir, "join Alice", "give Weapon_Mjolnir_Starky 1 0", "stat SignatureEnergy 77",
                "interact Mjolnir_SignatureEnergy_Save_Java", "interact Mjolnir_Item_Metadata_Save_Java",
                "select 1", "stat SignatureEnergy 0", "select 0", "interact Mjolnir_SignatureEnergy_Load_Java", "show", "leave Alice",
                "join Bob", "give Weapon_Mjolnir_Starky 1 0", "stat SignatureEnergy 40", "interact Mjolnir_SignatureEnergy_Load_Java", "show");
        assertTrue(first.contains("stat SignatureEnergy 77.0/200.0"), first);
        // A player with nothing saved keeps his own.
        assertTrue(first.contains("stat SignatureEnergy 40.0/200.0"), first);

        String second = HostSession.runProcess(dir, "join Alice", "give Stone 1 0", "interact Mjolnir_Item_Metadata_Load_Java", "show");
        assertTrue(second.contains("Hotbar 1: Weapon_Mjolnir_Starky x1 (durability 1000.0/1000.0)"), second);
    }
}
