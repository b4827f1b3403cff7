// Stand-in for Minecraft 1.21.1's Holder (a registered value with its key and tags); not the real class.
package net.minecraft.core;

import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

public record Holder<T>(ResourceKey<T> key, T value, Set<TagKey<T>> tagKeys) {
    public Optional<ResourceKey<T>> unwrapKey() {
        return Optional.ofNullable(key);
    }

    public Stream<TagKey<T>> tags() {
        return tagKeys.stream();
    }
}
