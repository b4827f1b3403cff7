// Stand-in for Minecraft 1.21.1's HolderLookup; only its Provider type is used; not the real class.
package net.minecraft.core;

public interface HolderLookup {
    interface Provider {
    }
}
