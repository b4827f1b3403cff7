// Stand-in for Minecraft 1.21.1's ChunkAccess: only its position; not the real class.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.ChunkPos;

public record ChunkAccess(ChunkPos getPos) {
}
