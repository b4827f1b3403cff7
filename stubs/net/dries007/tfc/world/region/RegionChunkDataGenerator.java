// Stand-in for TerraFirmaCraft's RegionChunkDataGenerator, which holds the RegionGenerator; not the real class.
package net.dries007.tfc.world.region;

import net.dries007.tfc.world.chunkdata.ChunkDataGenerator;

public final class RegionChunkDataGenerator extends ChunkDataGenerator {
    private final RegionGenerator regionGenerator = new RegionGenerator();
}
