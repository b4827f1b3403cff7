// Stand-in for TerraFirmaCraft's ChunkData: climate of one chunk by block position; not the real class.
package net.dries007.tfc.world.chunkdata;

import net.dries007.tfc.world.region.RegionGenerator;
import net.minecraft.world.level.ChunkPos;

public final class ChunkData {
    private final ChunkPos pos;

    public ChunkData(ChunkPos pos) {
        this.pos = pos;
    }

    public ChunkPos getPos() {
        return pos;
    }

    public float getAverageSeaLevelTemp(int blockX, int blockZ) {
        return RegionGenerator.temperature(blockX, blockZ);
    }

    public float getAverageRainfall(int blockX, int blockZ) {
        return RegionGenerator.rainfall(blockX, blockZ);
    }

    public float getRainVariance(int blockX, int blockZ) {
        return RegionGenerator.rainfallVariance(blockX, blockZ);
    }

    /** Groundwater rises near the river every 8 grid columns (1024 blocks). */
    public float getBaseGroundwater(int blockX, int blockZ) {
        double distance = Math.abs(blockX - Math.round(blockX / 1024.0) * 1024.0);
        return (float) Math.max(0.0, 300.0 * (1.0 - distance / 40.0));
    }

    public float getAverageGroundwater(int blockX, int blockZ) {
        return Math.min(500.0F, getBaseGroundwater(blockX, blockZ) + getAverageRainfall(blockX, blockZ));
    }
}
