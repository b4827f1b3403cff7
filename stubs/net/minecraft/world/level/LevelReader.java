// Stand-in for Minecraft 1.21.1's LevelReader; not the real interface.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public interface LevelReader {
    boolean isClientSide();

    boolean isLoaded(BlockPos pos);
}
