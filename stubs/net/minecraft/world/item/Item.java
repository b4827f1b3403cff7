// Stand-in for Minecraft 1.21.1's Item, an identity registered in BuiltInRegistries.ITEM; not the real class.
package net.minecraft.world.item;

public class Item {
    public Item() {
    }
}
