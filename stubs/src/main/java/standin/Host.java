/*
 * Drives plugins from console lines: each run(line) dispatches one verb for the acting player
 * named by current, then runs every world's queued tasks and prints what players were sent and
 * what worlds recorded. Players are looked up through their PlayerRef, and other entities through
 * named. stop shuts plugins down in reverse order.
 */
package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.assetstore.AssetStore;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.system.ISystem;
import com.hypixel.hytale.component.system.tick.TickingSystem;
import com.hypixel.hytale.common.plugin.PluginIdentifier;
import com.hypixel.hytale.event.EventRegistry;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.protocol.AnimationSlot;
import com.hypixel.hytale.protocol.BlockPosition;
import com.hypixel.hytale.protocol.GameMode;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.protocol.MovementStates;
import com.hypixel.hytale.protocol.Packet;
import com.hypixel.hytale.protocol.packets.inventory.DropItemStack;
import com.hypixel.hytale.protocol.packets.window.CraftRecipeAction;
import com.hypixel.hytale.protocol.packets.window.SendWindowAction;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.asset.type.entityeffect.config.EntityEffect;
import com.hypixel.hytale.server.core.asset.type.item.config.CraftingRecipe;
import com.hypixel.hytale.server.core.asset.type.item.config.Item;
import com.hypixel.hytale.server.core.asset.type.particle.config.ParticleSystem;
import com.hypixel.hytale.server.core.command.system.CommandManager;
import com.hypixel.hytale.server.core.command.system.CommandSender;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.entity.LivingEntity;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.ProjectileComponent;
import com.hypixel.hytale.server.core.entity.entities.player.pages.CustomPage;
import com.hypixel.hytale.server.core.event.events.player.PlayerDisconnectEvent;
import com.hypixel.hytale.server.core.event.events.player.PlayerReadyEvent;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.MaterialQuantity;
import com.hypixel.hytale.server.core.inventory.container.CombinedItemContainer;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.io.adapter.PacketAdapters;
import com.hypixel.hytale.builtin.instances.InstancesPlugin;
import com.hypixel.hytale.builtin.weather.components.WeatherTracker;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.server.core.asset.type.soundevent.config.SoundEvent;
import com.hypixel.hytale.server.core.asset.type.weather.config.Weather;
import com.hypixel.hytale.server.core.entity.InteractionManager;
import com.hypixel.hytale.server.core.entity.effect.EffectControllerComponent;
import com.hypixel.hytale.server.core.entity.movement.MovementStatesComponent;
import com.hypixel.hytale.server.core.modules.entity.EntityModule;
import com.hypixel.hytale.server.core.modules.entity.component.ActiveAnimationComponent;
import com.hypixel.hytale.server.core.modules.entity.tracker.EntityTrackerSystems;
import com.hypixel.hytale.server.core.modules.entity.tracker.NetworkId;
import com.hypixel.hytale.server.core.modules.interaction.InteractionModule;
import com.hypixel.hytale.server.core.modules.physics.component.Velocity;
import com.hypixel.hytale.server.core.modules.projectile.config.ProjectileConfig;
import com.hypixel.hytale.server.core.modules.entity.component.Invulnerable;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageCause;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageDataComponent;
import com.hypixel.hytale.server.core.modules.entity.item.ItemComponent;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatValue;
import com.hypixel.hytale.server.core.modules.entitystats.asset.EntityStatType;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.Interaction;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.RootInteraction;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;
import com.hypixel.hytale.server.core.modules.projectile.ProjectileModule;
import com.hypixel.hytale.server.core.modules.projectile.component.Projectile;
import com.hypixel.hytale.server.core.modules.projectile.config.StandardPhysicsProvider;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.plugin.PluginBase;
import com.hypixel.hytale.server.core.plugin.PluginManager;
import com.hypixel.hytale.server.core.plugin.PluginManifest;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.events.AllWorldsLoadedEvent;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import org.joml.Vector3d;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.lang.reflect.Field;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

/**
 * Stand-in for the game server's part: starts the plugins that manifest.json names, loads the
 * bundled Server/** assets, and reads console lines that act as players and the console would.
 * Settings (system properties): standin.dir, the folder for the plugins' data (default: the
 * working directory); standin.plugins, other plugins to report as loaded ("Group:Name,...").
 */
public final class Host {
    /**
     * 1,000,000,000 / 30 = 33,333,333 ns, because integer division drops the remainder.
     */
    private static final long TICK_NANOS = TimeUnit.SECONDS.toNanos(1L) / 30L;
    /**
     * Rows load in this order, each folder complete before the next, and storeOf maps each type
     * name to its store.
     */
    private static final String[][] ASSET_FOLDERS = {
            {"Server/BlockTypes/", "BlockType"}, {"Server/Entity/Damage/", "DamageCause"}, {"Server/Entity/Stats/", "EntityStatType"},
            {"Server/Entity/Effects/", "EntityEffect"}, {"Server/Particles/", "ParticleSystem"}, {"Server/Item/Interactions/", "Interaction"},
            {"Server/Item/RootInteractions/", "RootInteraction"}, {"Server/Item/Recipes/", "CraftingRecipe"}, {"Server/Item/Items/", "Item"},
            {"Server/Audio/SoundEvents/", "SoundEvent"}, {"Server/Weathers/", "Weather"}, {"Server/ProjectileConfigs/", "ProjectileConfig"}};

    private final Path baseDir;
    private final PrintStream out;
    private final World world = new World("default");
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final Map<String, Ref<EntityStore>> named = new LinkedHashMap<>();
    private final Map<String, PlayerRef> players = new LinkedHashMap<>();
    private final List<String> sinceShow = new ArrayList<>();
    private final StringBuilder lineOutput = new StringBuilder();
    /**
     * Has every permission and no UUID, and what it is sent goes through say into the line's
     * output.
     */
    private final CommandSender console = new CommandSender() {
        @Override
        public boolean hasPermission(String permission) {
            return true;
        }

        @Override
        public UUID getUuid() {
            return null;
        }

        @Override
        public void sendMessage(Message message) {
            say("[console] " + message.getRawText());
        }
    };
    private UpdateServer updateServer;
    private String current;
    private int tickCount;
    private int nextNetworkId = 1;

    public Host(Path baseDir, PrintStream out) {
        this.baseDir = baseDir;
        this.out = out;
    }

    public static void main(String[] args) throws Exception {
        Host host = new Host(Path.of(System.getProperty("standin.dir", ".")), System.out);
        host.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("quit")) {
            host.run(line);
        }
        host.stop();
    }

    /**
     * Constructs each plugin, runs every setup(), loads the assets, runs every start() and fires
     * AllWorldsLoadedEvent.
     */
    public void start() throws Exception {
        Universe.get().addWorld(world);
        updateServer = new UpdateServer(baseDir.resolve("updates.json"));
        // An update URL already set as a system property is kept.
        if (System.getProperty("starkymods.updateUrl") == null) {
            System.setProperty("starkymods.updateUrl", updateServer.url());
        }
        for (String other : System.getProperty("standin.plugins", "").split(",")) {
            // Entries without a colon, such as the empty default, are skipped.
            if (other.contains(":")) {
                PluginManager.get().add(new PluginBase(PluginIdentifier.parse(other)));
            }
        }
        ClassLoader loader = Host.class.getClassLoader();
        JsonObject manifest;
        try (Reader reader = new InputStreamReader(loader.getResourceAsStream("manifest.json"), StandardCharsets.UTF_8)) {
            manifest = JsonParser.parseReader(reader).getAsJsonObject();
        }
        for (var element : manifest.getAsJsonArray("Plugins")) {
            JsonObject entry = element.getAsJsonObject();
            PluginManifest pluginManifest = new PluginManifest(entry.get("Group").getAsString(), entry.get("Name").getAsString(),
                    entry.get("Version").getAsString(), entry.get("Main").getAsString());
            JavaPluginInit init = new JavaPluginInit(pluginManifest, baseDir.resolve("mods").resolve(pluginManifest.name()), loader);
            JavaPlugin plugin = (JavaPlugin) Class.forName(pluginManifest.main()).getConstructor(JavaPluginInit.class).newInstance(init);
            plugins.add(plugin);
            PluginManager.get().add(plugin);
        }
        for (JavaPlugin plugin : plugins) {
            plugin.hostSetup();
        }
        loadBundledAssets(loader);
        for (JavaPlugin plugin : plugins) {
            plugin.hostStart();
        }
        EventRegistry.dispatch(null, new AllWorldsLoadedEvent());
        runWorldTasks();
        say("[host] Started " + plugins.size() + " plugin(s).");
    }

    public void stop() {
        List<JavaPlugin> reversed = new ArrayList<>(plugins);
        Collections.reverse(reversed);
        for (JavaPlugin plugin : reversed) {
            plugin.hostShutdown();
        }
        updateServer.stop();
    }

    private static void loadBundledAssets(ClassLoader loader) throws Exception {
        List<String[]> found = new ArrayList<>();
        for (URL url : Collections.list(loader.getResources("Server"))) {
            URI uri = url.toURI();
            // Assets inside a jar need a jar file system, which is closed after the walk; a folder
            // on disk is walked as is.
            FileSystem jar = uri.getScheme().equals("jar") ? FileSystems.newFileSystem(uri, Map.of()) : null;
            Path root = jar != null ? jar.getPath("/Server") : Path.of(uri);
            try (Stream<Path> files = Files.walk(root)) {
                for (Path file : (Iterable<Path>) files.filter(path -> path.toString().endsWith(".json"))::iterator) {
                    found.add(new String[]{"Server/" + root.relativize(file).toString().replace('\\', '/'), Files.readString(file)});
                }
            } finally {
                if (jar != null) {
                    jar.close();
                }
            }
        }
        // Sorted by path, so assets in one folder load in the same order on every run.
        found.sort((a, b) -> a[0].compareTo(b[0]));
        for (String[] folder : ASSET_FOLDERS) {
            for (String[] asset : found) {
                if (asset[0].startsWith(folder[0])) {
                    // Server/Item/Items/Sword.json loads into the item store as Sword.
                    String name = asset[0].substring(asset[0].lastIndexOf('/') + 1);
                    storeOf(folder[1]).loadJson("Bundled", name.substring(0, name.length() - ".json".length()),
                            JsonParser.parseString(asset[1]).getAsJsonObject());
                }
            }
        }
    }

    private static AssetStore<String, ?, ?> storeOf(String type) {
        return switch (type) {
            case "BlockType" -> BlockType.getAssetStore();
            case "DamageCause" -> DamageCause.getAssetStore();
            case "EntityStatType" -> EntityStatType.getAssetStore();
            case "EntityEffect" -> EntityEffect.getAssetStore();
            case "ParticleSystem" -> ParticleSystem.getAssetStore();
            case "Interaction" -> Interaction.getAssetStore();
            case "RootInteraction" -> RootInteraction.getAssetStore();
            case "CraftingRecipe" -> CraftingRecipe.getAssetStore();
            case "SoundEvent" -> SoundEvent.getAssetStore();
            case "Weather" -> Weather.getAssetStore();
            case "ProjectileConfig" -> ProjectileConfig.getAssetStore();
            // Item has no case of its own and lands here.
            default -> Item.getAssetStore();
        };
    }

    /**
     * Runs one console line and returns what it printed: the line's own output, then the messages
     * and records it caused.
     */
    public String run(String line) {
        lineOutput.setLength(0);
        String[] words = line.trim().split("\\s+");
        try {
            // A blank line returns at once, skipping world tasks and the report until the next
            // line.
            if (line.isBlank()) {
                return "";
            }
            if (words[0].startsWith("/")) {
                // Runs as the acting player's command without the slash; with no player, the throw
                // from ref() is caught below.
                CommandManager.get().handleCommand(player(), line.trim().substring(1));
            } else {
                switch (words[0]) {
                    case "join" -> join(words[1], words.length > 2 && words[2].equals("op"));
                    case "leave" -> leave(words[1]);
                    case "as" -> {
                        entity(words[1]);
                        current = words[1];
                    }
                    case "console" -> CommandManager.get().handleCommand(console, line.trim().substring("console".length()).trim());
                    case "give" -> give(words);
                    case "select" -> select(Byte.parseByte(words[1]));
                    case "effect" -> effect(words[1]);
                    case "stat" -> stats(ref()).setStatValue(EntityStatType.getAssetMap().getIndex(words[1]), Float.parseFloat(words[2]));
                    case "tp" -> store().getComponent(ref(), TransformComponent.getComponentType()).setPosition(vector(words, 1));
                    case "spawn" -> spawn(words[1], vector(words, 2));
                    case "shoot" -> shoot(words[1], vector(words, 2), words.length > 7 ? vector(words, 5) : new Vector3d());
                    case "move" -> move(Arrays.copyOfRange(words, 1, words.length));
                    case "interact" -> interact(line.trim().substring("interact".length()).trim());
                    case "chain" -> chain(words[1]);
                    case "packet" -> packet(words);
                    case "ui" -> ui(line.trim().substring("ui".length()).trim());
                    case "tick" -> tick(words.length > 1 ? Integer.parseInt(words[1]) : 1);
                    case "show" -> show();
                    case "block" -> block(words);
                    case "gamemode" -> player().setGameMode(GameMode.valueOf(words[1]));
                    case "instance" -> instance(words[1]);
                    default -> say("[host] Unknown verb: " + words[0]);
                }
            }
        } catch (RuntimeException e) {
            // A missing word or a bad number ends the verb here, but tasks and the report still
            // run.
            say("[host] " + line.trim() + ": " + e);
        }
        // Tasks run before report, so records they make appear in this line's output.
        runWorldTasks();
        report();
        return lineOutput.toString();
    }

    private void say(String text) {
        out.println(text);
        lineOutput.append(text).append('\n');
    }

    /**
     * Prints what players were sent and what the world recorded, and keeps it for show.
     */
    private void report() {
        for (PlayerRef playerRef : players.values()) {
            for (String message : playerRef.takeInbox()) {
                sinceShow.add("[to " + playerRef.getUsername() + "] " + message);
                say("[to " + playerRef.getUsername() + "] " + message);
            }
        }
        for (World each : Universe.get().getWorlds().values()) {
            for (String record : each.takeRecords()) {
                String line = "[world] " + (each == world ? "" : each.getName() + ": ") + record;
                sinceShow.add(line);
                say(line);
            }
        }
    }

    /**
     * Runs the tasks queued on every world's thread.
     */
    private static void runWorldTasks() {
        for (World each : Universe.get().getWorlds().values()) {
            each.runTasks();
        }
    }

    private void join(String name, boolean op) {
        // The UUID is name-based, so the same name always gets the same UUID.
        UUID uuid = UUID.nameUUIDFromBytes(("player:" + name).getBytes(StandardCharsets.UTF_8));
        PlayerRef playerRef = new PlayerRef(uuid, name);
        Player player = new Player(playerRef, world);
        Holder<EntityStore> holder = new Holder<>();
        holder.addComponent(PlayerRef.getComponentType(), playerRef);
        holder.addComponent(Player.getComponentType(), player);
        holder.addComponent(UUIDComponent.getComponentType(), new UUIDComponent(uuid));
        holder.addComponent(TransformComponent.getComponentType(), new TransformComponent(new Vector3d(0.0, 64.0, 0.0), new Rotation3f()));
        holder.addComponent(InventoryComponent.Hotbar.getComponentType(), new InventoryComponent.Hotbar());
        holder.addComponent(InventoryComponent.Storage.getComponentType(), new InventoryComponent.Storage());
        holder.addComponent(InventoryComponent.Utility.getComponentType(), new InventoryComponent.Utility());
        holder.addComponent(InteractionModule.get().getInteractionManagerComponent(), new InteractionManager());
        holder.addComponent(WeatherTracker.getComponentType(), new WeatherTracker());
        holder.addComponent(EntityTrackerSystems.EntityViewer.getComponentType(), new EntityTrackerSystems.EntityViewer());
        addLivingComponents(holder);
        Store<EntityStore> store = world.getEntityStore().getStore();
        Ref<EntityStore> ref = store.addEntity(holder, AddReason.SPAWN);
        // The stat source follows playerRef to its current entity on every read, so it keeps
        // working after a world change; no held item, or an unknown one, gives 0.
        store.putComponent(ref, EntityStatMap.getComponentType(), new EntityStatMap(statId -> {
            Ref<EntityStore> current = playerRef.getReference();
            ItemStack held = InventoryComponent.getItemInHand(current.getStore(), current);
            Item item = held == null ? null : Item.getAssetMap().getAsset(held.getItemId());
            return item == null ? 0.0 : item.getStatModifier(statId);
        }));
        playerRef.setReference(ref);
        if (op) {
            PermissionsModule.get().addUserPermission(uuid, Set.of("op"));
        }
        players.put(name, playerRef);
        current = name;
        say("[host] " + name + " joined" + (op ? " as op" : "") + ".");
        EventRegistry.dispatch(world.getName(), new PlayerReadyEvent(ref, player));
    }

    private void leave(String name) {
        Ref<EntityStore> ref = entity(name);
        EventRegistry.dispatch(null, new PlayerDisconnectEvent(players.get(name)));
        // The world takes the player out on its own thread, after the tasks queued before.
        ref.getStore().getExternalData().getWorld().execute(() -> ref.getStore().removeEntity(ref, RemoveReason.UNLOAD));
        players.remove(name);
        if (name.equals(current)) {
            current = null;
        }
        say("[host] " + name + " left.");
    }

    private void spawn(String name, Vector3d position) {
        Holder<EntityStore> holder = new Holder<>();
        holder.addComponent(EntityModule.get().getComponentType(LivingEntity.class), new LivingEntity(name));
        holder.addComponent(UUIDComponent.getComponentType(), new UUIDComponent(UUID.randomUUID()));
        holder.addComponent(TransformComponent.getComponentType(), new TransformComponent(position, new Rotation3f()));
        holder.addComponent(EntityStatMap.getComponentType(), new EntityStatMap(statId -> 0.0));
        addLivingComponents(holder);
        named.put(name, store().addEntity(holder, AddReason.SPAWN));
        say("[host] Spawned " + name + ".");
    }

    /**
     * What players and creatures share: they take damage, have effects, move and animate.
     */
    private void addLivingComponents(Holder<EntityStore> holder) {
        holder.addComponent(EntityModule.get().getDamageDataComponentType(), new DamageDataComponent());
        holder.addComponent(EffectControllerComponent.getComponentType(), new EffectControllerComponent());
        holder.addComponent(EntityModule.get().getVelocityComponentType(), new Velocity());
        holder.addComponent(EntityModule.get().getMovementStatesComponentType(), new MovementStatesComponent());
        holder.addComponent(EntityModule.get().getActiveAnimationComponentType(), new ActiveAnimationComponent());
        // Ids count up from 1 for players and spawned creatures, and shot projectiles get none.
        holder.addComponent(NetworkId.getComponentType(), new NetworkId(nextNetworkId++));
    }

    /**
     * Gives the acting player the effect, as an item's asset would.
     */
    private void effect(String effectId) {
        EntityEffect effect = EntityEffect.getAssetMap().getAsset(effectId);
        // A false from addEffect is reported like an unknown id.
        if (effect == null || !store().getComponent(ref(), EffectControllerComponent.getComponentType()).addEffect(ref(), effect, store())) {
            say("[host] No effect " + effectId + ".");
        }
    }

    /**
     * A projectile of the acting player's at the position, flying at the velocity under a physics
     * provider (lying still at zero, with no provider: only its ProjectileComponent knows who fired
     * it).
     */
    private void shoot(String name, Vector3d position, Vector3d velocity) {
        UUID owner = store().getComponent(ref(), UUIDComponent.getComponentType()).getUuid();
        Holder<EntityStore> holder = new Holder<>();
        holder.addComponent(ProjectileComponent.getComponentType(), new ProjectileComponent("Projectile", owner));
        holder.addComponent(ProjectileModule.get().getProjectileComponentType(), new Projectile());
        // At zero velocity there is no provider, and moveProjectiles skips the projectile.
        if (velocity.lengthSquared() > 0.0) {
            StandardPhysicsProvider physics = new StandardPhysicsProvider(owner);
            physics.getVelocity().set(velocity);
            holder.addComponent(ProjectileModule.get().getStandardPhysicsProviderComponentType(), physics);
        }
        holder.addComponent(EntityModule.get().getVelocityComponentType(), new Velocity(velocity));
        holder.addComponent(UUIDComponent.getComponentType(), new UUIDComponent(UUID.randomUUID()));
        holder.addComponent(TransformComponent.getComponentType(), new TransformComponent(position, new Rotation3f()));
        named.put(name, store().addEntity(holder, AddReason.SPAWN));
        say("[host] " + current + " fired " + name + ".");
    }

    /**
     * What the acting player's client reports it is doing: the named movement states (e.g.
     * "gliding", "onGround") become true and all others false.
     */
    private void move(String[] states) {
        MovementStates movementStates = store().getComponent(ref(), EntityModule.get().getMovementStatesComponentType()).getMovementStates();
        try {
            for (Field field : MovementStates.class.getFields()) {
                // Every public field is written, so one that is not named becomes false; a name
                // matching no field is ignored.
                field.setBoolean(movementStates, Arrays.asList(states).contains(field.getName()));
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * interact TYPE_ID [JSON] [target NAME] [from NAME] [block X Y Z]: builds the interaction from the JSON and
     * runs it for the acting player and its held item; "from" runs it from that entity (a
     * projectile), with the player as its owner.
     */
    private void interact(String arguments) {
        String typeId = arguments.split("\\s+")[0];
        String rest = arguments.substring(typeId.length()).trim();
        JsonObject json = new JsonObject();
        if (rest.startsWith("{")) {
            // Everything up to the last '}' is JSON, so the options after it must hold no brace.
            int end = rest.lastIndexOf('}') + 1;
            json = JsonParser.parseString(rest.substring(0, end)).getAsJsonObject();
            rest = rest.substring(end).trim();
        }
        List<String> options = Arrays.asList(rest.split("\\s+"));
        Ref<EntityStore> target = options.contains("target") ? entity(options.get(options.indexOf("target") + 1)) : null;
        // Without from, the acting player both runs and owns the interaction.
        Ref<EntityStore> from = options.contains("from") ? entity(options.get(options.indexOf("from") + 1)) : ref();
        int blockAt = options.indexOf("block");
        BlockPosition block = blockAt < 0 ? null : new BlockPosition(Integer.parseInt(options.get(blockAt + 1)),
                Integer.parseInt(options.get(blockAt + 2)), Integer.parseInt(options.get(blockAt + 3)));
        // Overrides any Type inside the JSON.
        json.addProperty("Type", typeId);
        Interaction interaction = Interaction.CODEC.decode(json);
        if (interaction == null) {
            say("[host] No interaction type " + typeId + " is registered.");
            return;
        }
        InventoryComponent.Hotbar hotbar = hotbar();
        InteractionContext context = new InteractionContext(InteractionType.Primary, from, ref(), target, block,
                new CommandBuffer<>(store()), hotbar == null ? null : hotbar.getInventory(), hotbar == null ? 0 : hotbar.getActiveSlot());
        interaction.run(InteractionType.Primary, context, new CooldownHandler());
        say("[host] " + typeId + " state " + context.getState().state + (context.getServerState().state != context.getState().state
                ? ", server " + context.getServerState().state : ""));
        for (String record : context.getRecords()) {
            say("[host] " + record);
        }
        if (interaction instanceof SimpleInstantInteraction simple && simple.getNext() != null
                && context.getState().state != com.hypixel.hytale.protocol.InteractionState.Failed) {
            say("[host] next " + simple.getNext());
        }
    }

    /**
     * block X Y Z BLOCKTYPE: places the block in the acting player's world (Empty takes it away).
     */
    private void block(String[] words) {
        int blockId = BlockType.getAssetMap().getIndex(words[4]);
        if (blockId < 0) {
            say("[host] No block type " + words[4] + ".");
            return;
        }
        store().getExternalData().getWorld().setBlock(Integer.parseInt(words[1]), Integer.parseInt(words[2]), Integer.parseInt(words[3]), blockId);
    }

    /**
     * instance NAME: the acting player enters the instance world of that name (made when missing),
     * returning later to where it stands now.
     */
    private void instance(String name) {
        World origin = store().getExternalData().getWorld();
        TransformComponent transform = store().getComponent(ref(), TransformComponent.getComponentType());
        Transform returnPoint = new Transform(new Vector3d(transform.getPosition()), transform.getRotation().clone());
        World instance = InstancesPlugin.get().spawnInstance(name, name, origin, returnPoint).join();
        InstancesPlugin.teleportPlayerToInstance(ref(), store(), instance, returnPoint);
    }

    /**
     * chain ROOT_ID: the acting player's client starts the root as a chain of its interaction
     * manager, as pressing the held item's input does; what it runs is recorded by the world.
     */
    private void chain(String rootId) {
        RootInteraction root = RootInteraction.getAssetMap().getAsset(rootId);
        if (root == null) {
            say("[host] No root interaction " + rootId + ".");
            return;
        }
        InteractionManager manager = store().getComponent(ref(), InteractionModule.get().getInteractionManagerComponent());
        CommandBuffer<EntityStore> commandBuffer = new CommandBuffer<>(store());
        manager.tryStartChain(ref(), commandBuffer, InteractionType.Primary,
                InteractionContext.forInteraction(manager, ref(), InteractionType.Primary, commandBuffer), root);
    }

    private void packet(String[] words) {
        Packet packet = switch (words[1]) {
            case "craft" -> new SendWindowAction(0, new CraftRecipeAction(words[2], 1));
            // The quantity is the slot's whole stack, or 0 when the slot is empty.
            case "drop" -> new DropItemStack(-1, Short.parseShort(words[2]), quantityIn(Short.parseShort(words[2])));
            default -> throw new IllegalArgumentException("Unknown packet " + words[1]);
        };
        PlayerRef playerRef = store().getComponent(ref(), PlayerRef.getComponentType());
        // A packet that an adapter filters is dropped; otherwise the host does the server's part
        // itself.
        if (PacketAdapters.filterInbound(playerRef, packet)) {
            say("[host] The server dropped " + packet + ".");
            return;
        }
        if (packet instanceof SendWindowAction action && action.action instanceof CraftRecipeAction craft) {
            craft(craft.recipeId);
        } else if (packet instanceof DropItemStack drop) {
            drop((short) drop.slotId);
        }
    }

    private int quantityIn(short slot) {
        ItemStack stack = hotbar().getInventory().getItemStack(slot);
        return stack == null ? 0 : stack.getQuantity();
    }

    /**
     * Takes the stack out of the hotbar slot and lays it on the ground at the player's position.
     */
    private void drop(short slot) {
        ItemStack stack = hotbar().getInventory().getItemStack(slot);
        if (stack == null) {
            say("[host] Hotbar slot " + slot + " is empty.");
            return;
        }
        hotbar().getInventory().removeItemStackFromSlot(slot, stack.getQuantity(), false, false);
        TransformComponent transform = store().getComponent(ref(), TransformComponent.getComponentType());
        store().addEntity(ItemComponent.generateItemDrop(store(), stack, new Vector3d(transform.getPosition()), new Rotation3f(), 0.0F, 0.0F, 0.0F),
                AddReason.SPAWN);
        say("[host] " + current + " dropped " + stack + ".");
    }

    /**
     * Takes the recipe's inputs from the inventory and adds its output, as a bench would.
     */
    private void craft(String recipeId) {
        CraftingRecipe recipe = CraftingRecipe.getAssetMap().getAsset(recipeId);
        if (recipe == null) {
            say("[host] No recipe " + recipeId + ".");
            return;
        }
        ItemContainer inventory = everything();
        // Every input is checked before any is removed, so a refused craft changes nothing.
        for (MaterialQuantity input : recipe.getInput()) {
            if (count(inventory, input.getItemId()) < input.getQuantity()) {
                say("[host] Cannot craft " + recipeId + ": needs " + Arrays.toString(recipe.getInput()) + ".");
                return;
            }
        }
        for (MaterialQuantity input : recipe.getInput()) {
            int left = input.getQuantity();
            for (short slot = 0; slot < inventory.getCapacity() && left > 0; slot++) {
                ItemStack stack = inventory.getItemStack(slot);
                if (stack != null && stack.getItemId().equals(input.getItemId())) {
                    // Subtracts what the slot held: needing 5 from slots of 3 and 4 leaves 2 after
                    // the first and -2 after the second, which ends the loop.
                    left -= inventory.removeItemStackFromSlot(slot, left, false, false).getSlotBefore().getQuantity();
                }
            }
        }
        MaterialQuantity output = recipe.getPrimaryOutput();
        inventory.addItemStack(new ItemStack(output.getItemId(), output.getQuantity()));
        say("[host] Crafted " + output + " from " + Arrays.toString(recipe.getInput()) + ".");
    }

    private static int count(ItemContainer inventory, String itemId) {
        int total = 0;
        for (short slot = 0; slot < inventory.getCapacity(); slot++) {
            ItemStack stack = inventory.getItemStack(slot);
            total += stack != null && stack.getItemId().equals(itemId) ? stack.getQuantity() : 0;
        }
        return total;
    }

    /**
     * Runs the registered ticking systems on the world's store, moving game time on by a tick.
     */
    private void tick(int count) {
        for (int i = 0; i < count; i++) {
            // All worlds share one tickCount per round, and tasks run once after every world has
            // moved.
            for (World each : Universe.get().getWorlds().values()) {
                each.advanceTime(TICK_NANOS);
                for (ISystem<EntityStore> system : EntityStore.SYSTEMS) {
                    if (system instanceof TickingSystem<EntityStore> ticking) {
                        ticking.tick(TICK_NANOS / 1.0E9F, tickCount, each.getEntityStore().getStore());
                    }
                }
                moveProjectiles(each, TICK_NANOS / 1.0E9);
            }
            tickCount++;
            runWorldTasks();
        }
        say("[host] Ticked " + count + " time(s).");
    }

    /**
     * Moves each projectile by its velocity over the tick; one whose next position is inside a
     * placed block stops where it is.
     */
    private static void moveProjectiles(World each, double seconds) {
        Store<EntityStore> store = each.getEntityStore().getStore();
        for (Ref<EntityStore> projectile : store.getEntities()) {
            ProjectileComponent component = store.getComponent(projectile, ProjectileComponent.getComponentType());
            TransformComponent transform = store.getComponent(projectile, TransformComponent.getComponentType());
            Velocity velocity = store.getComponent(projectile, EntityModule.get().getVelocityComponentType());
            StandardPhysicsProvider physics = store.getComponent(projectile, ProjectileModule.get().getStandardPhysicsProviderComponentType());
            Vector3d moving = velocity != null ? velocity.getVelocity() : physics != null ? physics.getVelocity() : null;
            if (component == null || transform == null || moving == null || moving.lengthSquared() == 0.0) {
                continue;
            }
            // At 30 blocks/s, one tick of about 0.0333 s moves almost exactly 1 block.
            Vector3d next = new Vector3d(moving).mul(seconds).add(transform.getPosition());
            // On a hit the position is left unchanged and the velocity is zeroed.
            if (each.getBlock((int) Math.floor(next.x), (int) Math.floor(next.y), (int) Math.floor(next.z)) != 0) {
                if (physics != null) {
                    physics.setContactNormal(faceEntered(transform.getPosition(), next, moving));
                    physics.getVelocity().zero();
                    physics.setOnGround(true);
                }
                moving.zero();
                each.record("projectile " + component.getProjectileAssetName() + " stopped at " + format(transform.getPosition()));
            } else {
                transform.setPosition(next);
            }
        }
    }

    /**
     * The normal of the block face crossed on the way from one point to the next: against the
     * motion on the first axis whose block coordinate changes.
     */
    private static Vector3d faceEntered(Vector3d from, Vector3d to, Vector3d motion) {
        // Y is checked before x and z: moving down from (0.5, 1.2, 0.5) to (0.5, 0.9, 0.5) gives
        // (0, 1, 0).
        if (Math.floor(from.y) != Math.floor(to.y)) {
            return new Vector3d(0.0, -Math.signum(motion.y), 0.0);
        }
        if (Math.floor(from.x) != Math.floor(to.x)) {
            return new Vector3d(-Math.signum(motion.x), 0.0, 0.0);
        }
        return new Vector3d(0.0, 0.0, -Math.signum(motion.z));
    }

    /**
     * Changing the held item changes the stat maximums it gives, so the stats are read again.
     */
    private void select(byte slot) {
        hotbar().setActiveSlot(slot);
        for (int index = 0; index < EntityStatType.getAssetMap().getNextIndex(); index++) {
            stats(ref()).get(index);
        }
    }

    /**
     * ui show | ui set KEY VALUE | ui save: the acting player's open custom page, used as a client
     * would. KEY is one of the fields the page shows (it may hold spaces); the rest of the line is
     * the value.
     */
    private void ui(String arguments) {
        CustomPage page = player().getPageManager().getCustomPage();
        if (page == null) {
            say("[host] " + current + " has no page open.");
            return;
        }
        String verb = arguments.split("\\s+")[0];
        String rest = arguments.substring(verb.length()).trim();
        switch (verb) {
            case "show" -> page.getValues().forEach((key, value) -> say("[ui] " + key + ": " + value));
            case "set" -> {
                String key = null;
                for (String field : page.getValues().keySet()) {
                    // The longest matching field wins: 'Max Size 4' sets Max Size to 4 even if Max
                    // is also a field.
                    if ((rest.equals(field) || rest.startsWith(field + " ")) && (key == null || field.length() > key.length())) {
                        key = field;
                    }
                }
                if (key == null) {
                    say("[host] The page has no field " + rest + ".");
                    return;
                }
                page.set(key, rest.substring(key.length()).trim());
            }
            case "save" -> page.save();
            default -> say("[host] Unknown ui verb: " + verb);
        }
    }

    private void give(String[] words) {
        ItemStack stack = new ItemStack(words[1], words.length > 2 ? Integer.parseInt(words[2]) : 1);
        // 'left' fills utility slot 0, a number replaces that hotbar slot, and with no slot the
        // stack goes into the combined inventories, which reports what did not fit.
        if (words.length > 3 && words[3].equals("left")) {
            store().getComponent(ref(), InventoryComponent.Utility.getComponentType()).getInventory().setItemStackForSlot((short) 0, stack);
        } else if (words.length > 3) {
            hotbar().getInventory().setItemStackForSlot(Short.parseShort(words[3]), stack);
        } else {
            ItemStack remainder = everything().addItemStack(stack).getRemainder();
            if (remainder != null) {
                say("[host] No room for " + remainder + ".");
            }
        }
    }

    private void show() {
        Ref<EntityStore> ref = ref();
        say("[show] " + current + " at " + format(store().getComponent(ref, TransformComponent.getComponentType()).getPosition())
                + (store().getComponent(ref, Invulnerable.getComponentType()) != null ? ", invulnerable" : ""));
        World playerWorld = store().getExternalData().getWorld();
        WeatherTracker weather = store().getComponent(ref, WeatherTracker.getComponentType());
        say("[show] world " + playerWorld.getName() + ", weather " + Weather.getAssetMap().getAsset(weather.getWeatherIndex()).getId());
        InventoryComponent.Hotbar hotbar = hotbar();
        for (var type : InventoryComponent.EVERYTHING) {
            ItemContainer container = store().getComponent(ref, type).getInventory();
            for (short slot = 0; slot < container.getCapacity(); slot++) {
                ItemStack stack = container.getItemStack(slot);
                if (stack != null) {
                    boolean held = container == hotbar.getInventory() && slot == hotbar.getActiveSlot();
                    say("[show] " + type + " " + slot + (held ? " (held)" : "") + ": " + stack);
                }
            }
        }
        EntityStatMap stats = stats(ref);
        for (int index = 0; index < EntityStatType.getAssetMap().getNextIndex(); index++) {
            EntityStatValue value = stats.get(index);
            say("[show] stat " + value.getId() + " " + value.get() + "/" + value.getMax());
        }
        EffectControllerComponent effects = store().getComponent(ref, EffectControllerComponent.getComponentType());
        for (int index : effects.getActiveEffectIndexes()) {
            EntityEffect effect = EntityEffect.getAssetMap().getAsset(index);
            float left = effects.getRemainingSeconds(index);
            say("[show] effect " + effect.getId() + (effects.isInvulnerable() && effect.isInvulnerable() ? " (invulnerable)" : "")
                    + (left > 0.0F ? String.format(" (%.1f s left)", left) : ""));
        }
        String[] animations = store().getComponent(ref, EntityModule.get().getActiveAnimationComponentType()).getActiveAnimations();
        for (int slot = 0; slot < animations.length; slot++) {
            if (animations[slot] != null) {
                say("[show] animation " + AnimationSlot.values()[slot] + " " + animations[slot]);
            }
        }
        for (Ref<EntityStore> other : store().getEntities()) {
            ItemComponent drop = store().getComponent(other, ItemComponent.getComponentType());
            if (drop != null) {
                say("[show] dropped " + drop.getItemStack() + " at " + format(store().getComponent(other, TransformComponent.getComponentType()).getPosition()));
            }
            ProjectileComponent projectile = store().getComponent(other, ProjectileComponent.getComponentType());
            if (projectile != null) {
                // Finds a projectile's name by scanning named for its ref.
                String name = named.entrySet().stream().filter(entry -> entry.getValue().equals(other)).map(Map.Entry::getKey).findFirst().orElse("");
                say("[show] projectile " + (name.isEmpty() ? "" : name + " ") + projectile.getProjectileAssetName() + " at " + format(store().getComponent(other, TransformComponent.getComponentType()).getPosition()));
            }
        }
        for (String entry : sinceShow) {
            say("[show] " + entry);
        }
        // Cleared so the next show lists only what happened after this one.
        sinceShow.clear();
    }

    /**
     * The acting player's world's store (the default world's before anyone joined).
     */
    private Store<EntityStore> store() {
        // After the acting player leaves, current is null and this falls back to the default
        // world.
        return current == null ? world.getEntityStore().getStore() : ref().getStore();
    }

    /**
     * A player is found through its PlayerRef, whose ref changes when it moves between worlds.
     */
    private Ref<EntityStore> entity(String name) {
        // Player names are checked first, so a spawned entity with a player's name is hidden.
        Ref<EntityStore> ref = players.containsKey(name) ? players.get(name).getReference() : named.get(name);
        if (ref == null || !ref.isValid()) {
            throw new IllegalArgumentException("No entity named " + name);
        }
        return ref;
    }

    private Ref<EntityStore> ref() {
        if (current == null) {
            throw new IllegalStateException("No player: use join NAME first");
        }
        return entity(current);
    }

    private Player player() {
        return store().getComponent(ref(), Player.getComponentType());
    }

    private InventoryComponent.Hotbar hotbar() {
        return store().getComponent(ref(), InventoryComponent.Hotbar.getComponentType());
    }

    private ItemContainer everything() {
        List<ItemContainer> containers = new ArrayList<>();
        for (var type : InventoryComponent.EVERYTHING) {
            containers.add(store().getComponent(ref(), type).getInventory());
        }
        return new CombinedItemContainer(containers.toArray(ItemContainer[]::new));
    }

    private static EntityStatMap stats(Ref<EntityStore> ref) {
        return ref.getStore().getComponent(ref, EntityStatMap.getComponentType());
    }

    private static String format(Vector3d position) {
        return String.format("(%.2f, %.2f, %.2f)", position.x, position.y, position.z);
    }

    private static Vector3d vector(String[] words, int from) {
        return new Vector3d(Double.parseDouble(words[from]), Double.parseDouble(words[from + 1]), Double.parseDouble(words[from + 2]));
    }
}
