/*
 * Registers a pipeline with its own rule engine, in which a tally aspect gains 1 every second day,
 * seeds 1 into cell (0, 0) only, and runs daily waves through a rule worker that wakes only
 * non-zero cells. The tests run in order because they share the static server, engine and worker,
 * and the second one leaves the pipeline FAILED.
 */
package com.talvalor.worldsim;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;

/** Daily rule waves of a pipeline that a script registers with its own rule engine and rule worker. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DailyRulesTest {
    private static final ResourceLocation MODULE = ResourceLocation.parse("test:tally");
    private static final ResourceLocation TALLY = ResourceLocation.parse("test:tally/count");
    private static final ResourceLocation PIPELINE = ResourceLocation.parse("test:tally_seed");

    /**
     * Shared by both tests and set once in registerAndSeed.
     */
    private static MinecraftServer server;
    private static RuleEngine engine;
    private static StepRuleWorker rules;

    @BeforeAll
    static void registerAndSeed() {
        server = TestWorld.shared();
        engine = new RuleEngine(MODULE);
        engine.registerAspect(AspectDef.unbounded(TALLY, 0.0));
        CompoundTag everyOtherDay = new CompoundTag();
        // The rule fires every second step and adds 1.0.
        everyOtherDay.putInt("interval", 2);
        everyOtherDay.putDouble("amount", 1.0);
        engine.addRule(TALLY, RuleEngine.RULE_PERIODIC_DELTA, everyOtherDay);
        // NON_ZERO keeps cells whose tally is zero inactive, so only the seeded cell takes part in
        // the waves.
        rules = new StepRuleWorker(engine, key -> List.of())
                .activationPolicy(TALLY, StepRuleWorker.ActivationPolicy.NON_ZERO);
        SeederManager.registerPipeline(new WorldSimSeeder(PIPELINE, MODULE, 1) {
            @Override
            protected void seedCell(WorldSimContext context, WorldSimCell cell) {
                // Only cell (0, 0) starts non-zero.
                if (cell.key().x() == 0 && cell.key().z() == 0) {
                    engine.writeAspect(context, cell, TALLY, 1.0, false);
                }
            }
        }, null, rules);
        // Blocks until seeding finishes, within tickUntil's tick limit.
        tickUntil(() -> SeederManager.status(server, PIPELINE).stage() == SeederManager.Stage.READY);
    }

    @Test
    @Order(1)
    void nonZeroTargetStaysAwakeOnDaysItsRuleDoesNotFire() {
        // Four days are queued and ticked until none remain pending.
        SeederManager.queueDailySteps(server, 4);
        tickUntil(() -> SeederManager.pendingDailySteps(server) == 0);
        // Two of four days in a row are even: 1 + 2. A zero cell sleeps.
        assertEquals(3.0, tally(0, 0));
        // Cell (1, 0) was never seeded and stays asleep at 0.
        assertEquals(0.0, tally(1, 0));
    }

    @Test
    @Order(2)
    void ruleWorkerFailingAsADayStartsFailsItsPipeline() {
        // An observer that throws as a step starts, driving the worker into failure.
        rules.observer(new StepRuleWorker.StepObserver() {
            @Override
            public void onStepStarted(WorldSimContext context, long step, int activeCount) {
                throw new IllegalStateException("observer refused");
            }

            @Override
            public void onStepFinished(WorldSimContext context, long step, SeederManager.RuleSink sink) {
            }
        });
        SeederManager.queueDailySteps(server, 1);
        server.tickServer();
        SeederManager.Status status = SeederManager.status(server, PIPELINE);
        assertEquals(SeederManager.Stage.FAILED, status.stage());
        // lastError holds the exception's toString: class name, then message.
        assertEquals("java.lang.IllegalStateException: observer refused", status.lastError());
        // The manager stage follows the failed pipeline.
        assertEquals(SeederManager.Stage.FAILED, SeederManager.managerStatus(server).stage());
    }

    /**
     * Reads the tally through a fresh context at step 0.
     */
    private static double tally(int cellX, int cellZ) {
        WorldSimCell cell = WorldSimSavedData.get(server).getCell(new WorldSimCellKey(Grid.DIMENSION, cellX, cellZ));
        return engine.readAspect(new WorldSimContext(MODULE, 0L, () -> {
        }), cell, TALLY);
    }

    private static void tickUntil(BooleanSupplier done) {
        // At most 2000 ticks, so an unmet condition ends the loop instead of hanging; callers
        // assert the outcome afterwards.
        for (int tick = 0; tick < 2_000 && !done.getAsBoolean(); tick++) {
            server.tickServer();
        }
    }
}
