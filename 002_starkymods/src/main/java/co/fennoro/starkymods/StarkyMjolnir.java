/*
 * Bootstraps the Mjolnir plugin on the Hytale server and coordinates the pieces that keep its
 * generated assets and recipes in line with the config files. setup() loads config through
 * ConfigManager, registers the interaction codecs, entity tick systems, commands and event
 * listeners. start() then applies the damage and craft compatibility overrides and starts four
 * hot-reload services. Damage asset regeneration is sent to one daemon worker thread and guarded
 * by a mutex, so repeated calls from start() and from the all-worlds-loaded event do not rebuild
 * assets that already match the chosen profile. The originalBlocked and weather-bonus fields
 * mirror values read from ConfigManager and are re-synced whenever config may have changed.
 */
package co.fennoro.starkymods;

import co.fennoro.starkymods.commands.MjolnirCommand;
import co.fennoro.starkymods.commands.MjolnirConfigCommand;
import co.fennoro.starkymods.commands.MjolnirCraftCommand;
import co.fennoro.starkymods.config.ConfigManager;
import co.fennoro.starkymods.config.MjolnirControlsHotReloadService;
import co.fennoro.starkymods.config.MjolnirCraftCompatibilityProfile;
import co.fennoro.starkymods.config.MjolnirCraftHotReloadService;
import co.fennoro.starkymods.config.MjolnirDamageCompatibilityProfile;
import co.fennoro.starkymods.config.MjolnirMainConfigHotReloadService;
import co.fennoro.starkymods.damage.MjolnirDamageAssetGenerator;
import co.fennoro.starkymods.damage.MjolnirDamageHotReloadService;
import co.fennoro.starkymods.interactions.MShieldCapThrowKickRecentMarker;
import co.fennoro.starkymods.interactions.MShieldCapThrowKickWindowCondition;
import co.fennoro.starkymods.interactions.MjolnirAbility1ConfiguredTargetDispatch;
import co.fennoro.starkymods.interactions.MjolnirBifrostAreaTeleport;
import co.fennoro.starkymods.interactions.MjolnirBurnPvpCondition;
import co.fennoro.starkymods.interactions.MjolnirCallNEW;
import co.fennoro.starkymods.interactions.MjolnirCallOLD;
import co.fennoro.starkymods.interactions.MjolnirCallRouteSecondary;
import co.fennoro.starkymods.interactions.MjolnirCallRouteSecondaryForced;
import co.fennoro.starkymods.interactions.MjolnirCallingNEW;
import co.fennoro.starkymods.interactions.MjolnirChargingSpinLoop;
import co.fennoro.starkymods.interactions.MjolnirConfigCheck;
import co.fennoro.starkymods.interactions.MjolnirDamageTextColorSystem;
import co.fennoro.starkymods.interactions.MjolnirDownstrikeApprovalArm;
import co.fennoro.starkymods.interactions.MjolnirDownstrikeApprovalClear;
import co.fennoro.starkymods.interactions.MjolnirDownstrikeApprovalCondition;
import co.fennoro.starkymods.interactions.MjolnirDownstrikeForceGuard;
import co.fennoro.starkymods.interactions.MjolnirDownstrikeOForceGuard;
import co.fennoro.starkymods.interactions.MjolnirDownstrikeOStartGuard;
import co.fennoro.starkymods.interactions.MjolnirDownstrikeStartGuard;
import co.fennoro.starkymods.interactions.MjolnirExitInstanceInteraction;
import co.fennoro.starkymods.interactions.MjolnirForceReturnAlt;
import co.fennoro.starkymods.interactions.MjolnirForkRootInteraction;
import co.fennoro.starkymods.interactions.MjolnirGliderAnimationTickSystem;
import co.fennoro.starkymods.interactions.MjolnirGliderLaunchControl;
import co.fennoro.starkymods.interactions.MjolnirGroundslamGuardArm;
import co.fennoro.starkymods.interactions.MjolnirGroundslamGuardTickSystem;
import co.fennoro.starkymods.interactions.MjolnirHeldPassivePulse;
import co.fennoro.starkymods.interactions.MjolnirHeldPassiveTickSystem;
import co.fennoro.starkymods.interactions.MjolnirItemMetadataLoad;
import co.fennoro.starkymods.interactions.MjolnirItemMetadataSave;
import co.fennoro.starkymods.interactions.MjolnirJumpHitOscCooldownGuard;
import co.fennoro.starkymods.interactions.MjolnirJumpSpinNextGuard;
import co.fennoro.starkymods.interactions.MjolnirJumpSpinONextGuard;
import co.fennoro.starkymods.interactions.MjolnirJumpSpinOStartGuard;
import co.fennoro.starkymods.interactions.MjolnirJumpSpinStartGuard;
import co.fennoro.starkymods.interactions.MjolnirLaunchGroundCleanupArm;
import co.fennoro.starkymods.interactions.MjolnirLaunchGroundCleanupTickSystem;
import co.fennoro.starkymods.interactions.MjolnirLightningStrikeTargetCondition;
import co.fennoro.starkymods.interactions.MjolnirMajorDungeonsInstanceCondition;
import co.fennoro.starkymods.interactions.MjolnirOverchargedGuardArm;
import co.fennoro.starkymods.interactions.MjolnirOverchargedGuardTickSystem;
import co.fennoro.starkymods.interactions.MjolnirOverchargedReadyGuard;
import co.fennoro.starkymods.interactions.MjolnirOverchargedStatusSyncTickSystem;
import co.fennoro.starkymods.interactions.MjolnirOverchargedVisualPulse;
import co.fennoro.starkymods.interactions.MjolnirOwnerSafeExplode;
import co.fennoro.starkymods.interactions.MjolnirPowerSwingThrustSelectorInstanceGuard;
import co.fennoro.starkymods.interactions.MjolnirRandomLightning;
import co.fennoro.starkymods.interactions.MjolnirRemoveEffectComplete;
import co.fennoro.starkymods.interactions.MjolnirRemoveWeather;
import co.fennoro.starkymods.interactions.MjolnirSafeRemoveProjectile;
import co.fennoro.starkymods.interactions.MjolnirSameHeldItemCondition;
import co.fennoro.starkymods.interactions.MjolnirSetWeather;
import co.fennoro.starkymods.interactions.MjolnirShieldCapThrowKickRootRouter;
import co.fennoro.starkymods.interactions.MjolnirSignatureEnergyLoad;
import co.fennoro.starkymods.interactions.MjolnirSignatureEnergySave;
import co.fennoro.starkymods.interactions.MjolnirSinglePlayerCondition;
import co.fennoro.starkymods.interactions.MjolnirSprintCondition;
import co.fennoro.starkymods.interactions.MjolnirStandHealingActivate;
import co.fennoro.starkymods.interactions.MjolnirStandHealingDeactivateIfOwner;
import co.fennoro.starkymods.interactions.MjolnirStandHealingTickSystem;
import co.fennoro.starkymods.interactions.MjolnirStandRootRouter;
import co.fennoro.starkymods.interactions.MjolnirThrowHitORoute;
import co.fennoro.starkymods.interactions.MjolnirThrowHitRoute;
import co.fennoro.starkymods.interactions.MjolnirThrowHomingEnable;
import co.fennoro.starkymods.interactions.MjolnirThrowHomingEnableAlt;
import co.fennoro.starkymods.interactions.MjolnirThrowHomingImpactAlt;
import co.fennoro.starkymods.interactions.MjolnirThrowHomingImpactAltRoute;
import co.fennoro.starkymods.interactions.MjolnirThrowHomingImpactOAltRoute;
import co.fennoro.starkymods.interactions.MjolnirThrowHomingLaunchConfigProjectile;
import co.fennoro.starkymods.interactions.MjolnirThrowHomingLaunchConfigProjectileAlt;
import co.fennoro.starkymods.interactions.MjolnirThrowHomingLaunchProjectile;
import co.fennoro.starkymods.interactions.MjolnirThrowHomingLaunchProjectileAlt;
import co.fennoro.starkymods.interactions.MjolnirThrowHomingMarkProjectile;
import co.fennoro.starkymods.interactions.MjolnirThrowHomingMarkProjectileAlt;
import co.fennoro.starkymods.interactions.MjolnirThrowHomingMissAlt;
import co.fennoro.starkymods.interactions.MjolnirThrowHomingTickSystem;
import co.fennoro.starkymods.interactions.MjolnirThrowHomingTickSystemAlt;
import co.fennoro.starkymods.interactions.MjolnirThrowImpactFxAtProjectile;
import co.fennoro.starkymods.interactions.MjolnirThrowImpactSignatureEnergy;
import co.fennoro.starkymods.interactions.MjolnirThrowMissORoute;
import co.fennoro.starkymods.interactions.MjolnirThrowMissRoute;
import co.fennoro.starkymods.interactions.MjolnirThrowNEW;
import co.fennoro.starkymods.interactions.MjolnirThrowPvpGuard;
import co.fennoro.starkymods.interactions.MjolnirWeatherDamageBonusSystem;
import co.fennoro.starkymods.interactions.MjolnirWeatherRuntimeState;
import co.fennoro.starkymods.interactions.MjolnirWeatherSignatureEnergyBonusTickSystem;
import co.fennoro.starkymods.interactions.StarkyChangeStat;
import co.fennoro.starkymods.interactions.StarkyChangeStatNoFail;
import co.fennoro.starkymods.interactions.StarkyInvulnerabilityClear;
import co.fennoro.starkymods.interactions.StarkyItemCondition;
import co.fennoro.starkymods.interactions.StarkyItemConditionLeftHand;
import co.fennoro.starkymods.interactions.StarkyLeftHandCondition;
import co.fennoro.starkymods.interactions.StarkyPluginPresentCondition;
import co.fennoro.starkymods.interactions.StarkyStatsCondition;
import co.fennoro.starkymods.listeners.MjolnirPacketListener;
import co.fennoro.starkymods.listeners.MjolnirPlayerReadyCleanupListener;
import co.fennoro.starkymods.listeners.MjolnirUpdateCheckListener;
import co.fennoro.starkymods.recipe.MjolnirRecipeOverrideManager;
import co.fennoro.starkymods.recipe.MjolnirRuneGate;

import com.hypixel.hytale.common.plugin.PluginIdentifier;
import com.hypixel.hytale.server.core.event.events.player.PlayerDisconnectEvent;
import com.hypixel.hytale.server.core.event.events.player.PlayerReadyEvent;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.Interaction;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.plugin.PluginManager;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.events.AllWorldsLoadedEvent;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ForkJoinWorkerThread;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.checkerframework.checker.nullness.compatqual.NonNullDecl;

/**
 * Extends JavaPlugin, so Hytale drives the lifecycle in the order constructor, setup(), start(),
 * and later shutdown(); each of the three hooks calls the matching super method.
 */
public class StarkyMjolnir extends JavaPlugin {

    /**
     * Set by the constructor; if more than one instance is ever constructed, the last one wins.
     */
    private static StarkyMjolnir instance;
    /**
     * Cached craft-block state: filled from ConfigManager.loadBlockState() by
     * syncOriginalBlockedFromConfig and flipped and persisted by toggleOriginalBlock. It defaults
     * to false until the first sync in setup().
     */
    private boolean originalBlocked;
    /**
     * Instance getter used by runtime components.
     *
     * <p>Null until the plugin has been constructed. Callers should defensively handle null.</p>
     */
    public static StarkyMjolnir getInstance() {
        return instance;
    }
    /**
     * Mirrors the config weather-bonus flag and is pushed to {@link MjolnirWeatherRuntimeState}.
     * Defaults to true.
     */
    private volatile boolean weatherBonusActive = true;
    /**
     * True once a damage generation task has been scheduled; it is set when the task is submitted,
     * not when it finishes. It is read and written under damageGenMutex.
     */
    private volatile boolean damageAssetsGenerated = false;
    /**
     * Profile used by the most recently scheduled generation, or null when that run skipped
     * profiles because the damage config was marked as externally overridden. Compared by
     * reference, which is exact for enum constants.
     */
    private volatile MjolnirDamageCompatibilityProfile lastScheduledDamageProfile = null;
    /**
     * Makes the check-and-set of damageAssetsGenerated and lastScheduledDamageProfile atomic, so
     * two callers racing (start() and the world-load event) cannot both decide to schedule the
     * same generation.
     */
    private final Object damageGenMutex = new Object();
    /**
     * A single worker thread runs generation tasks one at a time in submit order, so a later
     * profile change can never be overtaken by an earlier, slower task.
     */
    private final ExecutorService damageGenExecutor =
            Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "Mjolnir-DamageAssetGen");
        // Daemon, so a queued or running generation task does not keep the JVM alive on exit;
        // shutdown() still waits up to five seconds for it.
        thread.setDaemon(true);
        return thread;
    });
    /**
     * The four hot-reload services are started in start(), stopped in shutdown(), and exposed
     * through the poll and markInternal methods further down.
     */
    private final MjolnirDamageHotReloadService damageHotReloadService = new MjolnirDamageHotReloadService();
    private final MjolnirCraftHotReloadService craftHotReloadService = new MjolnirCraftHotReloadService();
    private final MjolnirMainConfigHotReloadService mainConfigHotReloadService = new MjolnirMainConfigHotReloadService();
    private final MjolnirControlsHotReloadService controlsHotReloadService = new MjolnirControlsHotReloadService();

    public StarkyMjolnir(@NonNullDecl JavaPluginInit init) {
        super(init);
        // Publishes this instance for getInstance() before setup() runs, so static callers can
        // reach it as soon as construction ends.
        instance = this;
    }

    /**
     * Lifecycle hook executed by Hytale to perform plugin bootstrap.
     *
     * <p>This is registration-heavy (config loading, codec registration, tick systems,
     * commands, and event listeners). Damage and craft overrides are applied later in {@link #start()}
     * and, for damage, on {@code AllWorldsLoadedEvent}.</p>
     */
    @Override
    protected void setup() {
        // After super.setup(), the calls below set up stats, config, recipe handling, codecs, tick
        // systems, commands and listeners.
        super.setup();

        // Start stat reporting.
        new HStats("HSTATS_APP_ID", "1.6.3");

        // Initialize configuration
        ConfigManager.init();
        // ConfigManager.init() runs first because both sync calls read their values from
        // ConfigManager.
        syncOriginalBlockedFromConfig();
        syncWeatherBonusFromConfig();

        // Register the recipe override manager with this plugin
        MjolnirRecipeOverrideManager.register(this);

        // ---------------------------------------------------------------------
        // Register all codec-backed interaction types used by the items + runtime.
        // The IDs below are the interaction type names referenced by the assets.
        // ---------------------------------------------------------------------
        getCodecRegistry(Interaction.CODEC).register("Mjolnir_Throw_NEW", MjolnirThrowNEW.class, MjolnirThrowNEW.CODEC);
        // Each string is the interaction type ID by which assets refer to the class. Renaming an
        // ID here breaks any asset that still uses the old name, and every registration must
        // finish during setup(), before assets are decoded.
        getCodecRegistry(Interaction.CODEC).register("Mjolnir_Throw_Hit_Route", MjolnirThrowHitRoute.class, MjolnirThrowHitRoute.CODEC);
        getCodecRegistry(Interaction.CODEC).register("Mjolnir_Throw_Hit_O_Route", MjolnirThrowHitORoute.class, MjolnirThrowHitORoute.CODEC);
        getCodecRegistry(Interaction.CODEC).register("Mjolnir_Throw_Miss_Route", MjolnirThrowMissRoute.class, MjolnirThrowMissRoute.CODEC);
        getCodecRegistry(Interaction.CODEC).register("Mjolnir_Throw_Miss_O_Route", MjolnirThrowMissORoute.class, MjolnirThrowMissORoute.CODEC);
        getCodecRegistry(Interaction.CODEC).register("Mjolnir_Glider_Launch_Control_Java", MjolnirGliderLaunchControl.class, MjolnirGliderLaunchControl.CODEC);
        getCodecRegistry(Interaction.CODEC).register("Mjolnir_Held_Passive_Pulse", MjolnirHeldPassivePulse.class, MjolnirHeldPassivePulse.CODEC);
        getCodecRegistry(Interaction.CODEC).register("Mjolnir_Jump_Hit_OSC_Cooldown_Guard", MjolnirJumpHitOscCooldownGuard.class, MjolnirJumpHitOscCooldownGuard.CODEC);
        getCodecRegistry(Interaction.CODEC).register("Mjolnir_Jump_Spin_Start_Guard", MjolnirJumpSpinStartGuard.class, MjolnirJumpSpinStartGuard.CODEC);
        getCodecRegistry(Interaction.CODEC).register("Mjolnir_Jump_Spin_O_Start_Guard", MjolnirJumpSpinOStartGuard.class, MjolnirJumpSpinOStartGuard.CODEC);
        getCodecRegistry(Interaction.CODEC).register("Mjolnir_Jump_Spin_Next_Guard", MjolnirJumpSpinNextGuard.class, MjolnirJumpSpinNextGuard.CODEC);
        getCodecRegistry(Interaction.CODEC).register("Mjolnir_Jump_Spin_O_Next_Guard", MjolnirJumpSpinONextGuard.class, MjolnirJumpSpinONextGuard.CODEC);
        getCodecRegistry(Interaction.CODEC).register("Mjolnir_Fork_Root_Interaction_Java", MjolnirForkRootInteraction.class, MjolnirForkRootInteraction.CODEC);
        getCodecRegistry(Interaction.CODEC).register("Mjolnir_Major_Dungeons_Instance_Condition", MjolnirMajorDungeonsInstanceCondition.class, MjolnirMajorDungeonsInstanceCondition.CODEC);
        getCodecRegistry(Interaction.CODEC).register("Mjolnir_LightningStrike_Target_Condition", MjolnirLightningStrikeTargetCondition.class, MjolnirLightningStrikeTargetCondition.CODEC);
        getCodecRegistry(Interaction.CODEC).register("Mjolnir_Same_Held_Item_Condition", MjolnirSameHeldItemCondition.class, MjolnirSameHeldItemCondition.CODEC);
        getCodecRegistry(Interaction.CODEC).register("Mjolnir_Stand_Healing_Activate", MjolnirStandHealingActivate.class, MjolnirStandHealingActivate.CODEC);
        getCodecRegistry(Interaction.CODEC).register("Mjolnir_Stand_Healing_Deactivate_IfOwner", MjolnirStandHealingDeactivateIfOwner.class, MjolnirStandHealingDeactivateIfOwner.CODEC);
        getCodecRegistry(Interaction.CODEC).register("Mjolnir_Groundslam_Guard_Arm_Java", MjolnirGroundslamGuardArm.class, MjolnirGroundslamGuardArm.CODEC);
        getCodecRegistry(Interaction.CODEC).register("Mjolnir_Overcharged_Guard_Arm_Java", MjolnirOverchargedGuardArm.class, MjolnirOverchargedGuardArm.CODEC);
        getCodecRegistry(Interaction.CODEC).register("Mjolnir_Launch_Ground_Cleanup_Arm_Java", MjolnirLaunchGroundCleanupArm.class, MjolnirLaunchGroundCleanupArm.CODEC);
        getCodecRegistry(Interaction.CODEC).register("Mjolnir_Call_NEW", MjolnirCallNEW.class, MjolnirCallNEW.CODEC);
        getCodecRegistry(Interaction.CODEC).register("Mjolnir_Call_OLD", MjolnirCallOLD.class, MjolnirCallOLD.CODEC);
        getCodecRegistry(Interaction.CODEC).register("Mjolnir_Call_Route_Secondary", MjolnirCallRouteSecondary.class, MjolnirCallRouteSecondary.CODEC);
        getCodecRegistry(Interaction.CODEC).register("Mjolnir_Call_Route_Secondary_Forced", MjolnirCallRouteSecondaryForced.class, MjolnirCallRouteSecondaryForced.CODEC);
        getCodecRegistry(Interaction.CODEC).register("Mjolnir_Ability1_Configured_Target_Dispatch", MjolnirAbility1ConfiguredTargetDispatch.class, MjolnirAbility1ConfiguredTargetDispatch.CODEC);
        getCodecRegistry(Interaction.CODEC).register("Mjolnir_Calling_NEW", MjolnirCallingNEW.class, MjolnirCallingNEW.CODEC);
        getCodecRegistry(Interaction.CODEC).register("Mjolnir_Charging_Spin_Loop", MjolnirChargingSpinLoop.class, MjolnirChargingSpinLoop.CODEC);
        getCodecRegistry(Interaction.CODEC).register("MjolnirConfigCheck", MjolnirConfigCheck.class, MjolnirConfigCheck.CODEC);
        getCodecRegistry(Interaction.CODEC).register("Mjolnir_Downstrike_Approval_Arm", MjolnirDownstrikeApprovalArm.class, MjolnirDownstrikeApprovalArm.CODEC);
        getCodecRegistry(Interaction.CODEC).register("Mjolnir_Downstrike_Approval_Clear", MjolnirDownstrikeApprovalClear.class, MjolnirDownstrikeApprovalClear.CODEC);
        getCodecRegistry(Interaction.CODEC).register("Mjolnir_Downstrike_Approval_Condition", MjolnirDownstrikeApprovalCondition.class, MjolnirDownstrikeApprovalCondition.CODEC);
        getCodecRegistry(Interaction.CODEC).register("Mjolnir_Downstrike_Start_Guard", MjolnirDownstrikeStartGuard.class, MjolnirDownstrikeStartGuard.CODEC);
        getCodecRegistry(Interaction.CODEC).register("Mjolnir_Downstrike_O_Start_Guard", MjolnirDownstrikeOStartGuard.class, MjolnirDownstrikeOStartGuard.CODEC);
        getCodecRegistry(Interaction.CODEC).register("Mjolnir_Downstrike_Force_Guard", MjolnirDownstrikeForceGuard.class, MjolnirDownstrikeForceGuard.CODEC);
        getCodecRegistry(Interaction.CODEC).register("Mjolnir_Downstrike_O_Force_Guard", MjolnirDownstrikeOForceGuard.class, MjolnirDownstrikeOForceGuard.CODEC);
        getCodecRegistry(Interaction.CODEC).register("Mjolnir_Bifrost_Area_Teleport_Java", MjolnirBifrostAreaTeleport.class, MjolnirBifrostAreaTeleport.CODEC);
        getCodecRegistry(Interaction.CODEC).register("Mjolnir_Burn_PvP_Condition", MjolnirBurnPvpCondition.class, MjolnirBurnPvpCondition.CODEC);
        // The IDs "ExitInstance" and "InvulnerabilityClear" (further down) have no Mjolnir or
        // Starky prefix, unlike the rest, so assets must use exactly these bare names.
        getCodecRegistry(Interaction.CODEC).register("ExitInstance", MjolnirExitInstanceInteraction.class, MjolnirExitInstanceInteraction.CODEC);
        getCodecRegistry(Interaction.CODEC).register("Mjolnir_Overcharged_Ready_Guard", MjolnirOverchargedReadyGuard.class, MjolnirOverchargedReadyGuard.CODEC);
        getCodecRegistry(Interaction.CODEC).register("Mjolnir_Overcharged_Visual_Pulse", MjolnirOverchargedVisualPulse.class, MjolnirOverchargedVisualPulse.CODEC);
        getCodecRegistry(Interaction.CODEC).register("Mjolnir_Item_Metadata_Save_Java", MjolnirItemMetadataSave.class, MjolnirItemMetadataSave.CODEC);
        getCodecRegistry(Interaction.CODEC).register("Mjolnir_Item_Metadata_Load_Java", MjolnirItemMetadataLoad.class, MjolnirItemMetadataLoad.CODEC);
        getCodecRegistry(Interaction.CODEC).register("Mjolnir_SignatureEnergy_Save_Java", MjolnirSignatureEnergySave.class, MjolnirSignatureEnergySave.CODEC);
        getCodecRegistry(Interaction.CODEC).register("Mjolnir_SignatureEnergy_Load_Java", MjolnirSignatureEnergyLoad.class, MjolnirSignatureEnergyLoad.CODEC);
        getCodecRegistry(Interaction.CODEC).register("Mjolnir_Throw_Impact_SE_Java", MjolnirThrowImpactSignatureEnergy.class, MjolnirThrowImpactSignatureEnergy.CODEC);
        getCodecRegistry(Interaction.CODEC).register("Mjolnir_Throw_PvP_Guard", MjolnirThrowPvpGuard.class, MjolnirThrowPvpGuard.CODEC);
        getCodecRegistry(Interaction.CODEC).register("Mjolnir_Owner_Safe_Explode", MjolnirOwnerSafeExplode.class, MjolnirOwnerSafeExplode.CODEC);
        getCodecRegistry(Interaction.CODEC).register("Mjolnir_Throw_Homing_Enable", MjolnirThrowHomingEnable.class, MjolnirThrowHomingEnable.CODEC);
        getCodecRegistry(Interaction.CODEC).register("Mjolnir_Throw_Homing_Launch_Config_Projectile", MjolnirThrowHomingLaunchConfigProjectile.class, MjolnirThrowHomingLaunchConfigProjectile.CODEC);
        getCodecRegistry(Interaction.CODEC).register("Mjolnir_Throw_Homing_Launch_Projectile", MjolnirThrowHomingLaunchProjectile.class, MjolnirThrowHomingLaunchProjectile.CODEC);
        getCodecRegistry(Interaction.CODEC).register("Mjolnir_Throw_Homing_Mark_Projectile", MjolnirThrowHomingMarkProjectile.class, MjolnirThrowHomingMarkProjectile.CODEC);
        getCodecRegistry(Interaction.CODEC).register("Mjolnir_Throw_Homing_Enable_Alt", MjolnirThrowHomingEnableAlt.class, MjolnirThrowHomingEnableAlt.CODEC);
        getCodecRegistry(Interaction.CODEC).register("Mjolnir_Throw_Homing_Launch_Config_Projectile_Alt", MjolnirThrowHomingLaunchConfigProjectileAlt.class, MjolnirThrowHomingLaunchConfigProjectileAlt.CODEC);
        getCodecRegistry(Interaction.CODEC).register("Mjolnir_Throw_Homing_Launch_Projectile_Alt", MjolnirThrowHomingLaunchProjectileAlt.class, MjolnirThrowHomingLaunchProjectileAlt.CODEC);
        getCodecRegistry(Interaction.CODEC).register("Mjolnir_Throw_Homing_Mark_Projectile_Alt", MjolnirThrowHomingMarkProjectileAlt.class, MjolnirThrowHomingMarkProjectileAlt.CODEC);
        getCodecRegistry(Interaction.CODEC).register("Mjolnir_Throw_Homing_Impact_Alt", MjolnirThrowHomingImpactAlt.class, MjolnirThrowHomingImpactAlt.CODEC);
        getCodecRegistry(Interaction.CODEC).register("Mjolnir_Throw_Homing_Impact_Alt_Route", MjolnirThrowHomingImpactAltRoute.class, MjolnirThrowHomingImpactAltRoute.CODEC);
        getCodecRegistry(Interaction.CODEC).register("Mjolnir_Throw_Homing_Impact_O_Alt_Route", MjolnirThrowHomingImpactOAltRoute.class, MjolnirThrowHomingImpactOAltRoute.CODEC);
        getCodecRegistry(Interaction.CODEC).register("Mjolnir_Throw_Homing_Miss_Alt", MjolnirThrowHomingMissAlt.class, MjolnirThrowHomingMissAlt.CODEC);
        getCodecRegistry(Interaction.CODEC).register("Mjolnir_Force_Return_Alt", MjolnirForceReturnAlt.class, MjolnirForceReturnAlt.CODEC);
        getCodecRegistry(Interaction.CODEC).register("Mjolnir_Remove_Projectile_Safe", MjolnirSafeRemoveProjectile.class, MjolnirSafeRemoveProjectile.CODEC);
        getCodecRegistry(Interaction.CODEC).register("Mjolnir_Throw_Impact_FX_AtProjectile", MjolnirThrowImpactFxAtProjectile.class, MjolnirThrowImpactFxAtProjectile.CODEC);
        getCodecRegistry(Interaction.CODEC).register("Mjolnir_PowerSwing_ThrustSelector_Instance_Guard", MjolnirPowerSwingThrustSelectorInstanceGuard.class, MjolnirPowerSwingThrustSelectorInstanceGuard.CODEC);
        getCodecRegistry(Interaction.CODEC).register("StarkyItemCondition", StarkyItemCondition.class, StarkyItemCondition.CODEC);
        getCodecRegistry(Interaction.CODEC).register("StarkyItemConditionLeftHand", StarkyItemConditionLeftHand.class, StarkyItemConditionLeftHand.CODEC);
        getCodecRegistry(Interaction.CODEC).register("StarkyLeftHandCondition", StarkyLeftHandCondition.class, StarkyLeftHandCondition.CODEC);

        getCodecRegistry(Interaction.CODEC).register("StarkyPluginPresentCondition", StarkyPluginPresentCondition.class, StarkyPluginPresentCondition.CODEC);
        getCodecRegistry(Interaction.CODEC).register("Mjolnir_ShieldCap_Throw_Kick_Recent_Java", MShieldCapThrowKickRecentMarker.class, MShieldCapThrowKickRecentMarker.CODEC);
        getCodecRegistry(Interaction.CODEC).register("Mjolnir_ShieldCap_Throw_Kick_Window_Java", MShieldCapThrowKickWindowCondition.class, MShieldCapThrowKickWindowCondition.CODEC);
        getCodecRegistry(Interaction.CODEC).register("Mjolnir_ShieldCap_Throw_Kick_Root_Router_Java", MjolnirShieldCapThrowKickRootRouter.class, MjolnirShieldCapThrowKickRootRouter.CODEC);
        getCodecRegistry(Interaction.CODEC).register("Mjolnir_Sprint_Condition_Java", MjolnirSprintCondition.class, MjolnirSprintCondition.CODEC);
        getCodecRegistry(Interaction.CODEC).register("Mjolnir_SinglePlayer_Condition_Java", MjolnirSinglePlayerCondition.class, MjolnirSinglePlayerCondition.CODEC);
        getCodecRegistry(Interaction.CODEC).register("Mjolnir_Set_Weather_Java", MjolnirSetWeather.class, MjolnirSetWeather.CODEC);
        getCodecRegistry(Interaction.CODEC).register("Mjolnir_Remove_Weather_Java", MjolnirRemoveWeather.class, MjolnirRemoveWeather.CODEC);
        getCodecRegistry(Interaction.CODEC).register("Mjolnir_Random_Lightning_Java", MjolnirRandomLightning.class, MjolnirRandomLightning.CODEC);
        getCodecRegistry(Interaction.CODEC).register("Mjolnir_Remove_Effect_Complete_Java", MjolnirRemoveEffectComplete.class, MjolnirRemoveEffectComplete.CODEC);
        getCodecRegistry(Interaction.CODEC).register("Mjolnir_Stand_Root_Router_Java", MjolnirStandRootRouter.class, MjolnirStandRootRouter.CODEC);
        getCodecRegistry(Interaction.CODEC).register("StarkyChangeStat", StarkyChangeStat.class, StarkyChangeStat.CODEC);
        getCodecRegistry(Interaction.CODEC).register("StarkyChangeStatNoFail", StarkyChangeStatNoFail.class, StarkyChangeStatNoFail.CODEC);
        getCodecRegistry(Interaction.CODEC).register("StarkyStatsCondition", StarkyStatsCondition.class, StarkyStatsCondition.CODEC);
        getCodecRegistry(Interaction.CODEC).register("InvulnerabilityClear", StarkyInvulnerabilityClear.class, StarkyInvulnerabilityClear.CODEC);
        // Entity tick systems are registered with the entity store. Each instance is created once
        // here and shared across all entities the store ticks.
        getEntityStoreRegistry().registerSystem(new MjolnirGliderAnimationTickSystem());
        getEntityStoreRegistry().registerSystem(new MjolnirHeldPassiveTickSystem());
        getEntityStoreRegistry().registerSystem(new MjolnirGroundslamGuardTickSystem());
        getEntityStoreRegistry().registerSystem(new MjolnirOverchargedGuardTickSystem());
        getEntityStoreRegistry().registerSystem(new MjolnirOverchargedStatusSyncTickSystem());
        getEntityStoreRegistry().registerSystem(new MjolnirLaunchGroundCleanupTickSystem());
        getEntityStoreRegistry().registerSystem(new MjolnirStandHealingTickSystem());
        getEntityStoreRegistry().registerSystem(new MjolnirThrowHomingTickSystem());
        getEntityStoreRegistry().registerSystem(new MjolnirThrowHomingTickSystemAlt());
        getEntityStoreRegistry().registerSystem(new MjolnirWeatherDamageBonusSystem());
        getEntityStoreRegistry().registerSystem(new MjolnirWeatherSignatureEnergyBonusTickSystem());
        getEntityStoreRegistry().registerSystem(new MjolnirDamageTextColorSystem());

        // Register the craft command.
        getCommandRegistry().registerCommand(new MjolnirCraftCommand());

        // The same command class is registered under two names, with the boolean as the only
        // difference between the two registrations.
        getCommandRegistry().registerCommand(new MjolnirConfigCommand("mjolnirmodsettings", true));
        getCommandRegistry().registerCommand(new MjolnirConfigCommand("mjolnirmod", false));
        getCommandRegistry().registerCommand(new MjolnirCommand());
        // Packet listener registration goes through a static call on MjolnirPacketListener rather
        // than through this plugin's event registry.
        MjolnirPacketListener.register();
        // Second trigger for damage overrides. By the time worlds are loaded, other plugins are
        // visible to PluginManager, so the resolved profile can differ from the one used in
        // start(); if it does not, the mutex check makes this a logged no-op.
        getEventRegistry().register(AllWorldsLoadedEvent.class, e -> applyMjolnirDamageOverrides("AllWorldsLoadedEvent"));

        // Disconnect handling is registered for two listener classes. Ready handling below adds a
        // third handler, for hiding blocked recipes, and uses registerGlobal rather than register.
        getEventRegistry().register(PlayerDisconnectEvent.class, MjolnirUpdateCheckListener::onPlayerDisconnect);
        getEventRegistry().register(PlayerDisconnectEvent.class, MjolnirPlayerReadyCleanupListener::onPlayerDisconnect);
        getEventRegistry().registerGlobal(PlayerReadyEvent.class, MjolnirPlayerReadyCleanupListener::onPlayerReady);
        getEventRegistry().registerGlobal(PlayerReadyEvent.class, MjolnirUpdateCheckListener::onPlayerReady);
        getEventRegistry().registerGlobal(PlayerReadyEvent.class, MjolnirRuneGate::hideBlockedRecipes);
    }

    /**
     * Post-setup lifecycle hook that applies damage and craft overrides, re-syncs the weather bonus,
     * and starts the hot-reload services.
     */
    @Override
    protected void start() {
        // Overrides are applied before the hot-reload services start, so the services are not yet
        // running while the initial damage and craft writes happen.
        super.start();
        // Called from the lifecycle thread, which is not a ForkJoinWorkerThread, so start() blocks
        // until damage asset generation finishes or fails.
        applyMjolnirDamageOverrides("start()");
        applyMjolnirCraftOverrides("start()");
        // Re-read after the override calls, because those calls can rewrite config through
        // ConfigManager after the read done in setup().
        syncWeatherBonusFromConfig();
        // Services start only after the initial overrides are written.
        damageHotReloadService.start();
        craftHotReloadService.start();
        mainConfigHotReloadService.start();
        controlsHotReloadService.start();
    }

    /**
     * Resolves a damage compatibility profile, decides under the mutex whether regeneration is
     * needed, then submits the work to the single worker thread. For example, start() resolves
     * DEFAULT and schedules a run that also clears old assets. A later AllWorldsLoadedEvent that
     * still resolves DEFAULT returns early. If it resolves MAJOR_DUNGEONS instead, a new run is
     * scheduled without clearing. The source string only labels log lines.
     */
    private void applyMjolnirDamageOverrides(String source) {
        // When the damage compatibility profile is disabled in config, profile stays null and no
        // profile is applied; assets are still generated from whatever the damage config already
        // holds.
        boolean externallyOverridden = !ConfigManager.isDamageCompatibilityProfileEnabled();
        MjolnirDamageCompatibilityProfile profile = externallyOverridden ? null : resolveDamageCompatibilityProfile();
        boolean firstRun;
        synchronized (damageGenMutex) {
            // Skips only after a first run has been scheduled, and only when profiles are disabled
            // or the newly resolved profile is the same constant as the last scheduled one. A
            // switch from disabled to enabled with any profile therefore schedules again, because
            // lastScheduledDamageProfile was left null.
            if (damageAssetsGenerated && (externallyOverridden || profile == lastScheduledDamageProfile)) {
                System.out.println("[Mjolnir] Damage assets already current; skipping reload from " + source + ".");
                return;
            }
            // Only the very first scheduled run clears previously generated assets; later runs
            // regenerate over them.
            firstRun = !damageAssetsGenerated;
            damageAssetsGenerated = true;
            // Recorded at scheduling time, so a later call with the same profile skips even if
            // this run's task throws.
            lastScheduledDamageProfile = profile;
        }
        if (externallyOverridden) {
            System.out.println("[Mjolnir] Skipping compatibility profiles from " + source + " because mjolnirdamages.json is marked as externally overridden.");
        }

        // Copies into effectively-final locals so the lambda captures the values decided under the
        // lock, not later field values.
        final MjolnirDamageCompatibilityProfile resolvedProfile = profile;
        final boolean clearFirst = firstRun;
        // Schedule the (re)generation task on the worker thread and capture the Future
        // so the caller can wait for it to finish.
        Future<?> generationTask = damageGenExecutor.submit(() -> {
            // Every Throwable is caught and logged inside the task, so the Future normally
            // completes without an exception and one failing run does not stop the worker thread
            // from running later tasks.
            try {
                // Runs on the worker thread before any profile write or generation, so stale
                // generated assets are gone before the first rebuild.
                if (clearFirst) {
                    MjolnirDamageAssetGenerator.clearGeneratedAssets();
                }
                if (resolvedProfile != null) {
                    // The internal-write mark is set before ConfigManager writes the profile into
                    // the damage config, the same mark-then-write order used for craft and
                    // block-state writes elsewhere in this class.
                    damageHotReloadService.markInternalDamageConfigWrite();
                    ConfigManager.applyDamageCompatibilityProfile(resolvedProfile);
                    System.out.println("[Mjolnir] Applying damage overrides from " + source + " using profile " + resolvedProfile + ".");
                }
                // Generate the damage assets and reload them.
                MjolnirDamageAssetGenerator.generateAndReload();
                System.out.println("[Mjolnir] Damage assets generated from " + source + ".");
            } catch (Throwable t) {
                // Only the exception message is logged here, followed by the stack trace.
                System.out.println("[Mjolnir] Damage asset generation from " + source + " failed: " + t.getMessage());
                t.printStackTrace();
            }
        });

        // Block until generation finishes, except on fork-join worker threads.
        if (!(Thread.currentThread() instanceof ForkJoinWorkerThread)) {
            // Callers on a ForkJoinWorkerThread, such as an event delivered on a fork-join pool,
            // return at once and generation continues in the background. All other callers wait
            // for the task.
            try {
                generationTask.get();
            } catch (Exception waitFailure) {
                // A failed or interrupted wait is logged and not rethrown, so the lifecycle hook
                // or event handler that called in still completes.
                System.out.println("[Mjolnir] Waiting for damage asset generation from " + source + " failed: " + waitFailure.getMessage());
            }
        }
    }

    /**
     * Chooses one of three paths. With the craft compatibility profile disabled, only the
     * configured recipe is applied. With it enabled and the endgame plugin absent, the default
     * craft is restored only if the saved craft contains the endgame bench requirement. With the
     * plugin present, the ENDGAME profile is applied and the recipe is re-applied only when
     * needed.
     */
    private void applyMjolnirCraftOverrides(String source) {
        if (!ConfigManager.isCraftCompatibilityProfileEnabled()) {
            System.out.println("[Mjolnir] Skipping craft compatibility profile from " + source + " because mjolnircraft.json has Mod Compatibility set to false.");
            // Do not restore the default craft here. Respect the current mjolnircraft.json and just
            // apply the configured recipe.
            MjolnirRecipeOverrideManager.applyConfiguredRecipe();
            // Returns without touching originalBlocked, which keeps the value read in setup().
            return;
        }

        // Checks presence of the same plugin identifier that resolveDamageCompatibilityProfile
        // also maps to ENDLESS_OR_ENDGAME.
        boolean endgameActive = isEndgameQoLActive();
        if (!endgameActive) {
            // Endgame&QoL not present. If the saved craft contains the endgame bench requirement, revert to
            // the default craft. Otherwise leave mjolnircraft.json as-is.
            if (ConfigManager.hasEndgameBenchRequirement()) {
                // Marks the craft write as internal before the save and the reload that follow.
                markInternalCraftConfigWrite();
                // Writes a default craft snapshot through the UI save path, then
                // reloadCraftIfValid loads it back, so the in-memory craft matches the file before
                // the recipe is applied.
                ConfigManager.saveCraftFromUi(ConfigManager.createDefaultCraftConfigSnapshot());
                ConfigManager.reloadCraftIfValid();
                System.out.println("[Mjolnir] Endgame&QoL is not active. Restoring default Mjolnir crafting recipe from " + source + ".");
            } else {
                System.out.println("[Mjolnir] Endgame&QoL is not active. Keeping current mjolnircraft.json from " + source + ".");
            }
            // The block state is re-read after a possible craft rewrite, so the cached flag
            // reflects the config as it now stands.
            syncOriginalBlockedFromConfig();
            // Applied in both branches above, whether the file was rewritten or kept.
            MjolnirRecipeOverrideManager.applyConfiguredRecipe();
            return;
        }

        MjolnirCraftCompatibilityProfile profile = MjolnirCraftCompatibilityProfile.ENDGAME;
        // Returns whether applying the profile changed the stored craft config; the value is used
        // to decide the re-apply below.
        boolean configChanged = ConfigManager.applyCraftCompatibilityProfile(profile);
        syncOriginalBlockedFromConfig();
        // Compared after the profile write, so a recipe that already matches a changed config is
        // still re-applied because configChanged alone forces it.
        boolean recipeMatches = MjolnirRecipeOverrideManager.currentRecipeMatchesConfiguredRecipe();
        System.out.println("[Mjolnir] Applying craft overrides from " + source + " using profile " + profile + ".");
        // Example: config unchanged and recipe matching means nothing is re-applied on this start;
        // a profile write or a mismatched live recipe triggers applyConfiguredRecipe.
        if (configChanged || !recipeMatches) {
            // Reapply when the config changed or the current recipe differs from the configured one.
            MjolnirRecipeOverrideManager.applyConfiguredRecipe();
        }
    }

    /**
     * Checks installed plugins in fixed priority order and returns the first match, so with
     * several present the earlier check wins. The plugin tested first maps to WANS_WONDER_WEAPON,
     * then ENDLESS_OR_ENDGAME, then MAJOR_DUNGEONS, and anything else falls back to DEFAULT.
     */
    private MjolnirDamageCompatibilityProfile resolveDamageCompatibilityProfile() {
        PluginManager pluginManager = PluginManager.get();
        // Without a PluginManager no other plugin can be detected, so DEFAULT is used.
        if (pluginManager == null) {
            return MjolnirDamageCompatibilityProfile.DEFAULT;
        }

        if (pluginManager.getPlugin(new PluginIdentifier("examplemodder", "WansWonderWeapon")) != null) {
            return MjolnirDamageCompatibilityProfile.WANS_WONDER_WEAPON;
        }

        // Either of two plugins selects the same shared profile, and both lookups run before the
        // result is checked.
        boolean endlessLevelingPresent = pluginManager.getPlugin(new PluginIdentifier("ExampleAuthor", "EndlessLevelingCore")) != null;
        boolean endgameQoLPresent = pluginManager.getPlugin(new PluginIdentifier("Config", "Endgame&QoL")) != null;
        // Example: with the MAJOR_DUNGEONS plugin and one of these two installed, this branch
        // returns first, so MAJOR_DUNGEONS is not chosen.
        if (endlessLevelingPresent || endgameQoLPresent) {
            return MjolnirDamageCompatibilityProfile.ENDLESS_OR_ENDGAME;
        }

        if (pluginManager.getPlugin(new PluginIdentifier("SampleDev", "MajorDungeons")) != null) {
            return MjolnirDamageCompatibilityProfile.MAJOR_DUNGEONS;
        }

        return MjolnirDamageCompatibilityProfile.DEFAULT;
    }

    /**
     * Maps presence of the endgame plugin to ENDGAME and returns DEFAULT otherwise, including when
     * there is no PluginManager.
     */
    private MjolnirCraftCompatibilityProfile resolveCraftCompatibilityProfile() {
        PluginManager pluginManager = PluginManager.get();
        if (pluginManager == null) {
            return MjolnirCraftCompatibilityProfile.DEFAULT;
        }

        boolean endgameQoLPresent = pluginManager.getPlugin(new PluginIdentifier("Config", "Endgame&QoL")) != null;

        if (endgameQoLPresent) {
            return MjolnirCraftCompatibilityProfile.ENDGAME;
        }

        return MjolnirCraftCompatibilityProfile.DEFAULT;
    }

    /**
     * False when PluginManager is unavailable, which sends applyMjolnirCraftOverrides down the
     * plugin-absent path.
     */
    private boolean isEndgameQoLActive() {
        PluginManager pluginManager = PluginManager.get();
        return pluginManager != null
                && pluginManager.getPlugin(new PluginIdentifier("Config", "Endgame&QoL")) != null;
    }

    /**
     * Short-circuits, so services after the first pending one are not asked; true if any of the
     * four reports a pending reload.
     */
    public boolean isAnyHotReloadPending() {
        return damageHotReloadService.isReloadPending()
                || craftHotReloadService.isReloadPending()
                || mainConfigHotReloadService.isReloadPending()
                || controlsHotReloadService.isReloadPending();
    }

    /**
     * The four poll methods hand a player and operator flag to the matching service's
     * pollAndApplyIfPending; each service decides for itself whether anything is pending.
     */
    public void pollDamageHotReload(PlayerRef player, boolean isOp) {
        damageHotReloadService.pollAndApplyIfPending(player, isOp);
    }

    public void pollCraftHotReload(PlayerRef player, boolean isOp) {
        craftHotReloadService.pollAndApplyIfPending(player, isOp);
    }

    public void pollMainConfigHotReload(PlayerRef player, boolean isOp) {
        mainConfigHotReloadService.pollAndApplyIfPending(player, isOp);
    }

    public void pollControlsHotReload(PlayerRef player, boolean isOp) {
        controlsHotReloadService.pollAndApplyIfPending(player, isOp);
    }

    /**
     * Public pass-throughs so code outside this class can mark its own config writes on the right
     * service, as this class does before writing damage, craft and block-state config.
     */
    public void markInternalMainConfigWrite() {
        mainConfigHotReloadService.markInternalMainConfigWrite();
    }

    public void markInternalCraftConfigWrite() {
        craftHotReloadService.markInternalCraftConfigWrite();
    }

    public void markInternalDamageConfigWrite() {
        damageHotReloadService.markInternalDamageConfigWrite();
    }

    public void markInternalControlsConfigWrite() {
        controlsHotReloadService.markInternalControlsConfigWrite();
    }

    /**
     * Replaces the cached flag from the saved block state. It is called in setup() and after every
     * craft override path that writes config.
     */
    public void syncOriginalBlockedFromConfig() {
        originalBlocked = ConfigManager.loadBlockState();
    }

    /**
     * Keeps the local flag and MjolnirWeatherRuntimeState in step; both are set from the same
     * config read.
     */
    public void syncWeatherBonusFromConfig() {
        weatherBonusActive = ConfigManager.isWeatherBonusForMjolnirEnabled();
        // Pushed every time, even if unchanged, so the runtime state always matches the latest
        // config read.
        MjolnirWeatherRuntimeState.setActive(weatherBonusActive);
    }

    /**
     * Resolves afresh from installed plugins on each call instead of returning
     * lastScheduledDamageProfile. It can therefore report a profile even when profiles were
     * skipped because the damage config is externally overridden.
     */
    public MjolnirDamageCompatibilityProfile getActiveDamageCompatibilityProfile() {
        return resolveDamageCompatibilityProfile();
    }

    public boolean isWeatherBonusActive() {
        return weatherBonusActive;
    }

    /**
     * Flips the cached flag, marks the write as internal, then persists it; the mark comes before
     * saveBlockState, in the same order used by the other internal writes.
     */
    public void toggleOriginalBlock() {
        originalBlocked = !originalBlocked;
        // Marked on the main config service, so the block state is saved through the main config
        // rather than the craft config.
        mainConfigHotReloadService.markInternalMainConfigWrite();
        ConfigManager.saveBlockState(originalBlocked);
    }

    public boolean isOriginalBlocked() {
        return originalBlocked;
    }

    /**
     * Reads only the cached flag, so it reflects the last sync or toggle, not a fresh config read.
     */
    public String getCraftToggleStatusMessage() {
        return originalBlocked ? "Mjolnir Craft Disabled" : "Mjolnir Craft Enabled";
    }

    /**
     * Lifecycle hook executed by Hytale during plugin shutdown.
     *
     * <p>The method stops asynchronous generator tasks and hot-reload services first,
     * then delegates to the parent lifecycle cleanup.</p>
     */
    @Override
    protected void shutdown() {
        // Stops accepting new generation tasks but lets a queued or running one finish first.
        damageGenExecutor.shutdown();
        try {
            // Waits at most five seconds, then interrupts whatever is still running.
            if (!damageGenExecutor.awaitTermination(5, TimeUnit.SECONDS)) {
                damageGenExecutor.shutdownNow();
            }
        } catch (InterruptedException e) {
            // On interruption, forces the executor down and restores the thread's interrupt
            // status, so code further up the shutdown path can still see it.
            damageGenExecutor.shutdownNow();
            Thread.currentThread().interrupt();
        }
        // Hot-reload services stop only after generation has ended or been cut off.
        damageHotReloadService.stop();
        craftHotReloadService.stop();
        mainConfigHotReloadService.stop();
        controlsHotReloadService.stop();
        // Parent cleanup runs last, after this plugin's own threads and services are stopped.
        super.shutdown();
    }
}
