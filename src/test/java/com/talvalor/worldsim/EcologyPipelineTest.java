/*
 * Runs the zoology ecology pipeline the way a modpack would: species and predation are configured
 * before the shared server starts, then startAsAModpack ticks until the pipeline is READY while
 * recording each distinct stage of the pipeline and of the manager. The two ordered tests check
 * seeding and census, then one queued day of rules; the restart test uses its own folder and
 * servers, and the slicer test reads the shared server. State carries across tests through the
 * shared server, so the day wave changes what later reads of it see.
 */
package com.talvalor.worldsim;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** The zoology ecology pipeline as a modpack runs it: species configured, server started and ticked. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class EcologyPipelineTest {
    private static final ResourceLocation PIPELINE = ResourceLocation.parse("talvalor_worldsim:zoology_ecology_seed");
    private static final String DEER = "talvalor_worldsim:deer";
    private static final String WOLF = "talvalor_worldsim:wolf";
    private static final ResourceLocation DEER_POPULATION =
            ResourceLocation.parse("talvalor_worldsim:zoology/population/talvalor_worldsim/deer");
    private static final ResourceLocation PLAYER_PRESSURE =
            ResourceLocation.parse("talvalor_worldsim:zoology/player_hunting_pressure");
    private static final ResourceLocation SETTLEMENT_PRESSURE =
            ResourceLocation.parse("talvalor_worldsim:zoology/settlement_hunting_pressure");
    /**
     * Number of cells on the canonical grid; seeding writes each one.
     */
    private static final int CELLS = Grid.EXPECTED_CELL_COUNT;

    private static MinecraftServer server;
    /**
     * Stage transitions, each entry different from the one before, sampled once per tick.
     */
    private static final List<SeederManager.Stage> pipelineStages = new ArrayList<>();
    private static final List<SeederManager.Stage> managerStages = new ArrayList<>();
    /**
     * The first status seen in SEEDING, kept to show seeding was part-way done on some tick.
     */
    private static SeederManager.Status seedingStatus;

    @BeforeAll
    static void startAsAModpack() {
        // The modpack script, before the server starts.
        WorldSimZoologyScriptApi.configureSpeciesV2(DEER, 10, 0.5, 20, 0.1, 0.2, 0.4, 0.05, 0, false, 0);
        WorldSimZoologyScriptApi.configureSpecies(WOLF, 2, 1, 0, 0, 0, 0, false, 0);
        WorldSimZoologyScriptApi.configurePredation(DEER, WOLF, 0.01, 0.1);
        server = TestWorld.shared();
        // Per-tick work budget: 50 ms and a million units.
        SeederManager.setMaxWorkMillisPerTick(50);
        SeederManager.setMaxWorkUnitsPerTick(1_000_000);
        // Ticks up to 2000 times, stopping once READY has been recorded.
        for (int tick = 0; tick < 2_000 && !lastIs(pipelineStages, SeederManager.Stage.READY); tick++) {
            server.tickServer();
            SeederManager.Status status = SeederManager.status(server, PIPELINE);
            // The null check keeps only the first SEEDING status.
            if (status.stage() == SeederManager.Stage.SEEDING && seedingStatus == null) {
                seedingStatus = status;
            }
            record(pipelineStages, status.stage());
            record(managerStages, SeederManager.managerStatus(server).stage());
        }
    }

    @Test
    @Order(1)
    void pipelineGoesFromWaitingThroughSeedingAndCensusToReady() {
        List<SeederManager.Stage> expected = List.of(SeederManager.Stage.WAITING, SeederManager.Stage.SEEDING,
                SeederManager.Stage.CENSUS, SeederManager.Stage.READY);
        assertEquals(expected, pipelineStages);
        assertEquals(expected, managerStages);
        // Seeding had started but not finished on that tick, so it spread over several ticks.
        assertTrue(seedingStatus.current() > 0 && seedingStatus.current() < CELLS);

        SeederManager.Status status = SeederManager.status(server, PIPELINE);
        assertEquals(WorldSimZoologyScriptApi.MODULE_ID, status.moduleId());
        // Seeding alone completes version 1 and runs no rule step yet, hence -1 below.
        assertEquals(1, status.completedVersion());
        assertEquals(100.0, status.percent());
        assertEquals(-1L, status.lastCompletedRuleStep());
        SeederManager.ManagerStatus manager = SeederManager.managerStatus(server);
        assertEquals(1, manager.pipelineCount());
        assertEquals(1, manager.readyPipelines());
        // Once ready, registration is stable and the pipeline is authoritative.
        assertTrue(manager.registrationStable());
        assertTrue(SeederManager.isAuthoritative(server, PIPELINE));

        // Seeding wrote each species' default population into every cell; the census sums them.
        assertEquals(10.0 * CELLS, WorldSimZoologyScriptApi.getGlobalPopulation(server, DEER));
        assertEquals(10.0 * CELLS, census(DEER));
        assertEquals(2.0 * CELLS, census(WOLF));
    }

    @Test
    @Order(2)
    void queuedDayRunsOneRuleWaveAndTheCensusFollowsThePopulations() {
        // Hunting pressure at two cells; only the second is marked dirty for the pipeline.
        ServerPlayer unmarked = playerAtCell(3, 4);
        // Both players stand at cell centres; (3, 4) and (5, 4) each get 0.5 pressure.
        ServerPlayer marked = playerAtCell(5, 4);
        WorldSimZoologyScriptApi.setPlayerPressureHere(unmarked, 0.5);
        WorldSimZoologyScriptApi.setPlayerPressureHere(marked, 0.5);
        // Only the pressure aspect at cell (5, 4) is marked dirty.
        SeederManager.markAspectDirty(server, WorldSimZoologyScriptApi.MODULE_ID,
                WorldSimEcologyHookBridge.cellKey("minecraft:overworld", 5, 4), PLAYER_PRESSURE);

        long step = WorldSimScriptApi.getStep(server);
        double deerCensus = census(DEER);
        SeederManager.queueDailySteps(server, 1);
        assertEquals(1, SeederManager.pendingDailySteps(server));
        // One tick starts the day: pipeline and manager enter RULES and the world step already
        // reads step + 1.
        server.tickServer();
        assertEquals(SeederManager.Stage.RULES, SeederManager.status(server, PIPELINE).stage());
        assertEquals(SeederManager.Stage.RULES, SeederManager.managerStatus(server).stage());
        assertEquals(step + 1, SeederManager.managerStatus(server).activeWorldStep());
        // Deltas wait for the end of the step.
        assertEquals(deerCensus, census(DEER));
        // Drains the rest of the wave, bounded at 2000 ticks.
        for (int tick = 0; tick < 2_000 && SeederManager.pendingDailySteps(server) > 0; tick++) {
            server.tickServer();
        }
        assertEquals(0, SeederManager.pendingDailySteps(server));
        assertEquals(step + 1, WorldSimScriptApi.getStep(server));
        SeederManager.Status status = SeederManager.status(server, PIPELINE);
        assertEquals(SeederManager.Stage.READY, status.stage());
        assertEquals(step + 1, status.lastCompletedRuleStep());

        // deer: 10 + reproduction 0.5 - habitat loss 1.0 - predation 0.2 (- 2.0 hunting where pressured)
        assertEquals(9.3, WorldSimZoologyScriptApi.getPopulationAtCell(server, DEER, 0, 0), 1e-9);
        // 7.3 at both pressured cells, 9.3 minus 2.0 hunting, whether or not the cell was marked.
        assertEquals(7.3, WorldSimZoologyScriptApi.getPopulationAtCell(server, DEER, 3, 4), 1e-9);
        assertEquals(7.3, WorldSimZoologyScriptApi.getPopulationAtCell(server, DEER, 5, 4), 1e-9);
        assertEquals(2.0, WorldSimZoologyScriptApi.getPopulationAtCell(server, WOLF, 0, 0));
        // The marked pressure decayed in this wave; the unmarked one slept.
        assertEquals(0.45, WorldSimZoologyScriptApi.getPlayerPressureHere(marked), 1e-12);
        assertEquals(0.5, WorldSimZoologyScriptApi.getPlayerPressureHere(unmarked));

        double deer = WorldSimZoologyScriptApi.getGlobalPopulation(server, DEER);
        // Two pressured cells each lost an extra 2.0, so the global total is 9.3 x CELLS - 4.0,
        // and the census agrees with it.
        assertEquals(9.3 * CELLS - 4.0, deer, 1e-3);
        assertEquals(deer, census(DEER), 1e-3);
        // Wolves stay at 2.0 per cell.
        assertEquals(2.0 * CELLS, census(WOLF));
    }

    /**
     * Seeds in a fresh folder, stops the server once the cursor passes half the cells, restarts
     * from the same folder and expects seeding to pick up at or after the saved cursor and finish
     * with a full census.
     */
    @Test
    void seedWaveCutByARestartResumesFromItsSavedCursor() {
        Path folder = TestWorld.newFolder();
        MinecraftServer first = TestWorld.start(folder);
        int cursor = 0;
        // Polls the SEEDING cursor each tick until it reaches CELLS / 2.
        for (int tick = 0; tick < 2_000 && cursor < CELLS / 2; tick++) {
            first.tickServer();
            SeederManager.Status status = SeederManager.status(first, PIPELINE);
            if (status.stage() == SeederManager.Stage.SEEDING) {
                cursor = status.current();
            }
        }
        first.stop();

        MinecraftServer second = TestWorld.start(folder);
        SeederManager.Status status = SeederManager.status(second, PIPELINE);
        for (int tick = 0; tick < 2_000 && status.stage() != SeederManager.Stage.SEEDING; tick++) {
            second.tickServer();
            status = SeederManager.status(second, PIPELINE);
        }
        // cursor < CELLS confirms the first server stopped before seeding had completed.
        assertTrue(status.current() >= cursor && cursor < CELLS);
        for (int tick = 0; tick < 2_000 && status.stage() != SeederManager.Stage.READY; tick++) {
            second.tickServer();
            status = SeederManager.status(second, PIPELINE);
        }
        // The census equals one full seeding of 10 per cell across the restart.
        assertEquals(10.0 * CELLS, SeederManager.getCensusValue(second, PIPELINE, ResourceLocation.parse(DEER)));
    }

    @Test
    void slicerCapturesBiomesClimateAndAspectsOfACell() {
        // Requests biomes, climate and two aspects, each aspect with a default used when the cell
        // stores no value.
        Slicer.SnapshotRequest request = Slicer.SnapshotRequest.builder()
                .includeBiomes(true).includeClimate(true)
                .aspect(WorldSimZoologyScriptApi.MODULE_ID, DEER_POPULATION, 0.0)
                .aspect(WorldSimZoologyScriptApi.MODULE_ID, SETTLEMENT_PRESSURE, 0.25)
                .build();
        Slicer.CellSnapshot cell = Slicer.captureCell(server, -40, 100, request);

        assertEquals(new WorldSimCellKey(Grid.DIMENSION, -40, 100), cell.key());
        Slicer.BiomeSignature biomes = cell.generatorBiomes();
        // Nine generator biome samples for the cell, all of them counted.
        assertEquals(9, biomes.sampleCount());
        assertEquals(9, biomes.counts().values().stream().mapToInt(Integer::intValue).sum());
        assertTrue(server.registryAccess().registryOrThrow(Registries.BIOME)
                .containsKey(biomes.dominantBiomeId()));
        // The effective biome equals the dominant sampled biome here.
        assertEquals(biomes.dominantBiomeId(), cell.effectiveBiomeId());
        // Climate in the snapshot equals direct sampling of the same cell.
        assertEquals(WorldSimTfcClimateBridge.sampleClimate(server, -40, 100), cell.climate().orElseThrow());

        // A stored aspect is read as stored; an absent one takes the requested default.
        assertEquals(WorldSimZoologyScriptApi.getPopulationAtCell(server, DEER, -40, 100),
                cell.requireAspect(WorldSimZoologyScriptApi.MODULE_ID, DEER_POPULATION));
        assertTrue(cell.isAspectExplicit(WorldSimZoologyScriptApi.MODULE_ID, DEER_POPULATION));
        // Settlement pressure is not stored at this cell, so the request's 0.25 default comes
        // back, flagged as not explicit.
        assertEquals(0.25, cell.requireAspect(WorldSimZoologyScriptApi.MODULE_ID, SETTLEMENT_PRESSURE));
        assertFalse(cell.isAspectExplicit(WorldSimZoologyScriptApi.MODULE_ID, SETTLEMENT_PRESSURE));

        // Cells outside the canonical grid are refused.
        assertThrows(IllegalArgumentException.class, () -> Slicer.captureCell(server, 313, 0, request));
    }

    /**
     * Census value for a species from the shared pipeline.
     */
    private static double census(String speciesId) {
        return SeederManager.getCensusValue(server, PIPELINE, ResourceLocation.parse(speciesId));
    }

    /**
     * A player at a cell's centre, 64 blocks into the 128-block cell on each axis.
     */
    private static ServerPlayer playerAtCell(int cellX, int cellZ) {
        ServerPlayer player = new ServerPlayer(server.overworld());
        player.setPos(cellX * 128 + 64, 80, cellZ * 128 + 64);
        return player;
    }

    /**
     * Appends only when the stage differs from the last one, so the lists hold transitions, not
     * one entry per tick.
     */
    private static void record(List<SeederManager.Stage> stages, SeederManager.Stage stage) {
        if (!lastIs(stages, stage)) {
            stages.add(stage);
        }
    }

    /**
     * False on an empty list, so the first stage is always recorded.
     */
    private static boolean lastIs(List<SeederManager.Stage> stages, SeederManager.Stage stage) {
        return !stages.isEmpty() && stages.getLast() == stage;
    }
}
