// Stand-in for Minecraft 1.21.1's BuiltInRegistries, holding a few vanilla entity types and items;
// not the real class. More can be registered with Registry.register.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;

public final class BuiltInRegistries {
    public static final Registry<EntityType<?>> ENTITY_TYPE =
            new Registry<>(ResourceKey.createRegistryKey(ResourceLocation.parse("entity_type")));
    public static final Registry<Item> ITEM = new Registry<>(ResourceKey.createRegistryKey(ResourceLocation.parse("item")));

    static {
        entity("player", 0.6F, 1.8F);
        entity("cow", 0.9F, 1.4F);
        entity("pig", 0.9F, 0.9F);
        entity("sheep", 0.9F, 1.3F);
        entity("chicken", 0.4F, 0.7F);
        entity("rabbit", 0.4F, 0.5F);
        entity("wolf", 0.6F, 0.85F);
        entity("fox", 0.6F, 0.7F);
        // The game's horse is 1.3964844 blocks wide; this stub rounds it to 1.4.
        entity("horse", 1.4F, 1.6F);
        for (String item : new String[] {"beef", "cooked_beef", "porkchop", "mutton", "chicken", "rabbit", "wheat", "bread",
                "carrot", "potato", "apple", "cod"}) {
            ITEM.register(ResourceLocation.parse(item), new Item());
        }
    }

    private BuiltInRegistries() {
    }

    private static void entity(String id, float width, float height) {
        ENTITY_TYPE.register(ResourceLocation.parse(id), new EntityType<>(width, height));
    }
}
