/*
 * Drives registered seeder pipelines through a per-server state machine on each server tick: a
 * registration barrier, then a synchronized seed wave over a fixed, sorted list of canonical
 * cells, then a census pass that can also rebuild the rule index, then queued daily rule steps run
 * in batches. Registration state is static and shared under one lock. Each server keeps
 * memory-only runtime (indexers, dirty sets, notification flags) and persisted progress (stages,
 * cursors, census totals, pending days) in overworld saved data. Each tick draws from one time and
 * unit budget, and later phases wait until earlier ones finish for every pipeline. A failed
 * pipeline stops all work in the tick, and a restart sends interrupted census or rule work back
 * through a fresh census.
 */
package com.talvalor.worldsim;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Lifecycle manager for registered seeder pipelines: synchronized seeding, census/index passes and
 * budgeted daily rule steps, with progress persisted in the overworld saved data.
 */
@EventBusSubscriber(modid = "talvalor_worldsim")
public final class SeederManager {
    /**
     * Added to System.nanoTime when a tick starts to give its deadline. Seeding, census and rule
     * work in that tick all share this one deadline.
     */
    public static final long DEFAULT_MAX_WORK_NANOS_PER_TICK = 10_000_000L; // 10 ms total.
    /**
     * Unit cap per tick, shared across phases. A census cell costs 1 unit, a rule ref costs 1, and
     * a seed cell costs one unit per participant plus one per participant with daily rules.
     */
    public static final int DEFAULT_MAX_WORK_UNITS_PER_TICK = 4_096;
    /**
     * Upper bound on queued daily steps, applied both when queueing and when loading saved data.
     */
    public static final int MAX_PENDING_DAILY_STEPS = 32;
    private static final String DATA_NAME = "talvalor_worldsim_seeder_manager";
    /**
     * Upper bound on cells per seed slice. Seeders can lower it through preferredCellsPerTick but
     * cannot raise it.
     */
    private static final int MAX_SEED_SLICE = 64;
    /**
     * Number of consecutive ticks without a new registration before the barrier closes and seeding
     * may begin.
     */
    private static final int REGISTRATION_SETTLE_TICKS = 20;
    /**
     * Guards DEFINITIONS, definitionRevision and RUNTIMES. Per-server runtime fields are touched
     * only from tick and event code, or under a lock on the runtime or pipeline object.
     */
    private static final Object LOCK = new Object();
    /**
     * Incremented only when a new seeder ID is added. registrationSetStable compares it against
     * the revision each server last saw.
     */
    private static long definitionRevision = 0L;
    /**
     * Insertion order is kept, so every snapshot walks pipelines in registration order. That order
     * is also the order in which seeding, census and rules run within a tick.
     */
    private static final Map<ResourceLocation, PipelineDefinition> DEFINITIONS = new LinkedHashMap<>();
    /**
     * Weak keys let a stopped server and its runtime be collected without any explicit cleanup.
     */
    private static final Map<MinecraftServer, ServerRuntime> RUNTIMES = new WeakHashMap<>();
    /**
     * Volatile so that values set from another thread are read by the next tick.
     */
    private static volatile long maxWorkNanosPerTick = DEFAULT_MAX_WORK_NANOS_PER_TICK;
    private static volatile int maxWorkUnitsPerTick = DEFAULT_MAX_WORK_UNITS_PER_TICK;

    private SeederManager() {
    }

    /**
     * Checks that any census or rule worker belongs to the seeder's module before taking the lock.
     * The first registration of an ID wins. Calling again with the same seeder instance does
     * nothing, so workers passed on that later call are not used. A different seeder instance with
     * the same ID throws.
     */
    public static void registerPipeline(
            WorldSimSeeder seeder,
            CensusWorker census,
            DailyRuleWorker dailyRules
    ) {
        Objects.requireNonNull(seeder, "seeder");
        if (census != null && !seeder.moduleId().equals(census.moduleId())) {
            throw new IllegalArgumentException("Census worker module " + census.moduleId()
                    + " does not match seeder module " + seeder.moduleId());
        }
        if (dailyRules != null && !seeder.moduleId().equals(dailyRules.moduleId())) {
            throw new IllegalArgumentException("Daily rule worker module " + dailyRules.moduleId()
                    + " does not match seeder module " + seeder.moduleId());
        }

        PipelineDefinition definition = new PipelineDefinition(seeder, census, dailyRules);
        synchronized (LOCK) {
            PipelineDefinition existing = DEFINITIONS.get(seeder.id());
            if (existing != null && existing.seeder() != seeder) {
                throw new IllegalStateException("Seeder pipeline already registered: " + seeder.id());
            }
            // The revision changes only when a definition is actually added, so repeat calls do
            // not reopen the registration barrier.
            if (existing == null) {
                DEFINITIONS.put(seeder.id(), definition);
                definitionRevision++;
            }
        }
    }

    /**
     * Registers a seed-only pipeline. With no census or rules, it goes straight to READY once
     * seeded.
     */
    public static void registerSeeder(WorldSimSeeder seeder) {
        registerPipeline(seeder, null, null);
    }

    /**
     * Returns an immutable copy, so later registrations do not show up in a set already returned.
     */
    public static Set<ResourceLocation> registeredSeederIds() {
        synchronized (LOCK) {
            return Set.copyOf(DEFINITIONS.keySet());
        }
    }

    /**
     * Converts milliseconds to nanoseconds with rounding. For example, 2.5 ms gives 2,500,000 ns.
     * A tiny value such as 1e-7 ms rounds to 0 and is raised to 1 ns. The 50 ms ceiling matches
     * one server tick at 20 ticks per second.
     */
    public static void setMaxWorkMillisPerTick(double milliseconds) {
        if (!Double.isFinite(milliseconds) || milliseconds <= 0.0D || milliseconds > 50.0D) {
            throw new IllegalArgumentException("SeederManager work budget must be > 0 and <= 50 ms.");
        }
        maxWorkNanosPerTick = Math.max(1L, Math.round(milliseconds * 1_000_000.0D));
    }

    public static double maxWorkMillisPerTick() {
        return maxWorkNanosPerTick / 1_000_000.0D;
    }

    /**
     * Any positive cap is accepted. At 1 unit, every phase still advances, because seed slices and
     * rule batches are floored at one item.
     */
    public static void setMaxWorkUnitsPerTick(int units) {
        if (units < 1) {
            throw new IllegalArgumentException("SeederManager max work units must be >= 1.");
        }
        maxWorkUnitsPerTick = units;
    }

    /**
     * Mark one specific module-owned aspect of a cell as changed. The change is expanded into the
     * index when the next rule step begins.
     */
    public static void markAspectDirty(
            MinecraftServer server,
            ResourceLocation moduleId,
            WorldSimCellKey cellKey,
            ResourceLocation aspectId
    ) {
        Objects.requireNonNull(server, "server");
        Objects.requireNonNull(moduleId, "moduleId");
        Objects.requireNonNull(cellKey, "cellKey");
        Objects.requireNonNull(aspectId, "aspectId");
        // Keys that are not canonical cells are dropped silently and never reach any pipeline.
        if (!Grid.isCanonicalCell(cellKey)) {
            return;
        }

        ServerRuntime runtime = runtime(server);
        // Every pipeline whose seeder module matches gets the change. The set removes duplicates
        // by record equality, so marking the same cell and aspect twice before a step queues it
        // once.
        synchronized (runtime) {
            for (PipelineDefinition definition : definitionsSnapshot()) {
                if (!definition.seeder().moduleId().equals(moduleId)) {
                    continue;
                }
                PipelineRuntime pipeline = runtime.pipeline(definition.seeder().id());
                pipeline.externalChanges.add(new DirtyAspectRef(cellKey, aspectId));
            }
        }
    }

    /**
     * Unlike markAspectDirty, this acts on the index at once rather than at the next step, and it
     * does not check that the cell is canonical. Only pipelines with daily rules are affected. It
     * can throw if the rule worker lists no indexed aspects.
     */
    public static void deactivateAspect(
            MinecraftServer server,
            ResourceLocation moduleId,
            WorldSimCellKey cellKey,
            ResourceLocation aspectId
    ) {
        Objects.requireNonNull(server, "server");
        Objects.requireNonNull(moduleId, "moduleId");
        Objects.requireNonNull(cellKey, "cellKey");
        Objects.requireNonNull(aspectId, "aspectId");
        ServerRuntime runtime = runtime(server);
        synchronized (runtime) {
            for (PipelineDefinition definition : definitionsSnapshot()) {
                if (!definition.seeder().moduleId().equals(moduleId)) {
                    continue;
                }
                PipelineRuntime pipeline = runtime.pipeline(definition.seeder().id());
                Indexer indexer = ensureIndexer(definition, pipeline);
                if (indexer != null) {
                    indexer.deactivate(cellKey, aspectId);
                }
            }
        }
    }

    /** Queue daily-rule steps. The pending count is capped at 32. */
    public static void queueDailySteps(MinecraftServer server, int count) {
        Objects.requireNonNull(server, "server");
        if (count <= 0) {
            return;
        }
        // Pending days are persisted, so queued days survive a restart. The count is decremented
        // only when a whole wave finishes.
        ManagerSavedData data = ManagerSavedData.get(server);
        // Example: with 30 pending, queueing 5 stores min(32, 35) = 32, and the extra 3 are
        // dropped.
        data.pendingDailySteps = Math.min(MAX_PENDING_DAILY_STEPS, data.pendingDailySteps + count);
        data.setDirty();
    }

    public static int pendingDailySteps(MinecraftServer server) {
        return ManagerSavedData.get(server).pendingDailySteps;
    }

    /** Read a module-owned aggregate. */
    public static double getCensusValue(MinecraftServer server, ResourceLocation seederId, ResourceLocation metricId) {
        Objects.requireNonNull(server, "server");
        Objects.requireNonNull(seederId, "seederId");
        Objects.requireNonNull(metricId, "metricId");
        // An unknown seeder ID returns 0. It also leaves an empty progress entry behind, because
        // pipeline() creates one when absent.
        PipelineProgress progress = ManagerSavedData.get(server).pipeline(seederId);
        return progress.censusTotals.getOrDefault(metricId, 0.0D);
    }

    /** Read all persisted aggregate values for one registered pipeline. */
    public static Map<ResourceLocation, Double> getCensusSnapshot(MinecraftServer server, ResourceLocation seederId) {
        PipelineProgress progress = ManagerSavedData.get(server).pipeline(seederId);
        // Immutable copy of the persisted totals. Deltas from a rule step still in progress are
        // not included until that step finishes.
        return Map.copyOf(progress.censusTotals);
    }

    /**
     * Add to one module-owned aggregate directly in SeederManager storage.
     *
     * <p>Normal seeder/census/rule modules should add values through {@link CensusAccumulator}
     * or {@link RuleSink#addCensusDelta}.</p>
     */
    public static void addCensusDelta(MinecraftServer server, ResourceLocation seederId, ResourceLocation metricId,
            double delta) {
        Objects.requireNonNull(server, "server");
        Objects.requireNonNull(seederId, "seederId");
        Objects.requireNonNull(metricId, "metricId");
        // Rejects NaN and infinities so a bad value cannot spread into every later sum for the
        // metric.
        if (!Double.isFinite(delta)) {
            throw new IllegalArgumentException("Census delta must be finite: " + delta);
        }
        ManagerSavedData data = ManagerSavedData.get(server);
        PipelineProgress progress = data.pipeline(seederId);
        // Adds straight to the persisted totals. A census that later finishes replaces these
        // totals with its own snapshot, which drops deltas added here.
        progress.censusTotals.merge(metricId, delta, Double::sum);
        data.setDirty();
    }

    /** Force a full census (and index rebuild, if the pipeline has daily rules) for one pipeline. */
    public static void requestCensus(MinecraftServer server, ResourceLocation seederId) {
        Objects.requireNonNull(server, "server");
        Objects.requireNonNull(seederId, "seederId");
        // Throws for an unregistered ID. A pipeline with neither census nor rules has nothing to
        // recompute, so the call returns without changing anything.
        PipelineDefinition definition = requireDefinition(seederId);
        if (definition.census() == null && definition.dailyRules() == null) {
            return;
        }
        ManagerSavedData data = ManagerSavedData.get(server);
        PipelineProgress progress = data.pipeline(seederId);
        // This path ignores the current stage, so it can also move a FAILED pipeline back into
        // CENSUS.
        progress.stage = Stage.CENSUS;
        progress.censusCursor = 0;
        progress.lastError = "";
        progress.censusTotals.clear();
        PipelineRuntime pipeline = runtime(server).pipeline(seederId);
        // Locks the pipeline runtime while resetting it. A null accumulator tells runCensusWork to
        // start over from cell 0 and call onCensusStarted again.
        synchronized (pipeline) {
            pipeline.indexReady = false;
            // The index is rebuilt during the census only when the pipeline has daily rules to
            // read it.
            pipeline.censusBuildsIndex = definition.dailyRules() != null;
            pipeline.externalChanges.clear();
            pipeline.censusAccumulator = null;
            Indexer indexer = ensureIndexer(definition, pipeline);
            if (indexer != null) {
                indexer.clear();
            }
        }
        data.setDirty();
    }

    public static Status status(MinecraftServer server, ResourceLocation seederId) {
        Objects.requireNonNull(server, "server");
        Objects.requireNonNull(seederId, "seederId");
        PipelineDefinition definition = requireDefinition(seederId);
        ManagerSavedData data = ManagerSavedData.get(server);
        ServerRuntime runtime = runtime(server);
        PipelineProgress progress = data.pipeline(seederId);
        PipelineRuntime pipeline = runtime.pipeline(seederId);
        // Uses the derived stage rather than the stored one, so callers see WAITING while
        // registration or other pipelines have not settled.
        Stage stage = effectiveStage(data, runtime, definition, progress, pipeline);
        int total = Grid.EXPECTED_CELL_COUNT;
        // READY and FAILED use the default branch and report the full cell count. WAITING reports
        // a full count only when the current version is already seeded.
        int current = switch (stage) {
            case WAITING -> progress.completedSeedVersion >= definition.seeder().version()
                    ? total : Math.min(total, progress.seedCursor);
            case SEEDING -> progress.seedCursor;
            case CENSUS -> progress.censusCursor;
            case RULES -> pipeline.indexer == null ? 0 : pipeline.indexer.stepProcessedCount();
            default -> total;
        };
        // In RULES, progress is measured against the refs in the step rather than the cells. Both
        // denominators are floored at 1 to avoid dividing by zero.
        int denominator = stage == Stage.RULES
                ? Math.max(1, pipeline.indexer == null ? 0 : pipeline.indexer.stepCount())
                : Math.max(1, total);
        // Example: with a denominator of 400 and 100 seeded cells, this gives 25.0. The result is
        // clamped to the range 0 to 100.
        double percent = Math.min(100.0D, Math.max(0.0D, (current * 100.0D) / denominator));
        return new Status(definition.seeder().id(), definition.seeder().moduleId(), definition.seeder().version(),
                progress.completedSeedVersion, stage, current, denominator, percent,
                progress.lastCompletedRuleStep, data.pendingDailySteps, progress.lastError);
    }

    /**
     * Whether this pipeline is fully seeded and indexed, in READY or RULES, with registration settled
     * and every other registered pipeline finished initializing.
     */
    public static boolean isAuthoritative(MinecraftServer server, ResourceLocation seederId) {
        Objects.requireNonNull(server, "server");
        Objects.requireNonNull(seederId, "seederId");
        PipelineDefinition definition = requireDefinition(seederId);
        ManagerSavedData data = ManagerSavedData.get(server);
        ServerRuntime runtime = runtime(server);
        PipelineProgress progress = data.pipeline(seederId);
        PipelineRuntime pipeline = runtime.pipeline(seederId);
        // A pipeline with neither census nor rules needs no index. Every other pipeline also needs
        // indexReady, which is memory-only and cleared by a restart until a census completes.
        boolean pipelineReady = progress.completedSeedVersion >= definition.seeder().version()
                && progress.stage != Stage.FAILED
                && (definition.census() == null && definition.dailyRules() == null || pipeline.indexReady)
                && (progress.stage == Stage.READY || progress.stage == Stage.RULES);
        // A ready pipeline is still not authoritative while registration is settling or while any
        // other pipeline is seeding, in census, waiting or failed.
        return pipelineReady && runtime.registrationStable && allInitializationComplete(data, runtime);
    }

    /**
     * Counts each pipeline's derived stage, then picks one overall stage in priority order:
     * FAILED, unsettled registration, SEEDING, CENSUS, RULES, WAITING, then READY.
     */
    public static ManagerStatus managerStatus(MinecraftServer server) {
        Objects.requireNonNull(server, "server");
        ManagerSavedData data = ManagerSavedData.get(server);
        ServerRuntime runtime = runtime(server);
        int ready = 0;
        int failed = 0;
        int seeding = 0;
        int census = 0;
        int waiting = 0;
        int rules = 0;
        for (PipelineDefinition definition : definitionsSnapshot()) {
            PipelineProgress progress = data.pipeline(definition.seeder().id());
            Stage stage = effectiveStage(data, runtime, definition, progress,
                    runtime.pipeline(definition.seeder().id()));
            switch (stage) {
                case READY -> ready++;
                case FAILED -> failed++;
                case SEEDING -> seeding++;
                case CENSUS -> census++;
                case RULES -> rules++;
                case WAITING -> waiting++;
            }
        }
        Stage stage;
        if (failed > 0) {
            stage = Stage.FAILED;
        } else if (!runtime.registrationStable) {
            stage = Stage.WAITING;
        } else if (seeding > 0) {
            stage = Stage.SEEDING;
        } else if (census > 0) {
            stage = Stage.CENSUS;
        } else if (rules > 0) {
            stage = Stage.RULES;
        } else if (waiting > 0) {
            stage = Stage.WAITING;
        } else {
            stage = Stage.READY;
        }
        return new ManagerStatus(stage, definitionsSnapshot().size(), ready, failed, data.pendingDailySteps,
                data.activeWorldStep, maxWorkMillisPerTick(), runtime.registrationStable,
                runtime.registrationQuietTicks);
    }

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        MinecraftServer server = event.getServer();
        Grid.ensureInitialized(server);
        ServerRuntime runtime = runtime(server);
        synchronized (runtime) {
            // Builds the sorted canonical cell list. This throws if the count does not match
            // Grid.EXPECTED_CELL_COUNT, so the started flag stays false and tick retries the
            // setup.
            runtime.refreshCanonicalCells(server);
            runtime.started = true;
        }
        // Runs after the cell list exists, so a census or rule day interrupted by a restart is
        // reset before the first tick does any work.
        recoverInterruptedWork(server);
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        // With nothing registered, the barrier counter does not advance. Settling begins only on
        // the first tick after a pipeline exists.
        if (definitionsSnapshot().isEmpty()) {
            return;
        }
        tick(server);
    }

    /**
     * Phases run in a fixed order: start-up recovery, registration barrier, stage preparation,
     * failure halt, seeding, census, daily wave start, rules, and wave completion. One budget
     * covers all of them, so a phase that uses up the units or time defers the rest to later
     * ticks.
     */
    private static void tick(MinecraftServer server) {
        long deadline = System.nanoTime() + maxWorkNanosPerTick;
        WorkBudget budget = new WorkBudget(deadline, maxWorkUnitsPerTick);
        ServerRuntime runtime = runtime(server);
        // Covers ticks that arrive before the started event has run. It does the same setup and
        // recovery.
        if (!runtime.started) {
            Grid.ensureInitialized(server);
            runtime.refreshCanonicalCells(server);
            runtime.started = true;
            recoverInterruptedWork(server);
        }
        ManagerSavedData data = ManagerSavedData.get(server);

        // While registrations are still arriving, pipelines that are not yet seeded are parked in
        // WAITING and nothing else runs.
        if (!registrationSetStable(runtime)) {
            markIncompletePipelinesWaiting(data);
            return;
        }
        for (PipelineDefinition definition : definitionsSnapshot()) {
            preparePipelineIfNeeded(server, data, runtime, definition);
        }
        // A single failed pipeline stops seeding, census and rules for every pipeline until its
        // stage changes.
        if (hasFailedPipeline(data)) {
            return;
        }

        if (hasPendingSeedWork(data)) {
            runSynchronizedSeedWork(server, data, runtime, budget);
            // Census and rules wait until every non-failed pipeline has finished seeding, even if
            // the budget still has room.
            if (budget.exhausted() || hasPendingSeedWork(data)) {
                return;
            }
        }

        for (PipelineDefinition definition : definitionsSnapshot()) {
            PipelineProgress progress = data.pipeline(definition.seeder().id());
            if (progress.stage != Stage.CENSUS) {
                continue;
            }
            runCensusWork(server, data, runtime, definition, progress, budget);
            if (budget.exhausted()) {
                return;
            }
        }

        // A new day starts only when every pipeline is READY. A day already in progress keeps
        // running its RULES pipelines.
        if (data.activeWorldStep < 0L && !allPipelinesReady(data)) {
            return;
        }
        if (data.activeWorldStep < 0L && data.pendingDailySteps > 0) {
            // Sets activeWorldStep, which is checked again below so that rule work can begin in
            // the same tick.
            startNextDailyWave(server, data, runtime);
        }
        if (data.activeWorldStep < 0L) {
            return;
        }

        for (PipelineDefinition definition : definitionsSnapshot()) {
            PipelineProgress progress = data.pipeline(definition.seeder().id());
            if (progress.stage != Stage.RULES) {
                continue;
            }
            runRuleWork(server, data, runtime, definition, progress, budget);
            if (budget.exhausted()) {
                return;
            }
        }
        // Reached only when rule work did not use up the budget. The wave closes once no rule
        // pipeline is still working.
        finishDailyWaveIfComplete(data);
    }

    /**
     * Creates the indexer lazily from the worker's aspect IDs and keeps it for the server's
     * lifetime. The default indexedAspectIds returns an empty list, so a rule worker that does not
     * override it fails here.
     */
    private static Indexer ensureIndexer(PipelineDefinition definition, PipelineRuntime pipeline) {
        DailyRuleWorker worker = definition.dailyRules();
        if (worker == null) {
            return null;
        }
        if (pipeline.indexer == null) {
            Collection<ResourceLocation> aspectIds = worker.indexedAspectIds();
            if (aspectIds == null || aspectIds.isEmpty()) {
                throw new IllegalStateException("DailyRuleWorker " + definition.seeder().id()
                        + " did not expose any indexed aspect IDs.");
            }
            pipeline.indexer = new Indexer(aspectIds);
        }
        return pipeline.indexer;
    }

    /**
     * Empties both the index and the queued external changes, so a rebuild starts from nothing.
     */
    private static void clearRuntimeIndex(PipelineDefinition definition, PipelineRuntime pipeline) {
        Indexer indexer = ensureIndexer(definition, pipeline);
        if (indexer != null) {
            indexer.clear();
        }
        pipeline.externalChanges.clear();
    }

    /**
     * Brings a pipeline's stored stage in line with its seed version and its memory-only index
     * before phase work runs. At most one of the cases below applies per call.
     */
    private static void preparePipelineIfNeeded(
            MinecraftServer server,
            ManagerSavedData data,
            ServerRuntime runtime,
            PipelineDefinition definition
    ) {
        ResourceLocation seederId = definition.seeder().id();
        PipelineProgress progress = data.pipeline(seederId);
        PipelineRuntime pipeline = runtime.pipeline(seederId);
        // A pipeline that is not seeded at its registered version waits for the next seed wave.
        // The exception is a pipeline already in SEEDING, which must keep that stage so the wave
        // resumes instead of restarting.
        if (progress.completedSeedVersion < definition.seeder().version()) {
            if (progress.stage != Stage.SEEDING) {
                progress.stage = Stage.WAITING;
            }
            pipeline.indexReady = false;
            return;
        }
        if (progress.stage == Stage.FAILED) {
            return;
        }

        // A RULES stage with no index means the index was lost. The pipeline rebuilds it through a
        // census and then replays the step that was running, using its own active step first and
        // the world's active step otherwise.
        if (!pipeline.indexReady && progress.stage == Stage.RULES) {
            pipeline.replayRuleStep = progress.activeRuleStep >= 0L ? progress.activeRuleStep : data.activeWorldStep;
            progress.stage = Stage.CENSUS;
            progress.censusCursor = 0;
            progress.censusTotals.clear();
            pipeline.censusAccumulator = null;
            pipeline.indexReady = false;
            pipeline.censusBuildsIndex = definition.dailyRules() != null;
            clearRuntimeIndex(definition, pipeline);
            data.setDirty();
            return;
        }

        // A seeded pipeline with a census or rules but no index, such as one left READY after a
        // restart, must run a census before it can count as ready.
        if (!pipeline.indexReady && (definition.census() != null || definition.dailyRules() != null)
                && (progress.stage == Stage.READY || progress.stage == Stage.WAITING)) {
            progress.stage = Stage.CENSUS;
            progress.censusCursor = 0;
            progress.censusTotals.clear();
            pipeline.censusAccumulator = null;
            pipeline.censusBuildsIndex = definition.dailyRules() != null;
            clearRuntimeIndex(definition, pipeline);
            data.setDirty();
            return;
        }

        // A seed-only pipeline needs no index, so it becomes READY as soon as it is seeded.
        if (definition.census() == null && definition.dailyRules() == null
                && progress.completedSeedVersion >= definition.seeder().version()) {
            progress.stage = Stage.READY;
            pipeline.indexReady = true;
        }
    }

    /**
     * Census accumulators and indexers exist only in memory, so persisted CENSUS and RULES stages
     * cannot continue after a restart. Both restart the census from cell 0.
     */
    private static void recoverInterruptedWork(MinecraftServer server) {
        ManagerSavedData data = ManagerSavedData.get(server);
        ServerRuntime runtime = runtime(server);
        for (PipelineDefinition definition : definitionsSnapshot()) {
            PipelineProgress progress = data.pipeline(definition.seeder().id());
            PipelineRuntime pipeline = runtime.pipeline(definition.seeder().id());
            // Persisted census totals and the cursor are discarded, because the accumulator that
            // held the partial sums is gone.
            if (progress.stage == Stage.CENSUS) {
                progress.censusCursor = 0;
                progress.censusTotals.clear();
                pipeline.censusAccumulator = null;
                pipeline.indexReady = false;
                pipeline.censusBuildsIndex = definition.dailyRules() != null;
                clearRuntimeIndex(definition, pipeline);
            }
            if (progress.stage == Stage.RULES) {
                // The in-memory index is gone after a restart: rebuild it with a fresh census,
                // then replay the active day.
                progress.stage = Stage.CENSUS;
                progress.censusCursor = 0;
                progress.censusTotals.clear();
                pipeline.censusAccumulator = null;
                pipeline.indexReady = false;
                pipeline.censusBuildsIndex = definition.dailyRules() != null;
                clearRuntimeIndex(definition, pipeline);
                // Unlike preparePipelineIfNeeded, this uses the world's active step even when the
                // pipeline's own active rule step is set.
                pipeline.replayRuleStep = data.activeWorldStep;
            }
        }
        data.setDirty();
    }

    /**
     * Each time the revision changes, the quiet count resets to 0 and the call returns false.
     * Example: after a registration on tick T, ticks T+1 through T+20 raise the count to 20, and
     * the barrier closes on T+20. Once closed, it stays closed until the revision changes again.
     */
    private static boolean registrationSetStable(ServerRuntime runtime) {
        long revision;
        synchronized (LOCK) {
            revision = definitionRevision;
        }
        if (runtime.observedDefinitionRevision != revision) {
            runtime.observedDefinitionRevision = revision;
            runtime.registrationQuietTicks = 0;
            runtime.registrationStable = false;
            return false;
        }
        if (!runtime.registrationStable) {
            runtime.registrationQuietTicks++;
            if (runtime.registrationQuietTicks >= REGISTRATION_SETTLE_TICKS) {
                runtime.registrationStable = true;
                System.out.println("[CivCraft 2 WorldSim"
                        + "] Seeder registration barrier closed: pipelines=" + definitionsSnapshot().size());
            }
        }
        return runtime.registrationStable;
    }

    /**
     * Called while the registration barrier is open, so seeding cannot start with an incomplete
     * set of pipelines.
     */
    private static void markIncompletePipelinesWaiting(ManagerSavedData data) {
        boolean changed = false;
        for (PipelineDefinition definition : definitionsSnapshot()) {
            PipelineProgress progress = data.pipeline(definition.seeder().id());
            // Only pipelines still short of their seed version are reset to WAITING. Seeded and
            // failed pipelines keep their stage, and so do seeding ones, which resume their wave.
            if (progress.stage == Stage.FAILED
                    || progress.completedSeedVersion >= definition.seeder().version()
                    || progress.stage == Stage.WAITING || progress.stage == Stage.SEEDING) {
                continue;
            }
            progress.stage = Stage.WAITING;
            changed = true;
        }
        if (changed) {
            data.setDirty();
        }
    }

    /**
     * Reads persisted stages only, so a pipeline marked FAILED before a restart still halts work
     * after it.
     */
    private static boolean hasFailedPipeline(ManagerSavedData data) {
        for (PipelineDefinition definition : definitionsSnapshot()) {
            if (data.pipeline(definition.seeder().id()).stage == Stage.FAILED) {
                return true;
            }
        }
        return false;
    }

    /**
     * Failed pipelines are excluded so they do not hold back census and rules for the others.
     */
    private static boolean hasPendingSeedWork(ManagerSavedData data) {
        for (PipelineDefinition definition : definitionsSnapshot()) {
            PipelineProgress progress = data.pipeline(definition.seeder().id());
            if (progress.stage != Stage.FAILED
                    && progress.completedSeedVersion < definition.seeder().version()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Every pipeline that needs seeding takes part in one wave and processes the same slices of
     * cells together. They share a single Slicer snapshot per slice, and the shared cursor is
     * persisted so the wave survives a restart. The wave completes only after every participant
     * has seeded and indexed the last cell.
     */
    private static void runSynchronizedSeedWork(
            MinecraftServer server,
            ManagerSavedData data,
            ServerRuntime runtime,
            WorkBudget budget
    ) {
        List<PipelineDefinition> participants = new ArrayList<>();
        for (PipelineDefinition definition : definitionsSnapshot()) {
            PipelineProgress progress = data.pipeline(definition.seeder().id());
            if (progress.stage != Stage.FAILED
                    && progress.completedSeedVersion < definition.seeder().version()) {
                participants.add(definition);
            }
        }
        if (participants.isEmpty()) {
            return;
        }

        // If any participant is not already in SEEDING, such as a newly registered pipeline or a
        // version bump, all participants restart from cell 0. This keeps their cursors equal.
        boolean newWave = false;
        for (PipelineDefinition definition : participants) {
            if (data.pipeline(definition.seeder().id()).stage != Stage.SEEDING) {
                newWave = true;
                break;
            }
        }
        if (newWave) {
            runtime.seedSnapshotRequest = Slicer.mergedSeedProfilerRequest();
            runtime.seedSlicerCaptureNanos = 0L;
            runtime.seedSlicerSlices = 0L;
            for (PipelineDefinition definition : participants) {
                PipelineProgress progress = data.pipeline(definition.seeder().id());
                PipelineRuntime pipeline = runtime.pipeline(definition.seeder().id());
                progress.stage = Stage.SEEDING;
                progress.seedCursor = 0;
                progress.censusCursor = 0;
                progress.lastError = "";
                progress.censusTotals.clear();
                // Clears the memory-only index and flags. Anything indexed by an earlier wave is
                // discarded.
                pipeline.resetForNewSeed();
                try {
                    definition.seeder().onSeedStarted(
                            context(server, definition.seeder().moduleId()),
                            runtime.canonicalCells.size()
                    );
                    pipeline.seedStartNotified = true;
                } catch (Throwable error) {
                    failPipeline(data, progress, definition.seeder().id(), "seed start", error);
                    // Stops at the first seeder that fails to start. The failed stage then halts
                    // later ticks through hasFailedPipeline.
                    return;
                }
            }
            data.setDirty();
            System.out.println("[CivCraft 2 WorldSim"
                    + "] Synchronized seed wave started: pipelines=" + participants.size()
                    + " cells=" + runtime.canonicalCells.size()
                    + " slicerSeedProfilers=" + Slicer.seedWaveProfilerIds().size());
        } else {
            if (runtime.seedSnapshotRequest == null) {
                // After a restart the runtime is new and has no request yet, so the merged request
                // is fetched again before any capture.
                runtime.seedSnapshotRequest = Slicer.mergedSeedProfilerRequest();
            }
            // Uses the lowest cursor among participants so no pipeline skips cells. Example: with
            // cursors 128 and 192, both resume at 128.
            int sharedCursor = runtime.canonicalCells.size();
            for (PipelineDefinition definition : participants) {
                sharedCursor = Math.min(sharedCursor, data.pipeline(definition.seeder().id()).seedCursor);
            }
            for (PipelineDefinition definition : participants) {
                PipelineProgress progress = data.pipeline(definition.seeder().id());
                PipelineRuntime pipeline = runtime.pipeline(definition.seeder().id());
                progress.seedCursor = sharedCursor;
                ensureIndexer(definition, pipeline);
                // onSeedResumed is called once per runtime, and only when earlier progress exists.
                // In practice that means the first tick after a restart mid-wave.
                if (!pipeline.resumeNotified && sharedCursor > 0) {
                    try {
                        definition.seeder().onSeedResumed(
                                context(server, definition.seeder().moduleId()),
                                sharedCursor,
                                runtime.canonicalCells.size()
                        );
                        pipeline.resumeNotified = true;
                    } catch (Throwable error) {
                        failPipeline(data, progress, definition.seeder().id(), "seed resume", error);
                        return;
                    }
                }
            }
        }

        List<WorldSimCell> cells = runtime.canonicalCells;
        // Every participant now holds the same cursor, so reading the first one is enough.
        int cursor = data.pipeline(participants.get(0).seeder().id()).seedCursor;
        int preferred = MAX_SEED_SLICE;
        for (PipelineDefinition definition : participants) {
            // The slice size starts from the smallest preference among the seeders, floored at 1
            // and capped at MAX_SEED_SLICE.
            preferred = Math.min(preferred, Math.max(1, definition.seeder().preferredCellsPerTick()));
        }
        int participantCount = Math.max(1, participants.size());
        int indexedWorkerCount = 0;
        for (PipelineDefinition definition : participants) {
            if (definition.dailyRules() != null) {
                indexedWorkerCount++;
            }
        }
        // Each cell costs one unit per seeder plus one per indexing pass.
        int workFactor = Math.max(1, participantCount + indexedWorkerCount);
        while (cursor < cells.size() && !budget.exhausted()) {
            int remainingUnits = Math.max(1, budget.remainingUnits());
            // Example: with 3 participants, 2 of them with daily rules, the factor is 5. With 4096
            // units left, the unit limit is 819, so a preference of 64 wins. That slice of 64
            // cells then uses 320 units.
            int unitLimitedSlice = Math.max(1, remainingUnits / workFactor);
            int sliceLimit = Math.max(1, Math.min(preferred, unitLimitedSlice));
            int sliceStart = cursor;
            int end = Math.min(cells.size(), sliceStart + sliceLimit);
            // The view is wrapped read-only so that seeders and indexers cannot change the shared
            // canonical list.
            List<WorldSimCell> slice = Collections.unmodifiableList(cells.subList(sliceStart, end));
            Slicer.SliceSnapshot sharedSnapshot;
            try {
                // One capture per slice is shared by every participant. If it fails, every
                // participant fails, because none can seed that slice.
                sharedSnapshot = Slicer.captureCells(server, slice, runtime.seedSnapshotRequest);
                runtime.seedSlicerCaptureNanos += sharedSnapshot.captureNanos();
                runtime.seedSlicerSlices++;
            } catch (Throwable error) {
                for (PipelineDefinition definition : participants) {
                    PipelineProgress progress = data.pipeline(definition.seeder().id());
                    failPipeline(data, progress, definition.seeder().id(), "shared Slicer snapshot", error);
                }
                return;
            }
            // All seeders process the slice before any indexing runs, so index discovery sees the
            // slice after every module has seeded it.
            for (PipelineDefinition definition : participants) {
                PipelineProgress progress = data.pipeline(definition.seeder().id());
                try {
                    definition.seeder().seedBatch(
                            context(server, definition.seeder().moduleId(), sharedSnapshot),
                            slice
                    );
                } catch (Throwable error) {
                    failPipeline(data, progress, definition.seeder().id(), "synchronized seed", error);
                    return;
                }
            }
            for (PipelineDefinition definition : participants) {
                DailyRuleWorker worker = definition.dailyRules();
                if (worker == null) {
                    continue;
                }
                PipelineProgress progress = data.pipeline(definition.seeder().id());
                PipelineRuntime pipeline = runtime.pipeline(definition.seeder().id());
                try {
                    Indexer indexer = ensureIndexer(definition, pipeline);
                    worker.indexSeededBatch(context(server, definition.seeder().moduleId()), slice, indexer);
                    // The index cursor moves only while slices are indexed without a gap from cell
                    // 0. Example: after a restart mid-wave, the new runtime has an index cursor of
                    // 0 while resumed slices start at, say, 128. The cursor then never reaches the
                    // end, and the index is rebuilt by a census.
                    if (pipeline.seedIndexCursor == sliceStart) {
                        pipeline.seedIndexCursor = end;
                    }
                } catch (Throwable error) {
                    failPipeline(data, progress, definition.seeder().id(), "seed indexing", error);
                    return;
                }
            }
            // All cursors and the saved data advance only after the whole slice has been seeded
            // and indexed. A failure part-way through therefore leaves the cursor at the slice
            // start.
            cursor = end;
            for (PipelineDefinition definition : participants) {
                data.pipeline(definition.seeder().id()).seedCursor = cursor;
            }
            budget.consume((end - sliceStart) * workFactor);
            data.setDirty();
        }
        // The budget ran out first. The wave resumes from the persisted cursor on the next tick.
        if (cursor < cells.size()) {
            return;
        }

        // Every seeder's finish callback runs before any version is recorded. A failure returns
        // before completion is stored for any participant.
        for (PipelineDefinition definition : participants) {
            PipelineProgress progress = data.pipeline(definition.seeder().id());
            try {
                definition.seeder().onSeedFinished(
                        context(server, definition.seeder().moduleId()),
                        cells.size()
                );
            } catch (Throwable error) {
                failPipeline(data, progress, definition.seeder().id(), "seed finish", error);
                return;
            }
        }
        for (PipelineDefinition definition : participants) {
            PipelineProgress progress = data.pipeline(definition.seeder().id());
            PipelineRuntime pipeline = runtime.pipeline(definition.seeder().id());
            progress.completedSeedVersion = definition.seeder().version();
            progress.seedCursor = cells.size();
            boolean hasDailyRules = definition.dailyRules() != null;
            // The index built during seeding is trusted only when it covers every cell from 0
            // without a gap.
            boolean seededIndexComplete = hasDailyRules && pipeline.indexer != null
                    && pipeline.seedIndexCursor >= cells.size();
            pipeline.indexReady = !hasDailyRules || seededIndexComplete;

            boolean needsCensus = definition.census() != null;
            // A pipeline with rules whose seeding index has gaps must have its index rebuilt
            // during the census. A pipeline with only a census runs the census without index
            // building.
            boolean needsIndexRecovery = hasDailyRules && !pipeline.indexReady;
            if (!needsCensus && !needsIndexRecovery) {
                progress.stage = Stage.READY;
                continue;
            }

            progress.stage = Stage.CENSUS;
            progress.censusCursor = 0;
            progress.censusTotals.clear();
            pipeline.censusAccumulator = null;
            pipeline.censusBuildsIndex = needsIndexRecovery;
            if (needsIndexRecovery) {
                ensureIndexer(definition, pipeline).clear();
            }
        }
        data.setDirty();
        System.out.println("[CivCraft 2 WorldSim"
                + "] Synchronized seed wave complete: pipelines=" + participants.size()
                + " cells=" + cells.size()
                + " slicerSlices=" + runtime.seedSlicerSlices
                + " slicerCaptureMs=" + String.format(Locale.ROOT, "%.3f",
                runtime.seedSlicerCaptureNanos / 1_000_000.0D));
        // Cleared so that the next wave asks Slicer for a freshly merged request.
        runtime.seedSnapshotRequest = null;
    }

    /**
     * Runs one pipeline's census cell by cell from its persisted cursor, at one budget unit per
     * cell. When censusBuildsIndex is set, the same pass rediscovers active aspects into the
     * index. Any throwable fails the pipeline.
     */
    private static void runCensusWork(
            MinecraftServer server,
            ManagerSavedData data,
            ServerRuntime runtime,
            PipelineDefinition definition,
            PipelineProgress progress,
            WorkBudget budget
    ) {
        ResourceLocation seederId = definition.seeder().id();
        PipelineRuntime pipeline = runtime.pipeline(seederId);
        WorldSimContext context = context(server, definition.seeder().moduleId());
        try {
            // A null accumulator marks a fresh start, either first entry or after a reset or
            // restart. In that case the cursor, the totals and, when rebuilding, the index and
            // queued changes are all cleared before onCensusStarted.
            if (pipeline.censusAccumulator == null) {
                pipeline.censusAccumulator = new CensusAccumulator();
                progress.censusCursor = 0;
                progress.censusTotals.clear();
                if (pipeline.censusBuildsIndex) {
                    ensureIndexer(definition, pipeline).clear();
                    pipeline.externalChanges.clear();
                }
                if (definition.census() != null) {
                    definition.census().onCensusStarted(context, pipeline.censusAccumulator);
                }
            }
            Indexer indexer = definition.dailyRules() == null ? null : ensureIndexer(definition, pipeline);
            // A plain sink writes directly to the live index. Discovery happens outside any rule
            // step, so nothing goes to the next-step set.
            DirtySink dirtySink = indexer == null ? null : new RuntimeDirtySink(indexer);
            List<WorldSimCell> cells = runtime.canonicalCells;
            while (progress.censusCursor < cells.size() && !budget.exhausted()) {
                WorldSimCell cell = cells.get(progress.censusCursor);
                if (definition.census() != null) {
                    definition.census().accumulateCell(context, cell, pipeline.censusAccumulator);
                }
                if (pipeline.censusBuildsIndex && definition.dailyRules() != null) {
                    definition.dailyRules().discoverActiveAspects(context, cell, dirtySink);
                }
                progress.censusCursor++;
                budget.consume(1);
            }
            // Persisted totals are replaced entirely by the accumulator snapshot, which discards
            // any deltas added earlier.
            if (progress.censusCursor >= cells.size()) {
                if (definition.census() != null) {
                    definition.census().onCensusFinished(context, pipeline.censusAccumulator);
                }
                progress.censusTotals.clear();
                progress.censusTotals.putAll(pipeline.censusAccumulator.snapshot());
                pipeline.censusAccumulator = null;
                pipeline.indexReady = definition.dailyRules() == null || pipeline.indexer != null;
                pipeline.censusBuildsIndex = false;
                // If a restart or index loss interrupted a rule step, that step begins again now
                // on the rebuilt index. The pipeline moves to RULES instead of READY.
                if (pipeline.replayRuleStep >= 0L && definition.dailyRules() != null) {
                    beginRulesForPipeline(server, data, definition, progress, pipeline, pipeline.replayRuleStep);
                    pipeline.replayRuleStep = -1L;
                } else {
                    progress.stage = Stage.READY;
                }
                data.setDirty();
                System.out.println("[CivCraft 2 WorldSim"
                        + "] Census/index complete: " + seederId
                        + " cells=" + cells.size()
                        + " metrics=" + progress.censusTotals.size()
                        + " activeAspects=" + (pipeline.indexer == null ? 0 : pipeline.indexer.activeCount()));
            }
        } catch (Throwable error) {
            failPipeline(data, progress, seederId, "census", error);
        }
    }

    /**
     * Takes the step number returned by advanceStep and begins rules for every pipeline that has
     * daily rules. A pipeline that fails to start is marked FAILED and the others still begin. The
     * pending count is not lowered here, only when the wave finishes.
     */
    private static void startNextDailyWave(MinecraftServer server, ManagerSavedData data, ServerRuntime runtime) {
        if (data.pendingDailySteps <= 0 || data.activeWorldStep >= 0L) {
            return;
        }
        long step = new WorldSim(server, Grid.config()).advanceStep();
        data.activeWorldStep = step;
        for (PipelineDefinition definition : definitionsSnapshot()) {
            if (definition.dailyRules() == null) {
                continue;
            }
            PipelineProgress progress = data.pipeline(definition.seeder().id());
            PipelineRuntime pipeline = runtime.pipeline(definition.seeder().id());
            try {
                beginRulesForPipeline(server, data, definition, progress, pipeline, step);
            } catch (Throwable error) {
                // An indexer step left open by a failed start is abandoned, so a later begin does
                // not find a step already in progress.
                if (pipeline.indexer != null && pipeline.indexer.stepOpen()) {
                    pipeline.indexer.abandonStep();
                }
                failPipeline(data, progress, definition.seeder().id(), "daily rule start", error);
            }
        }
        data.setDirty();
        System.out.println("[CivCraft 2 WorldSim] Daily rule wave started: step=" + step
                + " pendingAfterThis=" + Math.max(0, data.pendingDailySteps - 1));
    }

    /**
     * Turns queued external changes into index activations, then opens an indexer step over the
     * resulting active set. It records the step as the pipeline's active rule step and moves the
     * pipeline to RULES.
     */
    private static void beginRulesForPipeline(
            MinecraftServer server,
            ManagerSavedData data,
            PipelineDefinition definition,
            PipelineProgress progress,
            PipelineRuntime pipeline,
            long step
    ) {
        DailyRuleWorker worker = definition.dailyRules();
        if (worker == null) {
            progress.stage = Stage.READY;
            return;
        }
        WorldSimContext context = context(server, definition.seeder().moduleId(), step);
        Indexer indexer = ensureIndexer(definition, pipeline);
        DirtySink sink = new RuntimeDirtySink(indexer);
        // The changes are copied and the queue cleared before expansion. They are expanded through
        // a live-index sink before beginStep, so they are included in this step's set.
        if (!pipeline.externalChanges.isEmpty()) {
            List<DirtyAspectRef> changes = List.copyOf(pipeline.externalChanges);
            pipeline.externalChanges.clear();
            for (DirtyAspectRef changed : changes) {
                worker.expandDirty(context, changed, sink);
            }
        }
        indexer.beginStep();
        // Drops deltas left from an earlier step, so only this step's deltas are merged when it
        // finishes.
        pipeline.pendingCensusDeltas.clear();
        progress.stage = Stage.RULES;
        progress.activeRuleStep = step;
        // The worker receives the step's size after beginStep has fixed it.
        worker.onRuleStepStarted(context, step, indexer.stepCount());
        System.out.println("[CivCraft 2 WorldSim] Indexer step begin: pipeline="
                + definition.seeder().id() + " step=" + step + " active=" + indexer.stepCount());
        data.setDirty();
    }

    /**
     * Feeds the open step to the worker in batches until the step runs out or the budget does.
     * When the step runs out, the step is closed, buffered census deltas are merged, and the
     * pipeline returns to READY. If anything throws, the open step is abandoned and the pipeline
     * fails.
     */
    private static void runRuleWork(
            MinecraftServer server,
            ManagerSavedData data,
            ServerRuntime runtime,
            PipelineDefinition definition,
            PipelineProgress progress,
            WorkBudget budget
    ) {
        DailyRuleWorker worker = definition.dailyRules();
        if (worker == null) {
            progress.stage = Stage.READY;
            return;
        }
        PipelineRuntime pipeline = runtime.pipeline(definition.seeder().id());
        long step = progress.activeRuleStep;
        WorldSimContext context = context(server, definition.seeder().moduleId(), step);
        Indexer indexer = ensureIndexer(definition, pipeline);
        try {
            // Activations made during the step go to the indexer's next-step calls, and census
            // deltas are buffered until the step ends.
            RuleSink sink = new RuleStepDirtySink(pipeline, indexer);
            while (!indexer.stepExhausted() && !budget.exhausted()) {
                // At most 64 refs per batch, matching the initial capacity of ruleBatch, and never
                // more than the remaining units.
                int maxBatch = Math.min(64, budget.remainingUnits());
                if (maxBatch <= 0) {
                    break;
                }
                int processed = indexer.fillStepBatch(pipeline.ruleBatch, maxBatch);
                // If the indexer returns no refs even though the step is not exhausted, the loop
                // stops instead of spinning. The step continues on the next tick.
                if (processed <= 0) {
                    break;
                }
                worker.processDirtyBatch(context, pipeline.ruleBatch, sink);
                budget.consume(processed);
            }
            if (indexer.stepExhausted()) {
                // The counts are read before finishStep, which moves on to the next active set, so
                // the log reports this step's figures.
                int processedThisStep = indexer.stepProcessedCount();
                int activeAtStepStart = indexer.stepCount();
                // The worker's final callback can still activate refs or add deltas through the
                // same sink before the step closes.
                worker.onRuleStepFinished(context, step, sink);
                indexer.finishStep();
                System.out.println("[CivCraft 2 WorldSim] Indexer step complete: pipeline="
                        + definition.seeder().id() + " step=" + step
                        + " processed=" + processedThisStep
                        + " activeBefore=" + activeAtStepStart
                        + " activeNext=" + indexer.activeCount());
                // Deltas are merged only after a step completes. A failed or abandoned step
                // therefore adds nothing to the persisted totals.
                if (!pipeline.pendingCensusDeltas.isEmpty()) {
                    for (Map.Entry<ResourceLocation, Double> entry : pipeline.pendingCensusDeltas.entrySet()) {
                        progress.censusTotals.merge(entry.getKey(), entry.getValue(), Double::sum);
                    }
                    pipeline.pendingCensusDeltas.clear();
                }
                progress.lastCompletedRuleStep = step;
                progress.activeRuleStep = -1L;
                progress.stage = Stage.READY;
                pipeline.ruleBatch.clear();
                data.setDirty();
            }
        } catch (Throwable error) {
            if (indexer.stepOpen()) {
                indexer.abandonStep();
            }
            failPipeline(data, progress, definition.seeder().id(), "daily rules", error);
        }
    }

    /**
     * The wave ends only when every pipeline with daily rules has left RULES, CENSUS and SEEDING
     * and has not failed. A failed rule pipeline keeps the wave open. Ending the wave lowers the
     * pending count by one; for example, 3 pending days become 2.
     */
    private static void finishDailyWaveIfComplete(ManagerSavedData data) {
        if (data.activeWorldStep < 0L) {
            return;
        }
        for (PipelineDefinition definition : definitionsSnapshot()) {
            if (definition.dailyRules() == null) {
                continue;
            }
            PipelineProgress progress = data.pipeline(definition.seeder().id());
            if (progress.stage == Stage.RULES || progress.stage == Stage.CENSUS || progress.stage == Stage.SEEDING) {
                return;
            }
            if (progress.stage == Stage.FAILED) {
                return;
            }
        }
        long finishedStep = data.activeWorldStep;
        data.activeWorldStep = -1L;
        data.pendingDailySteps = Math.max(0, data.pendingDailySteps - 1);
        data.setDirty();
        System.out.println("[CivCraft 2 WorldSim] Daily rule wave complete: step=" + finishedStep
                + " queuedDays=" + data.pendingDailySteps);
    }

    /**
     * Reports the stage as callers should see it. This can differ from the stored stage: a
     * pipeline stored as READY reads as WAITING until registration has settled and every pipeline
     * has finished initializing.
     */
    private static Stage effectiveStage(
            ManagerSavedData data,
            ServerRuntime runtime,
            PipelineDefinition definition,
            PipelineProgress progress,
            PipelineRuntime pipeline
    ) {
        if (progress.stage == Stage.FAILED) {
            return Stage.FAILED;
        }
        if (!runtime.registrationStable) {
            return Stage.WAITING;
        }
        if (progress.completedSeedVersion < definition.seeder().version()) {
            // Unseeded pipelines read as WAITING unless a wave is already running for them.
            return progress.stage == Stage.SEEDING ? Stage.SEEDING : Stage.WAITING;
        }
        // && binds tighter than ||, so this reads: (no census and no rules) or indexReady, while
        // the pipeline's own census is not still running.
        if ((definition.census() == null && definition.dailyRules() == null || pipeline.indexReady)
                && progress.stage != Stage.CENSUS) {
            if (progress.stage == Stage.RULES) {
                return Stage.RULES;
            }
            if (!allInitializationComplete(data, runtime)) {
                return Stage.WAITING;
            }
            return Stage.READY;
        }
        return Stage.CENSUS;
    }

    /**
     * A pipeline counts as initialized when it is seeded at its version, has a ready index if it
     * needs one, and is in READY or RULES. Any failed pipeline makes this false.
     */
    private static boolean allInitializationComplete(ManagerSavedData data, ServerRuntime runtime) {
        for (PipelineDefinition definition : definitionsSnapshot()) {
            PipelineProgress progress = data.pipeline(definition.seeder().id());
            if (progress.stage == Stage.FAILED
                    || progress.completedSeedVersion < definition.seeder().version()
                    || (definition.census() != null || definition.dailyRules() != null)
                    && !runtime.pipeline(definition.seeder().id()).indexReady
                    || progress.stage == Stage.SEEDING
                    || progress.stage == Stage.CENSUS
                    || progress.stage == Stage.WAITING) {
                return false;
            }
        }
        return true;
    }

    /**
     * Stricter than allInitializationComplete: a pipeline in RULES blocks this, so a new day
     * cannot start while any step is still running.
     */
    private static boolean allPipelinesReady(ManagerSavedData data) {
        for (PipelineDefinition definition : definitionsSnapshot()) {
            PipelineProgress progress = data.pipeline(definition.seeder().id());
            if (progress.stage != Stage.READY) {
                return false;
            }
        }
        return true;
    }

    /**
     * Uses the world's current step, with a callback that marks the world saved data dirty.
     */
    private static WorldSimContext context(MinecraftServer server, ResourceLocation moduleId) {
        WorldSimSavedData worldData = WorldSimSavedData.get(server);
        return new WorldSimContext(moduleId, worldData.currentStep(), worldData::setDirty);
    }

    /**
     * Like the plain context, but carries the shared slice snapshot so seeders can read the
     * captured data for their slice.
     */
    private static WorldSimContext context(
            MinecraftServer server,
            ResourceLocation moduleId,
            Slicer.SliceSnapshot sliceSnapshot
    ) {
        WorldSimSavedData worldData = WorldSimSavedData.get(server);
        return new WorldSimContext(moduleId, worldData.currentStep(), worldData::setDirty, sliceSnapshot);
    }

    /**
     * Takes an explicit step, so rule work and replays see the step being processed rather than
     * the world's current step.
     */
    private static WorldSimContext context(MinecraftServer server, ResourceLocation moduleId, long step) {
        WorldSimSavedData worldData = WorldSimSavedData.get(server);
        return new WorldSimContext(moduleId, step, worldData::setDirty);
    }

    /**
     * The lock is needed because WeakHashMap is not thread-safe and this can be called from
     * outside the tick.
     */
    private static ServerRuntime runtime(MinecraftServer server) {
        synchronized (LOCK) {
            return RUNTIMES.computeIfAbsent(server, ignored -> new ServerRuntime());
        }
    }

    /**
     * Returns an immutable copy, so loops run without holding the lock and a concurrent
     * registration cannot break the iteration.
     */
    private static List<PipelineDefinition> definitionsSnapshot() {
        synchronized (LOCK) {
            return List.copyOf(DEFINITIONS.values());
        }
    }

    private static PipelineDefinition requireDefinition(ResourceLocation seederId) {
        synchronized (LOCK) {
            PipelineDefinition definition = DEFINITIONS.get(seederId);
            if (definition == null) {
                throw new IllegalArgumentException("No SeederManager pipeline registered: " + seederId);
            }
            return definition;
        }
    }

    /**
     * Records the failure in persisted progress as the exception class name and message. A null
     * message is printed as "null". The failed stage then stops later ticks through
     * hasFailedPipeline.
     */
    private static void failPipeline(
            ManagerSavedData data,
            PipelineProgress progress,
            ResourceLocation seederId,
            String phase,
            Throwable error
    ) {
        progress.stage = Stage.FAILED;
        progress.lastError = error.getClass().getName() + ": " + error.getMessage();
        data.setDirty();
        System.err.println("[CivCraft 2 WorldSim] SeederManager FAILED: "
                + seederId + " phase=" + phase + " error=" + progress.lastError);
        error.printStackTrace();
    }

    /**
     * Computes module aggregates in one pass over all canonical cells. The same accumulator is
     * passed to the start, per-cell and finish callbacks, and its snapshot becomes the persisted
     * totals.
     */
    public interface CensusWorker {
        ResourceLocation moduleId();

        default void onCensusStarted(WorldSimContext context, CensusAccumulator accumulator) {
        }

        void accumulateCell(WorldSimContext context, WorldSimCell cell, CensusAccumulator accumulator);

        default void onCensusFinished(WorldSimContext context, CensusAccumulator accumulator) {
        }
    }

    /**
     * Maintains the active set of cell aspects that each daily step processes. This includes
     * populating it during seeding and census, expanding external changes into it, and handling
     * batches of it during rule steps.
     */
    public interface DailyRuleWorker {
        ResourceLocation moduleId();

        /** Aspect IDs tracked by this pipeline's index; must not be empty. */
        default Collection<ResourceLocation> indexedAspectIds() {
            return List.of();
        }

        /**
         * By default, indexing a seeded batch is the same as discovering active aspects one cell
         * at a time. This writes directly into the indexer, which the call treats as a dirty sink.
         */
        default void indexSeededBatch(WorldSimContext context, List<WorldSimCell> cells, Indexer indexer) {
            Objects.requireNonNull(cells, "cells");
            Objects.requireNonNull(indexer, "indexer");
            for (WorldSimCell cell : cells) {
                discoverActiveAspects(context, cell, indexer);
            }
        }

        default void discoverActiveAspects(WorldSimContext context, WorldSimCell cell, DirtySink sink) {
        }

        /**
         * By default, each externally marked aspect is activated as it stands.
         */
        default void expandDirty(WorldSimContext context, DirtyAspectRef changed, DirtySink sink) {
            sink.activate(changed);
        }

        default void onRuleStepStarted(WorldSimContext context, long step, int activeCount) {
        }

        void processDirtyBatch(WorldSimContext context, List<DirtyAspectRef> dirtyRefs, RuleSink sink);

        default void onRuleStepFinished(WorldSimContext context, long step, RuleSink sink) {
        }
    }

    /**
     * Receives activations and deactivations of a cell aspect. The cell overloads build the ref
     * from the cell's key.
     */
    public interface DirtySink {
        void activate(DirtyAspectRef ref);

        void deactivate(DirtyAspectRef ref);

        default void activate(WorldSimCell cell, ResourceLocation aspectId) {
            Objects.requireNonNull(cell, "cell");
            activate(new DirtyAspectRef(cell.key(), aspectId));
        }

        default void deactivate(WorldSimCell cell, ResourceLocation aspectId) {
            Objects.requireNonNull(cell, "cell");
            deactivate(new DirtyAspectRef(cell.key(), aspectId));
        }
    }

    public interface RuleSink extends DirtySink {
        /** Deltas are applied to the census totals when the current rule step finishes. */
        void addCensusDelta(ResourceLocation metricId, double delta);
    }

    /**
     * Record equality on both fields is what lets the queued external-change set remove
     * duplicates.
     */
    public record DirtyAspectRef(WorldSimCellKey cellKey, ResourceLocation aspectId) {
        public DirtyAspectRef {
            Objects.requireNonNull(cellKey, "cellKey");
            Objects.requireNonNull(aspectId, "aspectId");
        }
    }

    /**
     * Accumulates a census in insertion order. Non-finite values are rejected so the persisted
     * totals stay finite.
     */
    public static final class CensusAccumulator {
        private final Map<ResourceLocation, Double> totals = new LinkedHashMap<>();

        public void add(ResourceLocation metricId, double value) {
            Objects.requireNonNull(metricId, "metricId");
            if (!Double.isFinite(value)) {
                throw new IllegalArgumentException("Census value must be finite: " + value);
            }
            totals.merge(metricId, value, Double::sum);
        }

        /**
         * Overwrites a metric instead of summing into it. For example, add(m, 2) followed by
         * set(m, 5) leaves 5.
         */
        public void set(ResourceLocation metricId, double value) {
            Objects.requireNonNull(metricId, "metricId");
            if (!Double.isFinite(value)) {
                throw new IllegalArgumentException("Census value must be finite: " + value);
            }
            totals.put(metricId, value);
        }

        public double get(ResourceLocation metricId) {
            return totals.getOrDefault(metricId, 0.0D);
        }

        /**
         * Returns an immutable copy, so later adds do not change totals already persisted.
         */
        public Map<ResourceLocation, Double> snapshot() {
            return Map.copyOf(totals);
        }
    }

    /**
     * Persisted by name, so renaming a constant turns saved stages into WAITING on load.
     */
    public enum Stage {
        WAITING,
        SEEDING,
        CENSUS,
        READY,
        RULES,
        FAILED
    }

    /**
     * Here, total is the denominator used for percent: the cell count, or the step size while in
     * RULES.
     */
    public record Status(
            ResourceLocation seederId,
            ResourceLocation moduleId,
            int registeredVersion,
            int completedVersion,
            Stage stage,
            int current,
            int total,
            double percent,
            long lastCompletedRuleStep,
            int pendingDailySteps,
            String lastError
    ) {
    }

    public record ManagerStatus(
            Stage stage,
            int pipelineCount,
            int readyPipelines,
            int failedPipelines,
            int pendingDailySteps,
            long activeWorldStep,
            double workMillisPerTick,
            boolean registrationStable,
            int registrationQuietTicks
    ) {
    }

    /**
     * Registration-time bundle. Census and rule workers may be null.
     */
    private record PipelineDefinition(
            WorldSimSeeder seeder,
            CensusWorker census,
            DailyRuleWorker dailyRules
    ) {
    }

    /**
     * Per-server state that exists only in memory. Loading the server again starts with an empty
     * runtime, which is why recovery rebuilds indexes.
     */
    private static final class ServerRuntime {
        private final Map<ResourceLocation, PipelineRuntime> pipelines = new HashMap<>();
        /**
         * Sorted and fixed in size after refresh. The persisted seed and census cursors index into
         * this list.
         */
        private List<WorldSimCell> canonicalCells = List.of();
        private boolean started = false;
        private Slicer.SnapshotRequest seedSnapshotRequest = null;
        private long seedSlicerCaptureNanos = 0L;
        private long seedSlicerSlices = 0L;
        /**
         * Starts at -1, so the first barrier check always sees a change and begins counting quiet
         * ticks.
         */
        private long observedDefinitionRevision = -1L;
        private int registrationQuietTicks = 0;
        private boolean registrationStable = false;

        /**
         * Creates runtime state on first access, including for IDs that are never registered.
         */
        private PipelineRuntime pipeline(ResourceLocation seederId) {
            return pipelines.computeIfAbsent(seederId, ignored -> new PipelineRuntime());
        }

        private void refreshCanonicalCells(MinecraftServer server) {
            List<WorldSimCell> cells = new ArrayList<>();
            for (WorldSimCell cell : WorldSimSavedData.get(server).cells()) {
                if (Grid.isCanonicalCell(cell.key())) {
                    cells.add(cell);
                }
            }
            // Sorting by z and then x gives a stable order, so persisted cursors point to the same
            // cells after a restart. Example: (x=1, z=0) comes before (x=0, z=1).
            cells.sort(Comparator.comparingInt((WorldSimCell cell) -> cell.key().z())
                    .thenComparingInt(cell -> cell.key().x()));
            // A count mismatch throws before the list is replaced, so cursors are never applied to
            // a grid of unexpected size.
            if (cells.size() != Grid.EXPECTED_CELL_COUNT) {
                throw new IllegalStateException("SeederManager expected " + Grid.EXPECTED_CELL_COUNT
                        + " canonical cells but found " + cells.size());
            }
            canonicalCells = List.copyOf(cells);
        }
    }

    /**
     * Per-pipeline memory-only state. This includes the index, queued external changes, buffered
     * rule deltas, the reused rule batch and the notification flags for the seed wave.
     */
    private static final class PipelineRuntime {
        private Indexer indexer = null;
        private final LinkedHashSet<DirtyAspectRef> externalChanges = new LinkedHashSet<>();
        private final Map<ResourceLocation, Double> pendingCensusDeltas = new LinkedHashMap<>();
        private final ArrayList<DirtyAspectRef> ruleBatch = new ArrayList<>(64);
        private boolean indexReady = false;
        private boolean censusBuildsIndex = false;
        /**
         * The end of the seeding index built without gaps from cell 0. It is compared with the
         * cell count when the wave finishes.
         */
        private int seedIndexCursor = 0;
        private boolean resumeNotified = false;
        private boolean seedStartNotified = false;
        private CensusAccumulator censusAccumulator = null;
        /**
         * A value of -1 means no rule step is waiting to be replayed after a census rebuild.
         */
        private long replayRuleStep = -1L;

        /**
         * Resets everything except the indexer object itself, which is emptied rather than
         * replaced.
         */
        private void resetForNewSeed() {
            if (indexer != null) {
                indexer.clear();
            }
            externalChanges.clear();
            pendingCensusDeltas.clear();
            ruleBatch.clear();
            indexReady = false;
            censusBuildsIndex = false;
            seedIndexCursor = 0;
            resumeNotified = false;
            seedStartNotified = false;
            censusAccumulator = null;
            replayRuleStep = -1L;
        }
    }

    /**
     * Writes straight into the live active set. It is used outside rule steps: during census
     * discovery and when expanding external changes.
     */
    private static final class RuntimeDirtySink implements DirtySink {
        private final Indexer indexer;

        private RuntimeDirtySink(Indexer indexer) {
            this.indexer = Objects.requireNonNull(indexer, "indexer");
        }

        @Override
        public void activate(DirtyAspectRef ref) {
            indexer.activate(ref);
        }

        @Override
        public void deactivate(DirtyAspectRef ref) {
            indexer.deactivate(ref);
        }
    }

    /**
     * Sink for a running rule step. Activations are sent to the indexer's next-step calls, and
     * census deltas are buffered in the pipeline until the step finishes.
     */
    private static final class RuleStepDirtySink implements RuleSink {
        private final PipelineRuntime pipeline;
        private final Indexer indexer;

        private RuleStepDirtySink(PipelineRuntime pipeline, Indexer indexer) {
            this.pipeline = Objects.requireNonNull(pipeline, "pipeline");
            this.indexer = Objects.requireNonNull(indexer, "indexer");
        }

        @Override
        public void activate(DirtyAspectRef ref) {
            indexer.activateNext(ref);
        }

        @Override
        public void deactivate(DirtyAspectRef ref) {
            indexer.deactivateNext(ref);
        }

        @Override
        public void addCensusDelta(ResourceLocation metricId, double delta) {
            Objects.requireNonNull(metricId, "metricId");
            if (!Double.isFinite(delta)) {
                throw new IllegalArgumentException("Census delta must be finite: " + delta);
            }
            // Deltas for the same metric sum within the step. For example, +2 and -0.5 become one
            // pending +1.5.
            pipeline.pendingCensusDeltas.merge(metricId, delta, Double::sum);
        }
    }

    /**
     * Per-tick limit on units and wall-clock time, created once per tick and shared by every
     * phase.
     */
    private static final class WorkBudget {
        private final long deadlineNanos;
        private final int maxUnits;
        private int usedUnits;

        private WorkBudget(long deadlineNanos, int maxUnits) {
            this.deadlineNanos = deadlineNanos;
            this.maxUnits = maxUnits;
            this.usedUnits = 0;
        }

        private void consume(int units) {
            // Negative amounts are ignored, so consuming can never give units back.
            usedUnits += Math.max(0, units);
        }

        private int remainingUnits() {
            return Math.max(0, maxUnits - usedUnits);
        }

        /**
         * Time is checked on every call, so a slow callback can end the tick even when units
         * remain.
         */
        private boolean exhausted() {
            return usedUnits >= maxUnits || System.nanoTime() >= deadlineNanos;
        }
    }

    /**
     * Persisted progress for all pipelines, stored in the overworld's data storage under
     * DATA_NAME, together with the count of pending days and the active world step.
     */
    private static final class ManagerSavedData extends SavedData {
        private final Map<ResourceLocation, PipelineProgress> pipelines = new LinkedHashMap<>();
        private int pendingDailySteps = 0;
        private long activeWorldStep = -1L;

        private static ManagerSavedData get(MinecraftServer server) {
            return server.overworld().getDataStorage()
                    .computeIfAbsent(new SavedData.Factory<>(
                            ManagerSavedData::new,
                            ManagerSavedData::load
                    ), DATA_NAME);
        }

        private static ManagerSavedData load(CompoundTag tag, HolderLookup.Provider registries) {
            ManagerSavedData data = new ManagerSavedData();
            // Clamps a saved count into the range 0 to 32. A missing key reads as 0.
            data.pendingDailySteps = Math.max(0, Math.min(MAX_PENDING_DAILY_STEPS, tag.getInt("pending_daily_steps")));
            // A missing key means no day was in progress.
            data.activeWorldStep = tag.contains("active_world_step") ? tag.getLong("active_world_step") : -1L;
            CompoundTag savedPipelines = tag.getCompound("pipelines");
            // Progress for IDs that are no longer registered is still loaded and saved back
            // unchanged.
            for (String key : savedPipelines.getAllKeys()) {
                try {
                    ResourceLocation seederId = ResourceLocation.parse(key);
                    PipelineProgress progress = PipelineProgress.load(savedPipelines.getCompound(key));
                    data.pipelines.put(seederId, progress);
                } catch (RuntimeException ignored) {
                    // Skip entries with invalid keys so the other pipelines still load.
                }
            }
            return data;
        }

        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
            tag.putInt("pending_daily_steps", pendingDailySteps);
            // Always written, so -1 is stored explicitly when no day is active.
            tag.putLong("active_world_step", activeWorldStep);
            CompoundTag savedPipelines = new CompoundTag();
            for (Map.Entry<ResourceLocation, PipelineProgress> entry : pipelines.entrySet()) {
                savedPipelines.put(entry.getKey().toString(), entry.getValue().save());
            }
            tag.put("pipelines", savedPipelines);
            return tag;
        }

        /**
         * Creates an entry with default values (WAITING, version 0, step -1) for any ID on first
         * access.
         */
        private PipelineProgress pipeline(ResourceLocation seederId) {
            return pipelines.computeIfAbsent(seederId, ignored -> new PipelineProgress());
        }
    }

    /**
     * Persisted state for one pipeline. It holds everything that must survive a restart, while the
     * index and accumulator stay in memory.
     */
    private static final class PipelineProgress {
        private int completedSeedVersion = 0;
        private Stage stage = Stage.WAITING;
        private int seedCursor = 0;
        private int censusCursor = 0;
        private long activeRuleStep = -1L;
        private long lastCompletedRuleStep = -1L;
        private String lastError = "";
        private final Map<ResourceLocation, Double> censusTotals = new LinkedHashMap<>();

        private CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.putInt("completed_seed_version", completedSeedVersion);
            tag.putString("stage", stage.name());
            tag.putInt("seed_cursor", seedCursor);
            tag.putInt("census_cursor", censusCursor);
            tag.putLong("active_rule_step", activeRuleStep);
            tag.putLong("last_completed_rule_step", lastCompletedRuleStep);
            tag.putString("last_error", lastError);
            CompoundTag totals = new CompoundTag();
            for (Map.Entry<ResourceLocation, Double> entry : censusTotals.entrySet()) {
                totals.putDouble(entry.getKey().toString(), entry.getValue());
            }
            tag.put("census_totals", totals);
            return tag;
        }

        private static PipelineProgress load(CompoundTag tag) {
            PipelineProgress progress = new PipelineProgress();
            // Negative saved values are clamped to 0, so the cursors and version never index below
            // the start.
            progress.completedSeedVersion = Math.max(0, tag.getInt("completed_seed_version"));
            // A missing stage string or an unknown stage name loads as WAITING through parseStage.
            progress.stage = parseStage(tag.getString("stage"));
            progress.seedCursor = Math.max(0, tag.getInt("seed_cursor"));
            progress.censusCursor = Math.max(0, tag.getInt("census_cursor"));
            progress.activeRuleStep = tag.contains("active_rule_step") ? tag.getLong("active_rule_step") : -1L;
            progress.lastCompletedRuleStep = tag.contains("last_completed_rule_step")
                    ? tag.getLong("last_completed_rule_step") : -1L;
            progress.lastError = tag.getString("last_error");
            CompoundTag totals = tag.getCompound("census_totals");
            for (String key : totals.getAllKeys()) {
                try {
                    progress.censusTotals.put(ResourceLocation.parse(key), totals.getDouble(key));
                } catch (RuntimeException ignored) {
                    // Keep valid census values even if one metric key is invalid.
                }
            }
            return progress;
        }

        /**
         * Any name that valueOf cannot match falls back to WAITING instead of failing the whole
         * load.
         */
        private static Stage parseStage(String value) {
            try {
                return Stage.valueOf(value);
            } catch (RuntimeException ignored) {
                return Stage.WAITING;
            }
        }
    }
}
