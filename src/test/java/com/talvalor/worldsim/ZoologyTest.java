/*
 * Tests the zoology simulation through its script API on the server shared with TopologyTest. Each
 * test first resets the configuration and registers its species. Most then write cell values,
 * either at a player's cell or at explicit cells, advance one step and compare the stored numbers.
 * Expected values are traced from the numeric arguments of the configure calls, so their argument
 * order matters. One test advances through the calendar, moving the overworld clock to the next
 * day between two server ticks; the others call advanceStep directly.
 */
package com.talvalor.worldsim;

import static com.talvalor.worldsim.WorldSimZoologyScriptApi.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/** The zoology step and the zoology cell state, on one shared server. */
class ZoologyTest {
    // Started before any species is configured, so no ecology pipeline seeds over the test's values.
    private static final MinecraftServer SERVER = TestWorld.shared();
    /**
     * Lower-case namespaced ids; configuring trims and lower-cases ids before comparing them.
     */
    private static final String DEER = "talvalor_worldsim:deer";
    private static final String WOLF = "talvalor_worldsim:wolf";

    @Test
    void aCalendarDayStepsEverySpeciesByTheRulesFormulas() {
        // The argument is the player-pressure decay per step; 0.1 turns pressure 0.5 into 0.45
        // after one step.
        resetConfiguration(0.1);
        // Default population 0, habitat 1 and capacity 0; reproduction 0.2, habitat loss 0.1,
        // human loss 0.4, migration 0.05.
        configureSpeciesV2(DEER, 0, 1, 0, 0.2, 0.1, 0.4, 0.05, 0, false, 0);
        // The wolf has all rates 0, so its count of 20 only feeds predation and stays fixed.
        configureSpecies(WOLF, 0, 1, 0, 0, 0, 0, false, 0);
        configurePredation(DEER, WOLF, 0.01, 0.1);
        ServerPlayer player = playerInCell(10, 20);
        setPopulationHere(player, DEER, 100);
        setCarryingCapacityHere(player, DEER, 200);
        setHabitatHere(player, DEER, 0.5);
        // Player pressure 0.5 plus settlement pressure 0.25 gives the combined 0.75 used in the
        // human-loss term.
        setPlayerPressureHere(player, 0.5);
        setSettlementPressureAtCell(SERVER, 10, 20, 0.25);
        setPopulationAtCell(SERVER, WOLF, 10, 20, 20);
        String[] debug = debugHere(player, DEER);

        // Read before the day passes, because the step counter is shared with the other tests.
        long step = getStep(SERVER);
        passOneCalendarDay();
        assertEquals(step + 1, getStep(SERVER));

        // reproduction 0.2*100*(1-100/200) = +10, habitat -100*0.5*0.1 = -5, human -100*0.75*0.4 = -30,
        // predation -100*min(0.1, 20*0.01) = -10, migration to four empty neighbours -0.05*4*100 = -20.
        assertEquals(45.0, getPopulationAtCell(SERVER, DEER, 10, 20), 1e-9);
        // Each of the four neighbours receives 0.05 * 100 = 5.
        assertEquals(5.0, getPopulationAtCell(SERVER, DEER, 11, 20), 1e-9);
        assertEquals(5.0, getPopulationAtCell(SERVER, DEER, 10, 19), 1e-9);
        assertEquals(20.0, getPopulationAtCell(SERVER, WOLF, 10, 20), 1e-9);
        // 0.5 * (1 - 0.1) = 0.45; settlement pressure does not decay.
        assertEquals(0.45, getPlayerPressureHere(player), 1e-9);
        assertEquals(0.25, getSettlementPressureHere(player), 1e-9);
        // The debug projection made before the step is what the step stored.
        assertTrue(String.join("\n", debug).contains("projectedAfterRules=45.0000"), String.join("\n", debug));
        assertTrue(String.join("\n", debug).contains("predator=" + WOLF + " pop=20.0000 delta=-10.0000"));
    }

    @Test
    void migrationWrapsAtTheSeamButNotAtThePoles() {
        // Migration is 0.25, the highest allowed, and every other rate is 0.
        resetConfiguration(0.1);
        configureSpeciesV2(DEER, 0, 1, 0, 0, 0, 0, 0.25, 0, false, 0);
        setPopulationAtCell(SERVER, DEER, Grid.MIN_CELL_X, 0, 40);
        setPopulationAtCell(SERVER, DEER, 0, Grid.MIN_CELL_Z, 30);
        advanceStep(SERVER);
        // The cell at MIN_CELL_X sends 0.25 * 40 = 10 across the seam to MAX_CELL_X.
        assertEquals(10.0, getPopulationAtCell(SERVER, DEER, Grid.MAX_CELL_X, 0), 1e-9);
        // The polar row has three neighbours: 30 - 3*0.25*30.
        assertEquals(7.5, getPopulationAtCell(SERVER, DEER, 0, Grid.MIN_CELL_Z), 1e-9);
    }

    @Test
    void theCutOffZeroesSmallPopulationsAndAnImmuneSpeciesIsRescuedInItsBestHabitat() {
        String hare = "talvalor_worldsim:hare";
        String lynx = "talvalor_worldsim:lynx";
        resetConfiguration(0.1);
        // The 2 in sixth place acts as the cut-off: 2.0 is zeroed, while 2.1 survives.
        configureSpecies(hare, 0, 1, 0, 0, 0, 2, false, 0);
        // The lynx is immune, has default habitat 0.5 and starts with no animals anywhere.
        configureSpecies(lynx, 0, 0.5, 0, 0, 0, 2, true, 0);
        setPopulationAtCell(SERVER, hare, -5, -5, 2.0);
        setPopulationAtCell(SERVER, hare, -6, -5, 2.1);
        // 0.9 beats the 0.5 default, so this cell becomes the best habitat.
        setHabitatAtCell(SERVER, lynx, 30, -40, 0.9);
        // Before any step the lynx is not reported extinct, though every cell holds 0.
        assertFalse(isGloballyExtinct(SERVER, lynx));

        advanceStep(SERVER);
        assertEquals(0.0, getPopulationAtCell(SERVER, hare, -5, -5));
        assertEquals(2.1, getPopulationAtCell(SERVER, hare, -6, -5), 1e-9);
        // The 2.1 remaining in one cell keeps the hare alive.
        assertFalse(isGloballyExtinct(SERVER, hare));
        // Rescued with at least one animal, in the cell of best habitat.
        assertEquals(1.0, getPopulationAtCell(SERVER, lynx, 30, -40));
        assertEquals(1.0, getGlobalPopulation(SERVER, lynx));

        // 1.0 is under the cut-off, so the next step empties the last cell.
        setPopulationAtCell(SERVER, hare, -6, -5, 1.0);
        advanceStep(SERVER);
        assertTrue(isGloballyExtinct(SERVER, hare));
        // The lynx still totals 1, though that is under its own cut-off of 2.
        assertEquals(1.0, getGlobalPopulation(SERVER, lynx));
    }

    @Test
    void invalidArgumentsNameTheFailingArgumentAndRegisterNothing() {
        resetConfiguration(0.1);
        String elk = "talvalor_worldsim:elk";
        // Habitat 1.5 is out of range; messages are matched by substring.
        assertMessage("defaultHabitatSuitability must be between 0 and 1",
                () -> configureSpeciesV2(elk, 10, 1.5, 10, 0, 0, 0, 0, 0, false, 0));
        assertMessage("migrationRate must be between 0 and 0.25",
                () -> configureSpeciesV2(elk, 10, 1, 10, 0, 0, 0, 0.3, 0, false, 0));
        assertMessage("rescuePopulation must be finite", () -> configureSpecies(elk, 10, 1, 0, 0, 0, 0, true, Double.NaN));
        assertMessage("playerPressureDecayPerStep must be between 0 and 1", () -> resetConfiguration(-0.1));
        // None of the failed calls registered the elk.
        assertFalse(isConfiguredSpecies(elk));
        configureSpecies(elk, 10, 1, 0, 0, 0, 0, false, 0);
        // Trimming and lower-casing make this id equal to elk, so it counts as a duplicate.
        assertMessage("Species already configured: " + elk, () -> configureSpecies(" Talvalor_WorldSim:Elk", 1, 1, 0, 0, 0, 0, false, 0));
        // After the reset the wolf is no longer configured, so predation needs both species
        // registered first.
        assertMessage("Unknown/unconfigured species: " + WOLF, () -> configurePredation(elk, WOLF, 0.1, 0.1));
        assertMessage("maxFractionPerStep must be between 0 and 1", () -> configurePredation(elk, elk, 0.1, 2));
        assertMessage("speciesId cannot be blank", () -> getGlobalPopulation(SERVER, " "));
    }

    @Test
    void cellStateIsReadWrittenAndAddedAtThePlayersCellAndAtACell() {
        String boar = "talvalor_worldsim:boar";
        resetConfiguration(0.1);
        configureSpeciesV2(boar, 3, 0.6, 50, 0, 0, 0, 0, 0, false, 0);
        ServerPlayer player = playerInCell(-20, 7);
        // The helper puts the player at X -2519.5, and flooring by 128 gives cell -20.
        assertEquals(-20, getCellX(player));
        assertEquals(7, getCellZ(player));
        // Cells never written report the species defaults 3, 0.6 and 50.
        assertEquals(3.0, getPopulationHere(player, boar));
        assertEquals(0.6, getHabitatHere(player, boar));
        assertEquals(50.0, getCarryingCapacityHere(player, boar));

        addPopulationHere(player, boar, 4);
        assertEquals(7.0, getPopulationAtCell(SERVER, boar, -20, 7));
        // Subtracting 10 from 7 leaves 0, not -3.
        addPopulationHere(player, boar, -10);
        assertEquals(0.0, getPopulationHere(player, boar));
        setPopulationAtCell(SERVER, boar, -20, 7, 12);
        setHabitatAtCell(SERVER, boar, -20, 7, 0.2);
        setCarryingCapacityAtCell(SERVER, boar, -20, 7, 80);
        setSettlementPressureHere(player, 0.3);
        assertEquals(12.0, getPopulationHere(player, boar));
        assertEquals(0.2, getHabitatHere(player, boar));
        assertEquals(80.0, getCarryingCapacityAtCell(SERVER, boar, -20, 7));
        assertEquals(0.3, getSettlementPressureHere(player));
        // A cell the grid does not hold reads NaN.
        assertTrue(Double.isNaN(getPopulationAtCell(SERVER, boar, Grid.MAX_CELL_X + 1, 0)));
        assertTrue(Double.isNaN(getCarryingCapacityAtCell(SERVER, boar, 0, Grid.MIN_CELL_Z - 1)));

        // Every cell holds the default 3 except the one set to 12.
        assertEquals(3.0 * (Grid.EXPECTED_CELL_COUNT - 1) + 12.0, getGlobalPopulation(SERVER, boar));
        assertFalse(isGloballyExtinct(SERVER, boar));
        String debug = String.join("\n", debugHere(player, boar));
        assertTrue(debug.contains("species=" + boar + " cell=-20,7"), debug);
        assertTrue(debug.contains("population=12.0000 carryingCapacity=80.0000 habitat=0.2000"), debug);
        assertTrue(debug.contains("combinedHumanPressure=0.3000"), debug);

        assertMessage("population cannot be negative", () -> setPopulationHere(player, boar, -1));
        assertMessage("habitat must be between 0 and 1", () -> setHabitatAtCell(SERVER, boar, 0, 0, 2));
        assertMessage("Unknown/unconfigured species: talvalor_worldsim:bison",
                () -> getPopulationHere(player, "talvalor_worldsim:bison"));
    }

    /**
     * The offset 40.5 keeps the player inside the cell, including for negative cells, because cell
     * lookup floors.
     */
    private static ServerPlayer playerInCell(int cellX, int cellZ) {
        ServerPlayer player = new ServerPlayer(SERVER.overworld());
        player.setPos(cellX * 128 + 40.5, 70, cellZ * 128 + 40.5);
        SERVER.getPlayerList().placeNewPlayer(player);
        return player;
    }

    /** The host's clock: a tick anchors it, then the next calendar day starts and the server ticks. */
    private static void passOneCalendarDay() {
        SERVER.tickServer();
        ServerLevel overworld = SERVER.overworld();
        // Rounds the day time up to the next multiple of 24000; for example, 30000 becomes (1 + 1)
        // * 24000 = 48000.
        overworld.setDayTime((Math.floorDiv(overworld.getDayTime(), 24000L) + 1L) * 24000L);
        // This second tick sees the new day and runs the step.
        SERVER.tickServer();
    }

    private static void assertMessage(String expected, Executable call) {
        IllegalArgumentException error = assertThrows(IllegalArgumentException.class, call);
        // Only containment is checked, so a message may carry more text around the expected part.
        assertTrue(error.getMessage().contains(expected), error.getMessage());
    }
}
