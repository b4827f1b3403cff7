// Stand-in for Minecraft 1.21.1's Biome: only its base temperature; not the real class.
package net.minecraft.world.level.biome;

public record Biome(float baseTemperature) {
}
