// Stand-in for Minecraft 1.21.1's BlockEntity; not the real class.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;

public class BlockEntity {
    private final BlockPos pos;
    private int changes;

    public BlockEntity(BlockPos pos) {
        this.pos = pos;
    }

    public BlockPos getBlockPos() {
        return pos;
    }

    public void setChanged() {
        changes++;
    }

    public int changeCount() {
        return changes;
    }
}
