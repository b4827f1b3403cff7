/*
 * Drives animal deaths through a shared test server whose zoology pipeline is seeded once until it
 * reaches READY. It then checks what each death does to the cell population, the census, player
 * hunting pressure and the beef in a village's town-hall chest. startAsAModpack sets species, kill
 * impacts and the carcass bridge before TestWorld.shared() is called, so that order matters. Each
 * test works in its own cell, (2,3) or (-4,6), and reads the census before acting, because the
 * census is a server-wide total that the other test also changes.
 */
package com.talvalor.worldsim;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import org.millenaire.culture.ModCultures;
import org.millenaire.village.Building;
import org.millenaire.village.BuildingInventory;
import org.millenaire.village.Village;
import org.millenaire.village.VillageSavedData;

/** Animal deaths posted by the host, with the ecology pipeline READY. */
class HuntingTest {
    private static final ResourceLocation PIPELINE = ResourceLocation.parse("talvalor_worldsim:zoology_ecology_seed");
    private static final String AUROCHS = "talvalor_worldsim:aurochs";
    private static final String HORSE = "talvalor_worldsim:wild_horse";
    /**
     * ResourceLocation.parse with no namespace falls back to minecraft, so this is the item the
     * carcass bridge is configured with as minecraft:beef.
     */
    private static final Item BEEF = BuiltInRegistries.ITEM.getOptional(ResourceLocation.parse("beef")).orElseThrow();

    private static MinecraftServer server;
    private static ServerLevel level;

    @BeforeAll
    static void startAsAModpack() {
        WorldSimZoologyScriptApi.configureSpecies(AUROCHS, 10, 1, 0, 0.5, 0, 0, false, 0);
        WorldSimZoologyScriptApi.configureSpecies(HORSE, 10, 1, 0, 0, 0, 0, false, 0);
        WorldSimSpeciesProfiler.registerSpecies(AUROCHS, "cow", true, 10, 0, 8, 1, 3);
        WorldSimSpeciesProfiler.registerSpecies(HORSE, "horse", true, 10, 0, 8, 1, 3);
        WorldSimPlayerKillAdapter.resetConfiguration(1, 0.01);
        WorldSimPlayerKillAdapter.configureSpeciesImpact(AUROCHS, 3, 0.2);
        WorldSimVillageCarcassBridge.resetConfiguration("minecraft:beef", 0.3, 1.5, 5.0, 1, 3, 6, 12, false);
        server = TestWorld.shared();
        level = server.overworld();
        // The per-tick work limits are raised so seeding can reach READY inside the 2,000-tick
        // loop. The assert after the loop stops the class rather than running tests on a pipeline
        // that is not ready.
        SeederManager.setMaxWorkMillisPerTick(50);
        SeederManager.setMaxWorkUnitsPerTick(1_000_000);
        for (int tick = 0; tick < 2_000 && !ready(); tick++) {
            server.tickServer();
        }
        assertTrue(ready());
    }

    @Test
    void aPlayersKillLowersTheCellsPopulationAddsPressureAndAdjustsTheCensus() {
        BlockPos chest = village(2, 3);
        ServerPlayer hunter = new ServerPlayer(level);
        // Block (306, 434) lies in cell (2,3), since each cell spans 128 blocks, so pressure read
        // at the hunter belongs to the cell of the kill.
        hunter.setPos(2 * 128 + 50, 64, 3 * 128 + 50);
        server.getPlayerList().placeNewPlayer(hunter);
        double census = census(AUROCHS);

        // The cow dies 4 blocks off the village centre in both x and z, well inside its radius.
        // The asserts expect the cell to fall from 10 to 7, the census to fall by the same 3, and
        // pressure to be 0.2.
        level.kill(animal("cow", 2 * 128 + 60, 3 * 128 + 60), hunter);
        assertEquals(7.0, WorldSimZoologyScriptApi.getPopulationAtCell(server, AUROCHS, 2, 3));
        assertEquals(0.2, WorldSimZoologyScriptApi.getPlayerPressureHere(hunter));
        assertEquals(census - 3.0, census(AUROCHS));
        // A player's kill is no carcass for the village.
        assertEquals(0, meatIn(chest));

        // The next daily wave steps the marked cell: human loss -7*0.2*0.5, pressure decay 10%.
        SeederManager.queueDailySteps(server, 1);
        // The loop ends once the queued day has been processed or after 2,000 ticks. ready() is
        // checked afterwards because the step must leave the pipeline READY.
        for (int tick = 0; tick < 2_000 && SeederManager.pendingDailySteps(server) > 0; tick++) {
            server.tickServer();
        }
        assertTrue(ready());
        // Traced: 7 - 7*0.2*0.5 = 6.3 and pressure 0.2*0.9 = 0.18. The census has lost 3 at the
        // kill and 0.7 in the step, hence census - 3.7.
        assertEquals(6.3, WorldSimZoologyScriptApi.getPopulationAtCell(server, AUROCHS, 2, 3), 1e-9);
        assertEquals(0.18, WorldSimZoologyScriptApi.getPlayerPressureHere(hunter), 1e-12);
        assertEquals(census - 3.7, census(AUROCHS), 1e-6);
    }

    @Test
    void anAnimalDyingInsideAVillagePutsMeatByBodySizeIntoTheTownHallChests() {
        BlockPos chest = village(-4, 6);
        int x = -4 * 128 + 64;
        int z = 6 * 128 + 64;
        double census = census(AUROCHS);
        LivingEntity wolf = new LivingEntity(BuiltInRegistries.ENTITY_TYPE.getOptional(ResourceLocation.parse("wolf")).orElseThrow(), level);

        // The killers here are null or a wolf, not a player, so these deaths count as carcasses
        // and add no hunting pressure.
        level.kill(animal("cow", x + 30, z), null);
        // The horse dies exactly 40 blocks from the centre and still credits the village, so the
        // radius check includes its boundary. The cow at 41 blocks does not.
        level.kill(animal("horse", x, z - 40), wolf);
        level.kill(animal("cow", x + 41, z), null);
        // A cow (0.9*0.9*1.4, medium) gives 3, a horse (1.4*1.4*1.6, large) 6; the cow outside the radius none.
        assertEquals(9, meatIn(chest));
        String[] summary = WorldSimVillageCarcassBridge.debugSummary();
        // These are the fourth and fifth lines of the bridge's debug output: three synced deaths
        // split into two village credits and one noVillage.
        assertEquals("[CC2 Village Carcass] synced=3 villageCredits=2 meatInserted=9", summary[3]);
        assertEquals("[CC2 Village Carcass] noVillage=1 insertFailures=0 errors=0", summary[4]);

        // Each death is taken from the cell's population and the census, with no hunting pressure.
        assertEquals(4.0, WorldSimZoologyScriptApi.getPopulationAtCell(server, AUROCHS, -4, 6));
        // Traced: two cow deaths at 3 each take the aurochs cell from 10 to 4 and the census down
        // by 6, while the horse death takes 1.
        assertEquals(9.0, WorldSimZoologyScriptApi.getPopulationAtCell(server, HORSE, -4, 6));
        assertEquals(census - 6.0, census(AUROCHS));
        ServerPlayer visitor = new ServerPlayer(level);
        visitor.setPos(x, 64, z);
        assertEquals(0.0, WorldSimZoologyScriptApi.getPlayerPressureHere(visitor));
    }

    /** A Millénaire village whose centre is the middle of the cell, radius 40, with one town-hall chest. */
    private static BlockPos village(int cellX, int cellZ) {
        // The chest sits 4 blocks west and 6 south of the village centre, inside the radius, and
        // is the only inventory of the village's single building.
        BlockPos chest = new BlockPos(cellX * 128 + 60, 64, cellZ * 128 + 70);
        level.setBlockEntity(new ChestBlockEntity(chest));
        ResourceLocation type = ResourceLocation.parse("millenaire:hamlet");
        ModCultures.registerVillageType(type, 40);
        VillageSavedData.get(level).getVillageManager().add(new Village(new BlockPos(cellX * 128 + 64, 64, cellZ * 128 + 64),
                type, new Building(new BuildingInventory(List.of(chest)))));
        return chest;
    }

    private static LivingEntity animal(String type, double x, double z) {
        EntityType<?> entityType = BuiltInRegistries.ENTITY_TYPE.getOptional(ResourceLocation.parse(type)).orElseThrow();
        LivingEntity animal = new LivingEntity(entityType, level);
        animal.setPos(x, 64, z);
        level.addFreshEntity(animal);
        return animal;
    }

    private static int meatIn(BlockPos pos) {
        ChestBlockEntity chest = (ChestBlockEntity) level.getBlockEntity(pos);
        int count = 0;
        // Every slot is summed, so meat split over several stacks counts in full.
        for (int slot = 0; slot < chest.getContainerSize(); slot++) {
            count += chest.getItem(slot).is(BEEF) ? chest.getItem(slot).getCount() : 0;
        }
        return count;
    }

    private static boolean ready() {
        return SeederManager.status(server, PIPELINE).stage() == SeederManager.Stage.READY;
    }

    private static double census(String speciesId) {
        return SeederManager.getCensusValue(server, PIPELINE, ResourceLocation.parse(speciesId));
    }
}
