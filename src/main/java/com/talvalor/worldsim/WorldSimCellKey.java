/*
 * Immutable key for a simulation cell: dimension id plus cell coordinates, with the dimension
 * required to be non-null.
 */
package com.talvalor.worldsim;

import java.util.Objects;

import net.minecraft.resources.ResourceLocation;

public record WorldSimCellKey(ResourceLocation dimension, int x, int z) {
    public WorldSimCellKey {
        Objects.requireNonNull(dimension, "dimension");
    }
}
