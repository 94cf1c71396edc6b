package co.fennoro.starkymods.interactions;

import co.fennoro.starkymods.util.MjolnirInventoryCompat;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

/**
 * StarkyItemCondition for the left hand: fails the interaction unless the player's utility slot
 * holds the item named by ItemId.
 */
public class StarkyItemConditionLeftHand extends StarkyItemCondition {

    @Nonnull
    public static final BuilderCodec<StarkyItemConditionLeftHand> CODEC = BuilderCodec.builder(
            StarkyItemConditionLeftHand.class,
            StarkyItemConditionLeftHand::new,
            StarkyItemCondition.CODEC
    )
            .documentation("Fails unless the player holds the item named by ItemId in the left hand.")
            .build();

    /**
     * The item this condition checks: the one in the utility slot (left hand).
     */
    @Override
    protected ItemStack resolveItem(@Nonnull CommandBuffer<EntityStore> commandBuffer, @Nonnull Ref<EntityStore> playerRef) {
        return MjolnirInventoryCompat.getUtilityItem(commandBuffer, playerRef);
    }
}
