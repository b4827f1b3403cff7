// Stand-in for Minecraft 1.21.1's BlockEntity; not the real class.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;

public class BlockEntity {
    private final BlockPos pos;

    public BlockEntity(BlockPos pos) {
        this.pos = pos;
    }

    public BlockPos getBlockPos() {
        return pos;
    }

    /** The game marks the chunk for saving; the stand-in saves no chunks. */
    public void setChanged() {
    }
}
