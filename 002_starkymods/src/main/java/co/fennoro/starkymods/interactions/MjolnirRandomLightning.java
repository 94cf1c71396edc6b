package co.fennoro.starkymods.interactions;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.math.vector.Vector3fUtil;
import com.hypixel.hytale.protocol.Direction;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.protocol.WaitForDataFrom;
import com.hypixel.hytale.server.core.codec.ProtocolCodecs;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;
import com.hypixel.hytale.server.core.modules.interaction.interaction.util.InteractionTarget;
import com.hypixel.hytale.server.core.universe.world.ParticleUtil;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.concurrent.ThreadLocalRandom;

import javax.annotation.Nonnull;

import org.joml.Vector3d;
import org.joml.Vector3f;

/**
 * Mjolnir Random Lightning - Spawns a particle system server-side with a
 * fully-random yaw. This lets every call produce a differently-oriented bolt
 * whilst preserving the original vertical orientation of the particle.
 *
 * The whole system is anchored to one entity (the user or the target)
 * and offset by a configurable position (in the entity's local frame) plus a
 * base rotation (e.g. the Groundslam Pitch tilt).
 */
public final class MjolnirRandomLightning extends SimpleInstantInteraction {

  private String systemId = "Mjolnir_Lightning_Strike";
  @Nonnull
  private InteractionTarget entityTarget = InteractionTarget.USER;
  private Vector3f positionOffset;      // offset from the anchor entity, local frame
  private Direction rotationOffset;     // base rotation in degrees (pitch/yaw/roll)
  private float scale = 1f;             // uniform scale of the whole system

  /**
   * Each entry's fourth lambda copies the parent's value, so an inherited asset keeps fields it
   * does not set itself.
   */
  @Nonnull
  public static final BuilderCodec<MjolnirRandomLightning> CODEC = BuilderCodec.builder(
      MjolnirRandomLightning.class, MjolnirRandomLightning::new, SimpleInstantInteraction.CODEC)
      .appendInherited(new KeyedCodec<>("SystemId", Codec.STRING),
          (interaction, value) -> interaction.systemId = value, interaction -> interaction.systemId, (interaction, parent) -> interaction.systemId = parent.systemId)
      .documentation("The particle system to spawn with a random yaw.").add()
      .appendInherited(new KeyedCodec<>("Entity", InteractionTarget.CODEC),
          (interaction, value) -> interaction.entityTarget = value, interaction -> interaction.entityTarget, (interaction, parent) -> interaction.entityTarget = parent.entityTarget)
      .documentation("The entity the spawn is anchored to (User or Target).").add()
      .appendInherited(new KeyedCodec<>("PositionOffset", Vector3fUtil.CODEC),
          (interaction, value) -> interaction.positionOffset = value, interaction -> interaction.positionOffset, (interaction, parent) -> interaction.positionOffset = parent.positionOffset)
      .documentation("Offset from the anchor entity, in its local frame (rotated by its yaw).").add()
      .appendInherited(new KeyedCodec<>("RotationOffset", ProtocolCodecs.DIRECTION),
          (interaction, value) -> interaction.rotationOffset = value, interaction -> interaction.rotationOffset, (interaction, parent) -> interaction.rotationOffset = parent.rotationOffset)
      .documentation("Base rotation in degrees, applied ON TOP of the random yaw (e.g. the Groundslam Pitch tilts).").add()
      .appendInherited(new KeyedCodec<>("Scale", Codec.FLOAT),
          (interaction, value) -> interaction.scale = value, interaction -> interaction.scale, (interaction, parent) -> interaction.scale = parent.scale)
      .documentation("Uniform scale of the whole system (same semantics as ModelParticle.Scale).").add()
      .documentation("Spawns a particle system server-side with a random yaw (vertical orientation preserved).")
      .build();

  public MjolnirRandomLightning() {
  }

  @Override
  public WaitForDataFrom getWaitForDataFrom() {
    // The spawn happens only on the server. The client simulation hook below does nothing.
    return WaitForDataFrom.Server;
  }

  @Override
  protected void firstRun(@Nonnull InteractionType type, @Nonnull InteractionContext context, @Nonnull CooldownHandler cooldownHandler) {
    // Any failure is printed and swallowed, so firstRun never throws and a failed spawn only drops
    // this bolt.
    try {
      if (systemId == null || systemId.isBlank()) {
        return;
      }
      CommandBuffer<EntityStore> buffer = context.getCommandBuffer();
      if (buffer == null) {
        return;
      }

      Ref<EntityStore> selfRef = context.getEntity();
      // If the interaction's own entity is missing or invalid, the owning entity is used as the
      // source instead.
      if (selfRef == null || !selfRef.isValid()) {
        selfRef = context.getOwningEntity();
      }
      if (selfRef == null || !selfRef.isValid()) {
        return;
      }

      // anchor entity the whole system is spawned at (+ offset)
      Ref<EntityStore> anchorRef = entityTarget.getEntity(context, selfRef);
      if (anchorRef == null || !anchorRef.isValid()) {
        return; // anchor no longer exists - drop this bolt
      }

      // The component is read through the command buffer. An anchor without a transform or
      // position spawns nothing.
      TransformComponent transform = buffer.getComponent(anchorRef, TransformComponent.getComponentType());
      if (transform == null || transform.getPosition() == null) {
        return;
      }

      Vector3d basePos = transform.getPosition();
      // This is a copy, so adding the offset below leaves the anchor's own position untouched.
      Vector3d spawnPos = new Vector3d(basePos);

      // Offset the spawn from the anchor entity in its own local frame
      // (local X/Z plane, rotated by yaw).
      if (positionOffset != null) {
        Vector3d local = new Vector3d(positionOffset.x, positionOffset.y, positionOffset.z);
        // The offset is turned by the anchor's yaw plus half a turn. A missing rotation counts as
        // yaw 0 but still gets the half turn. For example, offset (0, 0, 2) at yaw 0 lands at (0,
        // 0, -2) from the anchor. Without the PI term it would land on the opposite side.
        local.rotateY((transform.getRotation() != null ? transform.getRotation().yaw() : 0f) + (float) Math.PI);
        spawnPos.add(local);
      }

      // Random yaw (full 360 degrees) - the only thing that changes per spawn
      float randomYawRad = (float) (ThreadLocalRandom.current().nextDouble() * Math.PI * 2.0);
      // Pitch and roll stay at zero unless configured, which keeps the system upright.
      float pitchRad = 0f;
      float rollRad = 0f;

      // Apply the configured base rotation (e.g. the Groundslam Pitch tilt) on top
      if (rotationOffset != null) {
        // The configured yaw adds to the random yaw, so the sum can pass 2π. For example, 90° adds
        // π/2. Pitch and roll are set outright.
        randomYawRad += (float) Math.toRadians(rotationOffset.yaw);
        pitchRad = (float) Math.toRadians(rotationOffset.pitch);
        rollRad = (float) Math.toRadians(rotationOffset.roll);
      }

      ParticleUtil.spawnParticleEffect(
          systemId,
          spawnPos,
          randomYawRad,
          pitchRad,
          rollRad,
          scale,
          0f,
          buffer);
    } catch (Throwable t) {
      System.out.println("[Mjolnir] Random lightning spawn failed: " + t.getMessage());
    }
  }

  @Override
  protected void simulateFirstRun(@Nonnull InteractionType type, @Nonnull InteractionContext context, @Nonnull CooldownHandler cooldownHandler) {
    // No client-side behavior.
  }
}
