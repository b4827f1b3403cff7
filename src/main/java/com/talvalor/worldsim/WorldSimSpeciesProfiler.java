/*
 * Gates wild spawns of configured species by the WorldSim population of the cell they would spawn
 * in, and keeps a live count of loaded entities per cell and species. Setup calls register species
 * and gated spawn types, then finishConfiguration rescans every loaded level to rebuild the counts
 * from scratch. After that, join and leave events add and remove entities, and a periodic server
 * tick moves counts when tracked entities cross cell borders. The two spawn-check handlers compare
 * the cell's population-derived target with that live count and fail the event when the cell is
 * empty or full. All maps are shared static state guarded by one lock.
 */
package com.talvalor.worldsim;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.living.MobSpawnEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * NeoForge adapter that gates configured wild spawns by the WorldSim macro population of the
 * containing cell, and tracks how many physical entities of each species are loaded per cell.
 */
@EventBusSubscriber(modid = "talvalor_worldsim")
public final class WorldSimSpeciesProfiler
{
    /**
     * Read once when the class loads; worldSim combines it with the current server for every cell
     * lookup.
     */
    private static final WorldSimConfig WORLD_CONFIG = Grid.config();

    /**
     * Guards the five collections below; helpers whose names end in Unsafe assume the caller
     * already holds it.
     */
    private static final Object LOCK = new Object();
    /**
     * Keyed by the normalized species id; a LinkedHashMap, so iteration follows registration
     * order.
     */
    private static final Map<String, SpeciesPhysicalDef> SPECIES = new LinkedHashMap<>();
    /**
     * Several entity ids may point at one definition, so counts for different entity types of one
     * species land in the same cell bucket.
     */
    private static final Map<ResourceLocation, SpeciesPhysicalDef> BY_ENTITY = new HashMap<>();
    /**
     * Holds upper-cased names so they match the enum name() the spawn handlers pass in.
     */
    private static final Set<String> GATED_SPAWN_TYPES = new HashSet<>();
    /**
     * Keyed by entity UUID so a leave event, which only supplies the UUID, can find the cell that
     * must be decremented.
     */
    private static final Map<UUID, TrackedPhysical> TRACKED = new HashMap<>();
    /**
     * Values are always at least 1; decrementLoadedUnsafe removes a key instead of storing zero,
     * so an absent key means no loaded entities.
     */
    private static final Map<PhysicalCellKey, Integer> LOADED_COUNTS = new HashMap<>();

    /**
     * When true, a spawn in a cell with no population value is denied; positions outside WorldSim
     * bounds are denied whatever this is set to.
     */
    private static boolean denyMissingCell = true;
    private static boolean debugSpawnBlocks = false;
    /**
     * Kept at 1 or more by its setter, so the modulo in onServerTick never divides by zero.
     */
    private static int movementReconcileIntervalTicks = 20;
    private static long serverTickCounter = 0L;

    /**
     * Running totals shown by statistics(); each call to evaluateGate adds one to spawnChecks and
     * one to exactly one of the other four.
     */
    private static long spawnChecks = 0L;
    private static long spawnDeniedNoPopulation = 0L;
    private static long spawnDeniedPhysicalCap = 0L;
    private static long spawnDeniedMissingCell = 0L;
    private static long spawnAllowedDefault = 0L;

    private WorldSimSpeciesProfiler()
    {
    }

    /**
     * Also drops all tracking data, so finishConfiguration must run again after re-registering
     * species or counts stay empty until entities rejoin. serverTickCounter is not reset.
     */
    public static void resetConfiguration()
    {
        synchronized (LOCK)
        {
            SPECIES.clear();
            BY_ENTITY.clear();
            GATED_SPAWN_TYPES.clear();
            denyMissingCell = true;
            debugSpawnBlocks = false;
            movementReconcileIntervalTicks = 20;
            spawnChecks = 0L;
            spawnDeniedNoPopulation = 0L;
            spawnDeniedPhysicalCap = 0L;
            spawnDeniedMissingCell = 0L;
            spawnAllowedDefault = 0L;
            TRACKED.clear();
            LOADED_COUNTS.clear();
        }
    }

    public static void setSpawnTypeGated(String spawnTypeName, boolean gated)
    {
        // Normalized before taking the lock so a null name fails with a NullPointerException and
        // leaves the set untouched.
        String normalized = normalizeSpawnType(spawnTypeName);
        synchronized (LOCK)
        {
            if (gated)
            {
                GATED_SPAWN_TYPES.add(normalized);
            }
            else
            {
                GATED_SPAWN_TYPES.remove(normalized);
            }
        }
    }

    public static void setMissingCellPolicy(String policy)
    {
        // Accepts any case and surrounding spaces, for example " Allow " becomes "allow"; any
        // other value throws and leaves the current policy in place.
        String normalized = Objects.requireNonNull(policy, "policy").trim().toLowerCase(Locale.ROOT);
        if (!normalized.equals("deny") && !normalized.equals("allow"))
        {
            throw new IllegalArgumentException("missing cell policy must be 'deny' or 'allow'");
        }
        denyMissingCell = normalized.equals("deny");
    }

    public static void setMovementReconcileIntervalTicks(int ticks)
    {
        if (ticks < 1)
        {
            throw new IllegalArgumentException("movement reconcile interval must be >= 1");
        }
        movementReconcileIntervalTicks = ticks;
    }

    public static void setDebugSpawnBlocks(boolean enabled)
    {
        debugSpawnBlocks = enabled;
    }

    /**
     * Registers one species→entity mapping.
     *
     * @param abstractAnimalsPerEntity how many abstract animals one loaded entity represents.
     * @param minimumPopulationToSpawn macro population below which no physical entity is allowed.
     * @param maximumEntitiesPerCell upper bound of loaded physical entities per cell.
     * @param wildSpawn whether gated spawns of this mapping are checked against the macro population.
     */
    public static void registerSpecies(
        String speciesId,
        String entityId,
        boolean wildSpawn,
        double abstractAnimalsPerEntity,
        double minimumPopulationToSpawn,
        int maximumEntitiesPerCell,
        int groupMin,
        int groupMax
    )
    {
        // Validation happens before the lock, so a rejected call changes nothing.
        String normalizedSpecies = normalizeSpeciesId(speciesId);
        ResourceLocation normalizedEntity = ResourceLocation.parse(Objects.requireNonNull(entityId, "entityId"));
        // Written as !(x > 0) so NaN is rejected too, since every comparison with NaN is false.
        if (!(abstractAnimalsPerEntity > 0.0D) || !Double.isFinite(abstractAnimalsPerEntity))
        {
            throw new IllegalArgumentException("abstractAnimalsPerEntity must be finite and > 0");
        }
        if (minimumPopulationToSpawn < 0.0D || !Double.isFinite(minimumPopulationToSpawn))
        {
            throw new IllegalArgumentException("minimumPopulationToSpawn must be finite and >= 0");
        }
        if (maximumEntitiesPerCell < 0)
        {
            throw new IllegalArgumentException("maximumEntitiesPerCell must be >= 0");
        }
        // For example min 2 with max 1, or min 0, throws; min 1 with max 1 is accepted.
        if (groupMin < 1 || groupMax < groupMin)
        {
            throw new IllegalArgumentException("group size must satisfy 1 <= min <= max");
        }

        synchronized (LOCK)
        {
            SpeciesPhysicalDef existing = SPECIES.get(normalizedSpecies);
            if (existing != null)
            {
                // A second entity for an existing species is only accepted with identical
                // parameters; the exact double comparison is reliable here because NaN and
                // infinities were already rejected.
                if (existing.wildSpawn != wildSpawn
                    || existing.abstractAnimalsPerEntity != abstractAnimalsPerEntity
                    || existing.minimumPopulationToSpawn != minimumPopulationToSpawn
                    || existing.maximumEntitiesPerCell != maximumEntitiesPerCell
                    || existing.groupMin != groupMin
                    || existing.groupMax != groupMax)
                {
                    throw new IllegalArgumentException("Conflicting physicalization parameters for species " + normalizedSpecies);
                }
                existing.entityIds.add(normalizedEntity);
                // A put overwrites any earlier mapping of the same entity id.
                BY_ENTITY.put(normalizedEntity, existing);
                return;
            }

            SpeciesPhysicalDef created = new SpeciesPhysicalDef(
                normalizedSpecies,
                wildSpawn,
                abstractAnimalsPerEntity,
                minimumPopulationToSpawn,
                maximumEntitiesPerCell,
                groupMin,
                groupMax
            );
            created.entityIds.add(normalizedEntity);
            SPECIES.put(normalizedSpecies, created);
            BY_ENTITY.put(normalizedEntity, created);
        }
    }

    /**
     * Clears tracking and re-adds every entity in every level under one lock, so counts match
     * exactly what is loaded at this moment.
     */
    public static void finishConfiguration(MinecraftServer server)
    {
        Objects.requireNonNull(server, "server");
        synchronized (LOCK)
        {
            TRACKED.clear();
            LOADED_COUNTS.clear();
            for (ServerLevel level : server.getAllLevels())
            {
                for (Entity entity : level.getAllEntities())
                {
                    trackEntityUnsafe(entity);
                }
            }
        }
        // Runs after the lock is released; each count method takes the lock again for itself.
        System.out.println("[CivCraft 2 WorldSim] SpeciesProfiler ACTIVE: species="
            + configuredSpeciesCount()
            + ", entityMappings="
            + configuredEntityCount()
            + ", loadedPhysical="
            + trackedEntityCount()
            + ", gatedSpawnTypes="
            + gatedSpawnTypesText()
            + ".");
    }

    @SubscribeEvent
    public static void onSpawnPlacementCheck(MobSpawnEvent.SpawnPlacementCheck event)
    {
        // Checked first because it is the cheapest test; spawn types never marked gated pass
        // through with no registry lookup.
        String spawnType = event.getSpawnType().name();
        if (!isGatedSpawnType(spawnType))
        {
            return;
        }

        ResourceLocation entityId = BuiltInRegistries.ENTITY_TYPE.getKey(event.getEntityType());
        SpeciesPhysicalDef def = definitionForEntity(entityId);
        // Unmapped entities and species registered with wildSpawn false are never gated.
        if (def == null || !def.wildSpawn)
        {
            return;
        }

        ServerLevel level = event.getLevel().getLevel();
        GateDecision decision = evaluateGate(level, event.getPos(), def, spawnType);
        // Only a denial sets a result; an allowed decision leaves the event at its default so the
        // other spawn rules still decide.
        if (!decision.allowed)
        {
            event.setResult(MobSpawnEvent.SpawnPlacementCheck.Result.FAIL);
            debugBlockedSpawn(decision, entityId);
        }
    }

    @SubscribeEvent
    public static void onPositionCheck(MobSpawnEvent.PositionCheck event)
    {
        // Same gate as onSpawnPlacementCheck, but here the position comes from the already created
        // entity rather than from the event.
        String spawnType = event.getSpawnType().name();
        if (!isGatedSpawnType(spawnType))
        {
            return;
        }

        Entity entity = event.getEntity();
        ResourceLocation entityId = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        SpeciesPhysicalDef def = definitionForEntity(entityId);
        if (def == null || !def.wildSpawn)
        {
            return;
        }

        ServerLevel level = event.getLevel().getLevel();
        GateDecision decision = evaluateGate(level, entity.blockPosition(), def, spawnType);
        if (!decision.allowed)
        {
            event.setResult(MobSpawnEvent.PositionCheck.Result.FAIL);
            debugBlockedSpawn(decision, entityId);
        }
    }

    @SubscribeEvent
    public static void onEntityJoin(EntityJoinLevelEvent event)
    {
        // Client-side levels keep no counts; only server entities are tracked.
        if (event.getLevel().isClientSide())
        {
            return;
        }
        synchronized (LOCK)
        {
            trackEntityUnsafe(event.getEntity());
        }
    }

    @SubscribeEvent
    public static void onEntityLeave(EntityLeaveLevelEvent event)
    {
        if (event.getLevel().isClientSide())
        {
            return;
        }
        synchronized (LOCK)
        {
            // A UUID that was never tracked, for example an unmapped entity or one that joined
            // outside WorldSim bounds, is a no-op.
            untrackEntityUnsafe(event.getEntity().getUUID());
        }
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event)
    {
        // Counts every server tick; with an interval of 20 the reconcile pass runs on ticks 20,
        // 40, 60 and so on.
        serverTickCounter++;
        if (serverTickCounter % movementReconcileIntervalTicks != 0L)
        {
            return;
        }
        synchronized (LOCK)
        {
            // Iterates over a copy because untrackEntityUnsafe removes entries from TRACKED, which
            // would break iteration over the live map.
            List<TrackedPhysical> snapshot = new ArrayList<>(TRACKED.values());
            for (TrackedPhysical tracked : snapshot)
            {
                Entity entity = tracked.entity;
                if (entity.isRemoved() || !(entity.level() instanceof ServerLevel))
                {
                    untrackEntityUnsafe(entity.getUUID());
                    continue;
                }
                PhysicalCellKey newKey = cellKey(entity, tracked.definition.speciesId);
                // An entity that has left WorldSim bounds keeps its last cell and is still counted
                // there.
                if (newKey == null)
                {
                    continue;
                }
                // Moves one unit between buckets, so the total count stays the same; for example 3
                // in cell (4,7) and 1 in (5,7) become 2 and 2 when one entity walks east.
                if (!newKey.equals(tracked.cellKey))
                {
                    decrementLoadedUnsafe(tracked.cellKey);
                    incrementLoadedUnsafe(newKey);
                    tracked.cellKey = newKey;
                }
            }
        }
    }

    public static int configuredSpeciesCount()
    {
        synchronized (LOCK)
        {
            return SPECIES.size();
        }
    }

    public static int configuredEntityCount()
    {
        synchronized (LOCK)
        {
            return BY_ENTITY.size();
        }
    }

    public static int trackedEntityCount()
    {
        synchronized (LOCK)
        {
            return TRACKED.size();
        }
    }

    public static String gatedSpawnTypesText()
    {
        synchronized (LOCK)
        {
            // Copied and sorted so the comma-joined text does not depend on HashSet order.
            List<String> names = new ArrayList<>(GATED_SPAWN_TYPES);
            names.sort(String::compareTo);
            return String.join(",", names);
        }
    }

    public static String speciesForEntity(String entityId)
    {
        ResourceLocation id = ResourceLocation.parse(Objects.requireNonNull(entityId, "entityId"));
        SpeciesPhysicalDef def = definitionForEntity(id);
        // An empty string, not null, means the entity has no species mapping.
        return def == null ? "" : def.speciesId;
    }

    public static boolean registryContainsEntity(String entityId)
    {
        ResourceLocation id = ResourceLocation.parse(Objects.requireNonNull(entityId, "entityId"));
        // Looks only at the game registry, not at this class's mappings.
        return BuiltInRegistries.ENTITY_TYPE.getOptional(id).isPresent();
    }

    /**
     * Reports the gate for the player's own position without changing any counter; the gate line
     * follows the same order of checks as evaluateGate.
     */
    public static String[] debugHere(ServerPlayer player, String speciesId)
    {
        Objects.requireNonNull(player, "player");
        SpeciesPhysicalDef def = requireSpecies(normalizeSpeciesId(speciesId));
        ServerLevel level = player.serverLevel();
        BlockPos pos = player.blockPosition();
        WorldSimCellKey wsKey = safeWorldSimCellKey(level, pos);
        // Also taken in any dimension other than the overworld, because safeWorldSimCellKey
        // returns null there.
        if (wsKey == null)
        {
            return new String[]{
                "[WorldSim Species] OUTSIDE_WORLDSIM_BOUNDS",
                "[WorldSim Species] species=" + def.speciesId,
                "[WorldSim Species] block=(" + pos.getX() + "," + pos.getZ() + ")"
            };
        }

        double population = macroPopulation(level, wsKey, def);
        boolean missingCell = Double.isNaN(population);
        int loaded = loadedCount(new PhysicalCellKey(wsKey.dimension(), wsKey.x(), wsKey.z(), def.speciesId));
        // A missing cell gives target 0 only for display; the gate text uses missingCell and the
        // deny policy rather than this zero.
        int target = missingCell ? 0 : physicalTarget(population, def);
        List<String> lines = new ArrayList<>();
        lines.add("[WorldSim Species] species=" + def.speciesId + " cell=" + wsKey.x() + "," + wsKey.z());
        lines.add("[WorldSim Species] macroPopulation=" + (missingCell ? "NO_CELL" : format(population)) + " loadedPhysical=" + loaded + " targetPhysical=" + target);
        lines.add("[WorldSim Species] ratio=" + format(def.abstractAnimalsPerEntity) + " minimumPopulation=" + format(def.minimumPopulationToSpawn) + " maximumEntitiesPerCell=" + def.maximumEntitiesPerCell);
        lines.add("[WorldSim Species] wildSpawn=" + def.wildSpawn + " groupSize=" + def.groupMin + "-" + def.groupMax);
        lines.add("[WorldSim Species] gate=" + (!def.wildSpawn ? "NOT_GATED_DOMESTIC" : missingCell ? (denyMissingCell ? "DENY_NO_CELL" : "ALLOW_NO_CELL") : target <= 0 ? "DENY_NO_MACRO_POP" : loaded >= target ? "DENY_PHYSICAL_CAP" : "OPEN_TO_TFC_NATIVE_RULES"));
        lines.add("[WorldSim Species] controlledSpawnTypes=" + gatedSpawnTypesText());
        lines.add("[WorldSim Species] IMPORTANT: allowed means DEFAULT, so TFC still decides native habitat/placement.");
        return lines.toArray(String[]::new);
    }

    public static String[] statistics()
    {
        return new String[]{
            "[WorldSim Species] spawnChecks=" + spawnChecks,
            "[WorldSim Species] allowedDefault=" + spawnAllowedDefault,
            "[WorldSim Species] deniedNoPopulation=" + spawnDeniedNoPopulation,
            "[WorldSim Species] deniedPhysicalCap=" + spawnDeniedPhysicalCap,
            "[WorldSim Species] deniedMissingCell=" + spawnDeniedMissingCell,
            "[WorldSim Species] trackedPhysical=" + trackedEntityCount()
        };
    }

    /**
     * Checks run in a fixed order and the first match wins: non-overworld is allowed, no cell key
     * is denied, a NaN population follows the missing-cell policy, target 0 is denied, a full cell
     * is denied, and otherwise the spawn is allowed.
     */
    private static GateDecision evaluateGate(ServerLevel level, BlockPos pos, SpeciesPhysicalDef def, String spawnType)
    {
        spawnChecks++;
        if (!(level.dimension().equals(Level.OVERWORLD)))
        {
            spawnAllowedDefault++;
            return GateDecision.allowed("NON_OVERWORLD", def.speciesId, 0.0D, 0, 0, spawnType, null);
        }
        WorldSimCellKey wsKey = safeWorldSimCellKey(level, pos);
        if (wsKey == null)
        {
            spawnDeniedMissingCell++;
            return GateDecision.denied("OUTSIDE_WORLDSIM_BOUNDS", def.speciesId, Double.NaN, 0, 0, spawnType, null);
        }

        double population = macroPopulation(level, wsKey, def);
        // Read before the NaN test so a missing-cell decision can still report the loaded count in
        // debug output.
        int loaded = loadedCount(new PhysicalCellKey(wsKey.dimension(), wsKey.x(), wsKey.z(), def.speciesId));
        if (Double.isNaN(population))
        {
            if (denyMissingCell)
            {
                spawnDeniedMissingCell++;
                return GateDecision.denied("NO_WORLDSIM_CELL", def.speciesId, Double.NaN, 0, loaded, spawnType, wsKey);
            }
            spawnAllowedDefault++;
            return GateDecision.allowed("NO_CELL_FAIL_OPEN", def.speciesId, Double.NaN, 0, loaded, spawnType, wsKey);
        }

        // For example population 25, 10 animals per entity and a cap of 8 give a target of 3; with
        // 2 loaded the spawn is allowed, with 3 it is denied.
        int target = physicalTarget(population, def);
        if (target <= 0)
        {
            spawnDeniedNoPopulation++;
            return GateDecision.denied("NO_MACRO_POPULATION", def.speciesId, population, target, loaded, spawnType, wsKey);
        }
        if (loaded >= target)
        {
            spawnDeniedPhysicalCap++;
            return GateDecision.denied("PHYSICAL_TARGET_REACHED", def.speciesId, population, target, loaded, spawnType, wsKey);
        }
        spawnAllowedDefault++;
        return GateDecision.allowed("OPEN_TO_NATIVE_RULES", def.speciesId, population, target, loaded, spawnType, wsKey);
    }

    // One physical entity per abstractAnimalsPerEntity animals, rounded up and clamped to [1, maximumEntitiesPerCell].
    private static int physicalTarget(double macroPopulation, SpeciesPhysicalDef def)
    {
        // Population 0 always gives 0, even when the minimum population is 0, so an empty cell
        // never allows a spawn.
        if (!Double.isFinite(macroPopulation)
            || macroPopulation < def.minimumPopulationToSpawn
            || macroPopulation <= 0.0D
            || def.maximumEntitiesPerCell <= 0)
        {
            return 0;
        }
        // Population 3 at ratio 10 gives ceil(0.3) = 1, so any population above the minimum yields
        // at least one entity. Population 200 at ratio 10 gives 20, which is cut to a cap of 8.
        long raw = (long)Math.ceil(macroPopulation / def.abstractAnimalsPerEntity);
        return (int)Math.max(1L, Math.min(raw, def.maximumEntitiesPerCell));
    }

    private static double macroPopulation(ServerLevel level, WorldSimCellKey wsKey, SpeciesPhysicalDef def)
    {
        // Callers read a NaN result as a cell with no population value.
        return WorldSimZoologyScriptApi.getPopulationAtCell(level.getServer(), def.speciesId, wsKey.x(), wsKey.z());
    }

    private static void trackEntityUnsafe(Entity entity)
    {
        // This check also makes the ServerLevel cast in cellKey safe.
        if (!(entity.level() instanceof ServerLevel))
        {
            return;
        }
        ResourceLocation entityId = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        SpeciesPhysicalDef def = BY_ENTITY.get(entityId);
        if (def == null)
        {
            return;
        }

        UUID uuid = entity.getUUID();
        // Removing any previous entry first means an entity that joins twice, or is rescanned, is
        // counted only once.
        untrackEntityUnsafe(uuid);
        PhysicalCellKey key = cellKey(entity, def.speciesId);
        if (key == null)
        {
            // Entities outside WorldSim bounds are not tracked at all, so the tick pass will not
            // start counting them if they later walk into bounds.
            return;
        }
        TRACKED.put(uuid, new TrackedPhysical(entity, def, key));
        incrementLoadedUnsafe(key);
    }

    private static void untrackEntityUnsafe(UUID uuid)
    {
        TrackedPhysical removed = TRACKED.remove(uuid);
        if (removed != null)
        {
            decrementLoadedUnsafe(removed.cellKey);
        }
    }

    private static void incrementLoadedUnsafe(PhysicalCellKey key)
    {
        LOADED_COUNTS.merge(key, 1, Integer::sum);
    }

    private static void decrementLoadedUnsafe(PhysicalCellKey key)
    {
        // An unknown key is ignored, so a decrement can never create a negative or zero entry.
        Integer current = LOADED_COUNTS.get(key);
        if (current == null)
        {
            return;
        }
        if (current <= 1)
        {
            LOADED_COUNTS.remove(key);
        }
        else
        {
            LOADED_COUNTS.put(key, current - 1);
        }
    }

    private static int loadedCount(PhysicalCellKey key)
    {
        synchronized (LOCK)
        {
            return LOADED_COUNTS.getOrDefault(key, 0);
        }
    }

    /**
     * Precondition: the entity's level must be a ServerLevel; both callers check this before
     * calling.
     */
    private static PhysicalCellKey cellKey(Entity entity, String speciesId)
    {
        ServerLevel level = (ServerLevel)entity.level();
        BlockPos pos = entity.blockPosition();
        WorldSimCellKey wsKey = safeWorldSimCellKey(level, pos);
        if (wsKey == null)
        {
            return null;
        }
        return new PhysicalCellKey(wsKey.dimension(), wsKey.x(), wsKey.z(), speciesId);
    }

    private static WorldSimCellKey safeWorldSimCellKey(ServerLevel level, BlockPos pos)
    {
        // Returns null rather than throwing for every out-of-range case, so callers only have to
        // test for null.
        if (level == null || pos == null)
        {
            return null;
        }
        if (!level.dimension().equals(Level.OVERWORLD))
        {
            return null;
        }
        // Tested before the WorldSim lookup; the catch below covers positions that cellKeyForBlock
        // still rejects.
        if (!WorldSimTopology.isInsidePhysicalBounds(pos.getX(), pos.getZ()))
        {
            return null;
        }
        try
        {
            return worldSim(level.getServer()).cellKeyForBlock(level.dimension().location(), pos.getX(), pos.getZ());
        }
        catch (IllegalArgumentException outsideBounds)
        {
            return null;
        }
    }

    private static WorldSim worldSim(MinecraftServer server)
    {
        // Builds a new WorldSim from the given server and the shared config on every call; nothing
        // is cached here.
        return new WorldSim(server, WORLD_CONFIG);
    }

    private static SpeciesPhysicalDef definitionForEntity(ResourceLocation entityId)
    {
        synchronized (LOCK)
        {
            return BY_ENTITY.get(entityId);
        }
    }

    /**
     * Throws for unknown species so debugHere fails loudly instead of reporting an empty gate.
     */
    private static SpeciesPhysicalDef requireSpecies(String speciesId)
    {
        synchronized (LOCK)
        {
            SpeciesPhysicalDef def = SPECIES.get(speciesId);
            if (def == null)
            {
                throw new IllegalArgumentException("Unknown SpeciesProfiler species: " + speciesId);
            }
            return def;
        }
    }

    private static boolean isGatedSpawnType(String spawnType)
    {
        synchronized (LOCK)
        {
            // Normalized again so callers may pass names in any case or with surrounding spaces.
            return GATED_SPAWN_TYPES.contains(normalizeSpawnType(spawnType));
        }
    }

    private static String normalizeSpawnType(String value)
    {
        return Objects.requireNonNull(value, "spawnType").trim().toUpperCase(Locale.ROOT);
    }

    private static String normalizeSpeciesId(String value)
    {
        // For example " Deer " is stored as "deer".
        String normalized = Objects.requireNonNull(value, "speciesId").trim().toLowerCase(Locale.ROOT);
        if (normalized.isEmpty())
        {
            throw new IllegalArgumentException("speciesId cannot be blank");
        }
        // Parsed only to reject characters a resource location cannot hold; the result is
        // discarded, so the stored id keeps no added namespace.
        ResourceLocation.parse(normalized);
        return normalized;
    }

    private static String format(double value)
    {
        // Locale.ROOT keeps the decimal point a dot whatever the server locale is, for example 2.5
        // prints as 2.5000.
        return String.format(Locale.ROOT, "%.4f", value);
    }

    private static void debugBlockedSpawn(GateDecision decision, ResourceLocation entityId)
    {
        // Silent unless enabled by setDebugSpawnBlocks; statistics() counters still record every
        // denial.
        if (!debugSpawnBlocks)
        {
            return;
        }
        System.out.println("[CivCraft 2 WorldSim] SpeciesProfiler BLOCKED "
            + entityId
            + " species="
            + decision.speciesId
            + " spawnType="
            + decision.spawnType
            + " reason="
            + decision.reason
            + " pop="
            + (Double.isNaN(decision.population) ? "NO_CELL" : format(decision.population))
            + " loaded="
            + decision.loadedPhysical
            + " target="
            + decision.targetPhysical
            + " cell="
            + (decision.cellKey == null ? "n/a" : decision.cellKey.x() + "," + decision.cellKey.z()));
    }

    /**
     * Immutable apart from entityIds, which registerSpecies extends when another entity type is
     * mapped to the same species.
     */
    private static final class SpeciesPhysicalDef
    {
        private final String speciesId;
        private final boolean wildSpawn;
        private final double abstractAnimalsPerEntity;
        private final double minimumPopulationToSpawn;
        private final int maximumEntitiesPerCell;
        private final int groupMin;
        private final int groupMax;
        private final Set<ResourceLocation> entityIds = new HashSet<>();

        private SpeciesPhysicalDef(
            String speciesId,
            boolean wildSpawn,
            double abstractAnimalsPerEntity,
            double minimumPopulationToSpawn,
            int maximumEntitiesPerCell,
            int groupMin,
            int groupMax
        )
        {
            this.speciesId = speciesId;
            this.wildSpawn = wildSpawn;
            this.abstractAnimalsPerEntity = abstractAnimalsPerEntity;
            this.minimumPopulationToSpawn = minimumPopulationToSpawn;
            this.maximumEntitiesPerCell = maximumEntitiesPerCell;
            this.groupMin = groupMin;
            this.groupMax = groupMax;
        }
    }

    /**
     * Holds the live entity so the tick pass can read its current position; cellKey is the bucket
     * it is currently counted in and changes when it crosses a cell border.
     */
    private static final class TrackedPhysical
    {
        private final Entity entity;
        private final SpeciesPhysicalDef definition;
        private PhysicalCellKey cellKey;

        private TrackedPhysical(Entity entity, SpeciesPhysicalDef definition, PhysicalCellKey cellKey)
        {
            this.entity = entity;
            this.definition = definition;
            this.cellKey = cellKey;
        }
    }

    /**
     * Equal keys need the same dimension, cell and species, so two entity types of one species in
     * one cell share a single count.
     */
    private record PhysicalCellKey(ResourceLocation dimension, int cellX, int cellZ, String speciesId)
    {
    }

    /**
     * population is NaN when no cell value exists, and cellKey is null for non-overworld or
     * out-of-bounds positions; debugBlockedSpawn prints these as NO_CELL and n/a.
     */
    private record GateDecision(
        boolean allowed,
        String reason,
        String speciesId,
        double population,
        int targetPhysical,
        int loadedPhysical,
        String spawnType,
        WorldSimCellKey cellKey
    )
    {
        private static GateDecision allowed(
            String reason,
            String speciesId,
            double population,
            int targetPhysical,
            int loadedPhysical,
            String spawnType,
            WorldSimCellKey cellKey
        )
        {
            return new GateDecision(true, reason, speciesId, population, targetPhysical, loadedPhysical, spawnType, cellKey);
        }

        private static GateDecision denied(
            String reason,
            String speciesId,
            double population,
            int targetPhysical,
            int loadedPhysical,
            String spawnType,
            WorldSimCellKey cellKey
        )
        {
            return new GateDecision(false, reason, speciesId, population, targetPhysical, loadedPhysical, spawnType, cellKey);
        }
    }
}
