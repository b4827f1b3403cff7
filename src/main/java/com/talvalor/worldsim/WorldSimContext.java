package com.talvalor.worldsim;

import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

/**
 * Access point given to world-simulation modules.
 *
 * <p>The context exposes cell state only through the module's own
 * ResourceLocation key, optionally together with a shared slice snapshot.</p>
 */
public final class WorldSimContext {
    private final ResourceLocation moduleId;
    private final long currentStep;
    private final Runnable dirtyMarker;
    private final Slicer.SliceSnapshot sliceSnapshot;

    /**
     * A context without a slice snapshot; requireSliceSnapshot throws on it.
     */
    WorldSimContext(ResourceLocation moduleId, long currentStep, Runnable dirtyMarker) {
        this(moduleId, currentStep, dirtyMarker, null);
    }

    WorldSimContext(
            ResourceLocation moduleId,
            long currentStep,
            Runnable dirtyMarker,
            Slicer.SliceSnapshot sliceSnapshot) {
        // Every state access is keyed by this id, so a module sees only its own cell data.
        this.moduleId = Objects.requireNonNull(moduleId, "moduleId");
        this.currentStep = currentStep;
        this.dirtyMarker = Objects.requireNonNull(dirtyMarker, "dirtyMarker");
        this.sliceSnapshot = sliceSnapshot;
    }

    public ResourceLocation moduleId() {
        return moduleId;
    }

    public long currentStep() {
        return currentStep;
    }

    /**
     * Returns the shared slice snapshot, if this context was given one.
     */
    public Optional<Slicer.SliceSnapshot> sliceSnapshot() {
        return Optional.ofNullable(sliceSnapshot);
    }

    public boolean hasSliceSnapshot() {
        return sliceSnapshot != null;
    }

    public Slicer.SliceSnapshot requireSliceSnapshot() {
        if (sliceSnapshot == null) {
            throw new IllegalStateException("This WorldSimContext has no shared Slicer snapshot.");
        }
        return sliceSnapshot;
    }

    /**
     * Convenience accessor that looks the cell up in the required slice
     * snapshot.
     */
    public Slicer.CellSnapshot requireSliceCell(WorldSimCell cell) {
        Objects.requireNonNull(cell, "cell");
        return requireSliceSnapshot().requireCell(cell.key());
    }

    public CompoundTag readState(WorldSimCell cell) {
        Objects.requireNonNull(cell, "cell");
        CompoundTag existing = cell.getModuleData(moduleId);
        // Returns a copy, or a fresh empty tag when the module has no data. Changing the result
        // never changes the cell; use editState to write.
        return existing == null ? new CompoundTag() : existing.copy();
    }

    /**
     * Internal access to the live module state, or null if there is none. It
     * must not be mutated; public callers use {@link #readState(WorldSimCell)}
     * instead.
     */
    CompoundTag readStateView(WorldSimCell cell) {
        Objects.requireNonNull(cell, "cell");
        return cell.getModuleData(moduleId);
    }

    public void editState(WorldSimCell cell, Consumer<CompoundTag> editor) {
        Objects.requireNonNull(cell, "cell");
        Objects.requireNonNull(editor, "editor");
        // The editor mutates the live tag, creating it if absent. The dirty marker runs only after
        // the editor returns. If the editor throws, its partial edits stay in the cell without
        // being marked dirty.
        editor.accept(cell.getOrCreateModuleData(moduleId));
        dirtyMarker.run();
    }
}
