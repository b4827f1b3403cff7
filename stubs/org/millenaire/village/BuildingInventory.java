// Stand-in for Millénaire's BuildingInventory, not the real class: the building's chests, found as
// Container block entities at their positions in the level.
package org.millenaire.village;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class BuildingInventory {
    private final List<BlockPos> chestPositions;
    private int cacheInvalidations;

    public BuildingInventory(List<BlockPos> chestPositions) {
        this.chestPositions = List.copyOf(chestPositions);
    }

    public List<BlockPos> getChestPositions() {
        return chestPositions;
    }

    public void invalidateCache() {
        cacheInvalidations++;
    }

    public int cacheInvalidations() {
        return cacheInvalidations;
    }

    /** Puts up to count items into the chests (first onto stacks of the item, then into empty slots); returns how many went in. */
    public int add(Level level, Item item, int count) {
        int remaining = count;
        for (int pass = 0; pass < 2 && remaining > 0; pass++) {
            for (BlockPos pos : chestPositions) {
                if (!(level.getBlockEntity(pos) instanceof Container container)) {
                    continue;
                }
                for (int slot = 0; slot < container.getContainerSize() && remaining > 0; slot++) {
                    ItemStack stack = container.getItem(slot);
                    if (pass == 0 && stack.is(item)) {
                        int moved = Math.min(remaining, stack.getMaxStackSize() - stack.getCount());
                        stack.grow(moved);
                        remaining -= moved;
                    } else if (pass == 1 && stack.isEmpty()) {
                        int moved = Math.min(remaining, 64);
                        container.setItem(slot, new ItemStack(item, moved));
                        remaining -= moved;
                    }
                }
            }
        }
        return count - remaining;
    }
}
