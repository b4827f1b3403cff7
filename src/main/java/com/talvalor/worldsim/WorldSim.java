/*
 * Drives the world simulation. It owns a set of modules and a persistent store of grid cells keyed
 * by dimension and cell coordinates. Block positions map to cells through the configured cell size
 * and bounds. Cells are created on demand, and every registered module is told about each new
 * cell. advanceStep raises the stored step counter, then has each module process each existing
 * cell.
 */
package com.talvalor.worldsim;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;

public final class WorldSim {
    private final WorldSimConfig config;
    private final WorldSimSavedData savedData;
    /**
     * Insertion-ordered, so modules are notified and run in the order they were registered.
     */
    private final Map<ResourceLocation, WorldSimModule> modules = new LinkedHashMap<>();

    public WorldSim(MinecraftServer server, WorldSimConfig config) {
        Objects.requireNonNull(server, "server");

        this.config = Objects.requireNonNull(config, "config");
        this.savedData = WorldSimSavedData.get(server);
    }

    public WorldSimConfig config() {
        return this.config;
    }

    public long currentStep() {
        return this.savedData.currentStep();
    }

    /**
     * Rejects a null id and duplicate ids; there is no way to unregister a module.
     */
    public void registerModule(WorldSimModule module) {
        Objects.requireNonNull(module, "module");

        ResourceLocation moduleId = Objects.requireNonNull(module.id(), "module.id()");

        if (this.modules.containsKey(moduleId)) {
            throw new IllegalArgumentException("WorldSim module already registered: " + moduleId);
        }

        this.modules.put(moduleId, module);
    }

    /**
     * Returns null for an unknown id.
     */
    public WorldSimModule getModule(ResourceLocation moduleId) {
        return this.modules.get(moduleId);
    }

    public Set<ResourceLocation> registeredModuleIds() {
        return Set.copyOf(this.modules.keySet());
    }

    /**
     * floorDiv rounds toward negative infinity: with 16-block cells, blockX -1 maps to cell -1,
     * whereas plain division would give 0 and merge two cells.
     */
    public WorldSimCellKey cellKeyForBlock(ResourceLocation dimension, int blockX, int blockZ) {
        Objects.requireNonNull(dimension, "dimension");

        int cellSize = this.config.cellSizeBlocks();
        int cellX = Math.floorDiv(blockX, cellSize);
        int cellZ = Math.floorDiv(blockZ, cellSize);

        if (!this.config.containsCell(cellX, cellZ)) {
            throw new IllegalArgumentException(
                    "Block position lies outside WorldSim bounds: "
                            + dimension
                            + " block=("
                            + blockX
                            + ", "
                            + blockZ
                            + ") cell=("
                            + cellX
                            + ", "
                            + cellZ
                            + ")"
            );
        }

        return new WorldSimCellKey(dimension, cellX, cellZ);
    }

    public WorldSimCell findCell(ResourceLocation dimension, int blockX, int blockZ) {
        return this.savedData.getCell(cellKeyForBlock(dimension, blockX, blockZ));
    }

    public WorldSimCell findCell(WorldSimCellKey key) {
        Objects.requireNonNull(key, "key");
        return this.savedData.getCell(key);
    }

    public WorldSimCell getOrCreateCell(ResourceLocation dimension, int blockX, int blockZ) {
        return getOrCreateCell(cellKeyForBlock(dimension, blockX, blockZ));
    }

    public WorldSimCell getOrCreateCell(WorldSimCellKey key) {
        Objects.requireNonNull(key, "key");

        // Re-checked here because a key can be built directly without going through
        // cellKeyForBlock.
        if (!this.config.containsCell(key.x(), key.z())) {
            throw new IllegalArgumentException("Cell lies outside WorldSim bounds: " + key);
        }

        WorldSimCell existing = this.savedData.getCell(key);

        if (existing != null) {
            return existing;
        }

        // A new cell starts with both its created and last-processed step set to the current step.
        WorldSimCell cell = new WorldSimCell(key, this.savedData.currentStep());
        this.savedData.putCell(cell);

        // The cell is stored before modules see it, so a module that looks it up during
        // onCellCreated finds it.
        for (WorldSimModule module : this.modules.values()) {
            WorldSimContext context = createContext(module, this.savedData.currentStep());
            module.onCellCreated(context, cell);
        }

        return cell;
    }

    public long advanceStep() {
        // Throws ArithmeticException instead of wrapping once the step reaches the long maximum.
        long nextStep = Math.addExact(this.savedData.currentStep(), 1L);
        this.savedData.setCurrentStep(nextStep);

        // The new step is stored before any module runs, so currentStep() already reports it
        // during processing.
        for (WorldSimCell cell : this.savedData.cells()) {
            for (WorldSimModule module : this.modules.values()) {
                WorldSimContext context = createContext(module, nextStep);
                module.processCell(context, cell);
            }

            cell.setLastProcessedStep(nextStep);
            this.savedData.setDirty();
        }

        return nextStep;
    }

    /**
     * Each module gets a context tagged with its own id and a callback that marks the saved data
     * dirty.
     */
    private WorldSimContext createContext(WorldSimModule module, long step) {
        return new WorldSimContext(
                module.id(),
                step,
                this.savedData::setDirty
        );
    }
}
