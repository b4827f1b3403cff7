/*
 * Reads TerraFirmaCraft's baseline overworld climate through reflection, layers per-cell modifiers
 * stored in WorldSim saved data on top of it, and serves the result two ways: as cell snapshots
 * for callers, and through runtime hooks that rewrite TFC's own temperature, rainfall and
 * groundwater readings. A per-server ServerState, created on first use, holds the bound TFC
 * sampler and two caches keyed by packed cell coordinates. The baseline cache keeps its entries
 * until clearRuntimeCaches. The aggregated-modifier cache loses a cell's entry on every layer
 * write or clear. Layer edits go through WorldSimContext.editState on the cell's module data, then
 * invalidate that cache entry and notify ClimateSync. A separate maintenance path copies zoology
 * baselines out of legacy climate keys into zoology aspects.
 */
package com.talvalor.worldsim;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

/**
 * Server-side climate API bridging TerraFirmaCraft climate and WorldSim modifier layers.
 */
@EventBusSubscriber(modid = "talvalor_worldsim")
public final class WorldSimTfcClimateBridge {
    /**
     * Key for each cell's climate module data, which holds both the modifier layers and the legacy
     * keys. It is also the module id given to every WorldSimContext that edits that data.
     */
    public static final ResourceLocation MODULE_ID =
            ResourceLocation.parse("talvalor_worldsim:climate");

    /**
     * Layer ids that the start-up log lists as pollution hooks. No method in this class writes to
     * them, so they are agreed keys for callers of setModifierLayerAtCell.
     */
    public static final ResourceLocation POLLUTION_AIR_LAYER =
            ResourceLocation.parse("talvalor_worldsim:pollution_air");
    public static final ResourceLocation POLLUTION_LAND_LAYER =
            ResourceLocation.parse("talvalor_worldsim:pollution_land");
    public static final ResourceLocation POLLUTION_WATER_LAYER =
            ResourceLocation.parse("talvalor_worldsim:pollution_water");
    /**
     * Slot used by the deprecated three-value setter and its reset, so those callers overwrite one
     * layer per cell instead of adding new ones.
     */
    public static final ResourceLocation LEGACY_DIRECT_LAYER =
            ResourceLocation.parse("talvalor_worldsim:legacy_direct");

    /**
     * Every cell key built here uses this dimension, which matches the overworld-only check in
     * runtimeContext.
     */
    private static final ResourceLocation OVERWORLD = Level.OVERWORLD.location();
    /**
     * Key of the compound inside a cell's module data that maps each layer id string to one
     * modifier compound; the six keys below name that compound's fields.
     */
    private static final String TAG_MODIFIER_LAYERS = "modifier_layers";
    private static final String TAG_TEMPERATURE_OFFSET = "temperature_offset_c";
    private static final String TAG_RAINFALL_MULTIPLIER = "rainfall_multiplier";
    private static final String TAG_RAINFALL_OFFSET = "rainfall_offset_mm";
    private static final String TAG_RAINFALL_VARIANCE_OFFSET = "rainfall_variance_offset";
    private static final String TAG_GROUNDWATER_MULTIPLIER = "groundwater_multiplier";
    private static final String TAG_GROUNDWATER_OFFSET = "groundwater_offset";

    // Legacy climate state keys, read and removed by the maintenance helpers below.
    private static final String LEGACY_BASE_HABITAT = "biome_base_habitat";
    private static final String LEGACY_BASE_CAPACITY = "biome_base_capacity";
    private static final String LEGACY_BASE_POPULATION = "biome_seed_population";
    /**
     * These three strings match the per-layer field names. Legacy keys sit at the top level of the
     * module data, while modifier fields sit inside each layer compound, so clearing one leaves
     * the other alone.
     */
    private static final String LEGACY_TEMPERATURE_OFFSET = "temperature_offset_c";
    private static final String LEGACY_RAINFALL_MULTIPLIER = "rainfall_multiplier";
    private static final String LEGACY_GROUNDWATER_OFFSET = "groundwater_offset";
    private static final String LEGACY_BASE_TEMPERATURE = "tfc_base_temperature_c";
    private static final String LEGACY_BASE_RAINFALL = "tfc_base_rainfall_mm";
    private static final String LEGACY_RAINFALL_VARIANCE = "tfc_rainfall_variance";
    private static final String LEGACY_BASE_GROUNDWATER = "tfc_base_groundwater";
    private static final String LEGACY_EFFECTIVE_TEMPERATURE = "effective_temperature_c";
    private static final String LEGACY_EFFECTIVE_RAINFALL = "effective_rainfall_mm";
    private static final String LEGACY_EFFECTIVE_GROUNDWATER = "effective_groundwater";

    /**
     * Namespace of the aspect ids built by aspectId; the three prefixes below become the start of
     * their path.
     */
    private static final String ZOO_NAMESPACE = "talvalor_worldsim";
    private static final String HABITAT_PREFIX = "zoology/habitat/";
    private static final String CAPACITY_PREFIX = "zoology/carrying_capacity/";
    private static final String POPULATION_PREFIX = "zoology/population/";

    // The TFC region grid must line up with the 128-block WorldSim cell.
    private static final int EXPECTED_TFC_GRID_WIDTH_BLOCKS = 128;

    // TFC river widths; rivers narrower than the minimum add no groundwater.
    private static final int TFC_MIN_RIVER_WIDTH = 12;
    /**
     * Compared with TFC's RiverEdge.MAX_WIDTH at bind time, because the width factor in
     * sampleBaseGroundwater scales between TFC_MIN_RIVER_WIDTH and this value.
     */
    private static final int TFC_MAX_RIVER_WIDTH = 24;
    // Distance from a river edge within which groundwater is raised.
    private static final double TFC_RIVER_INFLUENCE_BLOCKS = 40.0;
    /**
     * Groundwater added by a full-width river at zero distance. When several rivers are near,
     * their contributions are combined by maximum, not by sum.
     */
    private static final double TFC_RIVER_GROUNDWATER_MAX = 300.0;

    // Upper bounds enforced by clamp() after modifiers are applied.
    private static final double TFC_MAX_AVERAGE_RAINFALL = 500.0;
    /**
     * Instant readings have twice the ceiling of averages; each runtime hook passes the bound that
     * matches its reading.
     */
    private static final double TFC_MAX_INSTANT_RAINFALL = 1_000.0;
    private static final double TFC_MAX_AVERAGE_GROUNDWATER = 500.0;
    private static final double TFC_MAX_INSTANT_GROUNDWATER = 1_000.0;

    /**
     * Per-server state, weakly keyed so a discarded server does not keep its sampler and caches
     * reachable. The explicit synchronized blocks lock on the map itself, which is the same lock
     * the wrapper uses.
     */
    private static final Map<MinecraftServer, ServerState> SERVER_STATES =
            Collections.synchronizedMap(new WeakHashMap<>());

    private WorldSimTfcClimateBridge() {
    }

    /**
     * Forces the TFC sampler to bind at start-up so a failure is logged early rather than at the
     * first climate query. The exception is caught so start-up continues. Because computeIfAbsent
     * stores nothing when binding throws, each later serverState call retries the binding and
     * throws again if it still fails.
     */
    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        try {
            ServerState state = serverState(event.getServer());
            System.out.println("[CC2 Climate] CLIMATE MODULE ACTIVE | sampler="
                    + state.access.mode()
                    + " | worldsimCell=128"
                    + " blocks | climate backfill=DISABLED");
            System.out.println("[CC2 Climate] Pollution hooks reserved: "
                    + POLLUTION_AIR_LAYER + ", "
                    + POLLUTION_LAND_LAYER + ", "
                    + POLLUTION_WATER_LAYER);
        } catch (RuntimeException exception) {
            System.err.println("[CC2 Climate] ERROR: could not bind TerraFirmaCraft climate source.");
            exception.printStackTrace();
        }
    }

    /**
     * Dropping the state means another server started in the same process binds afresh and begins
     * with empty caches.
     */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        synchronized (SERVER_STATES) {
            SERVER_STATES.remove(event.getServer());
        }
    }

    // ------------------------------------------------------------------
    // Baseline and effective readings
    // ------------------------------------------------------------------
    /**
     * Samples TFC climate near the center of a canonical 128-block cell. Base values are cached per cell.
     */
    public static ClimateSnapshot sampleClimate(MinecraftServer server, int cellX, int cellZ) {
        Objects.requireNonNull(server, "server");
        requireCanonicalCell(cellX, cellZ);
        ServerState state = serverState(server);
        long packed = packCell(cellX, cellZ);
        // The baseline is sampled once per cell and then served from the cache, so changes on the
        // TFC side stay invisible until clearRuntimeCaches. The modifier, by contrast, is re-read
        // after any layer edit for the cell.
        BaseClimate base = state.baseCellCache.computeIfAbsent(packed,
                ignored -> state.access.sample(representativeBlockX(cellX),
                        representativeBlockZ(cellZ)));
        ClimateModifier modifier = aggregateModifier(server, cellX, cellZ);
        return snapshot(base, modifier);
    }

    /** Debug/direct sampling. Outside canonical bounds, effective equals base with identity modifiers. */
    public static ClimateSnapshot sampleClimateAtBlock(MinecraftServer server, int blockX, int blockZ) {
        Objects.requireNonNull(server, "server");
        // floorDiv keeps negative coordinates in the correct cell: with 128-block cells, block -1
        // falls in cell -1, where plain division would give 0.
        int cellX = Math.floorDiv(blockX, Grid.CELL_SIZE_BLOCKS);
        int cellZ = Math.floorDiv(blockZ, Grid.CELL_SIZE_BLOCKS);
        // Unlike sampleClimate, this samples the exact block and does not use the baseline cache.
        // Outside the canonical grid it returns the raw baseline instead of throwing.
        if (!Grid.config().containsCell(cellX, cellZ)) {
            BaseClimate base = serverState(server).access.sample(blockX, blockZ);
            return snapshot(base, ClimateModifier.DEFAULT);
        }
        BaseClimate base = serverState(server).access.sample(blockX, blockZ);
        return snapshot(base, aggregateModifier(server, cellX, cellZ));
    }

    /**
     * These accessors go through serverState, so calling one on a server that has not bound TFC
     * yet triggers the binding.
     */
    public static String samplingMode(MinecraftServer server) {
        return serverState(server).access.mode();
    }

    public static int baseCellCacheSize(MinecraftServer server) {
        return serverState(server).baseCellCache.size();
    }

    public static int modifierCacheSize(MinecraftServer server) {
        return serverState(server).modifierCache.size();
    }

    /**
     * Forces fresh TFC sampling and fresh layer reads on the next query; this is the only method
     * that empties the baseline cache.
     */
    public static void clearRuntimeCaches(MinecraftServer server) {
        ServerState state = serverState(server);
        state.baseCellCache.clear();
        state.modifierCache.clear();
    }

    // ------------------------------------------------------------------
    // Modifier layers
    // ------------------------------------------------------------------
    /**
     * Sets one modifier layer for a canonical cell. A default modifier removes the layer.
     */
    public static void setModifierLayerAtCell(
            MinecraftServer server,
            String layerId,
            int cellX,
            int cellZ,
            double temperatureOffsetC,
            double rainfallMultiplier,
            double rainfallOffsetMm,
            double rainfallVarianceOffset,
            double groundwaterMultiplier,
            double groundwaterOffset) {
        // The id is parsed as a resource location, so an id without a namespace lands under
        // minecraft. Each value is checked here so an error names the parameter before the record
        // constructor repeats the same checks.
        setModifierLayerAtCell(server,
                ResourceLocation.parse(Objects.requireNonNull(layerId, "layerId")),
                cellX,
                cellZ,
                new ClimateModifier(
                        finite(temperatureOffsetC, "temperatureOffsetC"),
                        nonNegativeFinite(rainfallMultiplier, "rainfallMultiplier"),
                        finite(rainfallOffsetMm, "rainfallOffsetMm"),
                        finite(rainfallVarianceOffset, "rainfallVarianceOffset"),
                        nonNegativeFinite(groundwaterMultiplier, "groundwaterMultiplier"),
                        finite(groundwaterOffset, "groundwaterOffset")));
    }

    public static void setModifierLayerAtCell(
            MinecraftServer server,
            ResourceLocation layerId,
            int cellX,
            int cellZ,
            ClimateModifier modifier) {
        Objects.requireNonNull(server, "server");
        Objects.requireNonNull(layerId, "layerId");
        Objects.requireNonNull(modifier, "modifier");
        requireCanonicalCell(cellX, cellZ);
        // Write paths require the cell to exist and throw otherwise, while the read methods below
        // treat a missing cell as one with no layers.
        WorldSimSavedData data = WorldSimSavedData.get(server);
        WorldSimCell cell = requireCell(data, cellX, cellZ);
        // The edit is tagged with this module and the current simulation step, and the context
        // receives the saved data's setDirty method.
        WorldSimContext context =
                new WorldSimContext(MODULE_ID, data.currentStep(), data::setDirty);
        context.editState(cell, state -> {
            // getCompound yields an empty compound when the key is absent, so the first layer
            // needs no special case. The compound is put back explicitly so the change reaches the
            // state whether or not the returned compound is the stored one.
            CompoundTag layers = state.getCompound(TAG_MODIFIER_LAYERS);
            // An identity modifier deletes the layer instead of storing a no-op entry, so
            // hasModifierLayerAtCell and listModifierLayerIdsAtCell report it as gone.
            if (modifier.isDefault()) {
                layers.remove(layerId.toString());
            } else {
                layers.put(layerId.toString(), writeModifier(modifier));
            }
            // An emptied layer compound is removed entirely, so no empty key remains in the saved
            // state.
            if (layers.isEmpty()) {
                state.remove(TAG_MODIFIER_LAYERS);
            } else {
                state.put(TAG_MODIFIER_LAYERS, layers);
            }
        });
        // Invalidation must come after the edit. Otherwise aggregateModifier would keep serving
        // the old combination from modifierCache, and the runtime hooks would ignore the change
        // until the caches were cleared.
        invalidateModifierCache(server, cellX, cellZ);
        ClimateSync.markDirty(server, cellX, cellZ);
    }

    public static boolean clearModifierLayerAtCell(
            MinecraftServer server,
            String layerId,
            int cellX,
            int cellZ) {
        return clearModifierLayerAtCell(server,
                ResourceLocation.parse(Objects.requireNonNull(layerId, "layerId")),
                cellX,
                cellZ);
    }

    public static boolean clearModifierLayerAtCell(
            MinecraftServer server,
            ResourceLocation layerId,
            int cellX,
            int cellZ) {
        Objects.requireNonNull(server, "server");
        Objects.requireNonNull(layerId, "layerId");
        requireCanonicalCell(cellX, cellZ);
        WorldSimSavedData data = WorldSimSavedData.get(server);
        WorldSimCell cell = requireCell(data, cellX, cellZ);
        // These early returns leave the saved data, the cache and sync untouched when there is
        // nothing to remove, and report that with false.
        CompoundTag existing = cell.getModuleData(MODULE_ID);
        if (existing == null) {
            return false;
        }
        CompoundTag existingLayers = existing.getCompound(TAG_MODIFIER_LAYERS);
        if (!existingLayers.contains(layerId.toString())) {
            return false;
        }
        WorldSimContext context =
                new WorldSimContext(MODULE_ID, data.currentStep(), data::setDirty);
        context.editState(cell, state -> {
            CompoundTag layers = state.getCompound(TAG_MODIFIER_LAYERS);
            layers.remove(layerId.toString());
            if (layers.isEmpty()) {
                state.remove(TAG_MODIFIER_LAYERS);
            } else {
                state.put(TAG_MODIFIER_LAYERS, layers);
            }
        });
        invalidateModifierCache(server, cellX, cellZ);
        ClimateSync.markDirty(server, cellX, cellZ);
        return true;
    }

    public static int clearAllModifierLayersAtCell(
            MinecraftServer server,
            int cellX,
            int cellZ) {
        Objects.requireNonNull(server, "server");
        requireCanonicalCell(cellX, cellZ);
        WorldSimSavedData data = WorldSimSavedData.get(server);
        WorldSimCell cell = requireCell(data, cellX, cellZ);
        CompoundTag existing = cell.getModuleData(MODULE_ID);
        if (existing == null) {
            return 0;
        }
        // The count is taken before removal and returned as the number of layers cleared; for
        // example, three stored layers return 3.
        int count = existing.getCompound(TAG_MODIFIER_LAYERS).getAllKeys().size();
        if (count == 0) {
            return 0;
        }
        WorldSimContext context =
                new WorldSimContext(MODULE_ID, data.currentStep(), data::setDirty);
        // Removes the whole layers compound in one edit; other keys in the module data, such as
        // legacy state, are kept.
        context.editState(cell, state -> state.remove(TAG_MODIFIER_LAYERS));
        invalidateModifierCache(server, cellX, cellZ);
        ClimateSync.markDirty(server, cellX, cellZ);
        return count;
    }

    public static ClimateModifier getModifierLayerAtCell(
            MinecraftServer server,
            String layerId,
            int cellX,
            int cellZ) {
        Objects.requireNonNull(server, "server");
        requireCanonicalCell(cellX, cellZ);
        // Parsing normalizes the id the same way the setters do, so the lookup key matches what
        // they stored.
        ResourceLocation id = ResourceLocation.parse(Objects.requireNonNull(layerId, "layerId"));
        WorldSimCell cell = WorldSimSavedData.get(server)
                .getCell(new WorldSimCellKey(OVERWORLD, cellX, cellZ));
        // A missing cell, missing module data and an absent layer all yield DEFAULT, so a layer
        // that was set to identity looks the same as one never set.
        if (cell == null) {
            return ClimateModifier.DEFAULT;
        }
        CompoundTag state = cell.getModuleData(MODULE_ID);
        if (state == null) {
            return ClimateModifier.DEFAULT;
        }
        CompoundTag layers = state.getCompound(TAG_MODIFIER_LAYERS);
        if (!layers.contains(id.toString())) {
            return ClimateModifier.DEFAULT;
        }
        // readModifier fills any missing field with its identity value.
        return readModifier(layers.getCompound(id.toString()));
    }

    public static boolean hasModifierLayerAtCell(
            MinecraftServer server,
            String layerId,
            int cellX,
            int cellZ) {
        Objects.requireNonNull(server, "server");
        requireCanonicalCell(cellX, cellZ);
        String id = ResourceLocation.parse(
                Objects.requireNonNull(layerId, "layerId")).toString();
        WorldSimCell cell = WorldSimSavedData.get(server)
                .getCell(new WorldSimCellKey(OVERWORLD, cellX, cellZ));
        if (cell == null) {
            return false;
        }
        CompoundTag state = cell.getModuleData(MODULE_ID);
        return state != null && state.getCompound(TAG_MODIFIER_LAYERS).contains(id);
    }

    public static List<String> listModifierLayerIdsAtCell(
            MinecraftServer server,
            int cellX,
            int cellZ) {
        Objects.requireNonNull(server, "server");
        requireCanonicalCell(cellX, cellZ);
        WorldSimCell cell = WorldSimSavedData.get(server)
                .getCell(new WorldSimCellKey(OVERWORLD, cellX, cellZ));
        if (cell == null) {
            return List.of();
        }
        CompoundTag state = cell.getModuleData(MODULE_ID);
        if (state == null) {
            return List.of();
        }
        // The ids are sorted lexicographically for a stable order, because the compound's key set
        // has no guaranteed order. The result is an unmodifiable copy.
        ArrayList<String> ids =
                new ArrayList<>(state.getCompound(TAG_MODIFIER_LAYERS).getAllKeys());
        ids.sort(String::compareTo);
        return List.copyOf(ids);
    }

    public static ClimateModifier aggregateModifierAtCell(
            MinecraftServer server,
            int cellX,
            int cellZ) {
        Objects.requireNonNull(server, "server");
        requireCanonicalCell(cellX, cellZ);
        // Rejects cells outside the canonical bounds and reads through the same cache as sampling,
        // so the result reflects every layer edit made through this class.
        return aggregateModifier(server, cellX, cellZ);
    }

    /** Compatibility wrapper: writes the direct values to the legacy layer. */
    @Deprecated
    public static void setClimateModifiersAtCell(
            MinecraftServer server,
            int cellX,
            int cellZ,
            double temperatureOffsetC,
            double rainfallMultiplier,
            double groundwaterOffset) {
        // Only temperature offset, rainfall multiplier and groundwater offset come from the
        // caller; the other three are fixed at identity. Passing 0, 1 and 0 therefore builds
        // DEFAULT, which removes the legacy layer.
        setModifierLayerAtCell(server,
                LEGACY_DIRECT_LAYER,
                cellX,
                cellZ,
                new ClimateModifier(
                        finite(temperatureOffsetC, "temperatureOffsetC"),
                        nonNegativeFinite(rainfallMultiplier, "rainfallMultiplier"),
                        0.0D,
                        0.0D,
                        1.0D,
                        finite(groundwaterOffset, "groundwaterOffset")));
    }

    @Deprecated
    public static void resetClimateModifiersAtCell(
            MinecraftServer server,
            int cellX,
            int cellZ) {
        // The boolean result is dropped, so resetting a cell that has no legacy layer does nothing
        // and reports nothing.
        clearModifierLayerAtCell(server, LEGACY_DIRECT_LAYER, cellX, cellZ);
    }

    // ------------------------------------------------------------------
    // Runtime TFC climate hooks
    // ------------------------------------------------------------------
    public static float modifyRuntimeTemperature(LevelReader level, BlockPos pos, float original) {
        // Each runtime hook returns TFC's value unchanged when runtimeContext yields null or the
        // cell's combined modifier is the identity, so unmodified cells keep TFC's exact float.
        RuntimeContext context = runtimeContext(level, pos);
        if (context == null || context.modifier.isDefault()) {
            return original;
        }
        // Temperature takes only the additive offset and is not clamped: 12.5 with an offset of -3
        // gives 9.5.
        return (float) (original + context.modifier.temperatureOffsetC());
    }

    public static float modifyRuntimeAverageRainfall(LevelReader level, BlockPos pos, float original) {
        RuntimeContext context = runtimeContext(level, pos);
        if (context == null || context.modifier.isDefault()) {
            return original;
        }
        // Average and instant rainfall use the same multiply-then-offset formula and differ only
        // in the upper clamp: 500 here, 1000 for instant rainfall.
        return (float) applyRainfall(original, context.modifier, TFC_MAX_AVERAGE_RAINFALL);
    }

    public static float modifyRuntimeInstantRainfall(LevelReader level, BlockPos pos, float original) {
        RuntimeContext context = runtimeContext(level, pos);
        if (context == null || context.modifier.isDefault()) {
            return original;
        }
        return (float) applyRainfall(original, context.modifier, TFC_MAX_INSTANT_RAINFALL);
    }

    public static float modifyRuntimeRainfallVariance(LevelReader level, BlockPos pos, float original) {
        RuntimeContext context = runtimeContext(level, pos);
        if (context == null || context.modifier.isDefault()) {
            return original;
        }
        // Variance is held within -1 to 1: 0.8 with an offset of 0.5 becomes 1.0.
        return (float) clamp(original + context.modifier.rainfallVarianceOffset(), -1.0D, 1.0D);
    }

    public static float modifyRuntimeAverageGroundwater(LevelReader level, BlockPos pos, float original) {
        RuntimeContext context = runtimeContext(level, pos);
        if (context == null || context.modifier.isDefault()) {
            return original;
        }
        // As in the fast sampler, average groundwater is treated as base groundwater plus
        // rainfall, so the rainfall change caused by this cell's modifier is added first and the
        // groundwater modifier is applied after it. This sample is not cached. Example: base
        // rainfall 200 with multiplier 1.5 becomes 300, a delta of 100, so an original 250 becomes
        // 350 before the groundwater multiplier, offset and the 0 to 500 clamp.
        BaseClimate base = serverState(context.server).access.sample(pos.getX(), pos.getZ());
        double adjustedRain = applyRainfall(
                base.averageRainfallMm(), context.modifier, TFC_MAX_AVERAGE_RAINFALL);
        double rainfallDelta = adjustedRain - base.averageRainfallMm();
        double withRainfall = original + rainfallDelta;
        return (float) applyGroundwater(withRainfall, context.modifier, TFC_MAX_AVERAGE_GROUNDWATER);
    }

    public static float modifyRuntimeInstantGroundwater(LevelReader level, BlockPos pos, float original) {
        RuntimeContext context = runtimeContext(level, pos);
        if (context == null || context.modifier.isDefault()) {
            return original;
        }
        // Instant groundwater gets only the groundwater multiplier and offset, with no rainfall
        // delta, clamped to 0 to 1000.
        return (float) applyGroundwater(
                original, context.modifier, TFC_MAX_INSTANT_GROUNDWATER);
    }

    // ------------------------------------------------------------------
    // Development maintenance
    // ------------------------------------------------------------------
    /**
     * Restores habitat/capacity baselines stored in legacy climate state and
     * marks the matching population aspects dirty. Returns the number of species found.
     */
    public static int restoreLegacyZoologyBaselinesAtCell(
            MinecraftServer server,
            int cellX,
            int cellZ,
            boolean clearLegacyState) {
        Objects.requireNonNull(server, "server");
        requireCanonicalCell(cellX, cellZ);
        WorldSimSavedData data = WorldSimSavedData.get(server);
        WorldSimCell cell = requireCell(data, cellX, cellZ);
        CompoundTag climateState = cell.getModuleData(MODULE_ID);
        if (climateState == null) {
            return 0;
        }

        // getCompound returns an empty compound for an absent key, so a cell that holds only one
        // of the two legacy maps still works.
        CompoundTag baseHabitats = climateState.getCompound(LEGACY_BASE_HABITAT);
        CompoundTag baseCapacities = climateState.getCompound(LEGACY_BASE_CAPACITY);
        LinkedHashMap<ResourceLocation, Double> writes = new LinkedHashMap<>();
        ArrayList<ResourceLocation> dirtyPopulations = new ArrayList<>();
        // The union of both key sets in insertion order, so a species with a habitat but no
        // capacity, or the reverse, is processed once.
        LinkedHashSet<String> species = new LinkedHashSet<>();
        species.addAll(baseHabitats.getAllKeys());
        species.addAll(baseCapacities.getAllKeys());

        for (String speciesIdRaw : species) {
            // Ids are normalized before anything is written, so an id that fails here or in
            // aspectId throws while the saved data is still unchanged. Raw keys that differ only
            // in case or surrounding spaces map to the same aspect: the later value wins in
            // writes, yet both still count toward the returned size.
            String speciesId = normalizeSpeciesId(speciesIdRaw);
            if (baseHabitats.contains(speciesIdRaw)) {
                // A negative stored baseline is raised to 0.
                writes.put(aspectId(HABITAT_PREFIX, speciesId),
                        Math.max(0.0D, baseHabitats.getDouble(speciesIdRaw)));
            }
            if (baseCapacities.contains(speciesIdRaw)) {
                writes.put(aspectId(CAPACITY_PREFIX, speciesId),
                        Math.max(0.0D, baseCapacities.getDouble(speciesIdRaw)));
            }
            // Population aspects are not rewritten; they are only queued to be marked dirty after
            // the habitat and capacity writes.
            dirtyPopulations.add(aspectId(POPULATION_PREFIX, speciesId));
        }
        // Every collected species comes from one of the two compounds, so writes is empty only
        // when both compounds are empty.
        if (!writes.isEmpty()) {
            // The writes and the dirty marks are tagged with the zoology module id rather than
            // MODULE_ID, and the population aspects are marked dirty only after writeAspects
            // returns.
            WorldSimContext zoologyContext = new WorldSimContext(
                    WorldSimZoologyScriptApi.MODULE_ID, data.currentStep(), data::setDirty);
            WorldSimEcologyHookBridge.ruleEngine().writeAspects(
                    zoologyContext, cell, writes, false);
            for (ResourceLocation populationAspect : dirtyPopulations) {
                SeederManager.markAspectDirty(server,
                        WorldSimZoologyScriptApi.MODULE_ID, cell.key(), populationAspect);
            }
        }
        // Legacy keys are cleared only after the writes succeed, so an exception above leaves them
        // in place for another attempt.
        if (clearLegacyState) {
            clearLegacyState(data, cell);
        }
        // Returns the number of raw species keys found, whether or not the legacy state was
        // cleared.
        return species.size();
    }

    public static boolean hasLegacyBackfillStateAtCell(
            MinecraftServer server,
            int cellX,
            int cellZ) {
        Objects.requireNonNull(server, "server");
        requireCanonicalCell(cellX, cellZ);
        WorldSimCell cell = WorldSimSavedData.get(server)
                .getCell(new WorldSimCellKey(OVERWORLD, cellX, cellZ));
        if (cell == null) {
            return false;
        }
        CompoundTag state = cell.getModuleData(MODULE_ID);
        // True when any one of these five legacy keys is present in the module data.
        return state != null && (state.contains(LEGACY_BASE_HABITAT)
                || state.contains(LEGACY_BASE_CAPACITY)
                || state.contains(LEGACY_BASE_POPULATION)
                || state.contains(LEGACY_BASE_TEMPERATURE)
                || state.contains(LEGACY_EFFECTIVE_TEMPERATURE));
    }

    // ------------------------------------------------------------------
    // Internals
    // ------------------------------------------------------------------
    private static ClimateSnapshot snapshot(BaseClimate base, ClimateModifier modifier) {
        // Builds both views from one baseline: the base fields are copied as sampled, and the
        // effective fields have the modifier applied and are clamped. Effective average
        // groundwater is rebuilt from base groundwater plus effective rainfall, clamped to 500,
        // before the groundwater modifier applies; it does not start from base.averageGroundwater.
        // Example: groundwater 100 and rainfall 200 with multiplier 1.5 give 100 + 300 = 400; a
        // groundwater multiplier of 1.5 then gives 600, clamped to 500.
        double effectiveTemperature = base.averageSeaLevelTemperatureC() + modifier.temperatureOffsetC();
        double effectiveRainfall = applyRainfall(
                base.averageRainfallMm(), modifier, TFC_MAX_AVERAGE_RAINFALL);
        double effectiveVariance =
                clamp(base.rainfallVariance() + modifier.rainfallVarianceOffset(), -1.0D, 1.0D);
        // Applies only the groundwater modifier to the base value, with no rainfall term.
        double effectiveBaseGroundwater =
                applyGroundwater(base.baseGroundwater(), modifier, TFC_MAX_AVERAGE_GROUNDWATER);
        double rainfallAdjustedAverageGroundwater = clamp(
                base.baseGroundwater() + effectiveRainfall,
                0.0D,
                TFC_MAX_AVERAGE_GROUNDWATER);
        double effectiveAverageGroundwater = applyGroundwater(
                rainfallAdjustedAverageGroundwater,
                modifier,
                TFC_MAX_AVERAGE_GROUNDWATER);
        return new ClimateSnapshot(
                base.averageSeaLevelTemperatureC(),
                base.averageRainfallMm(),
                base.rainfallVariance(),
                base.baseGroundwater(),
                base.averageGroundwater(),
                effectiveTemperature,
                effectiveRainfall,
                effectiveVariance,
                effectiveBaseGroundwater,
                effectiveAverageGroundwater,
                modifier.temperatureOffsetC(),
                modifier.rainfallMultiplier(),
                modifier.rainfallOffsetMm(),
                modifier.rainfallVarianceOffset(),
                modifier.groundwaterMultiplier(),
                modifier.groundwaterOffset());
    }

    /**
     * The cached entry lasts until a layer write or clear for this cell, or clearRuntimeCaches,
     * removes it. The runtime hooks reach this on every call, so after the first call for a cell
     * they avoid reading saved data.
     */
    private static ClimateModifier aggregateModifier(MinecraftServer server, int cellX, int cellZ) {
        ServerState state = serverState(server);
        long packed = packCell(cellX, cellZ);
        return state.modifierCache.computeIfAbsent(packed,
                ignored -> readAggregateModifier(server, cellX, cellZ));
    }

    /**
     * Folds every stored layer into one modifier. Because combine adds offsets and multiplies
     * multipliers, the order of the key set changes the result only through floating-point
     * rounding.
     */
    private static ClimateModifier readAggregateModifier(MinecraftServer server, int cellX, int cellZ) {
        WorldSimCell cell = WorldSimSavedData.get(server)
                .getCell(new WorldSimCellKey(OVERWORLD, cellX, cellZ));
        if (cell == null) {
            return ClimateModifier.DEFAULT;
        }
        CompoundTag state = cell.getModuleData(MODULE_ID);
        if (state == null) {
            return ClimateModifier.DEFAULT;
        }
        CompoundTag layers = state.getCompound(TAG_MODIFIER_LAYERS);
        if (layers.isEmpty()) {
            return ClimateModifier.DEFAULT;
        }
        ClimateModifier aggregate = ClimateModifier.DEFAULT;
        // Layers are merged before anything is applied: rainfall at x0.5 and +10 mm combined with
        // x2 and -5 mm gives x1.0 and +5 mm, applied once to the baseline rather than layer by
        // layer.
        for (String layerId : layers.getAllKeys()) {
            aggregate = aggregate.combine(readModifier(layers.getCompound(layerId)));
        }
        return aggregate;
    }

    /**
     * All six fields are stored, identity ones included, so readModifier's defaults matter only
     * for compounds that lack a field.
     */
    private static CompoundTag writeModifier(ClimateModifier modifier) {
        CompoundTag tag = new CompoundTag();
        tag.putDouble(TAG_TEMPERATURE_OFFSET, modifier.temperatureOffsetC());
        tag.putDouble(TAG_RAINFALL_MULTIPLIER, modifier.rainfallMultiplier());
        tag.putDouble(TAG_RAINFALL_OFFSET, modifier.rainfallOffsetMm());
        tag.putDouble(TAG_RAINFALL_VARIANCE_OFFSET, modifier.rainfallVarianceOffset());
        tag.putDouble(TAG_GROUNDWATER_MULTIPLIER, modifier.groundwaterMultiplier());
        tag.putDouble(TAG_GROUNDWATER_OFFSET, modifier.groundwaterOffset());
        return tag;
    }

    /**
     * Missing fields take identity values, and stored multipliers below zero are raised to 0
     * because the record constructor rejects negatives. A non-finite stored value still makes the
     * constructor throw.
     */
    private static ClimateModifier readModifier(CompoundTag tag) {
        return new ClimateModifier(
                tag.contains(TAG_TEMPERATURE_OFFSET) ? tag.getDouble(TAG_TEMPERATURE_OFFSET) : 0.0D,
                tag.contains(TAG_RAINFALL_MULTIPLIER)
                        ? Math.max(0.0D, tag.getDouble(TAG_RAINFALL_MULTIPLIER))
                        : 1.0D,
                tag.contains(TAG_RAINFALL_OFFSET) ? tag.getDouble(TAG_RAINFALL_OFFSET) : 0.0D,
                tag.contains(TAG_RAINFALL_VARIANCE_OFFSET)
                        ? tag.getDouble(TAG_RAINFALL_VARIANCE_OFFSET)
                        : 0.0D,
                tag.contains(TAG_GROUNDWATER_MULTIPLIER)
                        ? Math.max(0.0D, tag.getDouble(TAG_GROUNDWATER_MULTIPLIER))
                        : 1.0D,
                tag.contains(TAG_GROUNDWATER_OFFSET) ? tag.getDouble(TAG_GROUNDWATER_OFFSET) : 0.0D);
    }

    /**
     * Only the modifier cache is touched; layer edits leave TFC's climate unchanged, so the
     * baseline cache stays.
     */
    private static void invalidateModifierCache(MinecraftServer server, int cellX, int cellZ) {
        serverState(server).modifierCache.remove(packCell(cellX, cellZ));
    }

    /**
     * Removes every legacy key in a single edit and leaves the modifier layers compound intact.
     */
    private static void clearLegacyState(WorldSimSavedData data, WorldSimCell cell) {
        WorldSimContext context =
                new WorldSimContext(MODULE_ID, data.currentStep(), data::setDirty);
        context.editState(cell, state -> {
            state.remove(LEGACY_BASE_HABITAT);
            state.remove(LEGACY_BASE_CAPACITY);
            state.remove(LEGACY_BASE_POPULATION);
            state.remove(LEGACY_TEMPERATURE_OFFSET);
            state.remove(LEGACY_RAINFALL_MULTIPLIER);
            state.remove(LEGACY_GROUNDWATER_OFFSET);
            state.remove(LEGACY_BASE_TEMPERATURE);
            state.remove(LEGACY_BASE_RAINFALL);
            state.remove(LEGACY_RAINFALL_VARIANCE);
            state.remove(LEGACY_BASE_GROUNDWATER);
            state.remove(LEGACY_EFFECTIVE_TEMPERATURE);
            state.remove(LEGACY_EFFECTIVE_RAINFALL);
            state.remove(LEGACY_EFFECTIVE_GROUNDWATER);
        });
    }

    /**
     * Binds TFC lazily, once per server. Binding runs inside the map lock, so concurrent first
     * calls bind only once; if binding throws, nothing is stored and the next call tries again.
     */
    private static ServerState serverState(MinecraftServer server) {
        Objects.requireNonNull(server, "server");
        synchronized (SERVER_STATES) {
            return SERVER_STATES.computeIfAbsent(server,
                    ignored -> new ServerState(bindTfcAccess(server)));
        }
    }

    /**
     * Tries the region-grid sampler first and falls back to chunk-data sampling. If both fail, the
     * fallback's exception is thrown with the first failure attached as suppressed, so both causes
     * reach the log.
     */
    private static TfcAccess bindTfcAccess(MinecraftServer server) {
        RuntimeException fastFailure = null;
        try {
            return bindFastRegionAccess(server);
        } catch (RuntimeException exception) {
            fastFailure = exception;
            System.err.println(
                    "[CC2 Climate] Fast RegionGenerator binding failed; falling back to synthetic ChunkData sampling: "
                            + exception.getMessage());
            try {
                return bindFallbackChunkDataAccess(server);
            } catch (RuntimeException fallbackFailure) {
                if (fastFailure != null) {
                    fallbackFailure.addSuppressed(fastFailure);
                }
                throw fallbackFailure;
            }
        }
    }

    private static TfcAccess bindFastRegionAccess(MinecraftServer server) {
        try {
            // Each lookup reflects on TFC's generator at run time. A mismatch in names or types
            // surfaces as a ReflectiveOperationException, wrapped below, or as an
            // IllegalStateException from the null and constant checks; either one sends
            // bindTfcAccess to the fallback.
            Object generator = server.overworld().getChunkSource().getGenerator();
            Object chunkDataGenerator = generator.getClass().getMethod("chunkDataGenerator").invoke(generator);
            if (chunkDataGenerator == null) {
                throw new IllegalStateException("chunkDataGenerator() returned null");
            }

            // Private field; read reflectively.
            Field regionGeneratorField = chunkDataGenerator.getClass().getDeclaredField("regionGenerator");
            // Needed because the field is private. Refused access throws an unchecked exception,
            // which also leads to the fallback.
            regionGeneratorField.setAccessible(true);
            Object regionGenerator = regionGeneratorField.get(chunkDataGenerator);
            if (regionGenerator == null) {
                throw new IllegalStateException("RegionChunkDataGenerator.regionGenerator is null");
            }

            Class<?> unitsClass = Class.forName("net.dries007.tfc.world.region.Units");
            int tfcGridWidth = unitsClass.getField("GRID_WIDTH_IN_BLOCK").getInt(null);
            // The fast sampler interpolates between grid points gridWidthBlocks apart, and the
            // groundwater math divides by it, so a width other than 128 abandons this path rather
            // than sampling on a mismatched grid.
            if (tfcGridWidth != EXPECTED_TFC_GRID_WIDTH_BLOCKS) {
                throw new IllegalStateException(
                        "Unexpected TFC grid width " + tfcGridWidth + "; expected 128");
            }

            Method getRegionPoint = regionGenerator.getClass()
                    .getMethod("getOrCreateRegionPoint", int.class, int.class);
            Method getPartitionPoint = regionGenerator.getClass()
                    .getMethod("getOrCreatePartitionPoint", int.class, int.class);
            // The field and method lookups start from the return types of the two region methods,
            // so they follow whatever classes TFC returns at run time.
            Class<?> pointClass = getRegionPoint.getReturnType();
            Field pointTemperature = pointClass.getField("temperature");
            Field pointRainfall = pointClass.getField("rainfall");
            Field pointVariance = pointClass.getField("rainfallVariance");
            // Base groundwater is derived from the partition point's rivers.
            Class<?> partitionPointClass = getPartitionPoint.getReturnType();
            Method partitionRivers = partitionPointClass.getMethod("rivers");
            Class<?> riverEdgeClass = Class.forName("net.dries007.tfc.world.region.RiverEdge");
            Field riverWidth = riverEdgeClass.getField("width");
            Method riverFractal = riverEdgeClass.getMethod("fractal");
            int maxRiverWidth = riverEdgeClass.getField("MAX_WIDTH").getInt(null);
            // TFC_MAX_RIVER_WIDTH sets the width factor's scale, so a different TFC maximum would
            // distort river influence; binding fails instead.
            if (maxRiverWidth != TFC_MAX_RIVER_WIDTH) {
                throw new IllegalStateException("Unexpected TFC RiverEdge.MAX_WIDTH="
                        + maxRiverWidth);
            }
            Class<?> fractalClass = riverFractal.getReturnType();
            Method maybeIntersect = fractalClass.getMethod(
                    "maybeIntersect", double.class, double.class, double.class);
            Method intersectDistance = fractalClass.getMethod(
                    "intersectDistance", double.class, double.class);

            // Printed once per server, after a successful binding, because serverState keeps the
            // result.
            System.out.println("[CC2 Climate] Bound FAST TFC RegionGenerator climate sampler: "
                    + generator.getClass().getName() + " -> "
                    + regionGenerator.getClass().getName());
            return new FastRegionAccess(
                    regionGenerator,
                    getRegionPoint,
                    getPartitionPoint,
                    pointTemperature,
                    pointRainfall,
                    pointVariance,
                    partitionRivers,
                    riverWidth,
                    riverFractal,
                    maybeIntersect,
                    intersectDistance,
                    tfcGridWidth);
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException(
                    "Could not bind TFC RegionGenerator climate internals", exception);
        }
    }

    private static TfcAccess bindFallbackChunkDataAccess(MinecraftServer server) {
        try {
            Object generator = server.overworld().getChunkSource().getGenerator();
            Object chunkDataGenerator = generator.getClass().getMethod("chunkDataGenerator").invoke(generator);
            if (chunkDataGenerator == null) {
                throw new IllegalStateException("chunkDataGenerator() returned null");
            }
            Method createAndGenerate = chunkDataGenerator.getClass()
                    .getMethod("createAndGenerate", ChunkPos.class);
            // A throwaway chunk at 0,0 is generated only to learn the runtime ChunkData class; its
            // getters are then looked up by name.
            Object probe = createAndGenerate.invoke(chunkDataGenerator, new ChunkPos(0, 0));
            if (probe == null) {
                throw new IllegalStateException("createAndGenerate() returned null");
            }
            Class<?> chunkDataClass = probe.getClass();
            Method getTemperature = chunkDataClass.getMethod(
                    "getAverageSeaLevelTemp", int.class, int.class);
            Method getRainfall = chunkDataClass.getMethod(
                    "getAverageRainfall", int.class, int.class);
            Method getRainVariance = chunkDataClass.getMethod(
                    "getRainVariance", int.class, int.class);
            Method getBaseGroundwater = chunkDataClass.getMethod(
                    "getBaseGroundwater", int.class, int.class);
            Method getAverageGroundwater = chunkDataClass.getMethod(
                    "getAverageGroundwater", int.class, int.class);
            return new FallbackChunkDataAccess(
                    chunkDataGenerator,
                    createAndGenerate,
                    getTemperature,
                    getRainfall,
                    getRainVariance,
                    getBaseGroundwater,
                    getAverageGroundwater);
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException(
                    "Could not bind TFC climate generator fallback", exception);
        }
    }

    /**
     * serverState binds one implementation per server, and mode() reports which one, both in the
     * start-up log and through samplingMode.
     */
    private interface TfcAccess {
        BaseClimate sample(int blockX, int blockZ);

        String mode();
    }

    /**
     * Samples climate directly from TFC's RegionGenerator grid points,
     * bilinearly interpolated, without generating chunk data.
     */
    private record FastRegionAccess(
            Object regionGenerator,
            Method getRegionPoint,
            Method getPartitionPoint,
            Field pointTemperature,
            Field pointRainfall,
            Field pointVariance,
            Method partitionRivers,
            Field riverWidth,
            Method riverFractal,
            Method maybeIntersect,
            Method intersectDistance,
            int gridWidthBlocks) implements TfcAccess {

        @Override
        public String mode() {
            return "tfc_region_fast";
        }

        @Override
        public BaseClimate sample(int blockX, int blockZ) {
            try {
                // floorDiv gives the grid cell and the exact quotient gives the position inside
                // it. With a 128-block grid, block 200 gives cell 1 and 1.5625, so deltaX is
                // 0.5625; block -10 gives cell -1 and -0.078125, so deltaX is 0.921875.
                int gridX = Math.floorDiv(blockX, gridWidthBlocks);
                int gridZ = Math.floorDiv(blockZ, gridWidthBlocks);
                double exactGridX = (double) blockX / gridWidthBlocks;
                double exactGridZ = (double) blockZ / gridWidthBlocks;
                double deltaX = exactGridX - gridX;
                double deltaZ = exactGridZ - gridZ;

                // Corner names read x then z: p01 is one step along z, p10 one step along x,
                // matching the argument order lerp4 expects.
                Object p00 = getRegionPoint.invoke(regionGenerator, gridX, gridZ);
                Object p01 = getRegionPoint.invoke(regionGenerator, gridX, gridZ + 1);
                Object p10 = getRegionPoint.invoke(regionGenerator, gridX + 1, gridZ);
                Object p11 = getRegionPoint.invoke(regionGenerator, gridX + 1, gridZ + 1);

                double temperature = lerp4(
                        number(pointTemperature.get(p00)),
                        number(pointTemperature.get(p01)),
                        number(pointTemperature.get(p10)),
                        number(pointTemperature.get(p11)),
                        deltaX,
                        deltaZ);
                double rainfall = lerp4(
                        number(pointRainfall.get(p00)),
                        number(pointRainfall.get(p01)),
                        number(pointRainfall.get(p10)),
                        number(pointRainfall.get(p11)),
                        deltaX,
                        deltaZ);
                double variance = lerp4(
                        number(pointVariance.get(p00)),
                        number(pointVariance.get(p01)),
                        number(pointVariance.get(p10)),
                        number(pointVariance.get(p11)),
                        deltaX,
                        deltaZ);
                // Average groundwater is base groundwater plus interpolated rainfall, clamped to 0
                // to 500, the same rule snapshot uses for effective values.
                double baseGroundwater = sampleBaseGroundwater(blockX, blockZ);
                double averageGroundwater =
                        clamp(baseGroundwater + rainfall, 0.0D, TFC_MAX_AVERAGE_GROUNDWATER);
                return new BaseClimate(
                        temperature, rainfall, variance, baseGroundwater, averageGroundwater);
            } catch (IllegalAccessException | InvocationTargetException exception) {
                throw new IllegalStateException(
                        "Could not sample TFC RegionGenerator climate at block "
                                + blockX + "," + blockZ, unwrap(exception));
            }
        }

        /**
         * Estimates base groundwater from nearby wide rivers at the four corners
         * of the containing chunk, then interpolates within the chunk:
         *   falloff = clamp(1 - distanceSquared / radius^2)
         *   widthFactor = clamp((width - TFC_MIN_RIVER_WIDTH) / (TFC_MAX_RIVER_WIDTH - TFC_MIN_RIVER_WIDTH))
         *   groundwater = max(TFC_RIVER_GROUNDWATER_MAX * falloff * widthFactor)
         */
        private double sampleBaseGroundwater(int blockX, int blockZ)
                throws InvocationTargetException, IllegalAccessException {
            // Groundwater is evaluated at the four corners of the 16-block chunk that holds the
            // block, so all blocks in a chunk share corner values and only the final interpolation
            // differs between them.
            int chunkX = Math.floorDiv(blockX, 16);
            int chunkZ = Math.floorDiv(blockZ, 16);
            int chunkMinX = chunkX * 16;
            int chunkMinZ = chunkZ * 16;
            int gridX = Math.floorDiv(chunkMinX, gridWidthBlocks);
            int gridZ = Math.floorDiv(chunkMinZ, gridWidthBlocks);
            double exactGridX = (double) chunkMinX / gridWidthBlocks;
            double exactGridZ = (double) chunkMinZ / gridWidthBlocks;
            // All distances are in grid units. With a 128-block grid, one chunk step is 0.125 and
            // the 40-block influence radius is 0.3125, which squares to 0.09765625.
            double gridStep = 16.0D / gridWidthBlocks;
            double riverInfluence = TFC_RIVER_INFLUENCE_BLOCKS / gridWidthBlocks;
            double riverInfluenceSq = riverInfluence * riverInfluence;

            // River edges come from the single partition point that contains the chunk's minimum
            // corner.
            Object partitionPoint = getPartitionPoint.invoke(regionGenerator, gridX, gridZ);
            List<?> rivers = (List<?>) partitionRivers.invoke(partitionPoint);

            double groundwater00 = 0.0D;
            double groundwater01 = 0.0D;
            double groundwater10 = 0.0D;
            double groundwater11 = 0.0D;
            for (Object edge : rivers) {
                int width = ((Number) riverWidth.get(edge)).intValue();
                // Rivers of width 12 or less add nothing: narrower ones are skipped here, and
                // exactly 12 gives a width factor of 0.
                if (width < TFC_MIN_RIVER_WIDTH) {
                    continue;
                }
                Object fractal = riverFractal.invoke(edge);
                // Only the chunk's minimum corner is tested against the influence radius; a false
                // result skips all four corners for this river.
                boolean closeEnough =
                        (Boolean) maybeIntersect.invoke(fractal, exactGridX, exactGridZ, riverInfluence);
                if (!closeEnough) {
                    continue;
                }
                // Width maps linearly from 12 to 24 onto 0 to 1, so width 18 gives 0.5.
                double widthInfluence =
                        clamp((width - TFC_MIN_RIVER_WIDTH) / (double) (TFC_MAX_RIVER_WIDTH - TFC_MIN_RIVER_WIDTH),
                                0.0D, 1.0D);
                groundwater00 = adjustGroundwaterNearRiver(
                        groundwater00, widthInfluence, fractal, exactGridX, exactGridZ, riverInfluenceSq);
                groundwater01 = adjustGroundwaterNearRiver(
                        groundwater01, widthInfluence, fractal, exactGridX, exactGridZ + gridStep, riverInfluenceSq);
                groundwater10 = adjustGroundwaterNearRiver(
                        groundwater10, widthInfluence, fractal, exactGridX + gridStep, exactGridZ, riverInfluenceSq);
                groundwater11 = adjustGroundwaterNearRiver(
                        groundwater11, widthInfluence, fractal, exactGridX + gridStep, exactGridZ + gridStep, riverInfluenceSq);
            }

            // Masking with 15 gives the offset inside the chunk even for negative coordinates:
            // block -1 gives 15, which is 0.9375.
            double localX = (blockX & 15) / 16.0D;
            double localZ = (blockZ & 15) / 16.0D;
            // The corner values are at most 300, so the clamp to 500 only guards the range.
            return clamp(
                    lerp4(groundwater00, groundwater01, groundwater10, groundwater11, localX, localZ),
                    0.0D,
                    TFC_MAX_AVERAGE_GROUNDWATER);
        }

        /**
         * Raises one corner value to this river's influence if that is larger.
         * The influence falls off with the squared distance to the river edge.
         */
        private double adjustGroundwaterNearRiver(
                double currentValue,
                double widthInfluence,
                Object fractal,
                double gridX,
                double gridZ,
                double riverInfluenceSq)
                throws InvocationTargetException, IllegalAccessException {
            // intersectDistance's result is used as a squared distance in grid units. Example:
            // 0.0244 against a squared radius of 0.0977 gives an influence of about 0.75, and with
            // width factor 0.5 that becomes 0.75 x 0.5 x 300 = 112.5. Taking the maximum lets the
            // strongest river decide each corner.
            double distanceSq = number(intersectDistance.invoke(fractal, gridX, gridZ));
            double distanceInfluence = clamp(1.0D - distanceSq / riverInfluenceSq, 0.0D, 1.0D);
            return Math.max(currentValue, distanceInfluence * widthInfluence * TFC_RIVER_GROUNDWATER_MAX);
        }
    }

    /** Fallback that generates synthetic TFC ChunkData for each sample. */
    private record FallbackChunkDataAccess(
            Object chunkDataGenerator,
            Method createAndGenerate,
            Method getTemperature,
            Method getRainfall,
            Method getRainVariance,
            Method getBaseGroundwater,
            Method getAverageGroundwater) implements TfcAccess {

        @Override
        public String mode() {
            return "tfc_chunkdata_fallback";
        }

        @Override
        public BaseClimate sample(int blockX, int blockZ) {
            try {
                // Each call generates ChunkData for the block's chunk with no caching at this
                // level; only sampleClimate's baseline cache avoids repeated generation.
                ChunkPos chunkPos = new ChunkPos(Math.floorDiv(blockX, 16), Math.floorDiv(blockZ, 16));
                Object data = createAndGenerate.invoke(chunkDataGenerator, chunkPos);
                // All five values come straight from TFC's getters for the exact block, so, unlike
                // in the fast sampler, average groundwater is TFC's own figure.
                return new BaseClimate(
                        number(getTemperature.invoke(data, blockX, blockZ)),
                        number(getRainfall.invoke(data, blockX, blockZ)),
                        number(getRainVariance.invoke(data, blockX, blockZ)),
                        number(getBaseGroundwater.invoke(data, blockX, blockZ)),
                        number(getAverageGroundwater.invoke(data, blockX, blockZ)));
            } catch (IllegalAccessException | InvocationTargetException exception) {
                throw new IllegalStateException(
                        "Could not sample fallback TFC ChunkData climate at block "
                                + blockX + "," + blockZ, unwrap(exception));
            }
        }
    }

    /**
     * Returns null, which every hook treats as leaving the value unchanged, for any level that is
     * not a ServerLevel, any dimension other than the overworld, and positions outside the
     * canonical grid.
     */
    private static RuntimeContext runtimeContext(LevelReader level, BlockPos pos) {
        if (!(level instanceof ServerLevel serverLevel)) {
            return null;
        }
        if (!serverLevel.dimension().equals(Level.OVERWORLD)) {
            // Only the overworld carries WorldSim climate modifiers.
            return null;
        }
        int cellX = Math.floorDiv(pos.getX(), Grid.CELL_SIZE_BLOCKS);
        int cellZ = Math.floorDiv(pos.getZ(), Grid.CELL_SIZE_BLOCKS);
        if (!Grid.config().containsCell(cellX, cellZ)) {
            return null;
        }
        MinecraftServer server = serverLevel.getServer();
        // Reads through the shared modifier cache, so each hook call after the first for a cell
        // avoids reading saved data.
        return new RuntimeContext(server, aggregateModifier(server, cellX, cellZ));
    }

    /**
     * Multiplies, then adds, then clamps to 0 and the given ceiling: 200 mm at x1.5 with -20 gives
     * 280, and a large negative offset floors at 0.
     */
    private static double applyRainfall(double original, ClimateModifier modifier, double maximum) {
        return clamp(original * modifier.rainfallMultiplier() + modifier.rainfallOffsetMm(), 0.0D, maximum);
    }

    /**
     * Same order as rainfall: 450 at x1.2 gives 540, which is clamped to 500 for averages.
     */
    private static double applyGroundwater(double original, ClimateModifier modifier, double maximum) {
        return clamp(original * modifier.groundwaterMultiplier() + modifier.groundwaterOffset(), 0.0D, maximum);
    }

    /**
     * Interpolates along z on each x edge, then along x: value00 and value01 share the low x,
     * value10 and value11 the high x. With both deltas 0 it returns value00, and with both at 1 it
     * returns value11.
     */
    private static double lerp4(
            double value00,
            double value01,
            double value10,
            double value11,
            double deltaX,
            double deltaZ) {
        double lowX = lerp(value00, value01, deltaZ);
        double highX = lerp(value10, value11, deltaZ);
        return lerp(lowX, highX, deltaX);
    }

    private static double lerp(double start, double end, double delta) {
        return start + (end - start) * delta;
    }

    /**
     * Takes the block 64 past the cell's low x edge, clamped to WorldSimTopology's range from
     * WEST_X to EAST_X_EXCLUSIVE - 1; cell 0 gives block 64 when that lies inside the range.
     */
    private static int representativeBlockX(int cellX) {
        return Math.max(WorldSimTopology.WEST_X, Math.min(WorldSimTopology.EAST_X_EXCLUSIVE - 1,
                cellX * Grid.CELL_SIZE_BLOCKS + 64));
    }

    /**
     * Same rule for z, clamped between NORTH_Z and SOUTH_Z_EXCLUSIVE - 1.
     */
    private static int representativeBlockZ(int cellZ) {
        return Math.max(WorldSimTopology.NORTH_Z, Math.min(WorldSimTopology.SOUTH_Z_EXCLUSIVE - 1,
                cellZ * Grid.CELL_SIZE_BLOCKS + 64));
    }

    /**
     * Every public cell-based method calls this before touching saved data, so out-of-bounds
     * coordinates fail with IllegalArgumentException.
     */
    private static void requireCanonicalCell(int cellX, int cellZ) {
        if (!Grid.config().containsCell(cellX, cellZ)) {
            throw new IllegalArgumentException(
                    "WorldSim cell lies outside canonical bounds: " + cellX + "," + cellZ);
        }
    }

    /**
     * Used by the write and maintenance paths; a missing canonical cell is reported as a state
     * error rather than created.
     */
    private static WorldSimCell requireCell(WorldSimSavedData data, int cellX, int cellZ) {
        WorldSimCellKey key = new WorldSimCellKey(OVERWORLD, cellX, cellZ);
        WorldSimCell cell = data.getCell(key);
        if (cell == null) {
            throw new IllegalStateException("Canonical WorldSim cell does not exist: " + key);
        }
        return cell;
    }

    /**
     * cellX fills the high 32 bits and cellZ, masked against sign extension, fills the low 32, so
     * each pair gets a distinct key. Cell 1,-1 gives 0x00000001FFFFFFFF; without the mask, -1
     * would set every high bit too.
     */
    private static long packCell(int cellX, int cellZ) {
        return ((long) cellX << 32) ^ (cellZ & 0xFFFF_FFFFL);
    }

    /**
     * Splits the id at its first colon and rejects a leading or trailing colon. The species
     * namespace becomes a folder under the zoology namespace's path.
     */
    private static ResourceLocation aspectId(String prefix, String speciesId) {
        int separator = speciesId.indexOf(':');
        // The id needs a non-empty namespace and path. For example, "minecraft:wolf" maps to
        // talvalor_worldsim:zoology/habitat/minecraft/wolf. A bare "wolf" passes
        // normalizeSpeciesId but throws here.
        if (separator <= 0 || separator >= speciesId.length() - 1) {
            throw new IllegalArgumentException("Invalid species id: " + speciesId);
        }
        String namespace = speciesId.substring(0, separator);
        String path = speciesId.substring(separator + 1);
        return ResourceLocation.fromNamespaceAndPath(ZOO_NAMESPACE, prefix + namespace + "/" + path);
    }

    /**
     * Trims and lower-cases with the root locale so the result does not depend on the server's
     * default locale. Parsing only validates the id; it throws on invalid characters, and the
     * parsed value is discarded.
     */
    private static String normalizeSpeciesId(String speciesId) {
        String normalized = Objects.requireNonNull(speciesId, "speciesId")
                .trim()
                .toLowerCase(Locale.ROOT);
        if (normalized.isEmpty()) {
            throw new IllegalArgumentException("speciesId cannot be blank");
        }
        ResourceLocation.parse(normalized);
        return normalized;
    }

    /**
     * Guards reflective results: anything that is not a Number, null included, or a NaN or
     * infinite value aborts the sample before it can reach a cache.
     */
    private static double number(Object value) {
        if (value instanceof Number number) {
            double result = number.doubleValue();
            if (!Double.isFinite(result)) {
                throw new IllegalStateException("TFC climate returned non-finite value: " + result);
            }
            return result;
        }
        throw new IllegalStateException("Expected numeric TFC climate value, got: " + value);
    }

    private static double finite(double value, String name) {
        if (!Double.isFinite(value)) {
            throw new IllegalArgumentException(name + " must be finite");
        }
        return value;
    }

    /**
     * Used for multipliers: 0 is allowed and zeroes the quantity, while negatives are refused.
     */
    private static double nonNegativeFinite(double value, String name) {
        finite(value, name);
        if (value < 0.0D) {
            throw new IllegalArgumentException(name + " must be >= 0");
        }
        return value;
    }

    private static double clamp(double value, double minimum, double maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    /**
     * Both samplers use this, so the IllegalStateException they throw carries TFC's own exception
     * as its cause.
     */
    private static Throwable unwrap(Exception exception) {
        if (exception instanceof InvocationTargetException invocation
                && invocation.getCause() != null) {
            return invocation.getCause();
        }
        return exception;
    }

    // ------------------------------------------------------------------
    // Public record types
    // ------------------------------------------------------------------
    public record ClimateModifier(
            double temperatureOffsetC,
            double rainfallMultiplier,
            double rainfallOffsetMm,
            double rainfallVarianceOffset,
            double groundwaterMultiplier,
            double groundwaterOffset) {
        /**
         * The identity modifier, with offsets 0 and multipliers 1: applying it leaves every value
         * unchanged, and aggregation starts from it.
         */
        public static final ClimateModifier DEFAULT =
                new ClimateModifier(0.0D, 1.0D, 0.0D, 0.0D, 1.0D, 0.0D);

        /**
         * The compact constructor rejects NaN, infinities and negative multipliers for every
         * instance, including those built by combine and readModifier.
         */
        public ClimateModifier {
            finite(temperatureOffsetC, "temperatureOffsetC");
            nonNegativeFinite(rainfallMultiplier, "rainfallMultiplier");
            finite(rainfallOffsetMm, "rainfallOffsetMm");
            finite(rainfallVarianceOffset, "rainfallVarianceOffset");
            nonNegativeFinite(groundwaterMultiplier, "groundwaterMultiplier");
            finite(groundwaterOffset, "groundwaterOffset");
        }

        /**
         * Offsets add and multipliers multiply, so combining with DEFAULT returns an equal
         * modifier and either order gives the same result. If a product of multipliers overflows
         * to infinity, the constructor throws.
         */
        public ClimateModifier combine(ClimateModifier other) {
            Objects.requireNonNull(other, "other");
            return new ClimateModifier(
                    temperatureOffsetC + other.temperatureOffsetC,
                    rainfallMultiplier * other.rainfallMultiplier,
                    rainfallOffsetMm + other.rainfallOffsetMm,
                    rainfallVarianceOffset + other.rainfallVarianceOffset,
                    groundwaterMultiplier * other.groundwaterMultiplier,
                    groundwaterOffset + other.groundwaterOffset);
        }

        /**
         * Uses exact comparison, where -0.0 equals 0.0. Layers that cancel only approximately,
         * such as offsets 0.1, 0.2 and -0.3, leave a tiny nonzero sum and do not count as
         * identity.
         */
        public boolean isDefault() {
            return temperatureOffsetC == 0.0D
                    && rainfallMultiplier == 1.0D
                    && rainfallOffsetMm == 0.0D
                    && rainfallVarianceOffset == 0.0D
                    && groundwaterMultiplier == 1.0D
                    && groundwaterOffset == 0.0D;
        }
    }

    /**
     * Pairs TFC's sampled values with the effective values after modifiers, and repeats the six
     * fields of the aggregated modifier that produced them.
     */
    public record ClimateSnapshot(
            double tfcBaseTemperatureC,
            double tfcBaseRainfallMm,
            double tfcRainfallVariance,
            double tfcBaseGroundwater,
            double tfcAverageGroundwater,
            double effectiveTemperatureC,
            double effectiveRainfallMm,
            double effectiveRainfallVariance,
            double effectiveBaseGroundwater,
            double effectiveGroundwater,
            double temperatureOffsetC,
            double rainfallMultiplier,
            double rainfallOffsetMm,
            double rainfallVarianceOffset,
            double groundwaterMultiplier,
            double groundwaterOffset) {
        /**
         * An extra accessor that is not a component; it returns the effective variance, not
         * tfcRainfallVariance.
         */
        public double rainfallVariance() {
            return effectiveRainfallVariance;
        }
    }

    /**
     * Raw TFC values before any modifier; in baseCellCache this is the sample at the cell's
     * representative block.
     */
    private record BaseClimate(
            double averageSeaLevelTemperatureC,
            double averageRainfallMm,
            double rainfallVariance,
            double baseGroundwater,
            double averageGroundwater) {
    }

    /**
     * Carries the server with the modifier because the average-groundwater hook needs that
     * server's sampler.
     */
    private record RuntimeContext(MinecraftServer server, ClimateModifier modifier) {
    }

    /**
     * Created once per server by serverState. Both caches are concurrent maps keyed by packCell,
     * so they can be read and filled without holding the SERVER_STATES lock.
     */
    private static final class ServerState {
        private final TfcAccess access;
        /**
         * Per-cell baselines from sampleClimate; only clearRuntimeCaches removes them.
         */
        private final ConcurrentHashMap<Long, BaseClimate> baseCellCache =
                new ConcurrentHashMap<>();
        /**
         * Per-cell aggregated modifiers; a layer write or clear for a cell drops that cell's
         * entry.
         */
        private final ConcurrentHashMap<Long, ClimateModifier> modifierCache =
                new ConcurrentHashMap<>();

        private ServerState(TfcAccess access) {
            this.access = Objects.requireNonNull(access, "access");
        }
    }
}
