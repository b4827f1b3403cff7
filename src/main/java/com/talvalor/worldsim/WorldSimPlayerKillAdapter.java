/*
 * Feeds overworld animal deaths into the zoology population of the cell where the animal died.
 * Player kills come in through the death event, and other deaths come in through
 * recordNonPlayerDeath; both use one sync routine. That routine maps the entity type to a species
 * and looks up the kill impact, either a per-species override or the default. It then reads the
 * cell population before and after applying the kill, so the ecology seeder census gets only the
 * change that really happened. The override table and defaults are shared state guarded by LOCK.
 */
package com.talvalor.worldsim;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

/**
 * Syncs physical animal deaths in the overworld into the zoology population
 * of the cell the animal died in, and adds hunting pressure for player kills.
 */
@EventBusSubscriber(modid = "talvalor_worldsim")
public final class WorldSimPlayerKillAdapter {
    static final ResourceLocation ECOLOGY_SEEDER_ID =
            ResourceLocation.parse("talvalor_worldsim:zoology_ecology_seed");
    private static final ResourceLocation PLAYER_PRESSURE_ASPECT =
            ResourceLocation.parse("talvalor_worldsim:zoology/player_hunting_pressure");

    private static final Object LOCK = new Object();
    /**
     * Keys are normalized species ids; guarded by LOCK, as are both defaults below.
     */
    private static final Map<String, KillImpact> IMPACTS = new HashMap<>();
    private static double defaultPopulationLoss = 1.0;
    private static double defaultPressureIncrease = 0.01;

    private WorldSimPlayerKillAdapter() {
    }

    public static void resetConfiguration(double populationLoss, double pressureIncrease) {
        synchronized (LOCK) {
            // Also drops every per-species override, so overrides must be set again after a reset.
            IMPACTS.clear();
            defaultPopulationLoss = nonNegative(populationLoss, "populationLoss");
            defaultPressureIncrease = nonNegative(pressureIncrease, "pressureIncrease");
        }
    }

    public static void configureSpeciesImpact(
            String speciesId,
            double populationLoss,
            double pressureIncrease) {
        // Normalized first, so differently cased or padded ids share one entry; a later call
        // replaces an earlier one.
        String id = normalizeSpeciesId(speciesId);
        synchronized (LOCK) {
            IMPACTS.put(id, new KillImpact(
                    nonNegative(populationLoss, "populationLoss"),
                    nonNegative(pressureIncrease, "pressureIncrease")));
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingDeath(LivingDeathEvent event) {
        LivingEntity dead = event.getEntity();
        // Only deaths whose source entity is a server-side player count; a null source entity
        // fails this test.
        if (!(event.getSource().getEntity() instanceof ServerPlayer)) return;
        syncPhysicalAnimalDeath(dead, true);
    }

    /**
     * Records a non-player animal death in the local zoology population.
     * Returns whether the death was synced.
     */
    public static boolean recordNonPlayerDeath(LivingEntity dead) {
        return syncPhysicalAnimalDeath(dead, false);
    }

    private static boolean syncPhysicalAnimalDeath(LivingEntity dead, boolean playerCaused) {
        // Returns false without changes for client-side entities, other dimensions and entity
        // types with no species mapping.
        if (!(dead.level() instanceof ServerLevel level)) return false;
        if (!level.dimension().equals(Level.OVERWORLD)) return false;

        var entityId = BuiltInRegistries.ENTITY_TYPE.getKey(dead.getType());
        if (entityId == null) return false;

        String speciesId = WorldSimSpeciesProfiler.speciesForEntity(entityId.toString());
        if (speciesId == null || speciesId.isBlank()) return false;

        KillImpact impact = impactFor(speciesId);
        MinecraftServer server = level.getServer();

        // Only player kills add hunting pressure.
        double pressureIncrease = playerCaused ? impact.pressureIncrease : 0.0;
        try {
            int cellX = WorldSimZoologyScriptApi.getCellX(dead);
            int cellZ = WorldSimZoologyScriptApi.getCellZ(dead);
            // Cell coordinates and the starting population are read before the kill is applied, so
            // both reads describe the same cell.
            double before = WorldSimZoologyScriptApi.getPopulationAtCell(
                    server, speciesId, cellX, cellZ);
            WorldSimZoologyScriptApi.recordPlayerKill(
                    dead, speciesId, impact.populationLoss, pressureIncrease);
            double after = WorldSimZoologyScriptApi.getPopulationAtCell(
                    server, speciesId, cellX, cellZ);
            // If the zoology API applies less than populationLoss, the census follows it: a cell
            // going from 0.4 to 0.0 with a loss of 1.0 gives -0.4.
            double actualDelta = after - before;

            // Adjust the seeder census only once it has reached the rules or
            // ready stage, and only by the population change actually applied.
            SeederManager.Status status = SeederManager.status(server, ECOLOGY_SEEDER_ID);
            // A NaN, infinite or zero delta never reaches the census.
            if ((status.stage() == SeederManager.Stage.READY
                    || status.stage() == SeederManager.Stage.RULES)
                    && Double.isFinite(actualDelta)
                    && actualDelta != 0.0) {
                SeederManager.addCensusDelta(server, ECOLOGY_SEEDER_ID,
                        ResourceLocation.parse(speciesId), actualDelta);
            }

            WorldSimCellKey cellKey = new WorldSimCellKey(Level.OVERWORLD.location(), cellX, cellZ);
            // The population aspect is always marked dirty; the pressure aspect only when pressure
            // was actually added.
            SeederManager.markAspectDirty(server, WorldSimZoologyScriptApi.MODULE_ID,
                    cellKey, populationAspect(speciesId));
            if (pressureIncrease > 0.0) {
                SeederManager.markAspectDirty(server, WorldSimZoologyScriptApi.MODULE_ID,
                        cellKey, PLAYER_PRESSURE_ASPECT);
            }

            System.out.println("[CivCraft 2 WorldSim] "
                    + (playerCaused ? "PLAYER KILL SYNC" : "NON-PLAYER DEATH SYNC")
                    + ": species=" + speciesId
                    + " entity=" + entityId
                    + " cell=" + cellX + "," + cellZ
                    + " population=" + before + " -> " + after
                    + " delta=" + actualDelta);
            return true;
        } catch (Throwable error) {
            System.err.println("[CivCraft 2 WorldSim] ERROR syncing "
                    + (playerCaused ? "player" : "non-player")
                    + " animal death: " + speciesId + " entity=" + entityId);
            error.printStackTrace();
            return false;
        }
    }

    private static KillImpact impactFor(String speciesId) {
        String id = normalizeSpeciesId(speciesId);
        synchronized (LOCK) {
            // A species with no override gets a fresh impact built from the current defaults.
            return IMPACTS.getOrDefault(id, new KillImpact(
                    defaultPopulationLoss,
                    defaultPressureIncrease));
        }
    }

    private static ResourceLocation populationAspect(String speciesId) {
        return ResourceLocation.parse("talvalor_worldsim:zoology/population/"
                + aspectPath(speciesId));
    }

    /**
     * For example, "minecraft:cow" becomes "minecraft/cow", giving the aspect
     * talvalor_worldsim:zoology/population/minecraft/cow.
     */
    private static String aspectPath(String speciesId) {
        return normalizeSpeciesId(speciesId)
                .replace(':', '/')
                .replaceAll("[^a-z0-9/._-]", "_");
    }

    private static String normalizeSpeciesId(String speciesId) {
        Objects.requireNonNull(speciesId, "speciesId");
        String normalized = speciesId.trim().toLowerCase(Locale.ROOT);
        if (normalized.isEmpty()) {
            throw new IllegalArgumentException("speciesId cannot be blank");
        }
        // Parsed only to reject ids that are not valid resource locations; the parsed value is
        // discarded.
        ResourceLocation.parse(normalized);
        return normalized;
    }

    private static double nonNegative(double value, String name) {
        // Rejects NaN, infinities and negatives; zero is allowed and means the kill has no effect
        // on that quantity.
        if (!Double.isFinite(value) || value < 0.0) {
            throw new IllegalArgumentException(name + " must be finite and >= 0: " + value);
        }
        return value;
    }

    private record KillImpact(double populationLoss, double pressureIncrease) {
    }
}
