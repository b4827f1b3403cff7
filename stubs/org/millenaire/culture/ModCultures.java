// Stand-in for Millénaire's ModCultures, not the real class: village types by id.
package org.millenaire.culture;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;

public final class ModCultures {
    private static final Map<ResourceLocation, VillageType> VILLAGE_TYPES = new ConcurrentHashMap<>();

    private ModCultures() {
    }

    public static VillageType getVillageType(ResourceLocation id) {
        return VILLAGE_TYPES.get(id);
    }

    public static VillageType registerVillageType(ResourceLocation id, int radius) {
        VillageType type = new VillageType(id, radius);
        VILLAGE_TYPES.put(id, type);
        return type;
    }
}
