/*
 * Exercises the civilization script API on the shared overworld: per-cell aspects configured,
 * written, read and refreshed through rules; food availability worked out from wildlife
 * populations and external aspects; the conception gate that compares a cell's food with its
 * people; and the nightly move of town-hall chest food into a cell reserve. Zoology is configured
 * once for all tests with a deer species, while the civilization configuration is reset before
 * each test. Because the level and the village manager are shared, tests that write use separate
 * cells and remove the villages they add.
 */
package com.talvalor.worldsim;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.millenaire.goal.GoalContext;
import org.millenaire.village.Building;
import org.millenaire.village.BuildingInventory;
import org.millenaire.village.Village;
import org.millenaire.village.VillageManager;
import org.millenaire.village.VillageSavedData;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.ChestBlockEntity;

/** Civilization aspects, food availability, the conception gate and town-hall food. */
class CivilizationTest {
    private static final String FOOD = WorldSimCivilizationScriptApi.FOOD_AVAILABILITY_ASPECT.toString();
    private static final String CULTURE = "talvalor_worldsim:civilization/culture";
    private static final ResourceLocation VILLAGE_TYPE = ResourceLocation.parse("millenaire:hamlet");

    /**
     * Shared by all tests and set once in startServerAndWildlife.
     */
    private static MinecraftServer server;
    private static ServerLevel level;

    @BeforeAll
    static void startServerAndWildlife() {
        server = TestWorld.shared();
        level = server.overworld();
        // Rebuilds the zoology configuration, so the deer below is the species that the food rules
        // find.
        WorldSimZoologyScriptApi.resetConfiguration(0.10D);
        // Deer: no default population, habitat 0.5 unless set at a cell.
        WorldSimZoologyScriptApi.configureSpecies("test:deer", 0.0D, 0.5D, 0.0D, 0.0D, 0.0D, 0.0D, false, 0.0D);
    }

    @BeforeEach
    void freshCivilization() {
        // Clears the civilization configuration, so a test sees only the aspects and food rules it
        // sets up itself, as the counts from describeConfiguration show.
        WorldSimCivilizationScriptApi.resetConfiguration();
    }

    /** Block coordinate at the middle of a cell. */
    private static int mid(int cell) {
        // Cells are 128 blocks wide: cell 20 gives 20 * 128 + 64 = 2624.
        return cell * 128 + 64;
    }

    /**
     * Sets up the food aspect with range 0..1,000,000 and the food policy; the gate sums below use
     * 1.10 as the margin and one reserve person. The species id is given in mixed case, yet it
     * matches the zoology species test:deer, as the debug output shows.
     */
    private static void configureFood(double habitatFloor, double multiplier, double supportPerDeer) {
        WorldSimCivilizationScriptApi.configureAspect(FOOD, 0.0D, 0.0D, 1_000_000.0D, false, true);
        WorldSimCivilizationScriptApi.configureFoodPolicy(habitatFloor, 1.10D, 1.0D, 2.0D, multiplier);
        WorldSimCivilizationScriptApi.configureFoodSpecies("Test:Deer", supportPerDeer);
    }

    /**
     * Places the village at the middle block of the cell so that cell's food and people apply to
     * it; its town hall reads the given chest positions and each villager added counts as one
     * person. The village goes into the shared manager, so the test has to remove it at the end.
     */
    private static Village village(int cellX, int cellZ, int people, BlockPos... chests) {
        Village village = new Village(new BlockPos(mid(cellX), 64, mid(cellZ)), VILLAGE_TYPE,
                new Building(new BuildingInventory(List.of(chests))));
        for (int i = 0; i < people; i++) {
            village.addVillager("villager" + i);
        }
        return VillageSavedData.get(level).getVillageManager().add(village);
    }

    private static ServerPlayer playerAt(int blockX, int blockZ) {
        ServerPlayer player = new ServerPlayer(level);
        player.setPos(blockX, 64, blockZ);
        return player;
    }

    @Test
    void aspectsAreConfiguredWrittenReadAndRefreshedAtABlock() {
        int x = mid(20);
        int z = mid(5);
        // Default 10, range 0..100.
        WorldSimCivilizationScriptApi.configureAspect(CULTURE, 10.0D, 0.0D, 100.0D, false, true);
        assertEquals(10.0D, WorldSimCivilizationScriptApi.readAspectAtBlock(level, x, z, CULTURE));
        WorldSimCivilizationScriptApi.writeAspectAtBlock(level, x, z, CULTURE, 140.0D);
        // Writes are clamped to the aspect's maximum: 140 becomes 100.
        assertEquals(100.0D, WorldSimCivilizationScriptApi.readAspectAtBlock(level, x, z, CULTURE));

        // A script attaches a rule to the module's engine; the refresh runs it for this cell only.
        CompoundTag approach = new CompoundTag();
        approach.putDouble("target", 60.0D);
        approach.putDouble("rate", 0.5D);
        WorldSimCivilizationScriptApi.ruleEngine().addRule(ResourceLocation.parse(CULTURE), RuleEngine.RULE_APPROACH, approach);
        // The approach rule moves the value by rate times its gap to the target: 100 + (60 − 100)
        // × 0.5 = 80.
        assertEquals(80.0D, WorldSimCivilizationScriptApi.refreshAspectAtBlock(level, x, z, CULTURE));
        assertEquals(80.0D, WorldSimCivilizationScriptApi.readAspectAtBlock(level, x, z, CULTURE));
        // The cell 128 blocks east keeps the default, so the refresh changed one cell.
        assertEquals(10.0D, WorldSimCivilizationScriptApi.readAspectAtBlock(level, x + 128, z, CULTURE));

        String[] lines = WorldSimCivilizationScriptApi.debugCivilizationHere(playerAt(x, z));
        assertEquals("[CC2 CivDebug] cell=20,5 | module=talvalor_worldsim:civilization", lines[0]);
        assertTrue(List.of(lines).contains("[CC2 CivDebug] talvalor_worldsim:civilization/culture = 80.000"));
        // One configured aspect and no food setup.
        assertEquals("module=talvalor_worldsim:civilization | aspects=1 | foodSources=0 | externalFoodAspects=0 | foodRule=false",
                WorldSimCivilizationScriptApi.describeConfiguration());
    }

    @Test
    void unknownAspectsAndAspectsWithoutRulesAreRefused() {
        String unknown = "talvalor_worldsim:civilization/unknown";
        assertThrows(IllegalArgumentException.class, () -> WorldSimCivilizationScriptApi.readAspectAtBlock(level, 0, 0, unknown));
        assertThrows(IllegalArgumentException.class, () -> WorldSimCivilizationScriptApi.writeAspectAtBlock(level, 0, 0, unknown, 1.0D));
        assertThrows(IllegalArgumentException.class, () -> WorldSimCivilizationScriptApi.refreshAspectAtBlock(level, 0, 0, unknown));
        WorldSimCivilizationScriptApi.configureAspect(CULTURE, 0.0D, 0.0D, 1.0D, false, true);
        // Configuring the same aspect twice is refused.
        assertThrows(IllegalArgumentException.class,
                () -> WorldSimCivilizationScriptApi.configureAspect(CULTURE, 0.0D, 0.0D, 1.0D, false, true));
        // The aspect exists but has no rule, so a refresh fails with a state error rather than an
        // argument error.
        assertThrows(IllegalStateException.class, () -> WorldSimCivilizationScriptApi.refreshAspectAtBlock(level, 0, 0, CULTURE));
    }

    @Test
    void foodAvailabilityComesFromWildlifeAndExternalAspectsTimesTheMultiplier() {
        int x = mid(22);
        int z = mid(5);
        WorldSimZoologyScriptApi.setPopulationAtCell(server, "test:deer", 22, 5, 10.0D);
        // The habitat set here, 0.4, replaces the species default of 0.5 in this cell.
        WorldSimZoologyScriptApi.setHabitatAtCell(server, "test:deer", 22, 5, 0.4D);
        configureFood(0.75D, 2.0D, 2.0D);
        // A species the zoology module does not know adds nothing.
        WorldSimCivilizationScriptApi.configureFoodSpecies("test:ghost", 5.0D);
        String farming = "talvalor_worldsim:civilization/farming";
        WorldSimCivilizationScriptApi.configureAspect(farming, 0.0D, 0.0D, 100.0D, false, false);
        WorldSimCivilizationScriptApi.writeAspectAtBlock(level, x, z, farming, 4.0D);
        // Adds 1.5 food per unit of the farming aspect: 4 × 1.5 = 6.
        WorldSimCivilizationScriptApi.configureExternalFoodAspect("talvalor_worldsim:civilization", farming, 1.5D);
        assertTrue(WorldSimCivilizationScriptApi.isFoodRuleConfigured());

        // Wildlife: 10 deer x 2 = 20, habitat modifier 0.75 + 0.25 x 0.4 = 0.85 -> 17; external 4 x 1.5 = 6;
        // (17 + 6) x 2 = 46.
        assertEquals(46.0D, WorldSimCivilizationScriptApi.refreshFoodAvailability(level, new BlockPos(x, 64, z)), 1e-9);
        assertEquals(46.0D, WorldSimCivilizationScriptApi.readAspectAtBlock(level, x, z, FOOD), 1e-9);
        // Refreshing the food aspect runs the same food rule and gives the same value.
        assertEquals(46.0D, WorldSimCivilizationScriptApi.refreshAspectAtBlock(level, x, z, FOOD), 1e-9);

        List<String> lines = List.of(WorldSimCivilizationScriptApi.debugFoodHere(playerAt(x, z)));
        // natural 23 is wildlife 17 plus external 6 before the ×2 multiplier; the reserve is 0
        // because no town hall has put food in.
        assertTrue(lines.contains("[CC2 Food] total=46.00 people (global x2.000) | natural=23.00 | Town Hall reserve=0.00"), lines::toString);
        assertTrue(lines.contains("[CC2 Food] wildlife=17.00 (raw 20.00 x 0.850) | external natural=6.00"), lines::toString);
        assertTrue(lines.contains("[CC2 Food] #1 test:deer pop=10.00 habitat=0.40 support=20.00"), lines::toString);
    }

    @Test
    void foodPolicyNeedsTheFoodAspectFirst() {
        // Without the food aspect both the policy and a refresh fail with a state error.
        assertThrows(IllegalStateException.class,
                () -> WorldSimCivilizationScriptApi.configureFoodPolicy(0.75D, 1.10D, 1.0D, 2.0D));
        assertThrows(IllegalStateException.class,
                () -> WorldSimCivilizationScriptApi.refreshFoodAvailability(level, new BlockPos(0, 64, 0)));
        assertFalse(WorldSimCivilizationScriptApi.isFoodRuleConfigured());
    }

    @Test
    void conceptionIsAllowedOnlyWhenTheCellsFoodCoversItsPeople() {
        // With habitat floor 1.0 the habitat modifier is 1 whatever the habitat, so 10 deer × 2
        // support give 20.
        WorldSimZoologyScriptApi.setPopulationAtCell(server, "test:deer", 24, 5, 10.0D);
        configureFood(1.0D, 1.0D, 2.0D); // 20 food in the cell
        Village village = village(24, 5, 10);
        GoalContext context = new GoalContext(level, village);
        // The counters grow across tests, so only their changes are checked.
        long allowed = WorldSimCivilizationScriptApi.getMillenaireGateAllowedCount();
        long denied = WorldSimCivilizationScriptApi.getMillenaireGateDeniedCount();

        // (10 people + 1 reserve) x 1.10 = 12.1 <= 20.
        assertTrue(WorldSimCivilizationScriptApi.allowMillenaireConception(context));
        // Every village centred in the cell counts: (18 + 1) x 1.10 = 20.9 > 20.
        VillageManager villages = VillageSavedData.get(level).getVillageManager();
        // A second village centred in the same cell adds its 8 people.
        Village neighbour = village(24, 5, 8);
        assertFalse(WorldSimCivilizationScriptApi.allowMillenaireConception(context));
        // Removing it brings the cell back to 10 people.
        villages.remove(neighbour);
        assertTrue(WorldSimCivilizationScriptApi.allowMillenaireConception(context));

        // The simulated population (14) plus the visible people added since the last census (10 - 6)
        // gives 18 people, which the cell cannot feed.
        String people = WorldSimCivilizationScriptApi.HUMAN_POPULATION_ASPECT.toString();
        String census = WorldSimCivilizationScriptApi.VISIBLE_POPULATION_ASPECT.toString();
        WorldSimCivilizationScriptApi.configureAspect(people, 0.0D, 0.0D, 1000.0D, false, true);
        WorldSimCivilizationScriptApi.configureAspect(census, 0.0D, 0.0D, 1000.0D, false, true);
        WorldSimCivilizationScriptApi.writeAspectAtBlock(level, mid(24), mid(5), people, 14.0D);
        WorldSimCivilizationScriptApi.writeAspectAtBlock(level, mid(24), mid(5), census, 6.0D);
        // (18 + 1) × 1.10 = 20.9 > 20, so this check is denied.
        assertFalse(WorldSimCivilizationScriptApi.allowMillenaireConception(context));

        // Allowed by the first and third checks, denied by the second and fourth.
        assertEquals(allowed + 2, WorldSimCivilizationScriptApi.getMillenaireGateAllowedCount());
        assertEquals(denied + 2, WorldSimCivilizationScriptApi.getMillenaireGateDeniedCount());
        villages.remove(village);
    }

    @Test
    void conceptionGateFailsOpenAndCountsErrors() {
        Village village = village(25, 5, 3);
        long allowed = WorldSimCivilizationScriptApi.getMillenaireGateAllowedCount();
        long errors = WorldSimCivilizationScriptApi.getMillenaireGateErrorCount();
        // A null context and a context without a village each count as an error and let conception
        // go ahead.
        assertTrue(WorldSimCivilizationScriptApi.allowMillenaireConception(null));
        assertTrue(WorldSimCivilizationScriptApi.allowMillenaireConception(new GoalContext(level, null)));
        // No food rule configured: the refresh throws inside the gate.
        assertTrue(WorldSimCivilizationScriptApi.allowMillenaireConception(new GoalContext(level, village)));
        assertEquals(errors + 3, WorldSimCivilizationScriptApi.getMillenaireGateErrorCount());
        // Fail-open answers count as errors, not as allowed.
        assertEquals(allowed, WorldSimCivilizationScriptApi.getMillenaireGateAllowedCount());
        VillageSavedData.get(level).getVillageManager().remove(village);
    }

    @Test
    void townHallFoodMovesNightlyIntoTheCellReserveWithDailyUpkeep() {
        int x = mid(26);
        int z = mid(5);
        // A plain path parses into the minecraft namespace, matching the minecraft: ids configured
        // as town-hall food below.
        Item beef = BuiltInRegistries.ITEM.getOptional(ResourceLocation.parse("beef")).orElseThrow();
        Item bread = BuiltInRegistries.ITEM.getOptional(ResourceLocation.parse("bread")).orElseThrow();
        Item apple = BuiltInRegistries.ITEM.getOptional(ResourceLocation.parse("apple")).orElseThrow();
        ChestBlockEntity first = new ChestBlockEntity(new BlockPos(x, 64, z + 2));
        ChestBlockEntity second = new ChestBlockEntity(new BlockPos(x + 1, 64, z + 2));
        level.setBlockEntity(first);
        level.setBlockEntity(second);
        first.setItem(0, new ItemStack(beef, 40));
        first.setItem(1, new ItemStack(apple, 5));
        // Apple is not configured as town-hall food, so it stays in its chest.
        second.setItem(3, new ItemStack(bread, 30));
        Village village = village(26, 5, 5, first.getBlockPos(), second.getBlockPos());

        WorldSimZoologyScriptApi.setPopulationAtCell(server, "test:deer", 26, 5, 4.0D);
        // 4 deer × 0.5 support = 2 natural food.
        configureFood(1.0D, 2.0D, 0.5D); // natural food 2, multiplier 2
        WorldSimCivilizationScriptApi.configureTownhallFoodItem("minecraft:beef", 0.5D);
        WorldSimCivilizationScriptApi.configureTownhallFoodItem("minecraft:bread", 1.0D);
        // At most 50 items a night, with 10% of the reserve spoiling, as the worked numbers below
        // show.
        WorldSimCivilizationScriptApi.configureTownhallFoodPolicy(50, 0.10D, false);
        long runs = WorldSimCivilizationScriptApi.getMillenaireTownhallAbsorptionRunCount();
        long items = WorldSimCivilizationScriptApi.getMillenaireTownhallItemsAbsorbedCount();
        double support = WorldSimCivilizationScriptApi.getMillenaireTownhallSupportAbsorbed();

        // Night of day 3: 40 beef (20) and then 10 bread (10) reach the nightly maximum of 50 items.
        level.setDayTime(3 * 24_000L + 13_000L);
        // Returns the support absorbed: 40 beef × 0.5 + 10 bread × 1.0 = 30.
        assertEquals(30.0D, WorldSimCivilizationScriptApi.absorbMillenaireTownhallFood(level, village), 1e-9);
        assertTrue(first.getItem(0).isEmpty());
        assertEquals(5, first.getItem(1).getCount());
        assertEquals(20, second.getItem(3).getCount());
        // Food is (natural + reserve) × multiplier: (2 + 30) × 2 = 64.
        assertEquals((2.0D + 30.0D) * 2.0D, WorldSimCivilizationScriptApi.readAspectAtBlock(level, x, z, FOOD), 1e-9);
        // The same day runs no second upkeep.
        assertEquals(20.0D, WorldSimCivilizationScriptApi.absorbMillenaireTownhallFood(level, village), 1e-9);
        // The second call takes the last 20 bread, so the reserve is 30 + 20 = 50 and food (2 +
        // 50) × 2 = 104.
        assertEquals((2.0D + 50.0D) * 2.0D, WorldSimCivilizationScriptApi.readAspectAtBlock(level, x, z, FOOD), 1e-9);
        assertEquals(runs + 2, WorldSimCivilizationScriptApi.getMillenaireTownhallAbsorptionRunCount());
        // 50 items on the first run and 20 on the second.
        assertEquals(items + 70, WorldSimCivilizationScriptApi.getMillenaireTownhallItemsAbsorbedCount());
        assertEquals(support + 50.0D, WorldSimCivilizationScriptApi.getMillenaireTownhallSupportAbsorbed(), 1e-9);
        // Taking items from the chests invalidates the town-hall inventory's cache.
        assertTrue(village.getTownhall().getInventory().cacheInvalidations() > 0);

        // Next day: the reserve feeds the people natural food misses (5 / 2 - 2 = 0.5), then 10% spoils.
        level.setDayTime(4 * 24_000L + 13_000L);
        // The chests hold no configured food now, so nothing is absorbed and the run is not
        // counted.
        assertEquals(0.0D, WorldSimCivilizationScriptApi.absorbMillenaireTownhallFood(level, village));
        // 49.5 × 0.9 = 44.55 left in the reserve, so food is (2 + 44.55) × 2 = 93.1.
        assertEquals((2.0D + 49.5D * 0.9D) * 2.0D, WorldSimCivilizationScriptApi.readAspectAtBlock(level, x, z, FOOD), 1e-9);
        assertEquals(runs + 2, WorldSimCivilizationScriptApi.getMillenaireTownhallAbsorptionRunCount());
        VillageSavedData.get(level).getVillageManager().remove(village);
    }

    @Test
    void townHallFoodIsLeftAloneWhenTheTownHallIsClosedOrTheVillageUnreadable() {
        int x = mid(27);
        int z = mid(5);
        Item beef = BuiltInRegistries.ITEM.getOptional(ResourceLocation.parse("beef")).orElseThrow();
        ChestBlockEntity chest = new ChestBlockEntity(new BlockPos(x, 64, z));
        level.setBlockEntity(chest);
        chest.setItem(0, new ItemStack(beef, 10));
        Village village = village(27, 5, 2, chest.getBlockPos());
        configureFood(1.0D, 1.0D, 1.0D);
        WorldSimCivilizationScriptApi.configureTownhallFoodItem("minecraft:beef", 1.0D);

        // A town hall that is not operational is skipped, and its chest keeps all 10 beef.
        village.getTownhall().setOperational(false);
        assertEquals(0.0D, WorldSimCivilizationScriptApi.absorbMillenaireTownhallFood(level, village));
        assertEquals(10, chest.getItem(0).getCount());
        long errors = WorldSimCivilizationScriptApi.getMillenaireTownhallErrorCount();
        // An object that is not a village absorbs nothing and is counted as an error.
        assertEquals(0.0D, WorldSimCivilizationScriptApi.absorbMillenaireTownhallFood(level, new Object()));
        assertEquals(errors + 1, WorldSimCivilizationScriptApi.getMillenaireTownhallErrorCount());
        VillageSavedData.get(level).getVillageManager().remove(village);
    }
}
