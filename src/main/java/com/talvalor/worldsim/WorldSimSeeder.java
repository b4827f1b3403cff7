package com.talvalor.worldsim;

import java.util.List;
import java.util.Objects;

import net.minecraft.resources.ResourceLocation;

/**
 * Seeding hook for a WorldSim module.
 *
 * Seeders are how a module writes initial cell data into materialized cells.
 */
public abstract class WorldSimSeeder {
	/**
	 * Default batch ceiling returned by preferredCellsPerTick.
	 */
	public static final int DEFAULT_CELLS_PER_TICK = 256;

	private final ResourceLocation id;
	private final ResourceLocation moduleId;
	private final int version;

	protected WorldSimSeeder(ResourceLocation id, ResourceLocation moduleId, int version) {
		this.id = Objects.requireNonNull(id, "id");
		this.moduleId = Objects.requireNonNull(moduleId, "moduleId");
		// Versions must start at 1, so 0 and negatives are rejected at construction.
		if (version < 1) {
			throw new IllegalArgumentException("WorldSimSeeder version must be at least 1: " + version);
		}

		this.version = version;
	}

	public final ResourceLocation id() {
		return id;
	}

	public final ResourceLocation moduleId() {
		return moduleId;
	}

	public final int version() {
		return version;
	}

	/**
	 * Largest number of cells this seeder wants to process per tick.
	 */
	public int preferredCellsPerTick() {
		return DEFAULT_CELLS_PER_TICK;
	}

	/**
	 * Hook called when seeding starts.
	 */
	public void onSeedStarted(WorldSimContext context, int totalCells) {
	}

	/**
	 * By default every cell is seeded, but null arguments are still rejected.
	 */
	public boolean shouldSeedCell(WorldSimContext context, WorldSimCell cell) {
		Objects.requireNonNull(context, "context");
		Objects.requireNonNull(cell, "cell");
		return true;
	}

	/**
	 * Seeds initial data into one cell. Implementations should only mutate cells
	 * that are actually being populated and should leave unaffected cells untouched.
	 */
	protected abstract void seedCell(WorldSimContext context, WorldSimCell cell);

	public void seedBatch(WorldSimContext context, List<WorldSimCell> cells) {
		Objects.requireNonNull(context, "context");
		Objects.requireNonNull(cells, "cells");
		for (WorldSimCell cell : cells) {
			// Cells are handled in list order. A null element throws after the earlier cells in
			// the batch were already seeded.
			Objects.requireNonNull(cell, "cells contains null");
			if (shouldSeedCell(context, cell)) {
				seedCell(context, cell);
			}
		}
	}

	public void onSeedFinished(WorldSimContext context, int totalCells) {
	}

	public void onSeedResumed(WorldSimContext context, int nextCellIndex, int totalCells) {
	}

	@Override
	public final String toString() {
		return "WorldSimSeeder{"
				+ "id=" + id
				+ ", moduleId=" + moduleId
				+ ", version=" + version
				+ '}';
	}
}
