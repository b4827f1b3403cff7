/*
 * Exercises the rule engine handed out by WorldSimEcologyHookBridge, the one scripts reach. Before
 * each test the zoology configuration is reset and a deer species is configured, whose population
 * aspect then reads 10 without any write. The tests check which aspect ids, rule types and
 * parameter sets are refused and that a context from another module is refused. They also check
 * that read-only aspects are written only when the caller allows it. Finally, a whole-grid step
 * must compute every cell from one snapshot and commit nothing if any rule fails.
 */
package com.talvalor.worldsim;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

/** Rule engine errors that callers rely on, on the live zoology engine that scripts reach. */
class RuleEngineTest {
    private static final ResourceLocation DEER =
            ResourceLocation.parse("talvalor_worldsim:zoology/population/talvalor_worldsim/deer");
    private static final ResourceLocation TOTAL = ResourceLocation.parse("talvalor_worldsim:zoology/derived_total");

    private RuleEngine engine;
    private final WorldSimCell cell = new WorldSimCell(new WorldSimCellKey(Grid.DIMENSION, 0, 0), 0L);
    /**
     * The context carries the zoology module id, which the engine compares against the aspect's
     * module, as the refused civilization context below shows.
     */
    private final WorldSimContext context = new WorldSimContext(WorldSimZoologyScriptApi.MODULE_ID, 0L, () -> {
    });

    @BeforeEach
    void configureDeer() {
        WorldSimZoologyScriptApi.resetConfiguration(0.1);
        WorldSimZoologyScriptApi.configureSpecies("talvalor_worldsim:deer", 10, 1, 0, 0, 0, 0, false, 0);
        engine = WorldSimEcologyHookBridge.ruleEngine();
    }

    @Test
    void unknownAspectsRuleTypesAndBadParametersAreRejected() {
        ResourceLocation nobody = ResourceLocation.parse("talvalor_worldsim:zoology/population/nobody");
        assertThrows(IllegalArgumentException.class, () -> engine.readAspect(context, cell, nobody));
        assertThrows(IllegalArgumentException.class, () -> engine.writeAspect(context, cell, nobody, 1, false));
        // An aspect id the engine does not know is refused for reads, writes and rule attachment
        // alike.
        assertThrows(IllegalArgumentException.class, () -> engine.addRule(nobody, RuleEngine.RULE_DECAY, rate(0.1)));
        IllegalArgumentException unknownType = assertThrows(IllegalArgumentException.class,
                () -> engine.addRule(DEER, ResourceLocation.parse("talvalor_worldsim:no_such_rule"), rate(0.1)));
        assertTrue(unknownType.getMessage().startsWith("Unknown rule type"));

        // Decay needs a rate: an empty tag is refused, and so is a rate of 1.5. Logistic is
        // refused when given a rate alone.
        assertThrows(IllegalArgumentException.class, () -> engine.addRule(DEER, RuleEngine.RULE_DECAY, new CompoundTag()));
        assertThrows(IllegalArgumentException.class, () -> engine.addRule(DEER, RuleEngine.RULE_DECAY, rate(1.5)));
        assertThrows(IllegalArgumentException.class, () -> engine.addRule(DEER, RuleEngine.RULE_LOGISTIC, rate(0.1)));
        CompoundTag unbounded = new CompoundTag();
        unbounded.putString("condition_aspect", DEER.toString());
        unbounded.putDouble("amount", 1);
        assertThrows(IllegalArgumentException.class, () -> engine.addRule(DEER, RuleEngine.RULE_CONDITIONAL_DELTA, unbounded));
        // Even with both bounds present, a minimum of 5 above a maximum of 4 is refused.
        unbounded.putDouble("min", 5);
        unbounded.putDouble("max", 4);
        assertThrows(IllegalArgumentException.class, () -> engine.addRule(DEER, RuleEngine.RULE_CONDITIONAL_DELTA, unbounded));
        CompoundTag missingSource = new CompoundTag();
        // An influence rule attaches only if its source aspect is known to the engine.
        missingSource.putString("source_aspect", "talvalor_worldsim:zoology/nothing");
        missingSource.putDouble("coefficient", 1);
        assertThrows(IllegalArgumentException.class, () -> engine.addRule(DEER, RuleEngine.RULE_ASPECT_INFLUENCE, missingSource));
        // None of the rejected rules was attached.
        assertEquals(3, engine.ruleCount(DEER));

        // Another module's context is refused.
        WorldSimContext other = new WorldSimContext(ResourceLocation.parse("talvalor_worldsim:civilization"), 0L, () -> {
        });
        assertThrows(IllegalArgumentException.class, () -> engine.readAspect(other, cell, DEER));
        // Non-finite values are refused rather than clamped.
        assertThrows(IllegalArgumentException.class, () -> engine.writeAspect(context, cell, DEER, Double.NaN, false));
    }

    @Test
    void readOnlyAspectsAreWrittenOnlyWhenAllowed() {
        // The write of 500 below reads back as 100, so a permitted write to this aspect is held to
        // 100.
        engine.registerAspect(AspectDef.derived(TOTAL, 0, 0, 100));
        assertThrows(IllegalStateException.class, () -> engine.writeAspect(context, cell, TOTAL, 5, false));
        assertThrows(IllegalStateException.class, () -> engine.addToAspect(context, cell, TOTAL, 5, false));
        assertThrows(IllegalStateException.class, () -> engine.clearAspect(context, cell, TOTAL, false));
        assertThrows(IllegalArgumentException.class, () -> engine.addRule(TOTAL, RuleEngine.RULE_DECAY, rate(0.1)));

        // A batch with one read-only entry writes nothing at all.
        assertThrows(IllegalStateException.class,
                () -> engine.writeAspects(context, cell, Map.of(DEER, 3.0, TOTAL, 5.0), false));
        // DEER stays not explicit and reads its default 10, so the deer half of the failed batch
        // was not written either.
        assertFalse(engine.isAspectExplicit(context, cell, DEER));
        assertEquals(10.0, engine.readAspect(context, cell, DEER));

        // With the last flag true the same batch goes through: DEER becomes 3 and TOTAL is held at
        // 100.
        engine.writeAspects(context, cell, Map.of(DEER, 3.0, TOTAL, 500.0), true);
        assertEquals(3.0, engine.readAspect(context, cell, DEER));
        assertEquals(100.0, engine.readAspect(context, cell, TOTAL));
    }

    @Test
    void wholeGridStepReadsOneSnapshotAndWritesNothingWhenARuleFails() {
        WorldSimCell east = new WorldSimCell(new WorldSimCellKey(Grid.DIMENSION, 1, 0), 0L);
        // Each cell's only neighbour is the other one, so the two exchange with each other alone.
        RuleEngine.NeighborResolver pair = key -> List.of(key.x() == 0 ? east.key() : cell.key());
        engine.addRule(DEER, RuleEngine.RULE_NEIGHBOR_EQUALIZE, rate(0.25));
        engine.writeAspect(context, cell, DEER, 20, false);

        // Both cells move from the values before the step: 20 -> 17.5 and 10 -> 12.5.
        engine.processAll(context, List.of(cell, east), pair);
        // Traced: the gap of 10 at rate 0.25 moves 2.5 each way. Had east read the already updated
        // 17.5, it would have reached 11.875 instead.
        assertEquals(17.5, engine.readAspect(context, cell, DEER));
        assertEquals(12.5, engine.readAspect(context, east, DEER));

        // A rule giving a non-finite delta in the second cell aborts the step before any write.
        ResourceLocation breaking = ResourceLocation.parse("talvalor_worldsim:breaks_east");
        // This algorithm returns 1.0 for cell (0,0) and NaN for cell (1,0), so only the second
        // cell's delta fails.
        engine.registerRuleAlgorithm(breaking, ctx -> ctx.cellKey().x() == 1 ? Double.NaN : 1.0);
        engine.addRule(DEER, breaking, new CompoundTag());
        assertThrows(IllegalStateException.class, () -> engine.processAll(context, List.of(cell, east), pair));
        // Both cells keep the values from the first step, even though the equalize rule and the
        // valid delta for (0,0) would otherwise have moved them again.
        assertEquals(17.5, engine.readAspect(context, cell, DEER));
        assertEquals(12.5, engine.readAspect(context, east, DEER));
    }

    /**
     * Builds the one-entry tag from which decay, neighbour equalize and the refused logistic call
     * read their rate.
     */
    private static CompoundTag rate(double rate) {
        CompoundTag parameters = new CompoundTag();
        parameters.putDouble("rate", rate);
        return parameters;
    }
}
