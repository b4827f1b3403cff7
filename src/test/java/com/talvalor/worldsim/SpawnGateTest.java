/*
 * Checks that the species profiler gates spawns of a mapped entity type by its cell's population
 * and counts loaded animals per cell. A species is mapped to the cow type, chosen spawn types are
 * marked as gated, and finishConfiguration rescans entities already in the level. A gated spawn is
 * then refused in four cases: once the cell's loaded count reaches a target worked out from its
 * population, below a minimum population, by the missing-cell policy where no cell data exists,
 * and always outside the world. Players are placed only so that debugHere can report the cell they
 * stand in.
 */
package com.talvalor.worldsim;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;

/** Spawn gating by the cell's population, and loaded animals tracked per cell. */
class SpawnGateTest {
    private static final MinecraftServer SERVER = TestWorld.shared();
    private static final String AUROCHS = "talvalor_worldsim:aurochs";
    private static final EntityType<?> COW = BuiltInRegistries.ENTITY_TYPE.getOptional(ResourceLocation.parse("cow")).orElseThrow();

    @BeforeEach
    void configure() {
        // Profiler and zoology configuration is static and shared, so each test starts from a
        // reset and maps the species itself.
        WorldSimZoologyScriptApi.resetConfiguration(0.1);
        WorldSimZoologyScriptApi.configureSpecies(AUROCHS, 0, 1, 0, 0, 0, 0, false, 0);
        WorldSimSpeciesProfiler.resetConfiguration();
    }

    @Test
    void gatedSpawnsAreDeniedOnceTheCellsLoadedAnimalsReachTheTargetFromItsPopulation() {
        ServerLevel level = SERVER.overworld();
        // A cow that joined before its species was mapped is counted by finishConfiguration's rescan.
        cowAt(level, 3 * 128 + 10, 4 * 128 + 10);
        WorldSimSpeciesProfiler.registerSpecies(AUROCHS, "cow", true, 10, 5, 4, 1, 3);
        // Spawn type names are matched regardless of case: "natural" here and "NATURAL" in the
        // next test both gate MobSpawnType.NATURAL.
        WorldSimSpeciesProfiler.setSpawnTypeGated("natural", true);
        WorldSimSpeciesProfiler.finishConfiguration(SERVER);
        assertEquals(AUROCHS, WorldSimSpeciesProfiler.speciesForEntity("cow"));
        // 25 animals, 10 per entity: a target of 3 loaded cows.
        WorldSimZoologyScriptApi.setPopulationAtCell(SERVER, AUROCHS, 3, 4, 25);
        // Cell (5,4) gets population 4, below the minimum, so its gated spawn is refused as
        // deniedNoPopulation.
        WorldSimZoologyScriptApi.setPopulationAtCell(SERVER, AUROCHS, 5, 4, 4);

        BlockPos inCell = new BlockPos(3 * 128 + 60, 64, 4 * 128 + 60);
        // Traced: the rescanned cow makes 1 loaded and these two spawns make 2 and 3. The third
        // spawn finds the target of 3 reached and is refused as deniedPhysicalCap.
        assertNotNull(level.spawnMob(COW, inCell, MobSpawnType.NATURAL));
        assertNotNull(level.spawnMob(COW, inCell, MobSpawnType.NATURAL));
        assertNull(level.spawnMob(COW, inCell, MobSpawnType.NATURAL));
        // Spawn types not gated are left alone; below the species minimum no gated spawn is allowed.
        assertNotNull(level.spawnMob(COW, inCell, MobSpawnType.SPAWN_EGG));
        assertNull(level.spawnMob(COW, new BlockPos(5 * 128 + 60, 64, 4 * 128 + 60), MobSpawnType.NATURAL));

        assertArrayEquals(new String[] {
                "[WorldSim Species] spawnChecks=6",
                "[WorldSim Species] allowedDefault=4",
                "[WorldSim Species] deniedNoPopulation=1",
                "[WorldSim Species] deniedPhysicalCap=1",
                "[WorldSim Species] deniedMissingCell=0",
                "[WorldSim Species] trackedPhysical=4"}, WorldSimSpeciesProfiler.statistics());
        String debug = String.join("\n", WorldSimSpeciesProfiler.debugHere(playerAt(3 * 128 + 1, 4 * 128 + 1), AUROCHS));
        assertTrue(debug.contains("macroPopulation=25.0000 loadedPhysical=4 targetPhysical=3"), debug);
        assertTrue(debug.contains("gate=DENY_PHYSICAL_CAP"), debug);
    }

    @Test
    void aPositionWithoutCellDataFollowsTheMissingCellPolicyButOutsideTheWorldIsAlwaysDenied() {
        WorldSimSpeciesProfiler.registerSpecies(AUROCHS, "cow", true, 10, 0, 4, 1, 3);
        WorldSimSpeciesProfiler.setSpawnTypeGated("NATURAL", true);
        // A server whose grid is not built yet holds no cells.
        ServerLevel unbuilt = new MinecraftServer(TestWorld.newFolder()).overworld();
        BlockPos pos = new BlockPos(100, 64, 100);
        assertNull(unbuilt.spawnMob(COW, pos, MobSpawnType.NATURAL));
        // The policy name is accepted with surrounding spaces and mixed case.
        WorldSimSpeciesProfiler.setMissingCellPolicy(" Allow ");
        assertNotNull(unbuilt.spawnMob(COW, pos, MobSpawnType.NATURAL));
        // Block x 40000 is past the world edge and is refused even under the allow policy,
        // counting as the second deniedMissingCell.
        assertNull(SERVER.overworld().spawnMob(COW, new BlockPos(40_000, 64, 0), MobSpawnType.NATURAL));
        assertThrows(IllegalArgumentException.class, () -> WorldSimSpeciesProfiler.setMissingCellPolicy("sometimes"));
        assertEquals("[WorldSim Species] deniedMissingCell=2", WorldSimSpeciesProfiler.statistics()[4]);
        assertEquals("[WorldSim Species] allowedDefault=2", WorldSimSpeciesProfiler.statistics()[1]);
    }

    @Test
    void loadedAnimalsAreCountedPerCellAsTheyJoinLeaveAndCrossACellEdge() {
        WorldSimSpeciesProfiler.registerSpecies(AUROCHS, "cow", true, 10, 0, 8, 1, 3);
        WorldSimSpeciesProfiler.finishConfiguration(SERVER);
        ServerLevel level = SERVER.overworld();
        // The shared server already tracks animals from earlier tests, so counts are compared
        // against this starting value.
        int before = WorldSimSpeciesProfiler.trackedEntityCount();
        // Both cows start in cell (6,4), with the walker 8 blocks from the cell's east edge.
        LivingEntity walker = cowAt(level, 6 * 128 + 120, 4 * 128 + 10);
        LivingEntity stayer = cowAt(level, 6 * 128 + 100, 4 * 128 + 10);
        ServerPlayer inA = playerAt(6 * 128 + 1, 4 * 128 + 1);
        ServerPlayer inB = playerAt(7 * 128 + 1, 4 * 128 + 1);
        assertEquals(before + 2, WorldSimSpeciesProfiler.trackedEntityCount());
        assertLoaded(2, inA);

        // Block x 899 is in cell (7,4), and the counts are checked only after 20 server ticks.
        walker.setPos(7 * 128 + 3, 64, 4 * 128 + 10);
        for (int tick = 0; tick < 20; tick++) {
            SERVER.tickServer();
        }
        assertLoaded(1, inA);
        assertLoaded(1, inB);

        level.removeEntity(stayer);
        assertLoaded(0, inA);
        assertEquals(before + 1, WorldSimSpeciesProfiler.trackedEntityCount());
        level.removeEntity(walker);
        assertLoaded(0, inB);
    }

    private static void assertLoaded(int expected, ServerPlayer at) {
        String debug = String.join("\n", WorldSimSpeciesProfiler.debugHere(at, AUROCHS));
        // The trailing space keeps loadedPhysical=1 from matching loadedPhysical=10 or more.
        assertTrue(debug.contains("loadedPhysical=" + expected + " "), debug);
    }

    private static LivingEntity cowAt(ServerLevel level, double x, double z) {
        LivingEntity cow = new LivingEntity(COW, level);
        cow.setPos(x, 64, z);
        level.addFreshEntity(cow);
        return cow;
    }

    private static ServerPlayer playerAt(double x, double z) {
        ServerPlayer player = new ServerPlayer(SERVER.overworld());
        player.setPos(x, 70, z);
        SERVER.getPlayerList().placeNewPlayer(player);
        return player;
    }
}
