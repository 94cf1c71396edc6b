package co.fennoro.starkymods.config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

/**
 * One recipe ingredient, read through the "ItemId" and "Quantity" codec keys. The field defaults
 * are an empty item id and a quantity of 1.
 */
public class IngredientConfig {
    public static final BuilderCodec<IngredientConfig> CODEC = BuilderCodec.builder(IngredientConfig.class, IngredientConfig::new)
            .append(new KeyedCodec<>("ItemId", Codec.STRING), (i, v) -> i.itemId = v, i -> i.itemId)
            .add()
            .append(new KeyedCodec<>("Quantity", Codec.INTEGER), (i, v) -> i.quantity = v, i -> i.quantity)
            .add()
            .build();

    String itemId = "";

    int quantity = 1;

    public String getItemId() {
        return this.itemId;
    }

    public int getQuantity() {
        return this.quantity;
    }

}
