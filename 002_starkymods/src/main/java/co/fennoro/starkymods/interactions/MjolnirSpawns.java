/*
 * Wraps the world's spawn provider so that callers get null instead of an exception. request
 * starts an asynchronous spawn-point lookup for a player UUID. now reads a result only if the
 * lookup has already finished normally.
 */
package co.fennoro.starkymods.interactions;

import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.spawn.ISpawnProvider;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nullable;

/** Spawn-provider access for a player that returns null instead of failing. */
final class MjolnirSpawns {

    private MjolnirSpawns() {}

    @Nullable
    static CompletableFuture<Transform> request(@Nullable World world, @Nullable UUID uuid) {
        if (world == null || uuid == null || world.getWorldConfig() == null) return null;
        ISpawnProvider provider = world.getWorldConfig().getSpawnProvider();
        if (provider == null) return null;
        try {
            return provider.getSpawnPointAsync(world, uuid);
        } catch (RuntimeException e) {
            return null;
        }
    }

    @Nullable
    static Transform now(@Nullable CompletableFuture<Transform> request) {
        // Never blocks: a pending, failed or null future yields null.
        return request != null && request.isDone() && !request.isCompletedExceptionally()
                ? request.getNow(null) : null;
    }

    @Nullable
    static Transform now(@Nullable World world, @Nullable UUID uuid) {
        // Starts a fresh request and reads it at once, so a Transform comes back only if the
        // provider's future is already complete when it is returned.
        return now(request(world, uuid));
    }
}
