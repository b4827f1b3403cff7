/*
 * Turns two climate readings from a rule engine, a thermal index and a moisture index, into a
 * per-cell climate modifier for the TFC climate bridge. configure publishes one immutable snapshot
 * of the engine, aspect ids and scaling constants, and it bumps a generation counter. sample reads
 * that snapshot once. It returns a cached result when the WorldSim step and the generation both
 * match. Otherwise it reads both aspects, adds the server's global offsets, clamps to [-1, 1] and
 * scales into a modifier. Each server gets its own cache and offsets, and changing either one
 * clears that server's cached cells.
 */
package com.talvalor.worldsim;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;

/**
 * Projects a {@link RuleEngine}'s thermal and moisture climate aspects onto
 * {@link WorldSimTfcClimateBridge.ClimateModifier} values per grid cell.
 *
 * <p>Samples are cached per server and cell, and are reused only while the
 * WorldSim step and the configuration generation are unchanged.
 */
public final class WorldSimClimateEvolutionProjection {
    /**
     * Increases once per configure call that passes the aspect checks; a cached sample whose
     * generation differs from the current config's is recomputed.
     */
    private static final AtomicLong GENERATION = new AtomicLong(0L);
    /**
     * Weak keys let a server's cache be dropped once the server is no longer referenced; code that
     * iterates this synchronized map must hold its lock.
     */
    private static final Map<MinecraftServer, ServerCache> SERVER_CACHES =
            Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Stays null until the first configure; readers copy it into a local so one computation never
     * mixes two snapshots.
     */
    private static volatile ProjectionConfig CONFIG;

    private WorldSimClimateEvolutionProjection() {
    }

    /**
     * Configures the projection with the engine, its thermal and moisture
     * aspect ids and the tuning constants. Clears all cached samples.
     */
    public static synchronized void configure(
            RuleEngine engine,
            String thermalAspectId,
            String moistureAspectId,
            double temperatureOffsetCPerThermalIndex,
            double rainfallMultiplierDeltaPerMoistureIndex,
            double rainfallVarianceOffsetPerMoistureIndex,
            double groundwaterMultiplierDeltaPerMoistureIndex) {
        // All validation runs before anything is published, so a rejected call leaves the previous
        // config and caches in place.
        Objects.requireNonNull(engine, "engine");
        ResourceLocation thermalId = ResourceLocation.parse(
                Objects.requireNonNull(thermalAspectId, "thermalAspectId"));
        ResourceLocation moistureId = ResourceLocation.parse(
                Objects.requireNonNull(moistureAspectId, "moistureAspectId"));
        // Both ids must parse and must name aspects the engine already knows.
        if (engine.getAspect(thermalId) == null) {
            throw new IllegalArgumentException("Unknown thermal climate aspect: " + thermalId);
        }
        if (engine.getAspect(moistureId) == null) {
            throw new IllegalArgumentException("Unknown moisture climate aspect: " + moistureId);
        }

        long generation = GENERATION.incrementAndGet();
        CONFIG = new ProjectionConfig(
                engine,
                thermalId,
                moistureId,
                finite(temperatureOffsetCPerThermalIndex, "temperatureOffsetCPerThermalIndex"),
                finite(rainfallMultiplierDeltaPerMoistureIndex,
                        "rainfallMultiplierDeltaPerMoistureIndex"),
                finite(rainfallVarianceOffsetPerMoistureIndex,
                        "rainfallVarianceOffsetPerMoistureIndex"),
                finite(groundwaterMultiplierDeltaPerMoistureIndex,
                        "groundwaterMultiplierDeltaPerMoistureIndex"),
                generation);
        // Iterating a synchronized map's views requires holding the map's own lock.
        synchronized (SERVER_CACHES) {
            SERVER_CACHES.values().forEach(cache -> cache.cells.clear());
        }
        // Logs the module and both aspect ids after a successful configure.
        System.out.println("[CC2 Climate Evolution] Projection configured | module="
                + engine.moduleId() + " | thermal=" + thermalId + " | moisture=" + moistureId);
    }

    public static boolean isConfigured() {
        return CONFIG != null;
    }

    /**
     * Sets per-server global offsets (in climate-index units).
     *
     * <p>The offsets are added to the thermal and moisture indices read from
     * the engine before clamping. With both at zero every cell's modifier
     * follows the engine's local climate read. Cached samples are cleared.
     */
    public static void setGlobalOffsets(MinecraftServer server, double thermalOffset, double moistureOffset) {
        Objects.requireNonNull(server, "server");
        // Creates the server's cache on first use, with both offsets starting at zero.
        ServerCache cache = serverCache(server);
        cache.globalThermalOffset = finite(thermalOffset, "thermalOffset");
        cache.globalMoistureOffset = finite(moistureOffset, "moistureOffset");
        // Offsets are not part of the cache key, so this clear is what makes the next sample use
        // the new values.
        cache.cells.clear();
    }

    public static double globalThermalOffset(MinecraftServer server) {
        Objects.requireNonNull(server, "server");
        // Returns 0.0 for a server that was never given offsets.
        return serverCache(server).globalThermalOffset;
    }

    public static double globalMoistureOffset(MinecraftServer server) {
        Objects.requireNonNull(server, "server");
        return serverCache(server).globalMoistureOffset;
    }

    public static double thermalIndexAtCell(MinecraftServer server, int cellX, int cellZ) {
        return sample(server, cellX, cellZ).thermalIndex();
    }

    public static double moistureIndexAtCell(MinecraftServer server, int cellX, int cellZ) {
        return sample(server, cellX, cellZ).moistureIndex();
    }

    public static WorldSimTfcClimateBridge.ClimateModifier modifierAtCell(MinecraftServer server, int cellX, int cellZ) {
        return sample(server, cellX, cellZ).modifier();
    }

    private static ProjectionSample sample(MinecraftServer server, int cellX, int cellZ) {
        Objects.requireNonNull(server, "server");
        // Only one read of the volatile field, so a concurrent configure cannot change the engine
        // or constants partway through.
        ProjectionConfig config = CONFIG;
        // Unconfigured, out-of-bounds and missing-cell results are the shared DEFAULT and are
        // never cached, so they are re-checked on every call.
        if (config == null) {
            return ProjectionSample.DEFAULT;
        }
        if (!Grid.config().containsCell(cellX, cellZ)) {
            return ProjectionSample.DEFAULT;
        }

        WorldSimSavedData data = WorldSimSavedData.get(server);
        long step = data.currentStep();
        long packed = packCell(cellX, cellZ);
        ServerCache cache = serverCache(server);
        CachedSample cached = cache.cells.get(packed);
        // A hit needs the same WorldSim step and the same config generation; advancing the step
        // makes every cached cell stale.
        if (cached != null
                && cached.worldSimStep() == step
                && cached.generation() == config.generation()) {
            return cached.sample();
        }

        WorldSimCell cell = data.getCell(new WorldSimCellKey(Grid.DIMENSION, cellX, cellZ));
        if (cell == null) {
            return ProjectionSample.DEFAULT;
        }

        // Reads never edit state, so the dirty marker does nothing.
        WorldSimContext context = new WorldSimContext(config.engine().moduleId(), step, () -> {});
        // For example, an engine read of 0.8 plus a global offset of 0.4 gives 1.2, which is
        // clamped to 1.0.
        double thermal = clamp(
                config.engine().readAspect(context, cell, config.thermalAspectId())
                        + cache.globalThermalOffset,
                -1.0,
                1.0);
        double moisture = clamp(
                config.engine().readAspect(context, cell, config.moistureAspectId())
                        + cache.globalMoistureOffset,
                -1.0,
                1.0);

        // Floored at zero: with moisture 0.5 and a delta of -3.0, 1 + 0.5 × -3.0 = -0.5 becomes
        // 0.0.
        double rainfallMultiplier = Math.max(
                0.0,
                1.0 + moisture * config.rainfallMultiplierDeltaPerMoistureIndex());
        double groundwaterMultiplier = Math.max(
                0.0,
                1.0 + moisture * config.groundwaterMultiplierDeltaPerMoistureIndex());
        // Temperature offset and rainfall variance offset scale linearly with the clamped index;
        // the third and sixth components are always 0.0.
        WorldSimTfcClimateBridge.ClimateModifier modifier = new WorldSimTfcClimateBridge.ClimateModifier(
                thermal * config.temperatureOffsetCPerThermalIndex(),
                rainfallMultiplier,
                0.0,
                moisture * config.rainfallVarianceOffsetPerMoistureIndex(),
                groundwaterMultiplier,
                0.0);

        ProjectionSample result = new ProjectionSample(thermal, moisture, modifier);
        // Stored with the step and generation it was computed for; a later put for the same cell
        // replaces it.
        cache.cells.put(packed, new CachedSample(step, config.generation(), result));
        return result;
    }

    private static ServerCache serverCache(MinecraftServer server) {
        synchronized (SERVER_CACHES) {
            // Runs under the map lock so two threads asking for the same server get one
            // ServerCache.
            return SERVER_CACHES.computeIfAbsent(server, ignored -> new ServerCache());
        }
    }

    private static long packCell(int cellX, int cellZ) {
        // Puts cellX in the high 32 bits and cellZ, masked to unsigned, in the low 32 bits, so
        // each coordinate pair gets its own key; (1, -1) packs to 0x00000001_FFFFFFFF.
        return (((long) cellX) << 32) ^ (cellZ & 0xFFFF_FFFFL);
    }

    private static double finite(double value, String name) {
        // Rejects NaN and both infinities, which would otherwise spread into every computed
        // modifier.
        if (!Double.isFinite(value)) {
            throw new IllegalArgumentException(name + " must be finite");
        }
        return value;
    }

    private static double clamp(double value, double minimum, double maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    // ========================================================================
    // Internal types
    // ========================================================================

    /** Immutable configuration snapshot. */
    private record ProjectionConfig(
            RuleEngine engine,
            ResourceLocation thermalAspectId,
            ResourceLocation moistureAspectId,
            double temperatureOffsetCPerThermalIndex,
            double rainfallMultiplierDeltaPerMoistureIndex,
            double rainfallVarianceOffsetPerMoistureIndex,
            double groundwaterMultiplierDeltaPerMoistureIndex,
            long generation) {
    }

    private record ProjectionSample(
            double thermalIndex,
            double moistureIndex,
            WorldSimTfcClimateBridge.ClimateModifier modifier) {
        /**
         * Zero indices with the bridge's default modifier; returned whenever no projected value is
         * available.
         */
        private static final ProjectionSample DEFAULT =
                new ProjectionSample(0.0, 0.0, WorldSimTfcClimateBridge.ClimateModifier.DEFAULT);
    }

    private record CachedSample(long worldSimStep, long generation, ProjectionSample sample) {
    }

    /**
     * Per-server state: cached samples keyed by packed cell, plus the two global offsets that
     * sample adds before clamping.
     */
    private static final class ServerCache {
        private final ConcurrentHashMap<Long, CachedSample> cells = new ConcurrentHashMap<>();
        private volatile double globalThermalOffset;
        private volatile double globalMoistureOffset;

        private ServerCache() {
            this.globalThermalOffset = 0.0;
            this.globalMoistureOffset = 0.0;
        }
    }
}
