// Stand-in for Millénaire's VillageType: its id and radius in blocks; not the real class.
package org.millenaire.culture;

import net.minecraft.resources.ResourceLocation;

public record VillageType(ResourceLocation id, int radius) {
}
