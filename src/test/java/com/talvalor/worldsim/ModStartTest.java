/*
 * Checks the mod's start-up and its cell arithmetic. Loading the mod class registers the network
 * payloads on the mod bus and builds the grid on the shared server, and constructing the mod
 * prints a banner. A restart test writes state on a fresh folder, stops that server and opens a
 * new one on the same folder. The new server must find the complete grid and read the saved values
 * back. The last two tests fix how chunks and blocks map onto 128-block cells, on the negative
 * side and at the world edge.
 */
package com.talvalor.worldsim;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModLoader;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

class ModStartTest {
    @Test
    void modLoadsWithItsSubscribersOnTheirBuses() {
        ModContainer container = ModLoader.load(CivCraft2WorldSim.class);
        assertInstanceOf(CivCraft2WorldSim.class, container.getInstance());
        // Mod bus: the payload registrations ran; game bus: a server start builds the grid.
        assertNotNull(PayloadRegistrar.clientbound(WorldSimAtlasPayload.TYPE.id()));
        assertNotNull(PayloadRegistrar.clientbound(WorldSimBestiaryPayload.TYPE.id()));
        assertTrue(Grid.isReady(TestWorld.shared()));

        // System.out is swapped for a buffer only around the constructor and restored in finally,
        // so a throwing constructor cannot leave later output going into the buffer.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            new CivCraft2WorldSim(BusBuilder.builder().build(), container);
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString().contains("[CivCraft 2 WorldSim] Java core loaded."));
    }

    @Test
    void gridIsBuiltOnceAndVerifiedOnTheNextStart() {
        // A fresh folder holds no saved grid, so the first start has to create every cell.
        Path folder = TestWorld.newFolder();
        MinecraftServer first = TestWorld.start(folder);
        assertEquals(Grid.EXPECTED_CELL_COUNT, WorldSimScriptApi.getPersistentCellCount(first));
        assertEquals(196_564, Grid.EXPECTED_CELL_COUNT);
        WorldSimScriptApi.advanceStep(first);
        WorldSimScriptApi.setHeartbeatValue(first, 42);
        WorldSimZoologyScriptApi.configureSpecies("test:deer", 10, 0.5, 0.2, 0, 0, 0, false, 0);
        WorldSimZoologyScriptApi.setPopulationAtCell(first, "test:deer", -5, 7, 3.5);
        // Day time 5 * 24000 is calendar day 5, and lastConsumedCalendarDay reads 5 after the
        // restart.
        first.overworld().setDayTime(5 * 24000L);
        first.tickServer();
        first.stop();

        // The second server is built on the same folder but never ticked. initializeAllCells,
        // called directly, finds the grid complete and creates nothing.
        MinecraftServer second = new MinecraftServer(folder);
        Grid.InitializationResult result = Grid.initializeAllCells(second);
        assertTrue(result.alreadyComplete());
        assertEquals(0, result.cellsCreated());
        assertEquals(Grid.EXPECTED_CELL_COUNT, result.cellsBefore());
        // The step, the heartbeat, a cell's module data and the clock's anchor survive the restart.
        assertEquals(1L, WorldSimScriptApi.getStep(second));
        assertEquals(42, WorldSimScriptApi.getHeartbeatValue(second));
        assertEquals(3.5, WorldSimZoologyScriptApi.getPopulationAtCell(second, "test:deer", -5, 7));
        assertTrue(StepCounter.get(second).initialized());
        assertEquals(5L, StepCounter.get(second).lastConsumedCalendarDay());
    }

    @Test
    void chunkEventsCountLoadedChunksPerOverworldCell() {
        MinecraftServer server = TestWorld.shared();
        ServerLevel overworld = server.overworld();
        // Chunk -9 starts at block -144, which floors to cell -2. Chunk 7 starts at block 112,
        // which is in cell 0.
        WorldSimCellKey key = Grid.cellKeyForChunk(Grid.DIMENSION, -9, 7);
        assertEquals(new WorldSimCellKey(Grid.DIMENSION, -2, 0), key);
        int before = Grid.loadedChunkCount(server, key);
        overworld.loadChunk(new ChunkPos(-9, 7));
        // Chunk (-16, 0) starts at block (-256, 0), the same cell. The nether chunk is not
        // counted, so only two are added.
        overworld.loadChunk(new ChunkPos(-16, 0));
        server.getLevel(Level.NETHER).loadChunk(new ChunkPos(-9, 7));
        assertEquals(before + 2, Grid.loadedChunkCount(server, key));
        overworld.unloadChunk(new ChunkPos(-9, 7));
        assertEquals(before + 1, Grid.loadedChunkCount(server, key));

        // Cell -313 would start at block -40064, chunk -2504, but the expected group starts at
        // chunk -2500, block -40000.
        assertEquals(new Grid.ChunkGroup(-2500, -2497, -1250, -1249),
                Grid.chunkGroupForCell(new WorldSimCellKey(Grid.DIMENSION, -313, -157)));
        assertEquals(key, Grid.cellForChunk(overworld, new ChunkPos(-9, 7)).key());
        // Chunk 2500 starts at block 40000, past the world edge, and is refused.
        assertThrows(IllegalArgumentException.class, () -> Grid.cellKeyForChunk(Grid.DIMENSION, 2500, 0));
    }

    @Test
    void scriptFacadeMapsBlocksToCells() {
        MinecraftServer server = TestWorld.shared();
        assertEquals(128, WorldSimScriptApi.getCellSizeBlocks());
        // Block -1 floors into cell -1, not 0. Block -39993 is still in cell -313, while block
        // 40064 is refused below.
        assertEquals(-1, WorldSimScriptApi.getCellXForBlock(server, "overworld", -1, 0));
        assertEquals(-313, WorldSimScriptApi.getCellXForBlock(server, "minecraft:overworld", -40000 + 7, 0));
        assertEquals(-2, WorldSimScriptApi.getCellZForBlock(server, "minecraft:overworld", 0, -129));
        assertEquals(-256, WorldSimScriptApi.getCellMinBlock(-2));
        assertEquals(-128, WorldSimScriptApi.getCellMaxBlockExclusive(-2));
        // Cell -2 covers blocks -256 up to -128 exclusive, and its centre is the minimum plus 64.
        assertEquals(-192, WorldSimScriptApi.getCellCenterBlock(-2));
        assertThrows(IllegalArgumentException.class, () -> WorldSimScriptApi.getCellXForBlock(server, "overworld", 40064, 0));

        long step = WorldSimScriptApi.getStep(server);
        assertEquals(step + 1, WorldSimScriptApi.advanceStep(server));
        // ensureCell returns false because this overworld cell already exists. The nether cell for
        // block (-1,-1), which is cell (-1,-1), is absent until ensureCellAtBlock creates it and
        // returns true.
        assertFalse(WorldSimScriptApi.ensureCell(server, "minecraft:overworld", 0, 0));
        assertFalse(WorldSimScriptApi.cellExists(server, "minecraft:the_nether", 0, 0));
        assertTrue(WorldSimScriptApi.ensureCellAtBlock(server, "minecraft:the_nether", -1, -1));
        assertTrue(WorldSimScriptApi.cellExists(server, "minecraft:the_nether", -1, -1));
    }
}
