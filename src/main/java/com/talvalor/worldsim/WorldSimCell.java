/*
 * One simulation grid cell: its key, the step it was created at, the last step it was processed
 * at, and a separate NBT compound for each module id. Mutators are package-private, so only code
 * in this package changes the processed step or reaches module data.
 */
package com.talvalor.worldsim;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

public final class WorldSimCell {
    private final WorldSimCellKey key;
    private final long createdStep;

    private long lastProcessedStep;
    private final Map<ResourceLocation, CompoundTag> moduleData;

    public WorldSimCell(WorldSimCellKey key, long createdStep) {
        this.key = key;
        this.createdStep = createdStep;
        // Starts equal to createdStep, so a new cell counts as processed up to its creation step.
        this.lastProcessedStep = createdStep;
        this.moduleData = new HashMap<>();
    }

    public WorldSimCellKey key() {
        return this.key;
    }

    public long createdStep() {
        return this.createdStep;
    }

    public long lastProcessedStep() {
        return this.lastProcessedStep;
    }

    void setLastProcessedStep(long step) {
        this.lastProcessedStep = step;
    }

    /**
     * Returns null if the module never stored anything for this cell.
     */
    CompoundTag getModuleData(ResourceLocation moduleId) {
        return this.moduleData.get(moduleId);
    }

    CompoundTag getOrCreateModuleData(ResourceLocation moduleId) {
        // The new tag is kept in the map, so changes to the returned tag persist on the cell.
        return this.moduleData.computeIfAbsent(moduleId, ignored -> new CompoundTag());
    }

    Set<ResourceLocation> moduleIds() {
        // Snapshot copy; later additions to moduleData do not appear in it.
        return Set.copyOf(this.moduleData.keySet());
    }
}
