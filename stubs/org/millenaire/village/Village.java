// Stand-in for Millénaire's Village, not the real class: a centre, a village type, villager records and a
// town hall.
package org.millenaire.village;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;

public class Village {
    private final UUID id = UUID.randomUUID();
    private final BlockPos center;
    private final ResourceLocation villageTypeId;
    private final Building townhall;
    private final Map<UUID, String> villagerRecords = new LinkedHashMap<>();

    public Village(BlockPos center, ResourceLocation villageTypeId, Building townhall) {
        this.center = center;
        this.villageTypeId = villageTypeId;
        this.townhall = townhall;
    }

    public UUID getId() {
        return id;
    }

    public BlockPos getCenter() {
        return center;
    }

    public ResourceLocation getVillageTypeId() {
        return villageTypeId;
    }

    public Building getTownhall() {
        return townhall;
    }

    public Map<UUID, String> getVillagerRecords() {
        return villagerRecords;
    }

    public void addVillager(String name) {
        villagerRecords.put(UUID.randomUUID(), name);
    }

    /** Millénaire's nightly village actions; the stand-in has none of its own. */
    public void performNightlyActions(ServerLevel level) {
    }
}
