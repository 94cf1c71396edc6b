package co.fennoro.starkymods.config;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.io.File;
import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Watches one config file on a daemon thread for edits made outside the plugin. The plugin marks
 * its own writes before making them, so the change that follows a mark is not reported. Checking
 * for a change is a field read, cheap enough for every packet.
 */
public final class ConfigFileWatcher {

    /**
     * Lets a write finish before the file is read.
     */
    private static final long SETTLE_MS = 50L;

    private final String threadName;
    private volatile WatchService watchService;
    private final AtomicBoolean changePending = new AtomicBoolean();
    private volatile boolean internalWritePending;
    private int knownContentHash;

    public ConfigFileWatcher(String threadName) {
        this.threadName = threadName;
    }

    /**
     * The hot-reload services tell only ops about an applied or refused edit.
     */
    public static void tellOp(PlayerRef player, boolean isOp, String message) {
        if (isOp && player != null) {
            player.sendMessage(Message.raw(message));
        }
    }

    public synchronized void start(File file) {
        if (watchService != null) {
            return;
        }
        Path path = file.toPath().toAbsolutePath();
        // Writes marked before watching began are already in the content read here.
        knownContentHash = hashOf(path);
        internalWritePending = false;
        try {
            watchService = FileSystems.getDefault().newWatchService();
            path.getParent().register(watchService, StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_MODIFY);
        } catch (IOException e) {
            System.out.println("[StarkyMods] Could not watch " + path + ": " + e.getMessage());
            return;
        }
        WatchService service = watchService;
        Thread thread = new Thread(() -> watch(service, path), threadName);
        thread.setDaemon(true);
        thread.start();
    }

    public synchronized void stop() {
        if (watchService == null) {
            return;
        }
        try {
            watchService.close();
        } catch (IOException ignored) {
            // The thread ends either way once the service is closed.
        }
        watchService = null;
    }

    public void markInternalWrite() {
        internalWritePending = true;
    }

    public boolean isChangePending() {
        return changePending.get();
    }

    /**
     * True once per outside edit, even when packets of two players ask at once: the pending flag
     * is cleared as it is read.
     */
    public boolean takeChange() {
        return changePending.get() && changePending.getAndSet(false);
    }

    private void watch(WatchService service, Path path) {
        try {
            while (true) {
                WatchKey key = service.take();
                boolean touched = false;
                for (WatchEvent<?> event : key.pollEvents()) {
                    touched |= path.getFileName().equals(event.context());
                }
                key.reset();
                if (touched) {
                    Thread.sleep(SETTLE_MS);
                    onChange(path);
                }
            }
        } catch (ClosedWatchServiceException | InterruptedException ignored) {
            // stop() closed the service.
        }
    }

    /**
     * The first change after a mark is the plugin's own write, even when it left the content as
     * it was; any other change of content is an outside edit.
     */
    private synchronized void onChange(Path path) {
        int hash = hashOf(path);
        boolean changed = hash != knownContentHash;
        knownContentHash = hash;
        if (internalWritePending) {
            internalWritePending = false;
            return;
        }
        if (changed) {
            changePending.set(true);
        }
    }

    private static int hashOf(Path path) {
        try {
            return Arrays.hashCode(Files.readAllBytes(path));
        } catch (IOException e) {
            return 0;
        }
    }
}
