/*
 * Defines a simulation module: an id, an optional hook for new cells, and per-cell processing.
 */
package com.talvalor.worldsim;

import net.minecraft.resources.ResourceLocation;

public interface WorldSimModule {
    ResourceLocation id();

    default void onCellCreated(WorldSimContext context, WorldSimCell cell) {
    }

    void processCell(WorldSimContext context, WorldSimCell cell);
}
