/*
 * Maps Minecraft chunks to fixed-size cells of a bounded Overworld grid, makes sure every cell of
 * that grid has a saved record once per server, and counts loaded chunks per cell. The cell and
 * chunk bounds are derived from the block bounds in WorldSimTopology by floor division.
 * initializeAllCells runs from the server-started event, or lazily through ensureInitialized, and
 * then marks the server in READY_SERVERS; cellForChunk calls ensureInitialized before it looks a
 * cell up. Chunk load and unload events adjust LOADED_CHUNKS, which loadedChunkCount reads. Both
 * maps are accessed only while holding LOCK.
 */
package com.talvalor.worldsim;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;

/** Immutable finite CivCraft planetary grid resolver. */
@EventBusSubscriber(modid = "talvalor_worldsim")
public final class Grid { private Grid() {}

    /**
     * Cell edge in chunks; CELL_SIZE_BLOCKS must stay equal to this times 16 (8 × 16 = 128), and
     * the log text in logReady repeats both values.
     */
    public static final int CELL_SIZE_CHUNKS = 8;
    public static final int CELL_SIZE_BLOCKS = 128;

    public static final ResourceLocation DIMENSION = Level.OVERWORLD.location();

    /**
     * The exclusive east and south edges minus one give the last block inside the area. floorDiv
     * rounds toward negative infinity, so block -1 falls in cell -1, not cell 0.
     */
    public static final int MIN_CELL_X = Math.floorDiv(WorldSimTopology.WEST_X, CELL_SIZE_BLOCKS);
    public static final int MAX_CELL_X = Math.floorDiv(WorldSimTopology.EAST_X_EXCLUSIVE - 1, CELL_SIZE_BLOCKS);
    public static final int MIN_CELL_Z = Math.floorDiv(WorldSimTopology.NORTH_Z, CELL_SIZE_BLOCKS);
    public static final int MAX_CELL_Z = Math.floorDiv(WorldSimTopology.SOUTH_Z_EXCLUSIVE - 1, CELL_SIZE_BLOCKS);

    /**
     * The bounds are inclusive, hence the +1; for example, cells -2..1 give a count of 4.
     */
    public static final int CELL_COUNT_X = MAX_CELL_X - MIN_CELL_X + 1;
    public static final int CELL_COUNT_Z = MAX_CELL_Z - MIN_CELL_Z + 1;
    /**
     * multiplyExact throws ArithmeticException during class initialisation on overflow instead of
     * wrapping to a wrong count.
     */
    public static final int EXPECTED_CELL_COUNT = Math.multiplyExact(CELL_COUNT_X, CELL_COUNT_Z);

    public static final int MIN_CHUNK_X = Math.floorDiv(WorldSimTopology.WEST_X, 16);
    public static final int MAX_CHUNK_X = Math.floorDiv(WorldSimTopology.EAST_X_EXCLUSIVE - 1, 16);
    public static final int MIN_CHUNK_Z = Math.floorDiv(WorldSimTopology.NORTH_Z, 16);
    public static final int MAX_CHUNK_Z = Math.floorDiv(WorldSimTopology.SOUTH_Z_EXCLUSIVE - 1, 16);
    public static final int CHUNK_COUNT_X = MAX_CHUNK_X - MIN_CHUNK_X + 1;
    public static final int CHUNK_COUNT_Z = MAX_CHUNK_Z - MIN_CHUNK_Z + 1;
    /**
     * The cast to long comes before the multiply, so the product is computed in 64 bits.
     */
    public static final long PLAYABLE_CHUNK_COUNT = Math.multiplyExact((long) CHUNK_COUNT_X, CHUNK_COUNT_Z);

    private static final WorldSimConfig WORLD_CONFIG = new WorldSimConfig(
            CELL_SIZE_CHUNKS, MIN_CELL_X, MAX_CELL_X, MIN_CELL_Z, MAX_CELL_Z, 1);

    private static final Object LOCK = new Object();
    /**
     * WeakHashMap is not synchronized itself, so every read and write here happens while holding
     * LOCK. Entries go away once a server object is no longer strongly referenced elsewhere.
     */
    private static final Map<MinecraftServer, Boolean> READY_SERVERS = new WeakHashMap<>();
    /**
     * Per server, the number of currently loaded playable chunks in each cell; a missing key means
     * zero.
     */
    private static final Map<MinecraftServer, Map<WorldSimCellKey, Integer>> LOADED_CHUNKS = new WeakHashMap<>();

    /** World-space chunk bounds owned by one cell, clamped to the playable bounds. */
    public record ChunkGroup(int minChunkX, int maxChunkX, int minChunkZ, int maxChunkZ) {
        /**
         * The compact constructor rejects inverted bounds, so every group covers at least one
         * chunk.
         */
        public ChunkGroup { 
            if (minChunkX > maxChunkX || minChunkZ > maxChunkZ) throw new IllegalArgumentException("ChunkGroup cannot be empty."); 
        }
        public int widthChunks() { 
            return maxChunkX - minChunkX + 1; 
        }
        public int depthChunks() { 
            return maxChunkZ - minChunkZ + 1; 
        }
        public int chunkCount() { 
            // multiplyExact throws rather than wrapping; a full cell gives 8 × 8 = 64.
            return Math.multiplyExact(widthChunks(), depthChunks()); 
        }
        public boolean contains(int chunkX, int chunkZ) {
            return chunkX >= minChunkX && chunkX <= maxChunkX && chunkZ >= minChunkZ && chunkZ <= maxChunkZ;
        }
    }

    public record InitializationResult(int expectedCells, int cellsBefore, int cellsCreated, int cellsAfter, long elapsedMs, boolean alreadyComplete) {}

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) { 
        initializeAllCells(event.getServer());
    }

    /** Idempotent setup: after this returns, every canonical cell of the finite grid exists. */
    public static InitializationResult initializeAllCells(MinecraftServer server) {
        Objects.requireNonNull(server, "server");
        synchronized (LOCK) {
            // Fast path: a server already marked ready returns at once without touching saved
            // data, reporting zero creations and zero elapsed time.
            if (Boolean.TRUE.equals(READY_SERVERS.get(server))) {
                return new InitializationResult(EXPECTED_CELL_COUNT, EXPECTED_CELL_COUNT, 0, EXPECTED_CELL_COUNT, 0L, true);
            }
            long startedNanos = System.nanoTime();
            WorldSimSavedData data = WorldSimSavedData.get(server);
            // Only canonical cells are counted, so stored cells of another dimension or outside
            // the bounds do not make the grid look complete.
            int before = countCanonicalCells(data.cells());
            if (before == EXPECTED_CELL_COUNT) {
                READY_SERVERS.put(server, Boolean.TRUE);
                long elapsedMs = elapsedMillis(startedNanos);
                logReady(before, 0, before, elapsedMs, true);
                return new InitializationResult(EXPECTED_CELL_COUNT, before, 0, before, elapsedMs, true);
            }
            // A WorldSim is built for this pass only; the loop uses it just for findCell and
            // getOrCreateCell.
            WorldSim worldSim = new WorldSim(server, WORLD_CONFIG);
            int created = 0;
            // Row-major walk, z outer and x inner, over every cell of the inclusive bounds.
            for (int cellZ = MIN_CELL_Z; cellZ <= MAX_CELL_Z; cellZ++) {
                for (int cellX = MIN_CELL_X; cellX <= MAX_CELL_X; cellX++) {
                    WorldSimCellKey key = new WorldSimCellKey(DIMENSION, cellX, cellZ);
                    // Looking the cell up first means created counts only cells that did not exist
                    // before.
                    if (worldSim.findCell(key) == null) {
                        worldSim.getOrCreateCell(key);
                        created++;
                    }
                }
            }
            // The recount reads the same saved data. If it falls short, the exception leaves the
            // server unmarked, so a later call tries again.
            int after = countCanonicalCells(data.cells());
            if (after != EXPECTED_CELL_COUNT) {
                throw new IllegalStateException("WorldSim grid initialization incomplete: expected "
                        + EXPECTED_CELL_COUNT + " canonical cells but found " + after);
            }
            READY_SERVERS.put(server, Boolean.TRUE);
            long elapsedMs = elapsedMillis(startedNanos);
            logReady(before, created, after, elapsedMs, false);
            return new InitializationResult(EXPECTED_CELL_COUNT, before, created, after, elapsedMs, false);
        }
    }

    /** Safe lazy guard for callers that can touch a server-owned cell before the started event. */
    public static void ensureInitialized(MinecraftServer server) { 
        // The ready check happens under the lock, but the lock is released before
        // initializeAllCells. That method checks again under the lock, so two racing callers do
        // not both build the grid. A null server falls through to initializeAllCells, which
        // rejects it.
        synchronized (LOCK) { 
            if (Boolean.TRUE.equals(READY_SERVERS.get(server))) {
                return;
            }
        } 
        initializeAllCells(server); // On first readiness, perform the complete bounded grid initialization.
    }

    public static boolean isReady(MinecraftServer server) { 
        synchronized (LOCK) { 
            return Boolean.TRUE.equals(READY_SERVERS.get(server));
        } 
    }
    public static WorldSimConfig config() { 
        return WORLD_CONFIG; 
    }

    public static boolean isCanonicalCell(WorldSimCellKey key) { 
        // A null key, another dimension, or coordinates outside the configured cell bounds all
        // give false.
        return key != null && key.dimension().equals(DIMENSION) && containsCell(key.x(), key.z()); 
    }
    public static boolean containsCell(int cellX, int cellZ) { 
        return WORLD_CONFIG.containsCell(cellX, cellZ); 
    }

    /** Inclusive chunk bounds of the playable area. */
    public static boolean isPlayableChunk(int chunkX, int chunkZ) {
        return chunkX >= MIN_CHUNK_X && chunkX <= MAX_CHUNK_X && chunkZ >= MIN_CHUNK_Z && chunkZ <= MAX_CHUNK_Z;
    }

    /** Resolve a chunk coordinate directly, independent of when it is loaded or previously visited. */
    public static WorldSimCellKey cellKeyForChunk(ResourceLocation dimension, int chunkX, int chunkZ) {
        Objects.requireNonNull(dimension, "dimension");
        // Both checks throw rather than return null, so callers outside the Overworld or the
        // playable area fail loudly.
        if (!dimension.equals(DIMENSION)) throw new IllegalArgumentException("The finite CivCraft planetary grid exists only in " + DIMENSION + "; got " + dimension);
        if (!isPlayableChunk(chunkX, chunkZ)) throw new IllegalArgumentException("Minecraft chunk lies outside CivCraft WorldSim bounds: (" + chunkX + ", " + chunkZ + ")");
        // Example: chunk -3 gives floorDiv(-3, 8) = -1, and chunk 15 gives 1.
        int cellX = Math.floorDiv(chunkX, CELL_SIZE_CHUNKS);
        int cellZ = Math.floorDiv(chunkZ, CELL_SIZE_CHUNKS);
        return new WorldSimCellKey(dimension, cellX, cellZ);
    }

    public static WorldSimCellKey cellKeyForChunk(ServerLevel level, ChunkPos chunkPos) {
        Objects.requireNonNull(level, "level"); 
        Objects.requireNonNull(chunkPos, "chunkPos"); 
        return cellKeyForChunk(level.dimension().location(), chunkPos.x, chunkPos.z);
    }

    public static WorldSimCell cellForChunk(ServerLevel level, ChunkPos chunkPos){
        Objects.requireNonNull(level, "level"); 
        ensureInitialized(level.getServer()); 
        WorldSimCellKey key = cellKeyForChunk(level, chunkPos); 
        // A fresh WorldSim lookup follows ensureInitialized, so a missing canonical cell here
        // means the saved data no longer holds it.
        WorldSimCell cell = new WorldSim(level.getServer(), WORLD_CONFIG).findCell(key); 
        if (cell == null) throw new IllegalStateException("Canonical WorldSim cell missing after grid initialization: " + key); 
        return cell; 
    }

    /** Compute exactly the chunk footprint covered by this immutable cell bounds key. */
    public static ChunkGroup chunkGroupForCell(WorldSimCellKey key){
        Objects.requireNonNull(key, "key"); 
        if (!isCanonicalCell(key)) throw new IllegalArgumentException("Not a canonical CivCraft planetary cell: " + key);
        // Example: cell x = -1 gives raw chunks -8 to -1 before the clamp against the playable
        // chunk bounds.
        int rawMinChunkX = Math.multiplyExact(key.x(), CELL_SIZE_CHUNKS);
        int rawMaxChunkX = Math.addExact(rawMinChunkX, CELL_SIZE_CHUNKS - 1);
        int rawMinChunkZ = Math.multiplyExact(key.z(), CELL_SIZE_CHUNKS);
        int rawMaxChunkZ = Math.addExact(rawMinChunkZ, CELL_SIZE_CHUNKS - 1);
        return new ChunkGroup(Math.max(rawMinChunkX, MIN_CHUNK_X), Math.min(rawMaxChunkX, MAX_CHUNK_X), Math.max(rawMinChunkZ, MIN_CHUNK_Z), Math.min(rawMaxChunkZ, MAX_CHUNK_Z)); // Border cells may therefore cover fewer than 64 chunks.
    }

    @SubscribeEvent
    public static void onChunkLoad(ChunkEvent.Load event) {
        // Events from client levels and from other dimensions are skipped before any counting.
        if (!(event.getLevel() instanceof ServerLevel level) || !level.dimension().equals(Level.OVERWORLD)) {
            return;          // Only the Overworld carries the grid.
        }
        ChunkPos position = event.getChunk().getPos();
        // Chunks outside the playable area are skipped here, so cellKeyForChunk below cannot throw
        // for them.
        if (!isPlayableChunk(position.x, position.z)) {
            return;
        }
        WorldSimCellKey key = cellKeyForChunk(DIMENSION, position.x, position.z); 
        synchronized (LOCK) { 
            // The per-server map is created on the first load seen for that server.
            Map<WorldSimCellKey, Integer> counts = LOADED_CHUNKS.computeIfAbsent(level.getServer(), ignored -> new HashMap<>()); 
            // Each load adds one to the cell's count, so a fully loaded interior cell reaches 64.
            counts.merge(key, 1, Integer::sum);
        } 
    }

    @SubscribeEvent
    public static void onChunkUnload(ChunkEvent.Unload event) {
        if (!(event.getLevel() instanceof ServerLevel level) || !level.dimension().equals(Level.OVERWORLD)) {
            return;
        }
        ChunkPos position = event.getChunk().getPos();
        if (!isPlayableChunk(position.x, position.z)) {
            return;
        }
        WorldSimCellKey key = cellKeyForChunk(DIMENSION, position.x, position.z); 
        synchronized (LOCK) { 
            Map<WorldSimCellKey, Integer> counts = LOADED_CHUNKS.get(level.getServer()); 
            // An unload that arrives before any load for this server is ignored.
            if (counts == null) {
                return; 
            }
            Integer current = counts.get(key); 
            // A count of 1 or a missing entry removes the key instead of storing zero or a
            // negative value, so absent keys mean zero.
            if (current != null && current > 1) {
                counts.put(key, current - 1);
            } else {
                counts.remove(key);
            }
        } 
    }

    public static int loadedChunkCount(MinecraftServer server, WorldSimCellKey key) { 
        Objects.requireNonNull(server, "server"); 
        Objects.requireNonNull(key, "key"); 
        synchronized (LOCK) { 
            Map<WorldSimCellKey, Integer> counts = LOADED_CHUNKS.get(server); 
            // Servers or cells with no recorded loads report 0.
            return counts == null ? 0 : counts.getOrDefault(key, 0); 
        } 
    }

    private static int countCanonicalCells(List<WorldSimCell> cells) {
        int count = 0;
        for (WorldSimCell cell : cells) {
            // The same canonical test as isCanonicalCell, so the count matches what
            // initializeAllCells creates.
            if (isCanonicalCell(cell.key())) {
                count++;
            }
        }
        return count;
    }

    private static long elapsedMillis(long startedNanos) { 
        // Integer division truncates, so 1,999,999 ns reports as 1 ms.
        return (System.nanoTime() - startedNanos) / 1_000_000L; 
    }
    private static void logReady(int before, int created, int after, long elapsedMs, boolean alreadyComplete) {
        // Output goes to standard out rather than a logger.
        System.out.println("[CivCraft 2 WorldSim] GRID READY: " + after + "/" + EXPECTED_CELL_COUNT
                + " canonical cells; created=" + created + "; previous=" + before + "; mapCells="
                + CELL_COUNT_X + "x" + CELL_COUNT_Z + "; cellSize=8x8 chunks (128x128 blocks); playableChunks=" + CHUNK_COUNT_X
                + "x" + CHUNK_COUNT_Z + " (" + PLAYABLE_CHUNK_COUNT + "); elapsedMs=" + elapsedMs 
                + (alreadyComplete ? "; existing grid verified." : "; missing grid cells initialized."));
    }
}
