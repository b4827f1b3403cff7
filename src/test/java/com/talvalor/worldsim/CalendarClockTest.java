/*
 * Checks how the calendar day drives the WorldSim step on the shared server and how the ecology
 * hook bridge follows the zoology runtime that scripts reset. Each calendar day that passes is
 * consumed once, a large jump is caught up over several ticks, and setting time back re-anchors
 * the count without stepping. The bridge hands out the current rule engine and neighbour resolver,
 * and a configuration reset replaces that engine.
 */
package com.talvalor.worldsim;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;

/** The TFC calendar clock and the ecology hook bridge that scripts use. */
class CalendarClockTest {
    private static final long DAY = 24_000L;
    private static final String DEER = "talvalor_worldsim:deer";

    @Test
    void calendarDaysStepWorldSimOnceEachCappedAndReanchored() {
        MinecraftServer server = TestWorld.shared();
        // Configured after the start: the server keeps no ecology pipeline, the clock steps alone.
        WorldSimZoologyScriptApi.resetConfiguration(0.1);
        WorldSimZoologyScriptApi.configureSpecies(DEER, 10, 0.5, 0.2, 0, 0, 0, false, 0);
        assertTrue(SeederManager.registeredSeederIds().isEmpty());
        StepCounter counter = StepCounter.get(server);

        // The first tick anchors the counter to the current day without stepping.
        server.tickServer();
        assertTrue(counter.initialized());
        assertEquals(0L, WorldSimScriptApi.getStep(server));

        // One day: one WorldSim step with one zoology step (10 - 10 * 0.5 * 0.2).
        toDay(server, 1);
        assertEquals(1L, WorldSimScriptApi.getStep(server));
        assertEquals(9.0, WorldSimZoologyScriptApi.getPopulationAtCell(server, DEER, 0, 0), 1e-12);
        // No new day on this tick, so the step stays at 1.
        server.tickServer();
        assertEquals(1L, WorldSimScriptApi.getStep(server));

        // A 40-day jump catches up 32 steps a tick (no species now, so the steps stay cheap).
        WorldSimZoologyScriptApi.resetConfiguration(0.1);
        toDay(server, 41);
        // 40 days are owed: 32 run on this tick, giving 1 + 32 = 33, and the last 8 on the next.
        assertEquals(33L, WorldSimScriptApi.getStep(server));
        server.tickServer();
        assertEquals(41L, WorldSimScriptApi.getStep(server));
        server.tickServer();
        assertEquals(41L, WorldSimScriptApi.getStep(server));
        assertEquals(41L, counter.lastConsumedCalendarDay());

        // Time set back: re-anchored, no step; the next day steps again.
        toDay(server, 5);
        assertEquals(41L, WorldSimScriptApi.getStep(server));
        assertEquals(5L, counter.lastConsumedCalendarDay());
        toDay(server, 6);
        // Re-anchored at day 5, day 6 is one new day, so the step goes from 41 to 42.
        assertEquals(42L, WorldSimScriptApi.getStep(server));
        assertEquals(42L, counter.lastWorldSimStep());

        // Scripts switch the legacy clock off.
        WorldSimEcologyHookBridge.disableLegacyClock();
        assertTrue(WorldSimEcologyHookBridge.legacyClockDisabled());
        // The calendar day still moves on while the step stays at 42.
        toDay(server, 9);
        assertEquals(9L, WorldSimEcologyHookBridge.currentTfcCalendarDay());
        assertEquals(42L, WorldSimScriptApi.getStep(server));
    }

    @Test
    void hookBridgeFollowsTheLiveZoologyRuntime() {
        WorldSimZoologyScriptApi.resetConfiguration(0.1);
        WorldSimZoologyScriptApi.configureSpecies("talvalor_worldsim:hare", 4, 1, 0, 0, 0, 0, false, 0);
        RuleEngine engine = WorldSimEcologyHookBridge.ruleEngine();
        ResourceLocation hare = WorldSimEcologyHookBridge.id("talvalor_worldsim:zoology/population/talvalor_worldsim/hare");
        assertTrue(WorldSimEcologyHookBridge.isCurrentRuleEngine(engine));
        // The species' default population becomes its population aspect's default value.
        assertEquals(4.0, engine.getAspect(hare).defaultValue());

        // Zoology neighbours wrap in X at the seam and stop at the poles.
        assertEquals(List.of(cell(312, -157), cell(-312, -157), cell(-313, -156)),
                List.copyOf(WorldSimEcologyHookBridge.neighborResolver().neighborsOf(cell(-313, -157))));

        // A reset builds a new engine: the old one is no longer current, and the new one lacks the
        // hare aspect but still has the hunting-pressure aspect.
        WorldSimZoologyScriptApi.resetConfiguration(0.2);
        assertFalse(WorldSimEcologyHookBridge.isCurrentRuleEngine(engine));
        RuleEngine replaced = WorldSimEcologyHookBridge.ruleEngine();
        assertNotSame(engine, replaced);
        assertTrue(WorldSimEcologyHookBridge.isCurrentRuleEngine(replaced));
        assertNull(replaced.getAspect(hare));
        assertNotNull(replaced.getAspect(WorldSimEcologyHookBridge.id("talvalor_worldsim:zoology/player_hunting_pressure")));
    }

    /**
     * Sets time one tick short of the day's start and ticks once, so the new day is seen on that
     * tick.
     */
    private static void toDay(MinecraftServer server, long day) {
        server.overworld().setDayTime(day * DAY - 1);
        server.tickServer();
    }

    /**
     * Cell keys in the overworld, built through the same bridge call that scripts use.
     */
    private static WorldSimCellKey cell(int x, int z) {
        return WorldSimEcologyHookBridge.cellKey("minecraft:overworld", x, z);
    }
}
