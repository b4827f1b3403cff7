// Stand-in for TerraFirmaCraft's chunk data generator: makes ChunkData for a chunk; not the real class.
package net.dries007.tfc.world.chunkdata;

import net.minecraft.world.level.ChunkPos;

public class ChunkDataGenerator {
    public ChunkData createAndGenerate(ChunkPos pos) {
        return new ChunkData(pos);
    }
}
