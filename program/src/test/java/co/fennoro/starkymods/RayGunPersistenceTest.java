package co.fennoro.starkymods;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Each run is a host process of its own, so the second one starts from the saved file as a
 * restarted server would.
 */
class RayGunPersistenceTest {
    @TempDir
    static Path dir;

    private static String runHost(String... lines) throws Exception {
        Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "-Dstandin.dir=" + dir, "standin.Host")
                .redirectErrorStream(true).start();
        try (OutputStream in = process.getOutputStream()) {
            in.write((String.join("\n", lines) + "\nquit\n").getBytes(StandardCharsets.UTF_8));
        }
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        return output;
    }

    @Test
    void signatureEnergyAndAmmoComeBackAfterASwapADisconnectAndARestart() throws Exception {
        String first = runHost("join Alice", "give Weapon_RayGun_Starky 1 0", "give Weapon_RayGun_Ammo 12", "interact RayGunReload",
                "stat SignatureEnergy 40", "interact RayGun_SignatureEnergy_Save_Java",
                "select 1", "stat SignatureEnergy 0", "select 0", "show", "interact RayGun_SignatureEnergy_Load_Java", "show",
                "give Weapon_RayGun_Ammo 300", "give Stone 4700", "leave Alice");
        assertTrue(first.contains("stat Ammo 0.0/30.0"), "lost in the swap: " + first);
        assertTrue(first.contains("stat SignatureEnergy 40.0/100.0"), first);
        assertTrue(first.contains("stat Ammo 12.0/30.0"), first);

        String second = runHost("join Alice", "give Weapon_RayGun_Starky 1 0", "interact RayGun_SignatureEnergy_Load_Java", "show");
        assertTrue(second.contains("stat SignatureEnergy 40.0/100.0"), second);
        assertTrue(second.contains("stat Ammo 12.0/30.0"), second);
    }
}
