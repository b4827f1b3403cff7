/*
 * Exercises the climate bridge on a test server: cell and block sampling with modifier layers
 * folded in, the chunk-data fallback, layer storage and aggregation, the runtime hooks that
 * rewrite TFC values, ClimateSync's budgeted resampling of dirty cells, projection of rule-engine
 * aspects into modifiers, and the move of legacy baselines into zoology. Most tests share the
 * server from TestWorld.shared(), so layers and dirty marks set in one test persist into the next.
 * The tests that count dirty cells call ClimateSync.clearRuntimeState first, and the tests mostly
 * work on different cells.
 */
package com.talvalor.worldsim;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.talvalor.worldsim.WorldSimTfcClimateBridge.ClimateModifier;
import com.talvalor.worldsim.WorldSimTfcClimateBridge.ClimateSnapshot;

import net.dries007.tfc.world.TFCChunkGenerator;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;

/** Climate sampling, modifier layers, runtime hooks, ClimateSync, projection, legacy baselines. */
class ClimateTest {
    /**
     * Tolerance for the double comparisons below; float results from the runtime hooks are widened
     * and checked against it as well.
     */
    private static final double EPS = 1e-4;

    @Test
    void climateOfCellsAndBlocksComesFromTheFastGeneratorWithModifiers() {
        MinecraftServer server = TestWorld.shared();
        assertEquals("tfc_region_fast", WorldSimTfcClimateBridge.samplingMode(server));
        // Layer arguments run temperature offset, rainfall multiplier, rainfall offset, rainfall
        // variance offset, groundwater multiplier and groundwater offset, matching the
        // ClimateModifier fields read below, so this layer adds 2 C and halves rainfall.
        WorldSimTfcClimateBridge.setModifierLayerAtCell(server, "test:sampling", 10, 20, 2.0, 0.5, 0.0, 0.0, 1.0, 0.0);

        // Cell (10, 20) is sampled at its centre block (1344, 2624); the stand-in cools 55 C over 20000 blocks.
        ClimateSnapshot cell = WorldSimTfcClimateBridge.sampleClimate(server, 10, 20);
        // 55 x 2624 / 20000 = 7.216, so the base temperature at the cell is 30 - 7.216 = 22.784 C.
        assertEquals(30.0 - 55.0 * 2624 / 20000.0, cell.tfcBaseTemperatureC(), EPS);
        // Effective temperature is base plus the summed offset: 22.784 + 2 = 24.784.
        assertEquals(cell.tfcBaseTemperatureC() + 2.0, cell.effectiveTemperatureC(), EPS);
        // Rainfall is scaled by the multiplier, so the halving shows up here.
        assertEquals(cell.tfcBaseRainfallMm() * 0.5, cell.effectiveRainfallMm(), EPS);
        // Effective groundwater builds on the effective, already halved, rainfall; with a
        // groundwater multiplier of 1 and offset 0 it is simply base groundwater plus that
        // rainfall.
        assertEquals(cell.tfcBaseGroundwater() + cell.effectiveRainfallMm(), cell.effectiveGroundwater(), EPS);
        ClimateSnapshot block = WorldSimTfcClimateBridge.sampleClimateAtBlock(server, 1344, 2624);
        // The centre block is cell * 128 + 64 on each axis (10 -> 1344, 20 -> 2624), so sampling
        // that block gives a snapshot equal to the cell's, layer included.
        assertEquals(cell, block);

        // Groundwater comes from the region's rivers: 1/3 of 300 beside a width-16 river, none beside a width-9 one.
        assertEquals(100.0, WorldSimTfcClimateBridge.sampleClimateAtBlock(server, 8192, 0).tfcBaseGroundwater(), EPS);
        // Block x 1024 lies beside the narrower river, so base groundwater there is zero in this
        // mode.
        assertEquals(0.0, WorldSimTfcClimateBridge.sampleClimateAtBlock(server, 1024, 0).tfcBaseGroundwater(), EPS);
        // A block outside the grid is sampled unmodified; a cell outside it is refused.
        ClimateSnapshot outside = WorldSimTfcClimateBridge.sampleClimateAtBlock(server, 50_000, 0);
        // Off the grid no cell's layers can apply, so effective temperature stays equal to base.
        assertEquals(outside.tfcBaseTemperatureC(), outside.effectiveTemperatureC());
        // Cell indexes off the grid are an error for cell sampling, unlike block sampling, which
        // just skips the layers.
        assertThrows(IllegalArgumentException.class, () -> WorldSimTfcClimateBridge.sampleClimate(server, 313, 0));
        assertThrows(IllegalArgumentException.class, () -> WorldSimTfcClimateBridge.sampleClimate(server, 0, -158));
    }

    @Test
    void withoutRegionAccessTheChunkDataFallbackIsSampled() {
        TestWorld.shared();
        // A second server in a fresh folder with a generator built with false; samplingMode
        // reports it as lacking region access, so sampling takes the chunk-data path.
        MinecraftServer server = new MinecraftServer(TestWorld.newFolder(), new TFCChunkGenerator(false));
        server.start();
        try {
            assertEquals("tfc_chunkdata_fallback", WorldSimTfcClimateBridge.samplingMode(server));
            // The chunk data raises groundwater to 300 on its river line at x = 1024 (the region rivers give 0 there).
            ClimateSnapshot river = WorldSimTfcClimateBridge.sampleClimateAtBlock(server, 1024, 0);
            assertEquals(300.0, river.tfcBaseGroundwater(), EPS);
            // Average groundwater adds the local rainfall to the 300 base and is capped at 500.
            assertEquals(Math.min(500.0, 300.0 + river.tfcBaseRainfallMm()), river.tfcAverageGroundwater(), EPS);
            // The temperature gradient matches fast mode: the same 22.784 C at cell (10, 20).
            assertEquals(30.0 - 55.0 * 2624 / 20000.0,
                    WorldSimTfcClimateBridge.sampleClimate(server, 10, 20).tfcBaseTemperatureC(), EPS);
        } finally {
            // Stopped in finally so the extra server shuts down even when an assertion fails.
            server.stop();
        }
    }

    @Test
    void modifierLayersAreSetListedCombinedAndClearedAndMarkTheCellDirty() {
        MinecraftServer server = TestWorld.shared();
        // Clears dirty marks and counters left by earlier tests on the shared server so the count
        // below starts from zero.
        ClimateSync.clearRuntimeState(server);
        WorldSimTfcClimateBridge.setModifierLayerAtCell(server, "test:one", -5, 7, 1.5, 1.2, 10.0, 0.1, 0.5, 5.0);
        WorldSimTfcClimateBridge.setModifierLayerAtCell(server, "test:two", -5, 7, -0.5, 0.5, -3.0, 0.2, 4.0, 1.0);
        // Two layers on one cell leave a single dirty entry: marks are kept per cell, not per
        // layer.
        assertEquals(1, ClimateSync.dirtyCellCount(server));

        assertEquals(List.of("test:one", "test:two"), WorldSimTfcClimateBridge.listModifierLayerIdsAtCell(server, -5, 7));
        assertEquals(new ClimateModifier(-0.5, 0.5, -3.0, 0.2, 4.0, 1.0),
                WorldSimTfcClimateBridge.getModifierLayerAtCell(server, "test:two", -5, 7));
        // Aggregation sums offsets and multiplies multipliers: temperature 1.5 - 0.5 = 1.0,
        // rainfall 1.2 x 0.5 = 0.6 and 10 - 3 = 7, variance 0.1 + 0.2 = 0.3, groundwater 0.5 x 4 =
        // 2.0 and 5 + 1 = 6.
        ClimateModifier sum = WorldSimTfcClimateBridge.aggregateModifierAtCell(server, -5, 7);
        assertEquals(1.0, sum.temperatureOffsetC(), EPS);
        assertEquals(0.6, sum.rainfallMultiplier(), EPS);
        assertEquals(7.0, sum.rainfallOffsetMm(), EPS);
        assertEquals(0.3, sum.rainfallVarianceOffset(), EPS);
        assertEquals(2.0, sum.groundwaterMultiplier(), EPS);
        assertEquals(6.0, sum.groundwaterOffset(), EPS);
        // The cell snapshot carries the aggregated offset, not any single layer's.
        assertEquals(1.0, WorldSimTfcClimateBridge.sampleClimate(server, -5, 7).temperatureOffsetC(), EPS);
        // A negative rainfall multiplier is rejected.
        assertThrows(IllegalArgumentException.class, () ->
                WorldSimTfcClimateBridge.setModifierLayerAtCell(server, "test:bad", -5, 7, 0.0, -1.0, 0.0, 0.0, 1.0, 0.0));

        // Clearing reports true only when a layer was removed; the repeat finds nothing and
        // returns false.
        assertTrue(WorldSimTfcClimateBridge.clearModifierLayerAtCell(server, "test:one", -5, 7));
        assertFalse(WorldSimTfcClimateBridge.clearModifierLayerAtCell(server, "test:one", -5, 7));
        // With test:one gone, only test:two's -0.5 remains.
        assertEquals(-0.5, WorldSimTfcClimateBridge.sampleClimate(server, -5, 7).temperatureOffsetC(), EPS);
        // Setting the identity modifier removes a layer.
        WorldSimTfcClimateBridge.setModifierLayerAtCell(server, "test:three", -5, 7, 1.0, 1.0, 0.0, 0.0, 1.0, 0.0);
        WorldSimTfcClimateBridge.setModifierLayerAtCell(server, ResourceLocation.parse("test:three"), -5, 7,
                ClimateModifier.DEFAULT);
        assertFalse(WorldSimTfcClimateBridge.hasModifierLayerAtCell(server, "test:three", -5, 7));
        // Only test:two is left, so clearing all returns 1.
        assertEquals(1, WorldSimTfcClimateBridge.clearAllModifierLayersAtCell(server, -5, 7));
        assertEquals(List.of(), WorldSimTfcClimateBridge.listModifierLayerIdsAtCell(server, -5, 7));
        // A cell with no layers aggregates to DEFAULT.
        assertEquals(ClimateModifier.DEFAULT, WorldSimTfcClimateBridge.aggregateModifierAtCell(server, -5, 7));
    }

    @Test
    void runtimeHooksApplyTheCellLayersInTheOverworldWithTheirClampsAndThePolarCap() {
        MinecraftServer server = TestWorld.shared();
        ServerLevel overworld = server.overworld();
        // The layer on cell (3, -4) adds 3 C, 20 mm of rainfall and 0.5 of rainfall variance, then
        // doubles groundwater and adds 10 to it.
        WorldSimTfcClimateBridge.setModifierLayerAtCell(server, "test:runtime", 3, -4, 3.0, 1.0, 20.0, 0.5, 2.0, 10.0);
        // Block (400, -500) falls in cell (3, -4): 400 / 128 = 3.1 and -500 / 128 = -3.9, both
        // rounded down.
        BlockPos pos = new BlockPos(400, 64, -500);

        // 12 + 3 = 15.
        assertEquals(15.0F, WorldSimTfcClimateBridge.modifyRuntimeTemperature(overworld, pos, 12.0F), EPS);
        // Average rainfall gains 20 mm and is clamped at 500, so the next line's 490 + 20 = 510
        // comes back as 500.
        assertEquals(320.0F, WorldSimTfcClimateBridge.modifyRuntimeAverageRainfall(overworld, pos, 300.0F), EPS);
        assertEquals(500.0F, WorldSimTfcClimateBridge.modifyRuntimeAverageRainfall(overworld, pos, 490.0F), EPS);
        // Instant rainfall has a higher cap: 990 + 20 = 1010 becomes 1000.
        assertEquals(1000.0F, WorldSimTfcClimateBridge.modifyRuntimeInstantRainfall(overworld, pos, 990.0F), EPS);
        // Variance adds 0.5 and is clamped to 1: 0.2 -> 0.7, while 0.8 -> 1.3 -> 1.0.
        assertEquals(0.7F, WorldSimTfcClimateBridge.modifyRuntimeRainfallVariance(overworld, pos, 0.2F), EPS);
        assertEquals(1.0F, WorldSimTfcClimateBridge.modifyRuntimeRainfallVariance(overworld, pos, 0.8F), EPS);
        // Average groundwater gains the +20 mm rainfall change before the groundwater modifier; instant does not.
        assertEquals(250.0F, WorldSimTfcClimateBridge.modifyRuntimeAverageGroundwater(overworld, pos, 100.0F), 1e-3);
        // (300 + 20) x 2 + 10 = 650 exceeds the average-groundwater cap of 500; the line before is
        // (100 + 20) x 2 + 10 = 250.
        assertEquals(500.0F, WorldSimTfcClimateBridge.modifyRuntimeAverageGroundwater(overworld, pos, 300.0F), EPS);
        // Instant groundwater skips the rainfall term: 100 x 2 + 10 = 210.
        assertEquals(210.0F, WorldSimTfcClimateBridge.modifyRuntimeInstantGroundwater(overworld, pos, 100.0F), EPS);
        // 600 x 2 + 10 = 1210, clamped to 1000.
        assertEquals(1000.0F, WorldSimTfcClimateBridge.modifyRuntimeInstantGroundwater(overworld, pos, 600.0F), EPS);

        // Other dimensions, client levels, cells without layers and blocks off the grid keep TFC's value.
        LevelReader client = new LevelReader() {
            // Reporting client side makes this reader a client level, which the hooks leave
            // untouched.
            public boolean isClientSide() {
                return true;
            }

            public boolean isLoaded(BlockPos at) {
                return true;
            }
        };
        // Each of these returns the input unchanged: the Nether is not the overworld, the reader
        // is client side, block z 500 lies in cell (3, 3) with no layer, and x 50 000 is off the
        // grid.
        assertEquals(12.0F, WorldSimTfcClimateBridge.modifyRuntimeTemperature(server.getLevel(Level.NETHER), pos, 12.0F));
        assertEquals(300.0F, WorldSimTfcClimateBridge.modifyRuntimeAverageRainfall(client, pos, 300.0F));
        assertEquals(12.0F, WorldSimTfcClimateBridge.modifyRuntimeTemperature(overworld, new BlockPos(400, 64, 500), 12.0F));
        assertEquals(12.0F, WorldSimTfcClimateBridge.modifyRuntimeTemperature(overworld, new BlockPos(50_000, 64, -500), 12.0F));

        // As OverworldClimateModelMixin: the layer first, then the polar cap (-27.5 C halfway into the wall).
        WorldSimTfcClimateBridge.setModifierLayerAtCell(server, "test:runtime", 3, 153, 3.0, 1.0, 0.0, 0.0, 1.0, 0.0);
        BlockPos polar = new BlockPos(400, 64, 19_700);
        // The layer lifts -10 to -7, and the polar cap then lowers that to -27.5.
        assertEquals(-27.5F, WorldSimTopology.modifyRuntimeTemperature(
                WorldSimTfcClimateBridge.modifyRuntimeTemperature(overworld, polar, -10.0F), polar.getZ()), EPS);
        // -40 + 3 = -37 is already colder than the cap's -27.5, so the cap leaves it: the cap acts
        // as an upper bound.
        assertEquals(-37.0F, WorldSimTopology.modifyRuntimeTemperature(
                WorldSimTfcClimateBridge.modifyRuntimeTemperature(overworld, polar, -40.0F), polar.getZ()), EPS);
    }

    @Test
    void climateSyncResamplesDirtyCellsOnTicksWithinItsBudget() {
        MinecraftServer server = TestWorld.shared();
        ClimateSync.clearRuntimeState(server);
        // Marks 4100 distinct cells, 626 per row starting at MIN_CELL_X, over rows z = -100 to
        // -94.
        for (int i = 0; i < 4100; i++) {
            ClimateSync.markDirty(server, Grid.MIN_CELL_X + i % 626, -100 + i / 626);
        }
        assertEquals(4100, ClimateSync.dirtyCellCount(server));
        // One tick resamples 4096 cells and leaves 4 dirty; the completed step stays -1 while any
        // remain.
        server.tickServer();
        assertEquals(4, ClimateSync.dirtyCellCount(server));
        assertEquals(4096, ClimateSync.totalCellsSynchronized(server));
        assertEquals(-1L, ClimateSync.lastCompletedClimateStep(server));
        // The second tick finishes the last 4 and records the current world step as completed,
        // both globally and on each synced cell.
        server.tickServer();
        long step = WorldSimScriptApi.getStep(server);
        assertEquals(0, ClimateSync.dirtyCellCount(server));
        assertEquals(4100, ClimateSync.totalCellsSynchronized(server));
        assertEquals(step, ClimateSync.lastCompletedClimateStep(server));
        assertEquals(step, ClimateSync.cellLastSyncedStep(server, Grid.MIN_CELL_X, -100));
        assertEquals(0, ClimateSync.totalSyncErrors(server));

        // A clean cell returns its stored snapshot; syncNow and a dirty cell sample again.
        ClimateSnapshot stored = ClimateSync.sampleSyncedClimate(server, Grid.MIN_CELL_X, -100);
        // A clean cell hands back the very snapshot it stored.
        assertSame(stored, ClimateSync.sampleSyncedClimate(server, Grid.MIN_CELL_X, -100));
        // syncNow resamples regardless of the dirty mark, producing a new instance.
        assertNotSame(stored, ClimateSync.syncNow(server, Grid.MIN_CELL_X, -100));
        // Setting a layer marks the cell dirty again.
        WorldSimTfcClimateBridge.setModifierLayerAtCell(server, "test:sync", Grid.MIN_CELL_X, -100, 4.0, 1.0, 0.0, 0.0, 1.0, 0.0);
        assertEquals(1, ClimateSync.dirtyCellCount(server));
        // Reading a dirty cell resamples it at once and clears its mark, so the +4 C shows without
        // a tick.
        assertEquals(stored.tfcBaseTemperatureC() + 4.0,
                ClimateSync.sampleSyncedClimate(server, Grid.MIN_CELL_X, -100).effectiveTemperatureC(), EPS);
        assertEquals(0, ClimateSync.dirtyCellCount(server));
        // 4100 from the ticks, one from syncNow and one from the dirty read.
        assertEquals(4102, ClimateSync.totalCellsSynchronized(server));

        // Advancing the world step and ticking lets ClimateSync observe step + 1.
        WorldSimScriptApi.advanceStep(server);
        server.tickServer();
        assertEquals(step + 1, ClimateSync.lastObservedWorldSimStep(server));
        // Cells off the grid are rejected by both marking and sampling.
        assertThrows(IllegalArgumentException.class, () -> ClimateSync.markDirty(server, 313, 0));
        assertThrows(IllegalArgumentException.class, () -> ClimateSync.sampleSyncedClimate(server, 0, 157));
    }

    @Test
    void evolutionProjectionTurnsRuleEngineAspectsIntoCellModifiers() {
        MinecraftServer server = TestWorld.shared();
        RuleEngine engine = new RuleEngine(ResourceLocation.parse("test:climate_evolution"));
        ResourceLocation thermal = ResourceLocation.parse("test:thermal");
        ResourceLocation moisture = ResourceLocation.parse("test:moisture");
        engine.registerAspect(new AspectDef(thermal, 0.0, -1.0, 1.0, false, true));
        engine.registerAspect(new AspectDef(moisture, 0.0, -1.0, 1.0, false, true));
        // Only cell (40, 40) receives aspect values; (41, 40) keeps none.
        WorldSimCell cell = WorldSimSavedData.get(server).getCell(new WorldSimCellKey(Grid.DIMENSION, 40, 40));
        WorldSimContext context = new WorldSimContext(engine.moduleId(), 0L, () -> { });
        engine.writeAspect(context, cell, thermal, 0.5, false);
        engine.writeAspect(context, cell, moisture, -0.4, false);

        // The four numbers scale temperature, rainfall, variance and groundwater: with thermal 0.5
        // and moisture -0.4 they give 0.5 x 3 = 1.5, 1 + (-0.4 x 0.5) = 0.8, -0.4 x 0.25 = -0.1
        // and 1 + (-0.4 x 3) = -0.2.
        WorldSimClimateEvolutionProjection.configure(engine, "test:thermal", "test:moisture", 3.0, 0.5, 0.25, 3.0);
        // Zero global offsets, so the indices are the raw aspect values.
        WorldSimClimateEvolutionProjection.setGlobalOffsets(server, 0.0, 0.0);
        // Groundwater 1 + (-0.4 x 3) is floored at 0.
        assertEquals(new ClimateModifier(1.5, 0.8, 0.0, -0.1, 0.0, 0.0),
                WorldSimClimateEvolutionProjection.modifierAtCell(server, 40, 40));
        // A cell with no aspect values and zero offsets projects to DEFAULT.
        assertEquals(ClimateModifier.DEFAULT, WorldSimClimateEvolutionProjection.modifierAtCell(server, 41, 40));
        // Global offsets are added before the [-1, 1] clamp.
        WorldSimClimateEvolutionProjection.setGlobalOffsets(server, 0.8, 0.4);
        // 0.5 + 0.8 = 1.3 clamps to 1.0; moisture -0.4 + 0.4 = 0.0.
        assertEquals(1.0, WorldSimClimateEvolutionProjection.thermalIndexAtCell(server, 40, 40), EPS);
        assertEquals(0.0, WorldSimClimateEvolutionProjection.moistureIndexAtCell(server, 40, 40), EPS);
        // Clamped index 1.0 times the scale 3.0.
        assertEquals(3.0, WorldSimClimateEvolutionProjection.modifierAtCell(server, 40, 40).temperatureOffsetC(), EPS);
        // An unwritten cell takes the offset alone: 0 + 0.8.
        assertEquals(0.8, WorldSimClimateEvolutionProjection.thermalIndexAtCell(server, 41, 40), EPS);

        // An aspect id not registered in the engine fails configure, and the earlier configuration
        // survives, as the unchanged 3.0 shows.
        assertThrows(IllegalArgumentException.class, () ->
                WorldSimClimateEvolutionProjection.configure(engine, "test:thermal", "test:missing", 1.0, 1.0, 1.0, 1.0));
        assertEquals(3.0, WorldSimClimateEvolutionProjection.modifierAtCell(server, 40, 40).temperatureOffsetC(), EPS);
        // Configuring again drops the samples but keeps the server's offsets: 0.8 x 2.0.
        WorldSimClimateEvolutionProjection.configure(engine, "test:thermal", "test:moisture", 2.0, 0.5, 0.25, 3.0);
        assertEquals(1.6, WorldSimClimateEvolutionProjection.modifierAtCell(server, 41, 40).temperatureOffsetC(), EPS);
    }

    @Test
    void legacyBaselinesInOldClimateStateAreRestoredIntoZoology() {
        MinecraftServer server = TestWorld.shared();
        WorldSimZoologyScriptApi.resetConfiguration(0.1);
        WorldSimZoologyScriptApi.configureSpeciesV2("minecraft:wolf", 5.0, 0.2, 5.0, 0.0, 0.0, 0.0, 0.0, 0.0, false, 0.0);
        // A current +2 C layer that the restore must leave alone.
        WorldSimTfcClimateBridge.setModifierLayerAtCell(server, "test:kept", -60, 12, 2.0, 1.0, 0.0, 0.0, 1.0, 0.0);
        WorldSimCell cell = WorldSimSavedData.get(server).getCell(new WorldSimCellKey(Grid.DIMENSION, -60, 12));
        // Writes old-format keys straight into the bridge module's cell state: per-species habitat
        // and capacity maps plus flat temperature fields.
        new WorldSimContext(WorldSimTfcClimateBridge.MODULE_ID, 0L, () -> { }).editState(cell, state -> {
            CompoundTag habitats = new CompoundTag();
            habitats.putDouble("minecraft:wolf", 0.7);
            CompoundTag capacities = new CompoundTag();
            capacities.putDouble("minecraft:wolf", 40.0);
            state.put("biome_base_habitat", habitats);
            state.put("biome_base_capacity", capacities);
            state.putDouble("temperature_offset_c", 9.0);
            state.putDouble("tfc_base_temperature_c", 12.0);
        });
        // These keys make the cell report legacy backfill state.
        assertTrue(WorldSimTfcClimateBridge.hasLegacyBackfillStateAtCell(server, -60, 12));

        // Returns 1 here, with wolf the only species in the legacy maps.
        assertEquals(1, WorldSimTfcClimateBridge.restoreLegacyZoologyBaselinesAtCell(server, -60, 12, true));
        // Carrying capacity now reads the restored 40.
        assertEquals(40.0, WorldSimZoologyScriptApi.getCarryingCapacityAtCell(server, "minecraft:wolf", -60, 12), EPS);
        ServerPlayer player = new ServerPlayer(server.overworld());
        // (-60 x 128 + 5, 12 x 128 + 5) lies inside cell (-60, 12), so the habitat lookup hits the
        // restored 0.7.
        player.setPos(-60 * 128 + 5, 70, 12 * 128 + 5);
        assertEquals(0.7, WorldSimZoologyScriptApi.getHabitatHere(player, "minecraft:wolf"), EPS);
        // The legacy keys are gone; the layer of the same key name inside modifier_layers is kept.
        assertFalse(WorldSimTfcClimateBridge.hasLegacyBackfillStateAtCell(server, -60, 12));
        // The aggregate still shows the layer's +2, not the legacy 9.
        assertEquals(2.0, WorldSimTfcClimateBridge.aggregateModifierAtCell(server, -60, 12).temperatureOffsetC(), EPS);

        // A species key without a namespace cannot name an aspect.
        new WorldSimContext(WorldSimTfcClimateBridge.MODULE_ID, 0L, () -> { }).editState(cell, state -> {
            CompoundTag habitats = new CompoundTag();
            habitats.putDouble("wolf", 0.1);
            state.put("biome_base_habitat", habitats);
        });
        // The bare key "wolf" makes the whole restore throw.
        assertThrows(IllegalArgumentException.class, () ->
                WorldSimTfcClimateBridge.restoreLegacyZoologyBaselinesAtCell(server, -60, 12, true));
        // The failed restore leaves the habitat restored earlier at 0.7.
        assertEquals(0.7, WorldSimZoologyScriptApi.getHabitatHere(player, "minecraft:wolf"), EPS);
    }
}
