/*
 * Wires the ray gun plugin into the server: setup loads the item and damage configs, reads the two
 * craft-block flags, registers recipe override managers, interaction codecs, two toggle commands
 * and player event listeners. start then applies the recipe and damage overrides and starts the
 * two hot-reload services, which shutdown stops before the base shutdown runs. The constructor
 * stores the plugin in a static field so commands reach the live instance through getInstance.
 * Both block flags are kept in memory, loaded from config once in setup, and written back to
 * config on every toggle.
 */
package co.fennoro.starkymods;

import co.fennoro.starkymods.commands.RayGunAmmoCraftCommand;
import co.fennoro.starkymods.commands.RayGunCraftCommand;
import co.fennoro.starkymods.config.RayGunConfigManager;
import co.fennoro.starkymods.config.RayGunCraftHotReloadService;
import co.fennoro.starkymods.config.RayGunDamageConfigManager;
import co.fennoro.starkymods.config.RayGunDurabilityLiveUpdater;
import co.fennoro.starkymods.damage.RayGunDamageAssetGenerator;
import co.fennoro.starkymods.damage.RayGunDamageHotReloadService;
import co.fennoro.starkymods.interactions.MjolnirOwnerSafeExplode;
import co.fennoro.starkymods.interactions.RayGunAmmoStatToInventory;
import co.fennoro.starkymods.interactions.RayGunChargedShotReadyGuard;
import co.fennoro.starkymods.interactions.RayGunImpactFXAtProjectile;
import co.fennoro.starkymods.interactions.RayGunLoadAmmoFromInventory;
import co.fennoro.starkymods.interactions.RayGunShot2MissSignatureEnergy;
import co.fennoro.starkymods.interactions.RayGunShotPvpGuard;
import co.fennoro.starkymods.interactions.RayGunSignatureEnergyLoad;
import co.fennoro.starkymods.interactions.RayGunSignatureEnergySave;
import co.fennoro.starkymods.interactions.StarkyItemCondition;
import co.fennoro.starkymods.interactions.StarkyPluginPresentCondition;
import co.fennoro.starkymods.listeners.RayGunPacketListener;
import co.fennoro.starkymods.listeners.RayGunUpdateCheckListener;
import co.fennoro.starkymods.recipe.RayGunAmmoRecipeOverrideManager;
import co.fennoro.starkymods.recipe.RayGunRecipeOverrideManager;

import com.hypixel.hytale.server.core.event.events.player.PlayerDisconnectEvent;
import com.hypixel.hytale.server.core.event.events.player.PlayerReadyEvent;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.Interaction;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.events.AllWorldsLoadedEvent;

import javax.annotation.Nonnull;

public class StarkyRayGun extends JavaPlugin {
    /**
     * Assigned in the constructor, so it is non-null by the time setup registers the commands that
     * call getInstance.
     */
    private static StarkyRayGun instance;
    /**
     * Cached craft-block flag; false until syncOriginalBlockedFromConfig copies the persisted
     * value, and flipped and saved by toggleOriginalBlock.
     */
    private boolean originalBlocked;
    private boolean ammoBlocked;

    public static StarkyRayGun getInstance() {
        return instance;
    }

    /**
     * One service per plugin: started in start, stopped in shutdown, and told by each toggle that
     * the next craft config write comes from this plugin.
     */
    private final RayGunCraftHotReloadService craftHotReloadService = new RayGunCraftHotReloadService();
    private final RayGunDamageHotReloadService damageHotReloadService = new RayGunDamageHotReloadService();

    public StarkyRayGun(@Nonnull JavaPluginInit init) {
        super(init);
        instance = this;
    }

    @Override
    protected void setup() {
        super.setup();

        // Load the RayGun item config
        RayGunConfigManager.init();
        
        // Load the RayGun damage config
        RayGunDamageConfigManager.init();

        // Runs after both config inits, so the flags hold persisted values before recipe managers
        // and commands are registered.
        syncOriginalBlockedFromConfig();

        // Register RayGun craft recipe overrides from config
        RayGunRecipeOverrideManager.register(this);
        RayGunAmmoRecipeOverrideManager.register(this);

        // Each registration binds the string id that interaction assets use to a Java class and
        // its codec; the id, not the class name, is the key, so renaming a string changes what
        // assets must reference.
        getCodecRegistry(Interaction.CODEC).register(
                "RayGunPluginPresentCondition",
                StarkyPluginPresentCondition.class,
                StarkyPluginPresentCondition.CODEC
        );

        getCodecRegistry(Interaction.CODEC).register(
                "RayGun_Shot2_Miss_SE_Java",
                RayGunShot2MissSignatureEnergy.class,
                RayGunShot2MissSignatureEnergy.CODEC
        );

        getCodecRegistry(Interaction.CODEC).register(
                "RayGun_Impact_FX_AtProjectile",
                RayGunImpactFXAtProjectile.class,
                RayGunImpactFXAtProjectile.CODEC
        );

        getCodecRegistry(Interaction.CODEC).register(
                "RayGun_Shot_PvP_Guard",
                RayGunShotPvpGuard.class,
                RayGunShotPvpGuard.CODEC
        );

        getCodecRegistry(Interaction.CODEC).register(
                "RayGun_Owner_Safe_Explode",
                MjolnirOwnerSafeExplode.class,
                MjolnirOwnerSafeExplode.CODEC
        );

        getCodecRegistry(Interaction.CODEC).register(
                "RayGun_SignatureEnergy_Save_Java",
                RayGunSignatureEnergySave.class,
                RayGunSignatureEnergySave.CODEC
        );

        getCodecRegistry(Interaction.CODEC).register(
                "RayGun_SignatureEnergy_Load_Java",
                RayGunSignatureEnergyLoad.class,
                RayGunSignatureEnergyLoad.CODEC
        );

        getCodecRegistry(Interaction.CODEC).register(
                "RayGunReload",
                RayGunLoadAmmoFromInventory.class,
                RayGunLoadAmmoFromInventory.CODEC
        );

        getCodecRegistry(Interaction.CODEC).register(
                "RayGunUnreload",
                RayGunAmmoStatToInventory.class,
                RayGunAmmoStatToInventory.CODEC
        );

        getCodecRegistry(Interaction.CODEC).register(
                "RayGun_Charged_Shot_Ready_Guard",
                RayGunChargedShotReadyGuard.class,
                RayGunChargedShotReadyGuard.CODEC
        );

        getCodecRegistry(Interaction.CODEC).register(
                "StarkyItemCondition",
                StarkyItemCondition.class,
                StarkyItemCondition.CODEC
        );

        getCommandRegistry().registerCommand(new RayGunCraftCommand());
        getCommandRegistry().registerCommand(new RayGunAmmoCraftCommand());

        // Register packet listener.
        RayGunPacketListener.register();
        // Two handlers are registered for the same disconnect event, so both the packet listener
        // and the update-check listener get their cleanup call.
        getEventRegistry().register(PlayerDisconnectEvent.class, RayGunPacketListener::handleDisconnect);

        getEventRegistry().register(PlayerDisconnectEvent.class, RayGunUpdateCheckListener::onPlayerDisconnect);
        getEventRegistry().registerGlobal(PlayerReadyEvent.class, RayGunUpdateCheckListener::onPlayerReady);

        // Apply damage overrides once all worlds are loaded.
        getEventRegistry().register(
                AllWorldsLoadedEvent.class,
                event -> applyRayGunDamageOverrides("AllWorldsLoadedEvent")
        );

        new HStats("YOUR_HSTATS_PLUGIN_ID", "1.1.5");
    }

    @Override
    protected void start() {
        super.start();

        // Recipes are applied before damage; damage overrides can also run again from
        // AllWorldsLoadedEvent, and the source string only tells the two runs apart in the log.
        applyRayGunRecipeOverrides("start()");
        applyRayGunDamageOverrides("start()");

        // The hot-reload services start only after the initial overrides are applied.
        craftHotReloadService.start();
        damageHotReloadService.start();
    }

    /**
     * source is used only in the log line; it does not change what is applied.
     */
    private void applyRayGunRecipeOverrides(String source) {      
        System.out.println("[RayGun] Applying recipe overrides from " + source);

        RayGunRecipeOverrideManager.applyConfiguredRecipe();
        RayGunAmmoRecipeOverrideManager.applyConfiguredRecipe();
       
    }

    private void applyRayGunDamageOverrides(String source) {
        System.out.println("[RayGun] Applying damage overrides from " + source);

        boolean assetApplied = RayGunDamageAssetGenerator.generateAndReload();
        // When asset generation reports failure, the method returns early and existing weapon
        // stacks keep their current durability.
        if (!assetApplied) {

            return;
        }
        // A missing config passes null to the live updater instead of a number.
        Integer configuredMaxDurability =
                RayGunConfigManager.getConfig() != null
                        ? RayGunConfigManager.getConfig().weaponMaxDurability
                        : null;

        // The updater returns how many loaded stacks it changed; the count is logged only when it
        // is above zero.
        int updatedExistingStacks = RayGunDurabilityLiveUpdater.applyEverywhereLoaded(configuredMaxDurability);
        if (updatedExistingStacks > 0) {
            System.out.println("[RayGun] Updated durability for existing RayGun weapon stacks: " + updatedExistingStacks);
        }
    }

    /**
     * Delegates to the craft service, which applies a change only when one is pending; the player
     * and op flag are passed straight through.
     */
    public void pollCraftHotReload(PlayerRef player, boolean isOp) {
        craftHotReloadService.pollAndApplyIfPending(player, isOp);
    }

    public void pollDamageHotReload(PlayerRef player, boolean isOp) {
        damageHotReloadService.pollAndApplyIfPending(player, isOp);
    }

    /**
     * Overwrites both cached flags with the persisted values; a toggle made since then is lost
     * only if the save did not reach the config.
     */
    public void syncOriginalBlockedFromConfig() {
        this.originalBlocked = RayGunConfigManager.loadBlockState();
        this.ammoBlocked = RayGunConfigManager.loadAmmoBlockState();
    }

    public void toggleOriginalBlock() {
        this.originalBlocked = !this.originalBlocked;
        // The internal-write mark is set before the save, so the service is already flagged when
        // the config file changes.
        this.craftHotReloadService.markInternalCraftConfigWrite();
        RayGunConfigManager.saveBlockState(this.originalBlocked);
    }

    public void toggleAmmoBlock() {
        this.ammoBlocked = !this.ammoBlocked;
        this.craftHotReloadService.markInternalCraftConfigWrite();
        RayGunConfigManager.saveAmmoBlockState(this.ammoBlocked);
    }

    public boolean isOriginalBlocked() {
        return originalBlocked;
    }

    public boolean isAmmoBlocked() {
        return ammoBlocked;
    }

    /**
     * Reports the current flag, so calling it right after a toggle reports the new state: false
     * flipped to true gives "RayGun Craft Disabled".
     */
    public String getCraftToggleStatusMessage() {
        return originalBlocked
                ? "RayGun Craft Disabled"
                : "RayGun Craft Enabled";
    }

    public String getAmmoCraftToggleStatusMessage() {
        return ammoBlocked
                ? "RayGun Ammo Craft Disabled"
                : "RayGun Ammo Craft Enabled";
    }

    @Override
    protected void shutdown() {
        // Services are stopped before the base shutdown so their work ends while the plugin is
        // still active.
        craftHotReloadService.stop();
        damageHotReloadService.stop();
        super.shutdown();
    }
}
