/*
 * Tracks which (cell, aspect) pairs are active as bits in a BitSet, one bit at cellIndex ×
 * aspectCount + ordinal, and runs rule passes over a frozen copy of that set. activate and
 * deactivate change the live set at once, while activateNext and deactivateNext only queue changes
 * for finishStep. beginStep copies the live set into stepQueue, fillStepBatch hands it out through
 * a cursor, and finishStep or abandonStep reset the step state. Non-canonical cells and aspects
 * not given to the constructor are ignored by every mutator.
 */
package com.talvalor.worldsim;

import java.util.BitSet;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.resources.ResourceLocation;

/**
 * Lightweight active-aspect set for the planetary grid, packed as one bit per
 * (cell, aspect) pair.
 *
 * <p>A rule tick uses the step API in stages:
 *
 * <ol>
 *   <li>Call {@link #beginStep()} to freeze the active work list.</li>
 *   <li>Drain it in small batches with {@link #fillStepBatch(List, int)}.</li>
 *   <li>Optionally mark other aspects with
 *       {@link #activateNext(SeederManager.DirtyAspectRef)}.</li>
 *   <li>Call {@link #finishStep()} to apply those signals.</li>
 * </ol>
 *
 * <p>The set contains no locks; callers must not use it from several threads
 * at once.</p>
 */
public final class Indexer implements SeederManager.DirtySink {
    private final List<ResourceLocation> aspectIds;
    /**
     * Aspect ordinals follow first appearance in the constructor collection and select the low
     * part of each packed index.
     */
    private final Map<ResourceLocation, Integer> aspectOrdinals;
    private final int aspectCount;

    private final BitSet active;
    /**
     * Snapshot of the live set taken by beginStep; the only set fillStepBatch reads.
     */
    private BitSet stepQueue;
    private final BitSet activateNext;
    private final BitSet deactivateNext;

    /**
     * Kept equal to the number of set bits in active by every mutator, so no cardinality scan is
     * needed.
     */
    private int activeCount = 0;
    private int stepCount = 0;
    private int stepProcessed = 0;
    /**
     * Next packed index to scan in stepQueue; it only moves forward within a step.
     */
    private int stepCursor = 0;
    private boolean stepOpen = false;

    public Indexer(Collection<ResourceLocation> indexedAspectIds) {
        Objects.requireNonNull(indexedAspectIds, "indexedAspectIds");
        LinkedHashMap<ResourceLocation, Integer> ordinals = new LinkedHashMap<>();
        for (ResourceLocation aspectId : indexedAspectIds) {
            Objects.requireNonNull(aspectId, "indexed aspect ID");
            // Duplicates keep their first ordinal: [a, b, a] gives a = 0, b = 1.
            ordinals.computeIfAbsent(aspectId, ignored -> ordinals.size());
        }
        if (ordinals.isEmpty()) {
            throw new IllegalArgumentException("Indexer requires at least one ruled aspect.");
        }

        aspectIds = List.copyOf(ordinals.keySet());
        aspectOrdinals = Map.copyOf(ordinals);
        aspectCount = aspectIds.size();

        // Each canonical cell gets aspectCount consecutive bits; multiplyExact throws if the total
        // would overflow an int. The BitSet size is an initial capacity only.
        int packedCapacity = Math.multiplyExact(Grid.EXPECTED_CELL_COUNT, aspectCount);
        active = new BitSet(packedCapacity);
        stepQueue = new BitSet(packedCapacity);
        activateNext = new BitSet(packedCapacity);
        deactivateNext = new BitSet(packedCapacity);
    }

    public List<ResourceLocation> aspectIds() {
        return aspectIds;
    }

    public int aspectCount() {
        return aspectCount;
    }

    public boolean supports(ResourceLocation aspectId) {
        return aspectOrdinals.containsKey(aspectId);
    }

    public int activeCount() {
        return activeCount;
    }

    public boolean stepOpen() {
        return stepOpen;
    }

    public int stepCount() {
        return stepCount;
    }

    public int stepProcessedCount() {
        return stepProcessed;
    }

    public void clear() {
        active.clear();
        stepQueue.clear();
        activateNext.clear();
        deactivateNext.clear();
        activeCount = 0;
        stepCount = 0;
        stepProcessed = 0;
        stepCursor = 0;
        stepOpen = false;
    }

    @Override
    public void activate(SeederManager.DirtyAspectRef ref) {
        Objects.requireNonNull(ref, "ref");
        activate(ref.cellKey(), ref.aspectId());
    }

    /**
     * Returns true only when the bit actually flips; a repeat call, an unknown aspect or a
     * non-canonical cell returns false. A change made during an open step does not reach that
     * step's snapshot.
     */
    public boolean activate(WorldSimCellKey cellKey, ResourceLocation aspectId) {
        int packed = packedIndexOrNegative(cellKey, aspectId);
        if (packed < 0) {
            return false;
        }
        if (!active.get(packed)) {
            active.set(packed);
            activeCount++;
            return true;
        }
        return false;
    }

    @Override
    public void deactivate(SeederManager.DirtyAspectRef ref) {
        Objects.requireNonNull(ref, "ref");
        deactivate(ref.cellKey(), ref.aspectId());
    }

    public boolean deactivate(WorldSimCellKey cellKey, ResourceLocation aspectId) {
        int packed = packedIndexOrNegative(cellKey, aspectId);
        if (packed < 0) {
            return false;
        }
        if (active.get(packed)) {
            active.clear(packed);
            activeCount--;
            return true;
        }
        return false;
    }

    /** Records a signal that must be applied after the current rule step. */
    public void activateNext(SeederManager.DirtyAspectRef ref) {
        Objects.requireNonNull(ref, "ref");
        int packed = packedIndexOrNegative(ref.cellKey(), ref.aspectId());
        if (packed >= 0) {
            // Only queued here; the live set stays unchanged until finishStep.
            activateNext.set(packed);
        }
    }

    /** Records a deactivation only if no signal reactivates the aspect this step. */
    public void deactivateNext(SeederManager.DirtyAspectRef ref) {
        Objects.requireNonNull(ref, "ref");
        int packed = packedIndexOrNegative(ref.cellKey(), ref.aspectId());
        if (packed >= 0) {
            deactivateNext.set(packed);
        }
    }

    /** Freeze the current active set for a bounded, resumable rule pass. */
    public void beginStep() {
        if (stepOpen) {
            throw new IllegalStateException("Indexer already has an open rule step.");
        }
        // Clearing and then OR-ing copies active into the snapshot while keeping the same BitSet
        // instance.
        stepQueue.clear();
        stepQueue.or(active);
        // Signals queued before the step began are dropped, so only signals raised during this
        // step are applied.
        activateNext.clear();
        deactivateNext.clear();
        stepCount = activeCount;
        stepProcessed = 0;
        stepCursor = 0;
        stepOpen = true;
    }

    /** Replaces the contents of {@code output} with up to {@code max} refs consumed from the current step snapshot. */
    public int fillStepBatch(List<SeederManager.DirtyAspectRef> output, int max) {
        Objects.requireNonNull(output, "output");
        if (!stepOpen) {
            throw new IllegalStateException("Indexer has no open rule step.");
        }
        if (max < 1) {
            throw new IllegalArgumentException("max must be >= 1");
        }
        output.clear();
        // The cursor starts each scan where the previous batch stopped, so repeated calls resume
        // the pass without returning any bit twice.
        for (int packed = stepQueue.nextSetBit(stepCursor); packed >= 0 && output.size() < max; packed = stepQueue.nextSetBit(stepCursor)) {
            output.add(refForPacked(packed));
            stepProcessed++;
            stepCursor = packed + 1;
        }
        return output.size();
    }

    public boolean stepExhausted() {
        if (!stepOpen) {
            return true;
        }
        // Also true before any step is open, so callers can loop on it without checking stepOpen.
        return stepQueue.nextSetBit(stepCursor) < 0;
    }

    /** Applies pending deactivations, then {@link #activateNext} signals, and closes the step. */
    public void finishStep() {
        if (!stepOpen) {
            throw new IllegalStateException("Indexer has no open rule step.");
        }

        // Deactivations run first and activations second, so a bit marked in both ends up active;
        // if it was already active, the clear and set cancel and activeCount stays the same.
        for (int packed = deactivateNext.nextSetBit(0); packed >= 0; packed = deactivateNext.nextSetBit(packed + 1)) {
            if (active.get(packed)) {
                active.clear(packed);
                activeCount--;
            }
        }
        for (int packed = activateNext.nextSetBit(0); packed >= 0; packed = activateNext.nextSetBit(packed + 1)) {
            if (!active.get(packed)) {
                active.set(packed);
                activeCount++;
            }
        }

        stepQueue.clear();
        activateNext.clear();
        deactivateNext.clear();
        stepCount = 0;
        stepProcessed = 0;
        stepCursor = 0;
        stepOpen = false;
    }

    /** Discards pending signals without changing the committed active set. */
    public void abandonStep() {
        // Unlike finishStep this does not require an open step, so calling it when no step is open
        // is harmless.
        stepQueue.clear();
        activateNext.clear();
        deactivateNext.clear();
        stepCount = 0;
        stepProcessed = 0;
        stepCursor = 0;
        stepOpen = false;
    }

    private int packedIndexOrNegative(WorldSimCellKey cellKey, ResourceLocation aspectId) {
        Objects.requireNonNull(cellKey, "cellKey");
        Objects.requireNonNull(aspectId, "aspectId");
        // Out-of-grid keys map to -1 instead of throwing, which makes the public mutators quietly
        // ignore them.
        if (!Grid.isCanonicalCell(cellKey)) {
            return -1;
        }
        Integer ordinal = aspectOrdinals.get(aspectId);
        if (ordinal == null) {
            return -1;
        }
        // Example: with 3 aspects, cell index 2 and ordinal 1 give packed index 2 × 3 + 1 = 7.
        return Math.addExact(Math.multiplyExact(cellArrayIndex(cellKey), aspectCount), ordinal);
    }

    private SeederManager.DirtyAspectRef refForPacked(int packed) {
        // Inverse of packedIndexOrNegative: packed 7 with 3 aspects gives cell index 2 and ordinal
        // 1.
        int cellIndex = packed / aspectCount;
        int aspectOrdinal = packed % aspectCount;
        // Cell indices are row-major by z, matching cellArrayIndex, so dividing by the row width
        // recovers the local z.
        int localZ = cellIndex / Grid.CELL_COUNT_X;
        int localX = cellIndex % Grid.CELL_COUNT_X;
        WorldSimCellKey key = new WorldSimCellKey(
                Grid.DIMENSION,
                Grid.MIN_CELL_X + localX,
                Grid.MIN_CELL_Z + localZ);
        return new SeederManager.DirtyAspectRef(key, aspectIds.get(aspectOrdinal));
    }

    private static int cellArrayIndex(WorldSimCellKey key) {
        // Offsets from the grid minimum keep every canonical cell at a non-negative index.
        int localX = key.x() - Grid.MIN_CELL_X;
        int localZ = key.z() - Grid.MIN_CELL_Z;
        return Math.addExact(Math.multiplyExact(localZ, Grid.CELL_COUNT_X), localX);
    }
}
