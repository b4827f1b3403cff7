// Stand-in for Minecraft 1.21.1's ItemStack: an item and a count; not the real class.
package net.minecraft.world.item;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(null, 0);

    private final Item item;
    private int count;

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public boolean isEmpty() {
        return item == null || count <= 0;
    }

    public boolean is(Item other) {
        return !isEmpty() && item == other;
    }

    public void shrink(int amount) {
        if (this != EMPTY) {
            count -= amount;
        }
    }

    public void grow(int amount) {
        if (this != EMPTY) {
            count += amount;
        }
    }

    public int getMaxStackSize() {
        // This is fixed at 64 for every item; in the game the item sets it, for example 16 or 1.
        return 64;
    }
}
