/*
 * Holds the simulation grid settings: the cell size in chunks, inclusive cell bounds on both axes
 * and the interval between steps in ticks, all checked when the record is built.
 */
package com.talvalor.worldsim;

public record WorldSimConfig(
        int cellSizeChunks,
        int minCellX,
        int maxCellX,
        int minCellZ,
        int maxCellZ,
        int stepIntervalTicks
) {
    public WorldSimConfig {
        // A single-column grid is allowed, because equal minimum and maximum pass these checks.
        if (cellSizeChunks <= 0) {
            throw new IllegalArgumentException("cellSizeChunks must be greater than 0");
        }
        if (minCellX > maxCellX) {
            throw new IllegalArgumentException("minCellX cannot be greater than maxCellX");
        }
        if (minCellZ > maxCellZ) {
            throw new IllegalArgumentException("minCellZ cannot be greater than maxCellZ");
        }
        if (stepIntervalTicks <= 0) {
            throw new IllegalArgumentException("stepIntervalTicks must be greater than 0");
        }
    }

    public int cellSizeBlocks() {
        // 16 blocks per chunk, so 4 chunks per cell gives 64 blocks.
        return cellSizeChunks * 16;
    }

    public boolean containsCell(int cellX, int cellZ) {
        // Both bounds are inclusive on each axis.
        return cellX >= minCellX && cellX <= maxCellX && cellZ >= minCellZ && cellZ <= maxCellZ;
    }
}
