// Stand-in for Minecraft 1.21.1's Registry: a map of ids to values; not the real class.
package net.minecraft.core;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

/**
 * Registering an id again silently replaces its holder here, while the game's MappedRegistry
 * throws on a duplicate key.
 */
public final class Registry<T> {
    private final ResourceKey<Registry<T>> key;
    private final Map<ResourceLocation, Holder<T>> byId = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> idByValue = new LinkedHashMap<>();

    public Registry(ResourceKey<Registry<T>> key) {
        this.key = key;
    }

    /** Registers a value with the given tag ids and returns its holder. */
    public Holder<T> register(ResourceLocation id, T value, String... tags) {
        Set<TagKey<T>> tagKeys = new java.util.LinkedHashSet<>();
        for (String tag : tags) {
            tagKeys.add(new TagKey<>(key, ResourceLocation.parse(tag)));
        }
        Holder<T> holder = new Holder<>(ResourceKey.create(key, id), value, Set.copyOf(tagKeys));
        byId.put(id, holder);
        idByValue.put(value, id);
        return holder;
    }

    public boolean containsKey(ResourceLocation id) {
        return byId.containsKey(id);
    }

    public ResourceLocation getKey(T value) {
        return idByValue.get(value);
    }

    public Optional<T> getOptional(ResourceLocation id) {
        return Optional.ofNullable(byId.get(id)).map(Holder::value);
    }

    public Optional<Holder<T>> getHolder(ResourceLocation id) {
        return Optional.ofNullable(byId.get(id));
    }
}
