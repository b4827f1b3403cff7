/*
 * Captures immutable per-cell snapshots of the canonical WorldSim grid and keeps a per-cell biome
 * override plan. Profilers register a SnapshotRequest under an id in a lock-guarded registry, and
 * the seed-wave subset can be merged into one request. That request is passed to
 * captureCanonicalSlice or captureCells. Capture walks cells in z-major index order, samples
 * generator biomes on an evenly spaced grid, optionally reads climate, and resolves aspect values
 * from each module's stored aspects compound or from the request's defaults. Biome plans are
 * written to and read from this module's own state in each cell, with a revision counter bumped on
 * every real change.
 */
package com.talvalor.worldsim;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.biome.Biome;

/**
 * World-state snapshot slicer.
 *
 * <p>A profiler declares the biome samples, climate fields, and aspect defaults it
 * needs; the Slicer captures those canonical cells into one immutable snapshot.</p>
 */
public final class Slicer {
    /**
     * Module id under which each cell stores its biome transform plan; readBiomeTransform and
     * writeBiomePlan both key cell state by it.
     */
    public static final ResourceLocation MODULE_ID = ResourceLocation.parse(
            "talvalor_worldsim:slicer"
    );

    /**
     * Builder default and the floor for the merged axis count in SnapshotRequest.merge. A cell
     * gets axis*axis sample points, so the default of 3 yields 9.
     */
    public static final int DEFAULT_BIOME_SAMPLES_PER_AXIS = 3;
    public static final int DEFAULT_BIOME_SAMPLE_Y = 64;
    /**
     * Inclusive range enforced by validateSamplesPerAxis, so a sampled cell gets between 1 and 25
     * points.
     */
    public static final int MIN_BIOME_SAMPLES_PER_AXIS = 1;
    public static final int MAX_BIOME_SAMPLES_PER_AXIS = 5;

    /**
     * Name of the compound inside a module's cell state that holds numeric aspect values keyed by
     * aspect id strings.
     */
    private static final String ASPECTS_TAG = "aspects";
    /**
     * Keys written by writeBiomePlan and read back by readBiomeTransform; renaming any of them
     * makes already stored plans read as absent.
     */
    private static final String TAG_BIOME_PLAN_REVISION = "biome_plan_revision";
    private static final String TAG_BIOME_OVERRIDE_PRESENT = "biome_override_present";
    private static final String TAG_DESIRED_BIOME = "desired_biome";
    private static final String TAG_PLANNED_AT_STEP = "planned_at_step";
    private static final String TAG_PLANNED_FROM_GENERATOR_BIOME = "planned_from_generator_biome";

    /**
     * Fallback id for a biome holder with no registry key, for the dominant biome of an empty
     * signature, and as the starting dominant before counts are scanned.
     */
    private static final ResourceLocation UNKNOWN_BIOME = ResourceLocation.parse("talvalor_worldsim:unknown_biome");

    /**
     * Snapshot requests registered per profiler id.  Profilers registered with
     * {@code includeInSeedWave} are merged into the seed-wave request.
     */
    private static final Object PROFILER_REQUEST_LOCK = new Object();
    /**
     * Insertion-ordered map from profiler id to its latest request; only touched while holding
     * PROFILER_REQUEST_LOCK.
     */
    private static final LinkedHashMap<ResourceLocation, SnapshotRequest> PROFILER_REQUESTS = new LinkedHashMap<>();
    /**
     * Ids flagged for the seed wave. A flagged id with no entry in PROFILER_REQUESTS is skipped
     * when merging. It shares the lock with the map so the two change together.
     */
    private static final LinkedHashSet<ResourceLocation> SEED_WAVE_PROFILERS = new LinkedHashSet<>();

    private Slicer() {
    }

    /**
     * Registering an id again replaces its request and resets its seed-wave flag to the new value,
     * so passing false drops a previously flagged id from the wave.
     */
    public static void registerProfilerRequest(ResourceLocation profilerId, SnapshotRequest request, boolean includeInSeedWave) {
        Objects.requireNonNull(profilerId, "profilerId");
        Objects.requireNonNull(request, "request");
        synchronized (PROFILER_REQUEST_LOCK) {
            PROFILER_REQUESTS.put(profilerId, request);
            if (includeInSeedWave) {
                SEED_WAVE_PROFILERS.add(profilerId);
            } else {
                SEED_WAVE_PROFILERS.remove(profilerId);
            }
        }
    }

    /**
     * Empty for an id that was never registered.
     */
    public static Optional<SnapshotRequest> profilerRequest(ResourceLocation profilerId) {
        Objects.requireNonNull(profilerId, "profilerId");
        synchronized (PROFILER_REQUEST_LOCK) {
            return Optional.ofNullable(PROFILER_REQUESTS.get(profilerId));
        }
    }

    /**
     * Returns a copy taken under the lock, so later registrations do not show through; Set.copyOf
     * does not keep insertion order.
     */
    public static Set<ResourceLocation> registeredProfilerIds() {
        synchronized (PROFILER_REQUEST_LOCK) {
            return Set.copyOf(PROFILER_REQUESTS.keySet());
        }
    }

    public static Set<ResourceLocation> seedWaveProfilerIds() {
        synchronized (PROFILER_REQUEST_LOCK) {
            return Set.copyOf(SEED_WAVE_PROFILERS);
        }
    }

    /**
     * Requests are gathered under the lock and merged after releasing it, so merge's validation
     * never runs while holding the lock. Merge still throws when two seed profilers ask for
     * different biome sample Y values or for different defaults on the same aspect.
     */
    public static SnapshotRequest mergedSeedProfilerRequest() {
        ArrayList<SnapshotRequest> requests = new ArrayList<>();
        synchronized (PROFILER_REQUEST_LOCK) {
            for (ResourceLocation profilerId : SEED_WAVE_PROFILERS) {
                SnapshotRequest request = PROFILER_REQUESTS.get(profilerId);
                if (request != null) {
                    requests.add(request);
                }
            }
        }
        // With no seed profilers the fallback samples biomes and climate, unlike
        // SnapshotRequest.merge on an empty list, which returns an aspect-only request.
        if (requests.isEmpty()) {
            return SnapshotRequest.environmentOnly();
        }
        return SnapshotRequest.merge(requests);
    }

    /**
     * Defaults to fullDynamic, which samples biomes and climate and captures every stored numeric
     * aspect.
     */
    public static SliceSnapshot captureCanonicalSlice(MinecraftServer server, int startIndex, int count) {
        return captureCanonicalSlice(server, startIndex, count, SnapshotRequest.fullDynamic());
    }

    public static SliceSnapshot captureCanonicalSlice(MinecraftServer server, int startIndex, int count, SnapshotRequest request) {
        Objects.requireNonNull(server, "server");
        Objects.requireNonNull(request, "request");
        Grid.ensureInitialized(server);
        // A startIndex equal to EXPECTED_CELL_COUNT is accepted and yields an empty slice, so
        // callers can page up to the end without a special case.
        if (startIndex < 0 || startIndex > Grid.EXPECTED_CELL_COUNT) {
            throw new IndexOutOfBoundsException("Invalid WorldSim slice start index: " + startIndex);
        }
        if (count < 0) {
            throw new IllegalArgumentException("WorldSim slice count must be >= 0: " + count);
        }

        // Math.addExact throws on int overflow, and the min clamps a count that runs past the
        // grid's end. For example, start 10 with count 100 on a 50-cell grid ends at 50 and
        // captures 40 cells.
        int endExclusive = Math.min(Grid.EXPECTED_CELL_COUNT, Math.addExact(startIndex, count));
        WorldSimSavedData data = WorldSimSavedData.get(server);
        // A zero-length range returns before any cell lookup, carrying the current step, zero
        // elapsed time and no cells.
        if (endExclusive == startIndex) {
            return new SliceSnapshot(data.currentStep(), startIndex, endExclusive, 0L, request, List.of());
        }

        // Cells are fetched in index order, so the list is contiguous by construction and passes
        // the check in captureCells. A canonical cell missing from saved data is treated as a
        // state error.
        ArrayList<WorldSimCell> cells = new ArrayList<>(Math.max(0, endExclusive - startIndex));
        for (int index = startIndex; index < endExclusive; index++) {
            WorldSimCellKey key = canonicalCellKeyAt(index);
            WorldSimCell cell = data.getCell(key);
            if (cell == null) {
                throw new IllegalStateException("Canonical WorldSim cell missing while capturing slice: " + key);
            }
            cells.add(cell);
        }
        return captureCells(server, cells, request);
    }

    /**
     * Captures a pre-chosen but still contiguous z-major canonical slice.
     */
    public static SliceSnapshot captureCells(MinecraftServer server, List<WorldSimCell> cells, SnapshotRequest request) {
        Objects.requireNonNull(server, "server");
        Objects.requireNonNull(cells, "cells");
        Objects.requireNonNull(request, "request");
        Grid.ensureInitialized(server);
        // An empty list gives an empty snapshot whose start and end indices are both 0.
        if (cells.isEmpty()) {
            return new SliceSnapshot(WorldSimSavedData.get(server).currentStep(), 0, 0, 0L, request, List.of());
        }

        // Each cell i must sit at canonical index firstIndex + i, so order matters and any gap or
        // repeat throws. For example, keys at indices 7, 8, 10 fail at i=2, where index 9 is
        // expected. A key off the grid throws from canonicalIndexOf.
        int firstIndex = canonicalIndexOf(cells.getFirst().key());
        for (int i = 0; i < cells.size(); i++) {
            WorldSimCell cell = Objects.requireNonNull(cells.get(i), "cells[" + i + "]");
            int expectedIndex = Math.addExact(firstIndex, i);
            int actualIndex = canonicalIndexOf(cell.key());
            if (actualIndex != expectedIndex) {
                throw new IllegalArgumentException(
                        "Slicer requires one contiguous canonical z-major slice. Expected index="
                                + expectedIndex + " but got index=" + actualIndex + " for " + cell.key()
                );
            }
        }

        WorldSimSavedData data = WorldSimSavedData.get(server);
        ServerLevel overworld = server.overworld();
        long capturedStep = data.currentStep();
        // The elapsed time covers only the per-cell capture loop, not the validation above.
        long startedNanos = System.nanoTime();
        ArrayList<CellSnapshot> captured = new ArrayList<>(cells.size());
        // Shared across the whole slice, so each distinct biome's tag set is read from its holder
        // once and reused by later cells.
        LinkedHashMap<ResourceLocation, Set<ResourceLocation>> biomeTagCache = new LinkedHashMap<>();
        for (int i = 0; i < cells.size(); i++) {
            WorldSimCell cell = cells.get(i);
            // firstIndex + i cannot overflow here because the loop above already computed it with
            // addExact.
            captured.add(captureCell(server, overworld, cell, firstIndex + i, capturedStep, request, biomeTagCache));
        }
        long elapsedNanos = System.nanoTime() - startedNanos;
        return new SliceSnapshot(capturedStep, firstIndex, firstIndex + cells.size(), elapsedNanos, request, captured);
    }

    /**
     * Resolves the coordinates to a canonical key, then captures a one-cell slice so the cell
     * lookup and missing-cell check are shared with captureCanonicalSlice.
     */
    public static CellSnapshot captureCell(MinecraftServer server, int cellX, int cellZ, SnapshotRequest request) {
        Objects.requireNonNull(server, "server");
        Objects.requireNonNull(request, "request");
        WorldSimCellKey key = canonicalKey(cellX, cellZ);
        int index = canonicalIndexOf(key);
        return captureCanonicalSlice(server, index, 1, request).cells().getFirst();
    }

    /**
     * Builds one CellSnapshot. Biome sampling and climate run only when the request asks for them,
     * aspects follow the request's settings, and the biome plan is read live from the cell.
     */
    private static CellSnapshot captureCell(
            MinecraftServer server,
            ServerLevel overworld,
            WorldSimCell cell,
            int canonicalIndex,
            long capturedStep,
            SnapshotRequest request,
            Map<ResourceLocation, Set<ResourceLocation>> biomeTagCache
    ) {
        WorldSimCellKey key = cell.key();
        CellBounds bounds = boundsFor(key);
        BiomeSignature biomeSignature = request.includeBiomes()
                ? sampleGeneratorBiomes(overworld, bounds, request.biomeSamplesPerAxis(), request.biomeSampleY(), biomeTagCache)
                : BiomeSignature.empty(request.biomeSampleY());
        // Left null when climate is not requested; CellSnapshot.climate wraps it in an Optional.
        WorldSimTfcClimateBridge.ClimateSnapshot climate = request.includeClimate()
                ? WorldSimTfcClimateBridge.sampleClimate(server, key.x(), key.z())
                : null;
        AspectCapture aspects = captureAspects(cell, request);
        BiomeTransformSnapshot transform = readBiomeTransform(cell);
        // The effective biome is the plan's desired biome when an override is present, otherwise
        // the dominant generator biome; when biomes are not sampled, that dominant is
        // UNKNOWN_BIOME.
        ResourceLocation effectiveBiome = transform.effectiveBiome(biomeSignature.dominantBiomeId());
        return new CellSnapshot(
                canonicalIndex,
                key,
                cell.createdStep(),
                cell.lastProcessedStep(),
                capturedStep,
                bounds,
                biomeSignature,
                effectiveBiome,
                climate,
                aspects.values(),
                aspects.explicitKeys(),
                transform
        );
    }

    /**
     * Samples an axis by axis grid of points at a fixed Y, counts how many points fall in each
     * biome, and caches tag sets per biome id.
     */
    private static BiomeSignature sampleGeneratorBiomes(
            ServerLevel overworld,
            CellBounds bounds,
            int samplesPerAxis,
            int sampleY,
            Map<ResourceLocation, Set<ResourceLocation>> biomeTagCache
    ) {
        int axis = validateSamplesPerAxis(samplesPerAxis);
        ArrayList<BiomePoint> points = new ArrayList<>(axis * axis);
        LinkedHashMap<ResourceLocation, Integer> counts = new LinkedHashMap<>();

        for (int xIndex = 0; xIndex < axis; xIndex++) {
            int blockX = samplePoint(bounds.minX(), bounds.maxXExclusive(), xIndex, axis);
            for (int zIndex = 0; zIndex < axis; zIndex++) {
                int blockZ = samplePoint(bounds.minZ(), bounds.maxZExclusive(), zIndex, axis);
                // getUncachedNoiseBiome takes quart coordinates, one per 4 blocks. floorDiv rounds
                // toward negative infinity, so block -1 maps to quart -1 where plain division
                // would give 0.
                Holder<Biome> holder = overworld.getUncachedNoiseBiome(
                        Math.floorDiv(blockX, 4),
                        Math.floorDiv(sampleY, 4),
                        Math.floorDiv(blockZ, 4)
                );
                ResourceLocation biomeId = biomeId(holder);
                // computeIfAbsent calls biomeTags only for an id not yet cached; the cached set
                // comes from whichever holder first produced that id.
                Set<ResourceLocation> tags = biomeTagCache.computeIfAbsent(biomeId, ignored -> biomeTags(holder));
                points.add(new BiomePoint(blockX, sampleY, blockZ, biomeId, tags));
                counts.merge(biomeId, 1, Integer::sum);
            }
        }

        // A strict greater-than plus the map's insertion order sends ties to the biome sampled
        // first, with x as the outer loop and z as the inner one. For example, counts plains 4,
        // forest 4, river 1 in that order make plains dominant. Counts is never empty here since
        // axis is at least 1.
        ResourceLocation dominant = UNKNOWN_BIOME;
        int dominantCount = -1;
        for (Map.Entry<ResourceLocation, Integer> entry : counts.entrySet()) {
            if (entry.getValue() > dominantCount) {
                dominant = entry.getKey();
                dominantCount = entry.getValue();
            }
        }
        return new BiomeSignature(axis, sampleY, points, counts, dominant);
    }

    /**
     * A null holder, or one without a registry key, becomes UNKNOWN_BIOME rather than failing the
     * capture.
     */
    private static ResourceLocation biomeId(Holder<Biome> holder) {
        if (holder == null) {
            return UNKNOWN_BIOME;
        }
        return holder.unwrapKey()
                .map(net.minecraft.resources.ResourceKey::location)
                .orElse(UNKNOWN_BIOME);
    }

    /**
     * Tags are collected as their location ids and returned as an immutable copy.
     */
    private static Set<ResourceLocation> biomeTags(Holder<Biome> holder) {
        if (holder == null) {
            return Set.of();
        }
        LinkedHashSet<ResourceLocation> tags = new LinkedHashSet<>();
        holder.tags().forEach(tag -> tags.add(tag.location()));
        return Set.copyOf(tags);
    }

    /**
     * Returns the midpoint of strip number index out of count equal strips: min +
     * floor((2*index+1)*size / (2*count)). For min 0, max 128 and count 3 the points are 21, 64
     * and 106. The product is taken in long so a large size times index cannot overflow int.
     */
    private static int samplePoint(int minimum, int maximumExclusive, int index, int count) {
        int size = maximumExclusive - minimum;
        if (size <= 0) {
            throw new IllegalArgumentException("Cannot sample empty cell bounds: [" + minimum + ", " + maximumExclusive + ")");
        }
        long numerator = (2L * index + 1L) * size;
        return minimum + (int) Math.floorDiv(numerator, 2L * count);
    }

    /**
     * When asked, explicit values are gathered first. The defaults loop then writes every
     * requested aspect, using the stored number when present and the default otherwise, so each
     * requested aspect always appears in the result.
     */
    private static AspectCapture captureAspects(WorldSimCell cell, SnapshotRequest request) {
        LinkedHashMap<AspectKey, Double> values = new LinkedHashMap<>();
        LinkedHashSet<AspectKey> explicitKeys = new LinkedHashSet<>();
        if (request.includeAllExplicitAspects()) {
            for (ResourceLocation moduleId : cell.moduleIds()) {
                captureAllExplicitAspects(moduleId, cell.getModuleData(moduleId), values, explicitKeys);
            }
        }
        for (Map.Entry<ResourceLocation, Map<ResourceLocation, Double>> moduleEntry : request.aspectDefaultsByModule().entrySet()) {
            ResourceLocation moduleId = moduleEntry.getKey();
            CompoundTag state = cell.getModuleData(moduleId);
            // A module with no state gives null here, and each of its requested aspects falls back
            // to its default.
            CompoundTag aspects = state == null ? null : state.getCompound(ASPECTS_TAG);
            for (Map.Entry<ResourceLocation, Double> aspectEntry : moduleEntry.getValue().entrySet()) {
                ResourceLocation aspectId = aspectEntry.getKey();
                AspectKey key = new AspectKey(moduleId, aspectId);
                String storageKey = aspectId.toString();
                // TAG_ANY_NUMERIC accepts any numeric tag type and getDouble widens it. A
                // non-numeric value stored under the same key counts as absent, so the default is
                // used.
                if (aspects != null && aspects.contains(storageKey, Tag.TAG_ANY_NUMERIC)) {
                    values.put(key, aspects.getDouble(storageKey));
                    explicitKeys.add(key);
                } else {
                    values.put(key, aspectEntry.getValue());
                }
            }
        }
        // Copied to immutable collections before they reach CellSnapshot.
        return new AspectCapture(Map.copyOf(values), Set.copyOf(explicitKeys));
    }

    /**
     * Adds every numeric entry of the module's aspects compound. Non-numeric entries, and keys
     * that do not parse as a resource id, are skipped silently.
     */
    private static void captureAllExplicitAspects(
            ResourceLocation moduleId,
            CompoundTag state,
            Map<AspectKey, Double> values,
            Set<AspectKey> explicitKeys
    ) {
        if (state == null) {
            return;
        }
        CompoundTag aspects = state.getCompound(ASPECTS_TAG);
        for (String storageKey : aspects.getAllKeys()) {
            if (!aspects.contains(storageKey, Tag.TAG_ANY_NUMERIC)) {
                continue;
            }
            ResourceLocation aspectId;
            try {
                aspectId = ResourceLocation.parse(storageKey);
            } catch (RuntimeException invalidId) {
                continue;
            }
            AspectKey key = new AspectKey(moduleId, aspectId);
            values.put(key, aspects.getDouble(storageKey));
            explicitKeys.add(key);
        }
    }

    /**
     * Records a desired biome override for the snapshot's cell, checked against the cell's live
     * plan rather than the plan inside the snapshot. Asking again for the biome already planned
     * returns the current plan unchanged, with no revision bump and no write.
     */
    public static BiomeTransformSnapshot planBiomeTransform(
            MinecraftServer server,
            CellSnapshot snapshot,
            ResourceLocation desiredBiome
    ) {
        Objects.requireNonNull(server, "server");
        Objects.requireNonNull(snapshot, "snapshot");
        Objects.requireNonNull(desiredBiome, "desiredBiome");
        // Rejects ids absent from the server's biome registry before anything is written.
        validateBiomeId(server, desiredBiome);
        WorldSimCell cell = requireCell(server, snapshot.key());
        BiomeTransformSnapshot current = readBiomeTransform(cell);
        if (current.overridePresent() && current.desiredBiomeId().isPresent() && current.desiredBiomeId().get().equals(desiredBiome)) {
            return current;
        }
        // Each real change adds one to the revision, and addExact throws instead of wrapping past
        // Long.MAX_VALUE. For example, a cell at revision 2 planned to a new biome is stored at
        // revision 3.
        long nextRevision = Math.addExact(current.revision(), 1L);
        // The generator biome and step recorded come from the snapshot, so a snapshot captured
        // without biome sampling records UNKNOWN_BIOME as the planned-from biome.
        writeBiomePlan(server, cell, nextRevision, true, desiredBiome, snapshot.generatorBiomes().dominantBiomeId(), snapshot.capturedStep());
        return new BiomeTransformSnapshot(
                nextRevision,
                true,
                Optional.of(desiredBiome),
                Optional.of(snapshot.generatorBiomes().dominantBiomeId()),
                snapshot.capturedStep()
        );
    }

    /**
     * Captures the cell with environmentOnly so the generator biome is sampled before planning;
     * aspects are not needed here.
     */
    public static BiomeTransformSnapshot planBiomeTransform(
            MinecraftServer server,
            int cellX,
            int cellZ,
            ResourceLocation desiredBiome
    ) {
        CellSnapshot snapshot = captureCell(server, cellX, cellZ, SnapshotRequest.environmentOnly());
        return planBiomeTransform(server, snapshot, desiredBiome);
    }

    /**
     * Removes an override from the snapshot's cell, again reading the live plan. Only a present
     * override leads to a write; a cell with no plan, or one already cleared, is returned as is
     * and keeps its revision.
     */
    public static BiomeTransformSnapshot clearBiomeTransform(MinecraftServer server, CellSnapshot snapshot) {
        Objects.requireNonNull(server, "server");
        Objects.requireNonNull(snapshot, "snapshot");
        WorldSimCell cell = requireCell(server, snapshot.key());
        BiomeTransformSnapshot current = readBiomeTransform(cell);
        if (current.revision() == 0L && !current.overridePresent()) {
            return current;
        }
        if (!current.overridePresent() && current.revision() > 0L) {
            return current;
        }
        // Clearing still bumps the revision, so a cleared plan reads differently from a
        // never-planned cell at revision 0.
        long nextRevision = Math.addExact(current.revision(), 1L);
        writeBiomePlan(server, cell, nextRevision, false, null, snapshot.generatorBiomes().dominantBiomeId(), snapshot.capturedStep());
        return new BiomeTransformSnapshot(
                nextRevision,
                false,
                Optional.empty(),
                Optional.of(snapshot.generatorBiomes().dominantBiomeId()),
                snapshot.capturedStep()
        );
    }

    /**
     * Reads the live plan without capturing biomes or climate; throws if the coordinates are off
     * the grid or the cell is missing.
     */
    public static BiomeTransformSnapshot biomeTransformState(MinecraftServer server, int cellX, int cellZ) {
        return readBiomeTransform(requireCell(server, canonicalKey(cellX, cellZ)));
    }

    /**
     * Writes every plan field in one state edit, through a context tied to this module and the
     * current step that is handed the saved data's setDirty callback.
     */
    private static void writeBiomePlan(
            MinecraftServer server,
            WorldSimCell cell,
            long revision,
            boolean overridePresent,
            ResourceLocation desiredBiome,
            ResourceLocation plannedFromGeneratorBiome,
            long plannedAtStep
    ) {
        WorldSimSavedData data = WorldSimSavedData.get(server);
        WorldSimContext context = new WorldSimContext(MODULE_ID, data.currentStep(), data::setDirty);
        context.editState(cell, state -> {
            state.putLong(TAG_BIOME_PLAN_REVISION, revision);
            state.putBoolean(TAG_BIOME_OVERRIDE_PRESENT, overridePresent);
            state.putLong(TAG_PLANNED_AT_STEP, plannedAtStep);
            state.putString(TAG_PLANNED_FROM_GENERATOR_BIOME, plannedFromGeneratorBiome.toString());
            // The desired id is written only for an override. Clearing removes it, so a stale id
            // does not linger beside a false override flag.
            if (overridePresent) {
                state.putString(TAG_DESIRED_BIOME, Objects.requireNonNull(desiredBiome, "desiredBiome").toString());
            } else {
                state.remove(TAG_DESIRED_BIOME);
            }
        });
    }

    /**
     * Decodes the stored plan, returning none() when this module has no state or no numeric
     * revision.
     */
    private static BiomeTransformSnapshot readBiomeTransform(WorldSimCell cell) {
        CompoundTag state = cell.getModuleData(MODULE_ID);
        if (state == null || !state.contains(TAG_BIOME_PLAN_REVISION, Tag.TAG_ANY_NUMERIC)) {
            return BiomeTransformSnapshot.none();
        }
        // A negative stored revision is clamped to 0 because the record constructor rejects
        // negatives.
        long revision = Math.max(0L, state.getLong(TAG_BIOME_PLAN_REVISION));
        boolean overridePresent = state.getBoolean(TAG_BIOME_OVERRIDE_PRESENT);
        Optional<ResourceLocation> desired = overridePresent
                ? parseOptionalId(state.getString(TAG_DESIRED_BIOME))
                : Optional.empty();
        Optional<ResourceLocation> plannedFrom = parseOptionalId(state.getString(TAG_PLANNED_FROM_GENERATOR_BIOME));
        // The override is reported only if the desired id parsed, since the record throws on an
        // override without a desired biome. A corrupted desired id therefore reads as no override.
        return new BiomeTransformSnapshot(revision, overridePresent && desired.isPresent(), desired, plannedFrom, state.getLong(TAG_PLANNED_AT_STEP));
    }

    /**
     * Blank or unparseable strings become empty rather than throwing.
     */
    private static Optional<ResourceLocation> parseOptionalId(String raw) {
        if (raw == null || raw.isBlank()) {
            return Optional.empty();
        }
        try {
            return Optional.of(ResourceLocation.parse(raw));
        } catch (RuntimeException invalid) {
            return Optional.empty();
        }
    }

    private static void validateBiomeId(MinecraftServer server, ResourceLocation biomeId) {
        Registry<Biome> registry = server.registryAccess().registryOrThrow(Registries.BIOME);
        if (!registry.containsKey(biomeId)) {
            throw new IllegalArgumentException("Unknown biome ID: " + biomeId);
        }
    }

    /**
     * Maps a z-major index back to a key. Rows of CELL_COUNT_X cells run along x, so with a row
     * width of 10, index 23 is x offset 3 and z offset 2 from the grid minimum. Valid indices run
     * from 0 to EXPECTED_CELL_COUNT - 1.
     */
    public static WorldSimCellKey canonicalCellKeyAt(int index) {
        if (index < 0 || index >= Grid.EXPECTED_CELL_COUNT) {
            throw new IndexOutOfBoundsException("Canonical WorldSim cell index out of range: " + index);
        }
        int zOffset = index / Grid.CELL_COUNT_X;
        int xOffset = index % Grid.CELL_COUNT_X;
        return canonicalKey(Grid.MIN_CELL_X + xOffset, Grid.MIN_CELL_Z + zOffset);
    }

    /**
     * Inverse of canonicalCellKeyAt: zOffset * CELL_COUNT_X + xOffset, using exact arithmetic so
     * overflow throws instead of wrapping.
     */
    public static int canonicalIndexOf(WorldSimCellKey key) {
        if (!Grid.isCanonicalCell(key)) {
            throw new IllegalArgumentException("Not a canonical WorldSim cell: " + key);
        }
        int xOffset = key.x() - Grid.MIN_CELL_X;
        int zOffset = key.z() - Grid.MIN_CELL_Z;
        return Math.addExact(Math.multiplyExact(zOffset, Grid.CELL_COUNT_X), xOffset);
    }

    /**
     * Computes block bounds as key times cell size and then clamps each edge to the topology
     * limits, so edge cells can be narrower than a full cell.
     */
    public static CellBounds boundsFor(WorldSimCellKey key) {
        if (!Grid.isCanonicalCell(key)) {
            throw new IllegalArgumentException("Not a canonical WorldSim cell: " + key);
        }
        // Cells are 128 blocks wide, clamped to the world border.
        int rawMinX = Math.multiplyExact(key.x(), Grid.CELL_SIZE_BLOCKS);
        int rawMinZ = Math.multiplyExact(key.z(), Grid.CELL_SIZE_BLOCKS);
        int rawMaxXExclusive = Math.addExact(rawMinX, Grid.CELL_SIZE_BLOCKS);
        int rawMaxZExclusive = Math.addExact(rawMinZ, Grid.CELL_SIZE_BLOCKS);
        // With cell size S, key x = -2 spans [-2S, -S) before clamping. If clamping leaves no
        // area, the CellBounds constructor throws.
        return new CellBounds(
                Math.max(rawMinX, WorldSimTopology.WEST_X),
                Math.min(rawMaxXExclusive, WorldSimTopology.EAST_X_EXCLUSIVE),
                Math.max(rawMinZ, WorldSimTopology.NORTH_Z),
                Math.min(rawMaxZExclusive, WorldSimTopology.SOUTH_Z_EXCLUSIVE)
        );
    }

    /**
     * Keys always use Grid.DIMENSION; coordinates off the canonical grid throw.
     */
    private static WorldSimCellKey canonicalKey(int cellX, int cellZ) {
        WorldSimCellKey key = new WorldSimCellKey(Grid.DIMENSION, cellX, cellZ);
        if (!Grid.isCanonicalCell(key)) {
            throw new IllegalArgumentException("Cell is outside the canonical WorldSim grid: " + key);
        }
        return key;
    }

    /**
     * Fetches the live cell after making sure the grid is initialized; a missing canonical cell is
     * a state error, not an argument error.
     */
    private static WorldSimCell requireCell(MinecraftServer server, WorldSimCellKey key) {
        Objects.requireNonNull(server, "server");
        Objects.requireNonNull(key, "key");
        Grid.ensureInitialized(server);
        WorldSimCell cell = WorldSimSavedData.get(server).getCell(key);
        if (cell == null) {
            throw new IllegalStateException("Canonical WorldSim cell missing: " + key);
        }
        return cell;
    }

    /**
     * Shared by the builder and the request constructor, so every built request carries a valid
     * axis count.
     */
    private static int validateSamplesPerAxis(int samplesPerAxis) {
        if (samplesPerAxis < MIN_BIOME_SAMPLES_PER_AXIS || samplesPerAxis > MAX_BIOME_SAMPLES_PER_AXIS) {
            throw new IllegalArgumentException(
                    "Biome samples per axis must be between "
                            + MIN_BIOME_SAMPLES_PER_AXIS + " and " + MAX_BIOME_SAMPLES_PER_AXIS + ": " + samplesPerAxis
            );
        }
        return samplesPerAxis;
    }

    /**
     * Half-open block rectangle; the constructor requires positive width and depth.
     */
    public record CellBounds(int minX, int maxXExclusive, int minZ, int maxZExclusive) {
        public CellBounds {
            if (maxXExclusive <= minX || maxZExclusive <= minZ) {
                throw new IllegalArgumentException("CellBounds must have positive area.");
            }
        }

        public int widthBlocks() {
            return maxXExclusive - minX;
        }

        public int depthBlocks() {
            return maxZExclusive - minZ;
        }

        /**
         * Integer division rounds the centre down: a 128-wide cell starting at 0 has centre 64,
         * and a 5-wide one has centre 2.
         */
        public int centerX() {
            return minX + widthBlocks() / 2;
        }

        public int centerZ() {
            return minZ + depthBlocks() / 2;
        }
    }

    /**
     * One biome sample. Its tags are copied into an immutable set, with null treated as no tags.
     */
    public record BiomePoint(
            int blockX,
            int blockY,
            int blockZ,
            ResourceLocation biomeId,
            Set<ResourceLocation> tags
    ) {
        public BiomePoint {
            Objects.requireNonNull(biomeId, "biomeId");
            tags = tags == null ? Set.of() : Set.copyOf(tags);
        }
    }

    /**
     * Immutable result of biome sampling: points in sampling order, per-biome counts, per-biome
     * tags and the dominant id.
     */
    public static final class BiomeSignature {
        private final int samplesPerAxis;
        private final int sampleY;
        private final List<BiomePoint> points;
        private final Map<ResourceLocation, Integer> counts;
        private final Map<ResourceLocation, Set<ResourceLocation>> tagsByBiome;
        private final ResourceLocation dominantBiomeId;

        private BiomeSignature(
                int samplesPerAxis,
                int sampleY,
                Collection<BiomePoint> points,
                Map<ResourceLocation, Integer> counts,
                ResourceLocation dominantBiomeId
        ) {
            this.samplesPerAxis = samplesPerAxis;
            this.sampleY = sampleY;
            this.points = List.copyOf(points);
            this.counts = Collections.unmodifiableMap(new LinkedHashMap<>(counts));
            // Each biome's tags are the union of the tags on its points. During capture, all
            // points of one biome share one cached set, so the union equals that set.
            LinkedHashMap<ResourceLocation, LinkedHashSet<ResourceLocation>> collectedTags = new LinkedHashMap<>();
            for (BiomePoint point : this.points) {
                collectedTags.computeIfAbsent(point.biomeId(), ignored -> new LinkedHashSet<>()).addAll(point.tags());
            }
            LinkedHashMap<ResourceLocation, Set<ResourceLocation>> immutableTags = new LinkedHashMap<>();
            for (Map.Entry<ResourceLocation, LinkedHashSet<ResourceLocation>> entry : collectedTags.entrySet()) {
                immutableTags.put(entry.getKey(), Set.copyOf(entry.getValue()));
            }
            this.tagsByBiome = Collections.unmodifiableMap(immutableTags);
            this.dominantBiomeId = Objects.requireNonNull(dominantBiomeId, "dominantBiomeId");
        }

        /**
         * Used when biomes are not requested: zero samples, no counts and UNKNOWN_BIOME as
         * dominant. The zero axis bypasses validateSamplesPerAxis, which only checks requests.
         */
        private static BiomeSignature empty(int sampleY) {
            return new BiomeSignature(0, sampleY, List.of(), Map.of(), UNKNOWN_BIOME);
        }

        public int samplesPerAxis() {
            return samplesPerAxis;
        }

        public int sampleY() {
            return sampleY;
        }

        public int sampleCount() {
            return points.size();
        }

        public List<BiomePoint> points() {
            return points;
        }

        public Map<ResourceLocation, Integer> counts() {
            return counts;
        }

        public Map<ResourceLocation, Set<ResourceLocation>> tagsByBiome() {
            return tagsByBiome;
        }

        /**
         * An unknown biome id gives an empty set rather than null.
         */
        public Set<ResourceLocation> tagsForBiome(ResourceLocation biomeId) {
            Objects.requireNonNull(biomeId, "biomeId");
            return tagsByBiome.getOrDefault(biomeId, Set.of());
        }

        public boolean biomeHasTag(ResourceLocation biomeId, ResourceLocation tagId) {
            Objects.requireNonNull(tagId, "tagId");
            return tagsForBiome(biomeId).contains(tagId);
        }

        public ResourceLocation dominantBiomeId() {
            return dominantBiomeId;
        }

        public int count(ResourceLocation biomeId) {
            return counts.getOrDefault(biomeId, 0);
        }

        /**
         * Share of sample points in the given biome, returning 0 when nothing was sampled instead
         * of dividing 0 by 0. For example, 6 plains points out of 9 give 0.667.
         */
        public double fraction(ResourceLocation biomeId) {
            if (points.isEmpty()) {
                return 0.0D;
            }
            return count(biomeId) / (double) points.size();
        }
    }

    /**
     * Decoded biome plan for a cell: revision counter, override flag, desired biome, and the
     * generator biome and step it was planned from.
     */
    public record BiomeTransformSnapshot(
            long revision,
            boolean overridePresent,
            Optional<ResourceLocation> desiredBiomeId,
            Optional<ResourceLocation> plannedFromGeneratorBiomeId,
            long plannedAtStep
    ) {
        /**
         * Turns null Optionals into empty ones and enforces that an override always names a
         * desired biome.
         */
        public BiomeTransformSnapshot {
            if (revision < 0L) {
                throw new IllegalArgumentException("Biome transform revision cannot be negative.");
            }
            desiredBiomeId = desiredBiomeId == null ? Optional.empty() : desiredBiomeId;
            plannedFromGeneratorBiomeId = plannedFromGeneratorBiomeId == null ? Optional.empty() : plannedFromGeneratorBiomeId;
            if (overridePresent && desiredBiomeId.isEmpty()) {
                throw new IllegalArgumentException("Biome override requires a desired biome ID.");
            }
        }

        public static BiomeTransformSnapshot none() {
            return new BiomeTransformSnapshot(0L, false, Optional.empty(), Optional.empty(), 0L);
        }

        /**
         * Returns the desired biome when an override is present, otherwise the given generator
         * biome.
         */
        public ResourceLocation effectiveBiome(ResourceLocation generatorBiome) {
            Objects.requireNonNull(generatorBiome, "generatorBiome");
            if (overridePresent) {
                return desiredBiomeId.orElse(generatorBiome);
            }
            return generatorBiome;
        }
    }

    /**
     * Immutable cell-local snapshot.  Aspect values are stored or default values
     * for the aspects the request covered; {@link #isAspectExplicit} tells a stored
     * value from a default one.
     */
    public static final class CellSnapshot {
        /**
         * Position of the cell in z-major order across the canonical grid.
         */
        private final int canonicalIndex;
        private final WorldSimCellKey key;
        private final long createdStep;
        private final long lastProcessedStep;
        /**
         * The saved data's step at capture time, the same for every cell in one slice.
         */
        private final long capturedStep;
        private final CellBounds bounds;
        private final BiomeSignature generatorBiomes;
        private final ResourceLocation effectiveBiomeId;
        private final WorldSimTfcClimateBridge.ClimateSnapshot climate;
        private final Map<AspectKey, Double> aspectValues;
        private final Set<AspectKey> explicitAspectKeys;
        private final BiomeTransformSnapshot biomeTransform;

        private CellSnapshot(
                int canonicalIndex,
                WorldSimCellKey key,
                long createdStep,
                long lastProcessedStep,
                long capturedStep,
                CellBounds bounds,
                BiomeSignature generatorBiomes,
                ResourceLocation effectiveBiomeId,
                WorldSimTfcClimateBridge.ClimateSnapshot climate,
                Map<AspectKey, Double> aspectValues,
                Set<AspectKey> explicitAspectKeys,
                BiomeTransformSnapshot biomeTransform
        ) {
            this.canonicalIndex = canonicalIndex;
            this.key = Objects.requireNonNull(key, "key");
            this.createdStep = createdStep;
            this.lastProcessedStep = lastProcessedStep;
            this.capturedStep = capturedStep;
            this.bounds = Objects.requireNonNull(bounds, "bounds");
            this.generatorBiomes = Objects.requireNonNull(generatorBiomes, "generatorBiomes");
            this.effectiveBiomeId = Objects.requireNonNull(effectiveBiomeId, "effectiveBiomeId");
            // May be null when the request did not include climate.
            this.climate = climate;
            this.aspectValues = Map.copyOf(aspectValues);
            this.explicitAspectKeys = Set.copyOf(explicitAspectKeys);
            this.biomeTransform = Objects.requireNonNull(biomeTransform, "biomeTransform");
        }

        public int canonicalIndex() {
            return canonicalIndex;
        }

        public WorldSimCellKey key() {
            return key;
        }

        public long createdStep() {
            return createdStep;
        }

        public long lastProcessedStep() {
            return lastProcessedStep;
        }

        public long capturedStep() {
            return capturedStep;
        }

        public CellBounds bounds() {
            return bounds;
        }

        public BiomeSignature generatorBiomes() {
            return generatorBiomes;
        }

        public ResourceLocation effectiveBiomeId() {
            return effectiveBiomeId;
        }

        public Optional<WorldSimTfcClimateBridge.ClimateSnapshot> climate() {
            return Optional.ofNullable(climate);
        }

        public BiomeTransformSnapshot biomeTransform() {
            return biomeTransform;
        }

        public Map<AspectKey, Double> aspectValues() {
            return aspectValues;
        }

        /**
         * True for defaulted aspects as well as stored ones; isAspectExplicit tells them apart.
         */
        public boolean hasAspect(ResourceLocation moduleId, ResourceLocation aspectId) {
            return aspectValues.containsKey(new AspectKey(moduleId, aspectId));
        }

        public OptionalDouble aspect(ResourceLocation moduleId, ResourceLocation aspectId) {
            Double value = aspectValues.get(new AspectKey(moduleId, aspectId));
            return value == null ? OptionalDouble.empty() : OptionalDouble.of(value);
        }

        /**
         * Throws only for an aspect the request neither defaulted nor found stored; a defaulted
         * aspect always returns a value.
         */
        public double requireAspect(ResourceLocation moduleId, ResourceLocation aspectId) {
            AspectKey key = new AspectKey(moduleId, aspectId);
            Double value = aspectValues.get(key);
            if (value == null) {
                throw new IllegalArgumentException("Aspect was not captured by this Slicer request: " + key);
            }
            return value;
        }

        public boolean isAspectExplicit(ResourceLocation moduleId, ResourceLocation aspectId) {
            return explicitAspectKeys.contains(new AspectKey(moduleId, aspectId));
        }
    }

    /**
     * Identifies an aspect by its owning module and aspect id; both are required.
     */
    public record AspectKey(ResourceLocation moduleId, ResourceLocation aspectId) {
        public AspectKey {
            Objects.requireNonNull(moduleId, "moduleId");
            Objects.requireNonNull(aspectId, "aspectId");
        }
    }

    /**
     * Result of one slice capture: cells in canonical order plus a lookup by key, the step, the
     * index range and the elapsed capture time.
     */
    public static final class SliceSnapshot {
        private final long capturedStep;
        private final int startIndex;
        private final int endIndexExclusive;
        private final long captureNanos;
        private final SnapshotRequest request;
        private final List<CellSnapshot> cells;
        private final Map<WorldSimCellKey, CellSnapshot> byKey;

        private SliceSnapshot(
                long capturedStep,
                int startIndex,
                int endIndexExclusive,
                long captureNanos,
                SnapshotRequest request,
                Collection<CellSnapshot> cells
        ) {
            this.capturedStep = capturedStep;
            this.startIndex = startIndex;
            this.endIndexExclusive = endIndexExclusive;
            // A negative duration is clamped to 0.
            this.captureNanos = Math.max(0L, captureNanos);
            this.request = Objects.requireNonNull(request, "request");
            this.cells = List.copyOf(cells);
            // Builds the key lookup and rejects any key seen twice, so each cell appears once.
            LinkedHashMap<WorldSimCellKey, CellSnapshot> index = new LinkedHashMap<>();
            for (CellSnapshot cell : this.cells) {
                CellSnapshot previous = index.put(cell.key(), cell);
                if (previous != null) {
                    throw new IllegalArgumentException("Duplicate cell in Slicer snapshot: " + cell.key());
                }
            }
            this.byKey = Collections.unmodifiableMap(index);
        }

        public long capturedStep() {
            return capturedStep;
        }

        public int startIndex() {
            return startIndex;
        }

        public int endIndexExclusive() {
            return endIndexExclusive;
        }

        public int size() {
            return cells.size();
        }

        public long captureNanos() {
            return captureNanos;
        }

        /**
         * Nanoseconds to milliseconds; for example, 2_500_000 ns gives 2.5.
         */
        public double captureMillis() {
            return captureNanos / 1_000_000.0D;
        }

        public SnapshotRequest request() {
            return request;
        }

        public List<CellSnapshot> cells() {
            return cells;
        }

        /**
         * Empty for any key outside this slice.
         */
        public Optional<CellSnapshot> cell(WorldSimCellKey key) {
            return Optional.ofNullable(byKey.get(key));
        }

        public CellSnapshot requireCell(WorldSimCellKey key) {
            CellSnapshot cell = byKey.get(key);
            if (cell == null) {
                throw new IllegalArgumentException("Cell is not in this Slicer snapshot: " + key);
            }
            return cell;
        }
    }

    /**
     * Immutable description of what a capture includes: the biome sampling shape, whether to read
     * climate, whether to take every stored numeric aspect, and per-module aspect defaults.
     */
    public static final class SnapshotRequest {
        private final int biomeSamplesPerAxis;
        private final int biomeSampleY;
        private final boolean includeBiomes;
        private final boolean includeClimate;
        private final boolean includeAllExplicitAspects;
        private final Map<ResourceLocation, Map<ResourceLocation, Double>> aspectDefaultsByModule;

        private SnapshotRequest(
                int biomeSamplesPerAxis,
                int biomeSampleY,
                boolean includeBiomes,
                boolean includeClimate,
                boolean includeAllExplicitAspects,
                Map<ResourceLocation, Map<ResourceLocation, Double>> aspectDefaultsByModule
        ) {
            this.biomeSamplesPerAxis = validateSamplesPerAxis(biomeSamplesPerAxis);
            this.biomeSampleY = biomeSampleY;
            this.includeBiomes = includeBiomes;
            this.includeClimate = includeClimate;
            this.includeAllExplicitAspects = includeAllExplicitAspects;
            // Inner maps are copied and wrapped, so later changes to the caller's maps do not
            // reach the request.
            LinkedHashMap<ResourceLocation, Map<ResourceLocation, Double>> copied = new LinkedHashMap<>();
            for (Map.Entry<ResourceLocation, Map<ResourceLocation, Double>> entry : aspectDefaultsByModule.entrySet()) {
                copied.put(entry.getKey(), Collections.unmodifiableMap(new LinkedHashMap<>(entry.getValue())));
            }
            this.aspectDefaultsByModule = Collections.unmodifiableMap(copied);
        }

        public static Builder builder() {
            return new Builder();
        }

        /**
         * Turns off biomes and climate and adds no defaults or explicit scan, so its snapshots
         * carry keys, bounds and biome plans but no aspect values.
         */
        public static SnapshotRequest aspectOnly() {
            return builder().includeBiomes(false).includeClimate(false).build();
        }

        public static SnapshotRequest environmentOnly() {
            return builder().includeBiomes(true).includeClimate(true).build();
        }

        public static SnapshotRequest fullDynamic() {
            return builder().includeBiomes(true).includeClimate(true).includeAllExplicitAspects(true).build();
        }

        /**
         * Combines requests into one that covers them all: flags are OR-ed, the axis count is the
         * highest among biome-sampling requests, and aspect defaults are unioned. Requests that
         * skip biomes have no say in sample Y or axis count.
         */
        public static SnapshotRequest merge(Collection<SnapshotRequest> requests) {
            Objects.requireNonNull(requests, "requests");
            if (requests.isEmpty()) {
                return aspectOnly();
            }
            Builder builder = builder();
            Integer commonSampleY = null;
            // Starts at the default, so the merged axis count is never below 3 even if every
            // request asks for fewer.
            int highestAxis = DEFAULT_BIOME_SAMPLES_PER_AXIS;
            boolean biomes = false;
            boolean climate = false;
            boolean allExplicit = false;
            for (SnapshotRequest request : requests) {
                Objects.requireNonNull(request, "requests contains null");
                if (request.includeBiomes()) {
                    biomes = true;
                    // All biome-sampling requests must agree on Y. The first one sets it, and any
                    // later different value throws.
                    if (commonSampleY == null) {
                        commonSampleY = request.biomeSampleY();
                    } else if (commonSampleY != request.biomeSampleY()) {
                        throw new IllegalArgumentException(
                                "Cannot merge Slicer requests with different biome sample Y values: "
                                        + commonSampleY + " vs " + request.biomeSampleY()
                        );
                    }
                    highestAxis = Math.max(highestAxis, request.biomeSamplesPerAxis());
                }
                climate |= request.includeClimate();
                allExplicit |= request.includeAllExplicitAspects();
                for (Map.Entry<ResourceLocation, Map<ResourceLocation, Double>> moduleEntry : request.aspectDefaultsByModule().entrySet()) {
                    for (Map.Entry<ResourceLocation, Double> aspectEntry : moduleEntry.getValue().entrySet()) {
                        ResourceLocation moduleId = moduleEntry.getKey();
                        ResourceLocation aspectId = aspectEntry.getKey();
                        double requestedDefault = aspectEntry.getValue();
                        // Looks up a default added by an earlier request; getOrDefault with a
                        // fresh map avoids creating an entry for a module not seen yet.
                        Double existingDefault = builder.aspectDefaultsByModule
                                .getOrDefault(moduleId, new LinkedHashMap<>())
                                .get(aspectId);
                        // Double.compare treats equal values as matching but tells 0.0 from -0.0,
                        // so those two defaults count as conflicting.
                        if (existingDefault != null && Double.compare(existingDefault, requestedDefault) != 0) {
                            throw new IllegalArgumentException(
                                    "Conflicting Slicer defaults for " + moduleId + " / " + aspectId
                                            + ": " + existingDefault + " vs " + requestedDefault
                            );
                        }
                        builder.aspect(moduleId, aspectId, requestedDefault);
                    }
                }
            }
            // With no biome request, Y falls back to DEFAULT_BIOME_SAMPLE_Y and goes unused, since
            // includeBiomes ends up false.
            return builder
                    .biomeSampling(highestAxis, commonSampleY == null ? DEFAULT_BIOME_SAMPLE_Y : commonSampleY)
                    .includeBiomes(biomes)
                    .includeClimate(climate)
                    .includeAllExplicitAspects(allExplicit)
                    .build();
        }

        public int biomeSamplesPerAxis() {
            return biomeSamplesPerAxis;
        }

        public int biomeSampleY() {
            return biomeSampleY;
        }

        public boolean includeBiomes() {
            return includeBiomes;
        }

        public boolean includeClimate() {
            return includeClimate;
        }

        public boolean includeAllExplicitAspects() {
            return includeAllExplicitAspects;
        }

        public Map<ResourceLocation, Map<ResourceLocation, Double>> aspectDefaultsByModule() {
            return aspectDefaultsByModule;
        }

        /**
         * Mutable builder whose defaults sample biomes and climate with 3 samples per axis at Y
         * 64, with no explicit scan and no aspect defaults.
         */
        public static final class Builder {
            private int biomeSamplesPerAxis = DEFAULT_BIOME_SAMPLES_PER_AXIS;
            private int biomeSampleY = DEFAULT_BIOME_SAMPLE_Y;
            private boolean includeBiomes = true;
            private boolean includeClimate = true;
            private boolean includeAllExplicitAspects = false;
            private final LinkedHashMap<ResourceLocation, LinkedHashMap<ResourceLocation, Double>> aspectDefaultsByModule = new LinkedHashMap<>();

            private Builder() {
            }

            public Builder biomeSampling(int samplesPerAxis, int sampleY) {
                this.biomeSamplesPerAxis = validateSamplesPerAxis(samplesPerAxis);
                this.biomeSampleY = sampleY;
                return this;
            }

            public Builder includeBiomes(boolean includeBiomes) {
                this.includeBiomes = includeBiomes;
                return this;
            }

            public Builder includeClimate(boolean includeClimate) {
                this.includeClimate = includeClimate;
                return this;
            }

            public Builder includeAllExplicitAspects(boolean includeAllExplicitAspects) {
                this.includeAllExplicitAspects = includeAllExplicitAspects;
                return this;
            }

            /**
             * Adding the same module and aspect again replaces the earlier default; NaN and
             * infinities are rejected.
             */
            public Builder aspect(ResourceLocation moduleId, ResourceLocation aspectId, double defaultValue) {
                Objects.requireNonNull(moduleId, "moduleId");
                Objects.requireNonNull(aspectId, "aspectId");
                if (!Double.isFinite(defaultValue)) {
                    throw new IllegalArgumentException("Aspect default must be finite: " + aspectId);
                }
                aspectDefaultsByModule
                        .computeIfAbsent(moduleId, ignored -> new LinkedHashMap<>())
                        .put(aspectId, defaultValue);
                return this;
            }

            /**
             * Takes the id and default value from the AspectDef.
             */
            public Builder aspect(ResourceLocation moduleId, AspectDef aspect) {
                Objects.requireNonNull(aspect, "aspect");
                return aspect(moduleId, aspect.id(), aspect.defaultValue());
            }

            /**
             * Copies the builder's maps, so the builder can keep changing without affecting
             * requests already built.
             */
            public SnapshotRequest build() {
                LinkedHashMap<ResourceLocation, Map<ResourceLocation, Double>> copied = new LinkedHashMap<>();
                for (Map.Entry<ResourceLocation, LinkedHashMap<ResourceLocation, Double>> entry : aspectDefaultsByModule.entrySet()) {
                    copied.put(entry.getKey(), new LinkedHashMap<>(entry.getValue()));
                }
                return new SnapshotRequest(
                        biomeSamplesPerAxis,
                        biomeSampleY,
                        includeBiomes,
                        includeClimate,
                        includeAllExplicitAspects,
                        copied
                );
            }
        }
    }

    /**
     * Pairs the captured aspect values with the keys that came from stored data; returned by
     * captureAspects.
     */
    private record AspectCapture(Map<AspectKey, Double> values, Set<AspectKey> explicitKeys) {
    }
}
