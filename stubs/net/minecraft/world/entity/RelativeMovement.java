// Stand-in for Minecraft 1.21.1's RelativeMovement (axes a teleport keeps relative); not the real enum.
package net.minecraft.world.entity;

public enum RelativeMovement {
    X, Y, Z, Y_ROT, X_ROT
}
