/*
 * Pairs an item id with a quantity, and the codec maps them to the keys "ItemId" and "Quantity".
 */
package co.fennoro.starkymods.config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

public class IngredientConfig {
    /**
     * Each append pairs a setter lambda, used when decoding, with a getter lambda, used when
     * encoding. The codec builds instances through the no-arg constructor.
     */
    public static final BuilderCodec<IngredientConfig> CODEC = BuilderCodec.builder(IngredientConfig.class, IngredientConfig::new)
            .append(new KeyedCodec<>("ItemId", Codec.STRING), (ingredient, value) -> ingredient.itemId = value, ingredient -> ingredient.itemId)
            .add()
            .append(new KeyedCodec<>("Quantity", Codec.INTEGER), (ingredient, value) -> ingredient.quantity = value, ingredient -> ingredient.quantity)
            .add()
            .build();

    /**
     * Field initializers give every new instance an empty id and a quantity of 1.
     */
    String itemId = "";

    int quantity = 1;

    public String getItemId() {
        return this.itemId;
    }

    public int getQuantity() {
        return this.quantity;
    }

}
