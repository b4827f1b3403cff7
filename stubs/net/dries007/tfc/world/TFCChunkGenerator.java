// Stand-in for TerraFirmaCraft's overworld chunk generator, not the real class. By default its chunk data
// generator holds a RegionGenerator (the fast path binds); created with regionAccess false it holds only a
// plain chunk data generator, on which only the chunk-data fallback binds.
package net.dries007.tfc.world;

import net.dries007.tfc.world.chunkdata.ChunkDataGenerator;
import net.dries007.tfc.world.region.RegionChunkDataGenerator;
import net.minecraft.world.level.chunk.ChunkGenerator;

public final class TFCChunkGenerator extends ChunkGenerator {
    private final ChunkDataGenerator chunkDataGenerator;

    public TFCChunkGenerator() {
        this(true);
    }

    public TFCChunkGenerator(boolean regionAccess) {
        this.chunkDataGenerator = regionAccess ? new RegionChunkDataGenerator() : new ChunkDataGenerator();
    }

    public ChunkDataGenerator chunkDataGenerator() {
        return chunkDataGenerator;
    }
}
