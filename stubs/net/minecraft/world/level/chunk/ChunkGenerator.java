// Stand-in for Minecraft 1.21.1's ChunkGenerator: picks plain biomes by latitude; not the real class.
package net.minecraft.world.level.chunk;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.Biome;

public class ChunkGenerator {
    /** Biome at quart (4-block) coordinates: cold near the poles (|z| toward 20000 blocks), warm at the equator. */
    public Holder<Biome> getNoiseBiome(Registry<Biome> biomes, int quartX, int quartY, int quartZ) {
        int z = Math.abs(quartZ * 4);
        int x = quartX * 4;
        String id = z > 16000 ? "snowy_plains" : z > 11000 ? "taiga" : z > 5000 ? (Math.floorMod(x, 2048) < 1024 ? "plains" : "forest")
                : Math.floorMod(x, 4096) < 1024 ? "ocean" : Math.floorMod(x, 4096) < 2560 ? "jungle" : "desert";
        return biomes.getHolder(ResourceLocation.parse(id)).orElseThrow();
    }
}
