// Stand-in for Millénaire's VillageSavedData, not the real class: each level's villages.
package org.millenaire.village;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;

public final class VillageSavedData {
    private static final Map<ServerLevel, VillageSavedData> BY_LEVEL = new WeakHashMap<>();

    private final VillageManager villageManager = new VillageManager();

    public static synchronized VillageSavedData get(ServerLevel level) {
        return BY_LEVEL.computeIfAbsent(level, ignored -> new VillageSavedData());
    }

    public VillageManager getVillageManager() {
        return villageManager;
    }
}
