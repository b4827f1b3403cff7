package com.talvalor.worldsim;

import java.util.Objects;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;

/**
 * Script-facing facade for stable WorldSim queries.
 *
 * Scripts should depend on this helper rather than touching {@link WorldSim},
 * {@link WorldSimSavedData}, or mutable cell internals directly.
 */
public final class WorldSimScriptApi {
	/**
	 * Captured once when the class initializes and shared by every call.
	 */
	private static final WorldSimConfig WORLD_CONFIG = Grid.config();

	private WorldSimScriptApi() {
	}

	private static WorldSim worldSim(MinecraftServer server) {
		Objects.requireNonNull(server, "server");
		// Initialization must run before the engine is built. A new WorldSim is made per call, and
		// nothing is cached here.
		Grid.ensureInitialized(server);
		return new WorldSim(server, WORLD_CONFIG);
	}

	/**
	 * Parses a script-provided dimension id into its namespaced resource-location form.
	 */
	private static ResourceLocation dimension(String dimensionId) {
		Objects.requireNonNull(dimensionId, "dimensionId");
		// An id without a namespace parses into the default "minecraft" namespace, e.g.
		// "overworld" becomes "minecraft:overworld".
		return ResourceLocation.parse(dimensionId);
	}

	/**
	 * Builds the persistent identity for one WorldSim cell from script-provided coordinates.
	 */
	private static WorldSimCellKey key(String dimensionId, int cellX, int cellZ) {
		return new WorldSimCellKey(dimension(dimensionId), cellX, cellZ);
	}


	/**
	 * Returns the current WorldSim heartbeat step.
	 */
	public static long getStep(MinecraftServer server) {
		return worldSim(server).currentStep();
	}


	/**
	 * Advances the WorldSim heartbeat by one step and returns the new step.
	 */
	public static long advanceStep(MinecraftServer server) {
		return worldSim(server).advanceStep();
	}

	/**
	 * Returns the current heartbeat value.
	 */
	public static int getHeartbeatValue(MinecraftServer server) {
		Objects.requireNonNull(server, "server");
		// Heartbeat access goes straight to saved data, without Grid.ensureInitialized or an
		// engine.
		return WorldSimSavedData.get(server).heartbeatValue();
	}

	/**
	 * Stores a new heartbeat value.
	 */
	public static void setHeartbeatValue(MinecraftServer server, int value) {
		Objects.requireNonNull(server, "server");
		WorldSimSavedData.get(server).setHeartbeatValue(value);
	}


	/**
	 * Returns the configured square cell size in blocks.
	 */
	public static int getCellSizeBlocks() {
		return WORLD_CONFIG.cellSizeBlocks();
	}

	/**
	 * Returns the WorldSim cell X coordinate containing a block X coordinate in the given dimension.
	 */
	public static int getCellXForBlock(MinecraftServer server, String dimensionId, int blockX, int blockZ) {
		// Both block coordinates are passed because the full key is computed. Only its X is
		// returned.
		return worldSim(server).cellKeyForBlock(dimension(dimensionId), blockX, blockZ).x();
	}

	/**
	 * Returns the WorldSim cell Z coordinate containing a block Z coordinate in the given dimension.
	 */
	public static int getCellZForBlock(MinecraftServer server, String dimensionId, int blockX, int blockZ) {
		return worldSim(server).cellKeyForBlock(dimension(dimensionId), blockX, blockZ).z();
	}

	/**
	 * Returns the first block coordinate owned by a cell coordinate.
	 */
	public static int getCellMinBlock(int cellCoordinate) {
		// Overflow throws ArithmeticException instead of wrapping. With size 16, cell -2 starts at
		// block -32.
		return Math.multiplyExact(cellCoordinate, WORLD_CONFIG.cellSizeBlocks());
	}

	/**
	 * Returns one-past-the-last block coordinate owned by a cell coordinate.
	 */
	public static int getCellMaxBlockExclusive(int cellCoordinate) {
		// With size 16, cell -2 ends before -16, so it covers -32..-17.
		return Math.addExact(getCellMinBlock(cellCoordinate), WORLD_CONFIG.cellSizeBlocks());
	}

	/**
	 * Returns the integer center block coordinate of a cell coordinate.
	 */
	public static int getCellCenterBlock(int cellCoordinate) {
		// Half the size rounds down. Size 16 gives min+8, the upper of the two middle blocks. Size
		// 15 gives min+7.
		return Math.addExact(getCellMinBlock(cellCoordinate), WORLD_CONFIG.cellSizeBlocks() / 2);
	}


	/**
	 * Returns whether a materialized WorldSim cell already exists for the supplied cell key.
	 */
	public static boolean cellExists(MinecraftServer server, String dimensionId, int cellX, int cellZ) {
		return worldSim(server).findCell(key(dimensionId, cellX, cellZ)) != null;
	}

	/**
	 * Materializes the supplied cell key if needed and returns whether this call created it.
	 */
	public static boolean ensureCell(MinecraftServer server, String dimensionId, int cellX, int cellZ) {
		WorldSim worldSim = worldSim(server);
		WorldSimCellKey cellKey = key(dimensionId, cellX, cellZ);
		// Existence is checked before getOrCreateCell so the result reports whether this call
		// materialized the cell.
		boolean created = worldSim.findCell(cellKey) == null;
		worldSim.getOrCreateCell(cellKey);
		return created;
	}

	/**
	 * Materializes the cell containing a block coordinate if needed and returns whether this call created it.
	 */
	public static boolean ensureCellAtBlock(MinecraftServer server, String dimensionId, int blockX, int blockZ) {
		WorldSim worldSim = worldSim(server);
		WorldSimCellKey cellKey = worldSim.cellKeyForBlock(dimension(dimensionId), blockX, blockZ);
		boolean created = worldSim.findCell(cellKey) == null;
		worldSim.getOrCreateCell(cellKey);
		return created;
	}

	/**
	 * Returns the number of persisted WorldSim cells currently stored in the overworld data storage.
	 */
	public static int getPersistentCellCount(MinecraftServer server) {
		Objects.requireNonNull(server, "server");
		// Counts cells across all dimensions.
		return WorldSimSavedData.get(server).cells().size();
	}
}
