package com.hypixel.hytale.server.core;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Stand-in for the game server's process-wide services: the scheduler that runs delayed and
 * repeating tasks on its own daemon thread, in real time.
 */
public final class HytaleServer {
    public static final ScheduledExecutorService SCHEDULED_EXECUTOR = Executors.newSingleThreadScheduledExecutor(task -> {
        Thread thread = new Thread(task, "Scheduler");
        thread.setDaemon(true);
        return thread;
    });

    private HytaleServer() {
    }
}
