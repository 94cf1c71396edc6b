package co.fennoro.starkymods;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Stand-in for the HStats statistics reporter that both plugins start. The reporting service is
 * outside this program: here nothing is sent. It says so once, and never blocks or throws.
 */
public class HStats {
    private static final AtomicBoolean ANNOUNCED = new AtomicBoolean();

    public HStats(String pluginId, String version) {
        if (ANNOUNCED.compareAndSet(false, true)) {
            System.out.println("[HStats] Stand-in: statistics are not reported anywhere (" + pluginId + " " + version + ").");
        }
    }
}
