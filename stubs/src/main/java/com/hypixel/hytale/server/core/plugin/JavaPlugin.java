/*
 * The host drives the lifecycle through the final host methods, which call the empty setup, start
 * and shutdown hooks; each plugin gets its own registries when it is built.
 */
package com.hypixel.hytale.server.core.plugin;

import com.hypixel.hytale.codec.lookup.CodecMapCodec;
import com.hypixel.hytale.common.plugin.PluginIdentifier;
import com.hypixel.hytale.component.ComponentRegistryProxy;
import com.hypixel.hytale.event.EventRegistry;
import com.hypixel.hytale.server.core.command.system.CommandRegistry;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.nio.file.Path;

/**
 * Stand-in for the game server's Java plugin base class. The host calls setup(), start() and
 * shutdown() through the host... methods.
 */
public abstract class JavaPlugin extends PluginBase {
    private final JavaPluginInit init;
    private final EventRegistry eventRegistry = new EventRegistry();
    private final CommandRegistry commandRegistry = new CommandRegistry();
    private final ComponentRegistryProxy<EntityStore> entityStoreRegistry = new ComponentRegistryProxy<>(EntityStore.SYSTEMS);

    protected JavaPlugin(JavaPluginInit init) {
        super(new PluginIdentifier(init.manifest().group(), init.manifest().name()));
        this.init = init;
    }

    protected void setup() {
    }

    protected void start() {
    }

    protected void shutdown() {
    }

    public final void hostSetup() {
        setup();
    }

    public final void hostStart() {
        start();
    }

    public final void hostShutdown() {
        shutdown();
    }

    public PluginManifest getManifest() {
        return init.manifest();
    }

    public Path getDataDirectory() {
        return init.dataDirectory();
    }

    public ClassLoader getClassLoader() {
        return init.classLoader();
    }

    public EventRegistry getEventRegistry() {
        return eventRegistry;
    }

    public CommandRegistry getCommandRegistry() {
        return commandRegistry;
    }

    public ComponentRegistryProxy<EntityStore> getEntityStoreRegistry() {
        return entityStoreRegistry;
    }

    public <T> CodecMapCodec<T> getCodecRegistry(CodecMapCodec<T> codec) {
        return codec;
    }
}
