/*
 * Keeps, for one module, a registry of aspects and a registry of rule algorithms. Aspects are
 * doubles stored in each cell's NBT state under an "aspects" compound, and each rule algorithm
 * turns one aspect of one cell into a delta. addRule validates and copies a rule's parameters and
 * records the aspects it reads, and rulePlan summarizes and caches these per aspect. processAll
 * and evaluateUniqueTargetsInto first freeze the needed cells and aspects into a Snapshot,
 * evaluate every rule against that frozen state, then sum the deltas and sanitize once. processAll
 * writes the changed values back through the context, while the evaluation paths only report them.
 * Aspects must be registered before any rule that targets or reads them, and every context passed
 * in must carry this engine's module id.
 */
package com.talvalor.worldsim;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

public final class RuleEngine {
    /**
     * Name of the compound inside a cell's state that holds one double per aspect, keyed by
     * AspectDef.storageKey(); every read, write and clear helper goes through it.
     */
    private static final String ASPECTS_TAG = "aspects";

    /**
     * Ids of the built-in rule types that the constructor registers; registerRuleAlgorithm rejects
     * a second algorithm under any of these ids.
     */
    public static final ResourceLocation RULE_DECAY = ResourceLocation.parse("talvalor_worldsim:decay");
    public static final ResourceLocation RULE_APPROACH = ResourceLocation.parse("talvalor_worldsim:approach");
    public static final ResourceLocation RULE_WEIGHTED_TARGET = ResourceLocation.parse("talvalor_worldsim:weighted_target");
    public static final ResourceLocation RULE_NEIGHBOR_PULL = ResourceLocation.parse("talvalor_worldsim:neighbor_pull");
    public static final ResourceLocation RULE_NEIGHBOR_EQUALIZE = ResourceLocation.parse("talvalor_worldsim:neighbor_equalize");
    public static final ResourceLocation RULE_CONSTANT_DELTA = ResourceLocation.parse("talvalor_worldsim:constant_delta");
    public static final ResourceLocation RULE_PROPORTIONAL = ResourceLocation.parse("talvalor_worldsim:proportional");
    public static final ResourceLocation RULE_ASPECT_INFLUENCE = ResourceLocation.parse("talvalor_worldsim:aspect_influence");
    public static final ResourceLocation RULE_BILINEAR = ResourceLocation.parse("talvalor_worldsim:bilinear");
    public static final ResourceLocation RULE_LOGISTIC = ResourceLocation.parse("talvalor_worldsim:logistic");
    public static final ResourceLocation RULE_LOGISTIC_ASPECT = ResourceLocation.parse("talvalor_worldsim:logistic_aspect");
    public static final ResourceLocation RULE_CONDITIONAL_DELTA = ResourceLocation.parse("talvalor_worldsim:conditional_delta");
    public static final ResourceLocation RULE_PERIODIC_DELTA = ResourceLocation.parse("talvalor_worldsim:periodic_delta");
    public static final ResourceLocation RULE_NEIGHBOR_CROSS_PULL = ResourceLocation.parse("talvalor_worldsim:neighbor_cross_pull");

    private final ResourceLocation moduleId;
    /**
     * Insertion-ordered, so processAll, readRegisteredAspects and dependentsOf visit aspects in
     * the order they were registered.
     */
    private final Map<ResourceLocation, AspectDef> aspects = new LinkedHashMap<>();
    /**
     * registerAspect adds an empty list for every aspect, so a registered aspect always finds a
     * list here and only unknown ids return null.
     */
    private final Map<ResourceLocation, List<RuleSpec>> rulesByAspect = new LinkedHashMap<>();
    private final Map<ResourceLocation, RuleDefinition> ruleDefinitions = new LinkedHashMap<>();
    /**
     * Plans built lazily by rulePlan. An entry is dropped whenever that aspect's rule list
     * changes; a plan depends only on the aspect's own rules, so no other entry needs clearing.
     */
    private final Map<ResourceLocation, RulePlan> rulePlanCache = new HashMap<>();

    /**
     * Built-in rules are registered during construction, so custom algorithms added later must use
     * other type ids.
     */
    public RuleEngine(ResourceLocation moduleId) {
        this.moduleId = Objects.requireNonNull(moduleId, "moduleId");
        registerBuiltInRules();
    }

    public ResourceLocation moduleId() {
        return moduleId;
    }

    public void registerAspect(AspectDef aspect) {
        Objects.requireNonNull(aspect, "aspect");
        // putIfAbsent leaves the first definition in place when an id repeats, and the exception
        // reports the clash.
        AspectDef previous = aspects.putIfAbsent(aspect.id(), aspect);
        if (previous != null) {
            throw new IllegalArgumentException("Aspect already registered: " + aspect.id());
        }
        // Creating the list here lets addRule append without a null check and makes ruleCount
        // return 0 for a registered aspect that has no rules.
        this.rulesByAspect.put(aspect.id(), new ArrayList<>());
        this.rulePlanCache.remove(aspect.id());
    }

    public AspectDef getAspect(ResourceLocation aspectId) {
        return this.aspects.get(aspectId);
    }

    /**
     * Returns a read-only live view of the key set, so aspects registered later show up in it;
     * registeredAspects instead returns a fixed copy.
     */
    public Collection<ResourceLocation> registeredAspectIds() {
        return Collections.unmodifiableSet(this.aspects.keySet());
    }

    public Collection<AspectDef> registeredAspects() {
        return List.copyOf(this.aspects.values());
    }

    /**
     * An unknown aspect throws instead of returning false.
     */
    public boolean hasRules(ResourceLocation aspectId) {
        requireAspect(aspectId);
        List<RuleSpec> rules = this.rulesByAspect.get(aspectId);
        return rules != null && !rules.isEmpty();
    }

    /**
     * An unknown aspect throws; a registered aspect without rules gives 0.
     */
    public int ruleCount(ResourceLocation aspectId) {
        requireAspect(aspectId);
        List<RuleSpec> rules = this.rulesByAspect.get(aspectId);
        return rules == null ? 0 : rules.size();
    }

    /**
     * Shorthand that accepts any parameters, supplies no dependency resolver and allows neighbor
     * access. Rules of such a type therefore mark their aspect's plan as incomplete, which makes
     * processAll and evaluation snapshot every registered aspect.
     */
    public void registerRuleAlgorithm(ResourceLocation ruleType, RuleAlgorithm algorithm) {
        registerRuleAlgorithm(ruleType, algorithm, parameters -> {
        }, null, true);
    }

    public void registerRuleAlgorithm(
            ResourceLocation ruleType,
            RuleAlgorithm algorithm,
            RuleParameterValidator validator,
            RuleDependencyResolver dependencyResolver,
            boolean mayUseNeighbors
    ) {
        Objects.requireNonNull(ruleType, "ruleType");
        Objects.requireNonNull(algorithm, "algorithm");
        // A null validator becomes a no-op. dependenciesComplete is true exactly when a resolver
        // is supplied, so the resolver's list is trusted as the full set of aspects the rule
        // reads.
        RuleDefinition definition = new RuleDefinition(
                algorithm,
                validator == null ? parameters -> {
                } : validator,
                dependencyResolver,
                dependencyResolver != null,
                mayUseNeighbors
        );
        // Duplicate type ids throw, and the existing definition stays.
        RuleDefinition previous = this.ruleDefinitions.putIfAbsent(ruleType, definition);
        if (previous != null) {
            throw new IllegalArgumentException("Rule algorithm already registered: " + ruleType);
        }
    }

    /**
     * Checks run in order: the aspect exists, accepts rules, the type is known, the parameters
     * validate, then the dependencies resolve. Any failure throws before the aspect's rule list or
     * plan cache is touched.
     */
    public void addRule(ResourceLocation aspectId, ResourceLocation ruleType, CompoundTag parameters) {
        AspectDef aspect = requireAspect(aspectId);
        if (aspect.readOnly()) {
            throw new IllegalArgumentException("Cannot attach rules to read-only aspect: " + aspectId);
        }
        if (!aspect.rulesEnabled()) {
            throw new IllegalArgumentException("Rules are disabled for aspect: " + aspectId);
        }
        RuleDefinition definition = this.ruleDefinitions.get(ruleType);
        if (definition == null) {
            throw new IllegalArgumentException("Unknown rule type: " + ruleType);
        }

        // Null parameters become an empty tag. Otherwise the copy keeps later edits to the
        // caller's tag out of the stored rule.
        CompoundTag safeParameters = parameters == null ? new CompoundTag() : parameters.copy();
        // A validator rejects parameters by throwing, so a rule that fails validation is never
        // stored.
        definition.validator().validate(safeParameters);

        Set<ResourceLocation> dependencies;
        // Only types registered with a resolver report dependencies; the others get an empty set,
        // marked incomplete.
        if (definition.dependenciesComplete()) {
            Collection<ResourceLocation> resolved = definition.dependencyResolver().dependencies(safeParameters);
            LinkedHashSet<ResourceLocation> safeDependencies = new LinkedHashSet<>();
            if (resolved != null) {
                for (ResourceLocation dependency : resolved) {
                    // Null entries from a resolver are dropped, which also keeps them away from
                    // Set.copyOf in RuleSpec, since that call rejects nulls.
                    if (dependency == null) {
                        continue;
                    }
                    // Every declared dependency must already be registered. This is what lets
                    // snapshots always include it, so snapshot.value never throws for a declared
                    // source aspect.
                    requireAspect(dependency);
                    safeDependencies.add(dependency);
                }
            }
            dependencies = Collections.unmodifiableSet(safeDependencies);
        } else {
            dependencies = Set.of();
        }

        // The spec carries the algorithm and flags from the definition, so evaluation never
        // consults ruleDefinitions again.
        this.rulesByAspect.get(aspectId).add(new RuleSpec(
                ruleType,
                safeParameters,
                definition.algorithm(),
                dependencies,
                definition.dependenciesComplete(),
                definition.mayUseNeighbors()
        ));
        // Only this aspect's plan can change, so only its cache entry is cleared.
        this.rulePlanCache.remove(aspectId);
    }

    /**
     * Unlike ruleCount and hasRules, an unknown aspect yields an empty list here rather than an
     * exception. The returned list is a copy.
     */
    public List<RuleSpec> rulesFor(ResourceLocation aspectId) {
        List<RuleSpec> rules = this.rulesByAspect.get(aspectId);
        if (rules == null) {
            return List.of();
        }
        return List.copyOf(rules);
    }

    /**
     * Returns the cached plan if present; otherwise it builds, caches and returns a new one.
     */
    public RulePlan rulePlan(ResourceLocation aspectId) {
        requireAspect(aspectId);
        RulePlan cached = this.rulePlanCache.get(aspectId);
        if (cached != null) {
            return cached;
        }
        List<RuleSpec> rules = this.rulesByAspect.get(aspectId);
        RulePlan built;
        if (rules == null || rules.isEmpty()) {
            // An aspect with no rules reads nothing, so its plan is complete, has no dependencies
            // and uses no neighbors.
            built = new RulePlan(aspectId, 0, Set.of(), true, false);
        } else {
            LinkedHashSet<ResourceLocation> dependencies = new LinkedHashSet<>();
            boolean complete = true;
            boolean neighbors = false;
            // The dependencies are the union over all rules, completeness holds only if every rule
            // is complete, and neighbor use holds if any rule uses neighbors. Example: decay plus
            // weighted_target on "x" gives dependencies {x}, complete and no neighbors. Adding a
            // rule from the two-argument registerRuleAlgorithm turns complete false and neighbors
            // true.
            for (RuleSpec rule : rules) {
                dependencies.addAll(rule.dependenciesInternal());
                complete &= rule.dependenciesCompleteInternal();
                neighbors |= rule.mayUseNeighborsInternal();
            }
            built = new RulePlan(
                    aspectId,
                    rules.size(),
                    Collections.unmodifiableSet(dependencies),
                    complete,
                    neighbors
            );
        }
        this.rulePlanCache.put(aspectId, built);
        return built;
    }

    public Set<ResourceLocation> dependenciesFor(ResourceLocation aspectId) {
        return rulePlan(aspectId).dependencyAspectIds();
    }

    public boolean dependenciesComplete(ResourceLocation aspectId) {
        return rulePlan(aspectId).dependenciesComplete();
    }

    public boolean rulesUseNeighbors(ResourceLocation aspectId) {
        return rulePlan(aspectId).mayUseNeighbors();
    }

    /**
     * Scans every registered aspect's plan, building and caching any that are missing. An aspect
     * whose plan is incomplete is listed only if one of its rules declared the source explicitly.
     */
    public Set<ResourceLocation> dependentsOf(ResourceLocation sourceAspectId) {
        requireAspect(sourceAspectId);
        LinkedHashSet<ResourceLocation> result = new LinkedHashSet<>();
        for (ResourceLocation candidate : this.aspects.keySet()) {
            RulePlan plan = rulePlan(candidate);
            if (plan.dependencyAspectIds().contains(sourceAspectId)) {
                result.add(candidate);
            }
        }
        return Collections.unmodifiableSet(result);
    }

    /**
     * Reads through the context's state view. An absent value reads as the aspect's default, and a
     * stored value is passed through sanitize.
     */
    public double readAspect(WorldSimContext context, WorldSimCell cell, ResourceLocation aspectId) {
        verifyContext(context);
        AspectDef aspect = requireAspect(aspectId);
        return readAspectFromState(context.readStateView(cell), aspect);
    }

    /**
     * Reads the cell state once and decodes every registered aspect from it, in registration
     * order.
     */
    public Map<ResourceLocation, Double> readRegisteredAspects(WorldSimContext context, WorldSimCell cell) {
        verifyContext(context);
        Objects.requireNonNull(cell, "cell");
        CompoundTag state = context.readStateView(cell);
        LinkedHashMap<ResourceLocation, Double> result = new LinkedHashMap<>();
        for (AspectDef aspect : this.aspects.values()) {
            result.put(aspect.id(), readAspectFromState(state, aspect));
        }
        return Collections.unmodifiableMap(result);
    }

    /**
     * True only when a value is stored for the aspect in this cell, even if it equals the default.
     */
    public boolean isAspectExplicit(WorldSimContext context, WorldSimCell cell, ResourceLocation aspectId) {
        verifyContext(context);
        AspectDef aspect = requireAspect(aspectId);
        return isAspectExplicitInState(context.readStateView(cell), aspect);
    }

    public void writeAspect(WorldSimContext context, WorldSimCell cell, ResourceLocation aspectId, double value, boolean allowReadOnly) {
        verifyContext(context);
        AspectDef aspect = requireAspect(aspectId);
        verifyWritable(aspect, allowReadOnly);
        // Sanitizing before editState means an invalid id or read-only aspect throws before any
        // edit; writeAspectToState sanitizes again on store.
        double sanitized = aspect.sanitize(value);
        context.editState(cell, state -> writeAspectToState(state, aspect, sanitized));
    }

    /**
     * Every entry is checked and sanitized before editState runs. An unknown or read-only aspect,
     * or a null value, therefore throws with the cell state untouched.
     */
    public void writeAspects(WorldSimContext context, WorldSimCell cell, Map<ResourceLocation, Double> values, boolean allowReadOnly) {
        verifyContext(context);
        Objects.requireNonNull(cell, "cell");
        Objects.requireNonNull(values, "values");
        if (values.isEmpty()) {
            return;
        }

        // Keyed by AspectDef and insertion-ordered, so writes follow the iteration order of the
        // caller's map.
        LinkedHashMap<AspectDef, Double> sanitized = new LinkedHashMap<>();
        for (Map.Entry<ResourceLocation, Double> entry : values.entrySet()) {
            AspectDef aspect = requireAspect(entry.getKey());
            verifyWritable(aspect, allowReadOnly);
            Double requested = Objects.requireNonNull(entry.getValue(), "Aspect value for " + entry.getKey());
            sanitized.put(aspect, aspect.sanitize(requested));
        }

        context.editState(cell, state -> {
            for (Map.Entry<AspectDef, Double> sanitizedEntry : sanitized.entrySet()) {
                writeAspectToState(state, sanitizedEntry.getKey(), sanitizedEntry.getValue());
            }
        });
    }

    public double addToAspect(WorldSimContext context, WorldSimCell cell, ResourceLocation aspectId, double delta, boolean allowReadOnly) {
        verifyContext(context);
        // A non-finite delta is rejected before any state is read or edited.
        if (!Double.isFinite(delta)) {
            throw new IllegalArgumentException("Aspect delta must be finite: " + delta);
        }
        AspectDef aspect = requireAspect(aspectId);
        verifyWritable(aspect, allowReadOnly);
        // Lambdas can only capture effectively final locals, so a one-element array carries the
        // committed value out of editState.
        double[] committed = new double[1];
        context.editState(cell, state -> {
            // The current value is read from the state being edited, so the read and the write
            // happen within one edit. Example: stored 4 and delta 3 write and return sanitize(7).
            double current = readAspectFromState(state, aspect);
            double next = aspect.sanitize(current + delta);
            writeAspectToState(state, aspect, next);
            committed[0] = next;
        });
        return committed[0];
    }

    /**
     * Removes only the stored entry; afterwards reads return the default and isAspectExplicit
     * returns false.
     */
    public void clearAspect(WorldSimContext context, WorldSimCell cell, ResourceLocation aspectId, boolean allowReadOnly) {
        verifyContext(context);
        AspectDef aspect = requireAspect(aspectId);
        verifyWritable(aspect, allowReadOnly);
        context.editState(cell, state -> clearAspectFromState(state, aspect));
    }

    /**
     * Works in two passes: every change is computed from one snapshot taken before any write, and
     * then all changes are written. A cell earlier in the collection therefore never sees another
     * cell's new value during the same call.
     */
    public void processAll(WorldSimContext context, Collection<WorldSimCell> cells, NeighborResolver neighborResolver) {
        verifyContext(context);
        Objects.requireNonNull(cells, "cells");
        Objects.requireNonNull(neighborResolver, "neighborResolver");
        // With no cells or no aspects there is nothing to evaluate, and the context is never read.
        if (cells.isEmpty() || aspects.isEmpty()) {
            return;
        }

        // Parameters are copied and validated once at addRule() time and each
        // RuleSpec holds its executable algorithm, so the inner loop does no
        // resolver lookups, validator calls or dependency-set rebuilding.
        List<AspectDef> evaluatedAspects = new ArrayList<>();
        boolean allDependenciesKnown = true;
        boolean anyNeighborRule = false;
        LinkedHashSet<ResourceLocation> snapshotAspectIds = new LinkedHashSet<>();
        // An aspect is evaluated only if it is writable, has rules enabled and has at least one
        // rule. Its own id plus its plan's dependencies decide which aspects the snapshot holds.
        for (AspectDef aspect : this.aspects.values()) {
            List<RuleSpec> rules = this.rulesByAspect.get(aspect.id());
            if (aspect.readOnly() || !aspect.rulesEnabled() || rules == null || rules.isEmpty()) {
                continue;
            }
            evaluatedAspects.add(aspect);
            snapshotAspectIds.add(aspect.id());
            RulePlan plan = rulePlan(aspect.id());
            allDependenciesKnown &= plan.dependenciesComplete();
            anyNeighborRule |= plan.mayUseNeighbors();
            snapshotAspectIds.addAll(plan.dependencyAspectIds());
        }
        if (evaluatedAspects.isEmpty()) {
            return;
        }
        // A rule with unknown dependencies could read any aspect, so the snapshot widens to all
        // registered aspects and snapshot.value finds whichever one it asks for.
        if (!allDependenciesKnown) {
            snapshotAspectIds.clear();
            snapshotAspectIds.addAll(this.aspects.keySet());
        }

        // Copied once so both passes walk the cells in the same fixed order.
        List<WorldSimCell> orderedCells = new ArrayList<>(cells);
        final Map<WorldSimCellKey, WorldSimCell> cellByKey;
        // The key-to-cell map is built only when some rule may use neighbors; rules without
        // neighbor access never see it.
        if (anyNeighborRule) {
            Map<WorldSimCellKey, WorldSimCell> mutable = new HashMap<>();
            for (WorldSimCell cell : orderedCells) {
                mutable.put(cell.key(), cell);
            }
            cellByKey = Collections.unmodifiableMap(mutable);
        } else {
            cellByKey = Map.of();
        }

        // Only the cells passed in are snapshotted. Neighbor keys outside the collection fail
        // containsCell, and the built-in neighbor rules skip them.
        Snapshot snapshot = buildSnapshot(context, orderedCells, snapshotAspectIds);
        // Holds pending writes until every cell is evaluated; only aspects whose sanitized value
        // differs from the start value are recorded.
        Map<WorldSimCellKey, Map<ResourceLocation, Double>> changedValues = new HashMap<>();

        for (WorldSimCell cell : orderedCells) {
            LinkedHashMap<ResourceLocation, Double> cellChanges = null;
            for (AspectDef aspect : evaluatedAspects) {
                // Every rule for this aspect sees the same start value, because deltas from
                // earlier rules are summed rather than applied in between.
                double startValue = snapshot.value(cell.key(), aspect.id());
                double accumulatedDelta = 0.0D;
                List<RuleSpec> rules = this.rulesByAspect.get(aspect.id());

                for (RuleSpec rule : rules) {
                    RuleContext ruleContext = new RuleContext(
                            context.currentStep(),
                            cell,
                            aspect,
                            startValue,
                            snapshot,
                            neighborResolver,
                            cellByKey,
                            rule
                    );

                    double delta = rule.algorithmInternal().evaluate(ruleContext);
                    // Each delta is checked, and then the running sum as well: two finite deltas
                    // can still overflow, for example Double.MAX_VALUE twice sums to Infinity.
                    if (!Double.isFinite(delta)) {
                        throw new IllegalStateException("Rule " + rule.type() + " produced non-finite delta for aspect " + aspect.id() + " in cell " + cell.key());
                    }
                    accumulatedDelta += delta;
                    if (!Double.isFinite(accumulatedDelta)) {
                        throw new IllegalStateException("Accumulated rule delta became non-finite for " + aspect.id() + " in cell " + cell.key());
                    }
                }

                // Sanitize runs once, on the summed result. Example: start 10, decay at rate 0.1
                // gives -1 and constant_delta 3 gives +3, so the accumulated delta is 2 and the
                // value becomes sanitize(12).
                double finalValue = aspect.sanitize(startValue + accumulatedDelta);
                // Unchanged values are not written, so an aspect still at its default stays absent
                // from the state. Double.compare treats 0.0 and -0.0 as different values.
                if (Double.compare(startValue, finalValue) == 0) {
                    continue;
                }

                // The map is created lazily, so cells with no change allocate nothing.
                if (cellChanges == null) {
                    cellChanges = new LinkedHashMap<>();
                }
                cellChanges.put(aspect.id(), finalValue);
            }

            if (cellChanges != null && !cellChanges.isEmpty()) {
                changedValues.put(cell.key(), cellChanges);
            }
        }

        // Write pass: one editState per changed cell, in input order.
        for (WorldSimCell cell : orderedCells) {
            Map<ResourceLocation, Double> values = changedValues.get(cell.key());
            if (values == null || values.isEmpty()) {
                continue;
            }
            context.editState(cell, state -> {
                for (Map.Entry<ResourceLocation, Double> entry : values.entrySet()) {
                    // The id came from a registered AspectDef, so this lookup finds it;
                    // writeAspectToState sanitizes again on store.
                    AspectDef aspect = this.aspects.get(entry.getKey());
                    writeAspectToState(state, aspect, entry.getValue());
                }
            });
        }
    }

    /**
     * Evaluates selected rule targets against a frozen initial snapshot without
     * applying the resulting values. Callers provide an explicit set of target
     * cells and aspects.
     */
    public List<AspectEvaluation> evaluateTargets(WorldSimContext context,
                                                  Collection<RuleTarget> targets,
                                                  NeighborResolver neighborResolver,
                                                  Function<WorldSimCellKey, WorldSimCell> cellResolver) {
        verifyContext(context);
        Objects.requireNonNull(targets, "targets");
        Objects.requireNonNull(neighborResolver, "neighborResolver");
        Objects.requireNonNull(cellResolver, "cellResolver");
        if (targets.isEmpty()) {
            return List.of();
        }

        // Deduplicates by cell key and aspect id. The first target for a pair is kept, and later
        // ones are dropped even if they carry a different cell object with the same key.
        LinkedHashMap<WorldSimCellKey, LinkedHashSet<ResourceLocation>> seen = new LinkedHashMap<>();
        List<RuleTarget> uniqueTargets = new ArrayList<>(targets.size());
        for (RuleTarget target : targets) {
            Objects.requireNonNull(target, "target");
            WorldSimCell cell = Objects.requireNonNull(target.cell(), "RuleTarget.cell");
            ResourceLocation aspectId = Objects.requireNonNull(target.aspectId(), "RuleTarget.aspectId");
            AspectDef aspect = requireAspect(aspectId);
            // requireAspect has already thrown for unknown ids. Targets whose aspect cannot be
            // evaluated are skipped silently and produce no result.
            if (aspect.readOnly() || !aspect.rulesEnabled() || !hasRules(aspectId)) {
                continue;
            }
            if (seen.computeIfAbsent(cell.key(), ignored -> new LinkedHashSet<>()).add(aspectId)) {
                uniqueTargets.add(target);
            }
        }
        if (uniqueTargets.isEmpty()) {
            return List.of();
        }

        List<AspectEvaluation> evaluations = new ArrayList<>(uniqueTargets.size());
        // Results are appended in the order of the kept targets, one per target.
        evaluateUniqueTargetsInto(context, uniqueTargets, neighborResolver, cellResolver, (cell, aspectId, startValue, finalValue) ->
                evaluations.add(new AspectEvaluation(cell, aspectId, startValue, finalValue))
        );
        return Collections.unmodifiableList(evaluations);
    }

    /**
     * Evaluation-only path for callers that already validated and
     * deduplicated their target list. Results are passed to the
     * {@link AspectEvaluationSink} as primitive values.
     */
    void evaluateUniqueTargetsInto(WorldSimContext context,
                                   List<RuleTarget> targets,
                                   NeighborResolver neighborResolver,
                                   Function<WorldSimCellKey, WorldSimCell> cellResolver,
                                   AspectEvaluationSink sink) {
        // Runs the same filters again, but does not deduplicate: each evaluable target produces
        // one sink call, even if it repeats.
        verifyContext(context);
        Objects.requireNonNull(targets, "targets");
        Objects.requireNonNull(neighborResolver, "neighborResolver");
        Objects.requireNonNull(cellResolver, "cellResolver");
        Objects.requireNonNull(sink, "sink");
        if (targets.isEmpty()) {
            return;
        }

        // putIfAbsent keeps the first cell object seen for each key as the one whose state is
        // snapshotted.
        LinkedHashMap<WorldSimCellKey, WorldSimCell> targetCells = new LinkedHashMap<>();
        LinkedHashSet<ResourceLocation> snapshotAspectIds = new LinkedHashSet<>();
        boolean allDependenciesKnown = true;
        boolean anyNeighborRule = false;
        // Collects target cells and, like processAll, the union of target aspects and their
        // dependencies, along with the completeness and neighbor flags.
        for (RuleTarget target : targets) {
            Objects.requireNonNull(target, "target");
            WorldSimCell cell = Objects.requireNonNull(target.cell(), "RuleTarget.cell");
            ResourceLocation aspectId = Objects.requireNonNull(target.aspectId(), "RuleTarget.aspectId");
            AspectDef aspect = requireAspect(aspectId);
            if (aspect.readOnly() || !aspect.rulesEnabled() || !hasRules(aspectId)) {
                continue;
            }
            targetCells.putIfAbsent(cell.key(), cell);
            RulePlan plan = rulePlan(aspectId);
            snapshotAspectIds.add(aspectId);
            snapshotAspectIds.addAll(plan.dependencyAspectIds());
            allDependenciesKnown &= plan.dependenciesComplete();
            anyNeighborRule |= plan.mayUseNeighbors();
        }
        if (targetCells.isEmpty()) {
            return;
        }

        // One target with unknown dependencies widens the snapshot to every registered aspect.
        if (!allDependenciesKnown) {
            snapshotAspectIds.clear();
            snapshotAspectIds.addAll(this.aspects.keySet());
        }

        // The caching wrapper lets neighbor lists fetched while widening the snapshot be reused
        // when neighbor rules run, so the delegate is asked at most once per key in this call.
        NeighborResolver cachedNeighborResolver = anyNeighborRule
                ? new CachingNeighborResolver(neighborResolver)
                : neighborResolver;

        // Starts from the target cells and grows with resolvable neighbors of targets whose aspect
        // uses neighbor rules.
        LinkedHashMap<WorldSimCellKey, WorldSimCell> snapshotCellsByKey = new LinkedHashMap<>(targetCells);
        if (anyNeighborRule) {
            // Neighbor rules can read cells outside the target set, so directly
            // resolvable neighbors are added to the snapshot. Neighbors of
            // neighbors are not included.
            for (RuleTarget target : targets) {
                ResourceLocation aspectId = target.aspectId();
                AspectDef aspect = this.aspects.get(aspectId);
                // Only targets whose own plan uses neighbors pull extra cells into the snapshot.
                if (aspect == null || aspect.readOnly() || !aspect.rulesEnabled() || !hasRules(aspectId) || !rulePlan(aspectId).mayUseNeighbors()) {
                    continue;
                }
                WorldSimCellKey sourceKey = target.cell().key();
                Collection<WorldSimCellKey> neighbors = cachedNeighborResolver.neighborsOf(sourceKey);
                if (neighbors == null || neighbors.isEmpty()) {
                    continue;
                }
                for (WorldSimCellKey neighborKey : neighbors) {
                    // Keys already in the snapshot skip the cellResolver call.
                    if (neighborKey == null || snapshotCellsByKey.containsKey(neighborKey)) {
                        continue;
                    }
                    // A null from cellResolver leaves that neighbor out; neighbor rules then see
                    // containsCell false for it and skip it.
                    WorldSimCell neighborCell = cellResolver.apply(neighborKey);
                    if (neighborCell != null) {
                        snapshotCellsByKey.put(neighborKey, neighborCell);
                    }
                }
            }
        }

        Snapshot snapshot = buildSnapshot(context, snapshotCellsByKey.values(), snapshotAspectIds);
        // Neighbor rules receive every snapshotted cell, neighbors included; otherwise the map
        // stays empty.
        Map<WorldSimCellKey, WorldSimCell> cellByKey = anyNeighborRule ? Collections.unmodifiableMap(snapshotCellsByKey) : Map.of();

        for (RuleTarget target : targets) {
            WorldSimCell cell = target.cell();
            ResourceLocation aspectId = target.aspectId();
            AspectDef aspect = this.aspects.get(aspectId);
            if (aspect == null || aspect.readOnly() || !aspect.rulesEnabled()) {
                continue;
            }
            List<RuleSpec> rules = this.rulesByAspect.get(aspectId);
            if (rules == null || rules.isEmpty()) {
                continue;
            }

            // Same accumulation as processAll: each rule sees the frozen start value, and the
            // deltas are summed and checked for finiteness.
            double startValue = snapshot.value(cell.key(), aspectId);
            double accumulatedDelta = 0.0D;
            for (RuleSpec rule : rules) {
                RuleContext ruleContext = new RuleContext(
                        context.currentStep(),
                        cell,
                        aspect,
                        startValue,
                        snapshot,
                        cachedNeighborResolver,
                        cellByKey,
                        rule
                );
                double delta = rule.algorithmInternal().evaluate(ruleContext);
                if (!Double.isFinite(delta)) {
                    throw new IllegalStateException("Rule " + rule.type() + " produced non-finite delta for aspect " + aspectId + " in cell " + cell.key());
                }
                accumulatedDelta += delta;
                if (!Double.isFinite(accumulatedDelta)) {
                    throw new IllegalStateException("Accumulated rule delta became non-finite for " + aspectId + " in cell " + cell.key());
                }
            }
            // Sanitized once and passed to the sink as primitives; no cell state is written.
            double finalValue = aspect.sanitize(startValue + accumulatedDelta);
            sink.accept(cell, aspectId, startValue, finalValue);
        }
    }

    /**
     * Builds a flat row-major table with one row of aspectCount doubles per cell. Example: with
     * aspects [a, b, c] and three cells, cell 2's value for b is at index 2 * 3 + 1 = 7.
     */
    private Snapshot buildSnapshot(WorldSimContext context, Collection<WorldSimCell> cells, Collection<ResourceLocation> aspectIds) {
        List<AspectDef> snapshotAspects = new ArrayList<>(aspectIds.size());
        Map<ResourceLocation, Integer> aspectIndex = new HashMap<>();
        for (ResourceLocation aspectId : aspectIds) {
            // A repeated aspect id is skipped, so each aspect gets exactly one column.
            if (aspectIndex.containsKey(aspectId)) {
                continue;
            }
            aspectIndex.put(aspectId, snapshotAspects.size());
            // Throws for an unregistered id, so the snapshot holds only known aspects.
            snapshotAspects.add(requireAspect(aspectId));
        }

        List<WorldSimCell> snapshotCells = new ArrayList<>(cells);
        Map<WorldSimCellKey, Integer> cellIndex = new HashMap<>();
        // Column order, kept so valuesFor can rebuild an id-to-value map for a row.
        ResourceLocation[] orderedAspectIds = new ResourceLocation[snapshotAspects.size()];
        for (int i = 0; i < snapshotAspects.size(); i++) {
            orderedAspectIds[i] = snapshotAspects.get(i).id();
        }
        int aspectCount = snapshotAspects.size();
        double[] values = new double[snapshotCells.size() * aspectCount];
        for (int cellOffset = 0; cellOffset < snapshotCells.size(); cellOffset++) {
            WorldSimCell cell = snapshotCells.get(cellOffset);
            cellIndex.put(cell.key(), cellOffset);
            // The state view is read without copying; absent entries read as
            // the aspect's default value.
            CompoundTag state = context.readStateView(cell);
            CompoundTag aspectsTag = aspectsTagView(state);
            // Start of this cell's row in the flat array.
            int base = cellOffset * aspectCount;
            for (int aspectOffset = 0; aspectOffset < aspectCount; aspectOffset++) {
                values[base + aspectOffset] = readAspectFromAspectsTag(aspectsTag, snapshotAspects.get(aspectOffset));
            }
        }
        return new Snapshot(
                Collections.unmodifiableMap(cellIndex),
                Collections.unmodifiableMap(aspectIndex),
                orderedAspectIds,
                values
        );
    }

    /**
     * Each registration supplies an algorithm, a validator run once in addRule, a resolver listing
     * the aspects the rule reads, and a neighbor flag. At evaluation the algorithms read
     * parameters again through ctx with the same checks.
     */
    private void registerBuiltInRules() {
        // Shrinks the value by a fraction of itself: value 10 and rate 0.1 give a delta of -1.
        registerRuleAlgorithm(RULE_DECAY, ctx -> {
            double rate = ctx.requiredUnitRate("rate");
            return -ctx.value() * rate;
        }, parameters -> requiredUnitRate(parameters, "rate", RULE_DECAY), parameters -> List.of(), false);

        // Moves a fraction of the way toward a fixed target: target 20, value 10 and rate 0.25
        // give +2.5, and rate 1 reaches the target in one step.
        registerRuleAlgorithm(RULE_APPROACH, ctx -> {
            double target = ctx.requiredDouble("target");
            double rate = ctx.requiredUnitRate("rate");
            return (target - ctx.value()) * rate;
        }, parameters -> {
            requiredDouble(parameters, "target", RULE_APPROACH);
            requiredUnitRate(parameters, "rate", RULE_APPROACH);
        }, parameters -> List.of(), false);

        // Moves toward another aspect's value in the same cell. target_aspect is declared as a
        // dependency, so the snapshot always holds it.
        registerRuleAlgorithm(RULE_WEIGHTED_TARGET, ctx -> {
            ResourceLocation targetAspectId = ctx.requiredResourceLocation("target_aspect");
            double targetValue = ctx.snapshot().value(ctx.cellKey(), targetAspectId);
            double weight = ctx.requiredUnitRate("weight");
            return (targetValue - ctx.value()) * weight;
        }, parameters -> {
            requiredResourceLocation(parameters, "target_aspect", RULE_WEIGHTED_TARGET);
            requiredUnitRate(parameters, "weight", RULE_WEIGHTED_TARGET);
        }, parameters -> List.of(requiredResourceLocation(parameters, "target_aspect", RULE_WEIGHTED_TARGET)), false);

        // Pulls toward the average of the snapshotted neighbors' values for this aspect. Example:
        // neighbors 4 and 8, value 2 and rate 0.5 give average 6 and delta +2.
        registerRuleAlgorithm(RULE_NEIGHBOR_PULL, ctx -> {
            double rate = ctx.requiredUnitRate("rate");
            Collection<WorldSimCellKey> neighbors = ctx.neighborResolver().neighborsOf(ctx.cellKey());
            if (neighbors == null || neighbors.isEmpty()) {
                return 0.0D;
            }

            double sum = 0.0D;
            int count = 0;
            for (WorldSimCellKey neighborKey : neighbors) {
                // Neighbors that are not in the snapshot are skipped and excluded from the
                // average's count.
                if (!ctx.snapshot().containsCell(neighborKey)) {
                    continue;
                }
                sum += ctx.snapshot().value(neighborKey, ctx.aspect().id());
                count++;
            }
            if (count == 0) {
                return 0.0D;
            }
            // count is at least 1 here, so the division is defined.
            double average = sum / count;
            return (average - ctx.value()) * rate;
        }, parameters -> requiredUnitRate(parameters, "rate", RULE_NEIGHBOR_PULL), parameters -> List.of(), true);

        // Adds rate times each snapshotted neighbor's difference, with no averaging, so the delta
        // grows with the neighbor count. Same example: 0.5 * (4 - 2) + 0.5 * (8 - 2) = +4.
        registerRuleAlgorithm(RULE_NEIGHBOR_EQUALIZE, ctx -> {
            double rate = ctx.requiredUnitRate("rate");
            Collection<WorldSimCellKey> neighbors = ctx.neighborResolver().neighborsOf(ctx.cellKey());
            if (neighbors == null || neighbors.isEmpty()) {
                return 0.0D;
            }

            double delta = 0.0D;
            for (WorldSimCellKey neighborKey : neighbors) {
                if (!ctx.snapshot().containsCell(neighborKey)) {
                    continue;
                }
                double neighborValue = ctx.snapshot().value(neighborKey, ctx.aspect().id());
                delta += rate * (neighborValue - ctx.value());
            }
            return delta;
        }, parameters -> requiredUnitRate(parameters, "rate", RULE_NEIGHBOR_EQUALIZE), parameters -> List.of(), true);

        // Adds a fixed finite amount every step.
        registerRuleAlgorithm(RULE_CONSTANT_DELTA, ctx -> ctx.requiredDouble("amount"),
                parameters -> requiredDouble(parameters, "amount", RULE_CONSTANT_DELTA), parameters -> List.of(), false);

        // Adds value times rate, where rate may be any finite number, including negative or above
        // 1: value 10 and rate -0.2 give -2.
        registerRuleAlgorithm(RULE_PROPORTIONAL, ctx -> ctx.value() * ctx.requiredDouble("rate"),
                parameters -> requiredDouble(parameters, "rate", RULE_PROPORTIONAL), parameters -> List.of(), false);

        // Adds coefficient times another aspect's value in the same cell; the source is a declared
        // dependency.
        registerRuleAlgorithm(RULE_ASPECT_INFLUENCE, ctx -> {
            ResourceLocation sourceAspect = ctx.requiredResourceLocation("source_aspect");
            double coefficient = ctx.requiredDouble("coefficient");
            double source = ctx.snapshot().value(ctx.cellKey(), sourceAspect);
            return source * coefficient;
        }, parameters -> {
            requiredResourceLocation(parameters, "source_aspect", RULE_ASPECT_INFLUENCE);
            requiredDouble(parameters, "coefficient", RULE_ASPECT_INFLUENCE);
        }, parameters -> List.of(requiredResourceLocation(parameters, "source_aspect", RULE_ASPECT_INFLUENCE)), false);

        // Adds value times source times coefficient: value 2, source 3 and coefficient 0.5 give
        // +3.
        registerRuleAlgorithm(RULE_BILINEAR, ctx -> {
            ResourceLocation sourceAspect = ctx.requiredResourceLocation("source_aspect");
            double coefficient = ctx.requiredDouble("coefficient");
            double source = ctx.snapshot().value(ctx.cellKey(), sourceAspect);
            return ctx.value() * source * coefficient;
        }, parameters -> {
            requiredResourceLocation(parameters, "source_aspect", RULE_BILINEAR);
            requiredDouble(parameters, "coefficient", RULE_BILINEAR);
        }, parameters -> List.of(requiredResourceLocation(parameters, "source_aspect", RULE_BILINEAR)), false);

        // Logistic growth toward capacity: rate 0.1, value 50 and capacity 100 give 0.1 * 50 * 0.5
        // = +2.5. Values above capacity give a negative delta.
        registerRuleAlgorithm(RULE_LOGISTIC, ctx -> {
            double rate = ctx.requiredNonNegative("rate");
            double capacity = ctx.requiredPositive("capacity");
            return rate * ctx.value() * (1.0D - ctx.value() / capacity);
        }, parameters -> {
            requiredNonNegative(parameters, "rate", RULE_LOGISTIC);
            requiredPositive(parameters, "capacity", RULE_LOGISTIC);
        }, parameters -> List.of(), false);

        // Like logistic, but the capacity is read from another aspect in the same cell, declared
        // as a dependency.
        registerRuleAlgorithm(RULE_LOGISTIC_ASPECT, ctx -> {
            double rate = ctx.requiredNonNegative("rate");
            ResourceLocation capacityAspect = ctx.requiredResourceLocation("capacity_aspect");
            double capacity = ctx.snapshot().value(ctx.cellKey(), capacityAspect);
            // A non-positive capacity returns 0, which avoids dividing by zero or by a negative
            // capacity.
            if (capacity <= 0.0D) {
                return 0.0D;
            }
            return rate * ctx.value() * (1.0D - ctx.value() / capacity);
        }, parameters -> {
            requiredNonNegative(parameters, "rate", RULE_LOGISTIC_ASPECT);
            requiredResourceLocation(parameters, "capacity_aspect", RULE_LOGISTIC_ASPECT);
        }, parameters -> List.of(requiredResourceLocation(parameters, "capacity_aspect", RULE_LOGISTIC_ASPECT)), false);

        // Adds amount only while the condition aspect lies within [min, max], bounds included. A
        // missing bound defaults to -Double.MAX_VALUE or Double.MAX_VALUE.
        registerRuleAlgorithm(RULE_CONDITIONAL_DELTA, ctx -> {
            ResourceLocation conditionAspect = ctx.requiredResourceLocation("condition_aspect");
            double condition = ctx.snapshot().value(ctx.cellKey(), conditionAspect);
            double minimum = ctx.optionalDouble("min", -Double.MAX_VALUE);
            double maximum = ctx.optionalDouble("max", Double.MAX_VALUE);
            if (condition < minimum || condition > maximum) {
                return 0.0D;
            }
            return ctx.requiredDouble("amount");
        }, parameters -> {
            requiredResourceLocation(parameters, "condition_aspect", RULE_CONDITIONAL_DELTA);
            requiredDouble(parameters, "amount", RULE_CONDITIONAL_DELTA);
            // At least one bound is required and min may not exceed max, so a range of one point
            // (min == max) is allowed.
            if (!parameters.contains("min") && !parameters.contains("max")) {
                throw new IllegalArgumentException("Rule " + RULE_CONDITIONAL_DELTA + " requires at least one of 'min' or 'max'.");
            }
            double minimum = optionalDouble(parameters, "min", -Double.MAX_VALUE, RULE_CONDITIONAL_DELTA);
            double maximum = optionalDouble(parameters, "max", Double.MAX_VALUE, RULE_CONDITIONAL_DELTA);
            if (minimum > maximum) {
                throw new IllegalArgumentException("Rule " + RULE_CONDITIONAL_DELTA + " has min > max.");
            }
        }, parameters -> List.of(requiredResourceLocation(parameters, "condition_aspect", RULE_CONDITIONAL_DELTA)), false);

        // Adds amount on steps where (step - offset) is a multiple of interval. Example: interval
        // 5 and offset 2 fire at step 12, where the shifted step is 10.
        registerRuleAlgorithm(RULE_PERIODIC_DELTA, ctx -> {
            int interval = ctx.requiredPositiveInt("interval");
            int offset = ctx.optionalInt("offset", 0);
            long shifted = ctx.currentStep() - offset;
            // floorMod keeps the result non-negative for steps before the offset: step 1 with
            // offset 2 gives floorMod(-1, 5) = 4, so the rule does not fire.
            if (Math.floorMod(shifted, (long) interval) != 0L) {
                return 0.0D;
            }
            return ctx.requiredDouble("amount");
        }, parameters -> {
            requiredPositiveInt(parameters, "interval", RULE_PERIODIC_DELTA);
            if (parameters.contains("offset")) {
                parameters.getInt("offset");
            }
            requiredDouble(parameters, "amount", RULE_PERIODIC_DELTA);
        }, parameters -> List.of(), false);

        // Pulls this aspect toward the neighbors' average of a different source aspect. Example:
        // neighbor sources 6 and 10, own value 5 and rate 0.5 give +1.5.
        registerRuleAlgorithm(RULE_NEIGHBOR_CROSS_PULL, ctx -> {
            ResourceLocation sourceAspect = ctx.requiredResourceLocation("source_aspect");
            double rate = ctx.requiredUnitRate("rate");
            Collection<WorldSimCellKey> neighbors = ctx.neighborResolver().neighborsOf(ctx.cellKey());
            if (neighbors == null || neighbors.isEmpty()) {
                return 0.0D;
            }

            double sum = 0.0D;
            int count = 0;
            for (WorldSimCellKey neighborKey : neighbors) {
                if (!ctx.snapshot().containsCell(neighborKey)) {
                    continue;
                }
                sum += ctx.snapshot().value(neighborKey, sourceAspect);
                count++;
            }
            if (count == 0) {
                return 0.0D;
            }
            double average = sum / count;
            return (average - ctx.value()) * rate;
        }, parameters -> {
            requiredResourceLocation(parameters, "source_aspect", RULE_NEIGHBOR_CROSS_PULL);
            requiredUnitRate(parameters, "rate", RULE_NEIGHBOR_CROSS_PULL);
        }, parameters -> List.of(requiredResourceLocation(parameters, "source_aspect", RULE_NEIGHBOR_CROSS_PULL)), true);
    }

    /**
     * Returns the stored compound itself, not a copy, or null when the state or the tag is absent.
     */
    static CompoundTag aspectsTagView(CompoundTag state) {
        if (state == null || !state.contains(ASPECTS_TAG)) {
            return null;
        }
        return state.getCompound(ASPECTS_TAG);
    }

    /**
     * An absent tag or key returns the default as is, while a stored value is sanitized before it
     * is returned.
     */
    static double readAspectFromAspectsTag(CompoundTag aspectsTag, AspectDef aspect) {
        if (aspectsTag == null) {
            return aspect.defaultValue();
        }
        String key = aspect.storageKey();
        if (!aspectsTag.contains(key)) {
            return aspect.defaultValue();
        }
        return aspect.sanitize(aspectsTag.getDouble(key));
    }

    static double readAspectFromState(CompoundTag state, AspectDef aspect) {
        return readAspectFromAspectsTag(aspectsTagView(state), aspect);
    }

    /**
     * Checks presence only, not the stored value.
     */
    static boolean isAspectExplicitInAspectsTag(CompoundTag aspectsTag, AspectDef aspect) {
        return aspectsTag != null && aspectsTag.contains(aspect.storageKey());
    }

    static boolean isAspectExplicitInState(CompoundTag state, AspectDef aspect) {
        return isAspectExplicitInAspectsTag(aspectsTagView(state), aspect);
    }

    /**
     * Writes into the existing compound in place and attaches a new one only when none exists.
     * Sanitizing here means every write path stores a sanitized value.
     */
    static void writeAspectToState(CompoundTag state, AspectDef aspect, double value) {
        boolean existing = state.contains(ASPECTS_TAG);
        CompoundTag aspectsTag = existing ? state.getCompound(ASPECTS_TAG) : new CompoundTag();
        aspectsTag.putDouble(aspect.storageKey(), aspect.sanitize(value));
        if (!existing) {
            state.put(ASPECTS_TAG, aspectsTag);
        }
    }

    /**
     * Nothing happens when no aspects compound exists; an emptied compound is left in the state.
     */
    static void clearAspectFromState(CompoundTag state, AspectDef aspect) {
        if (!state.contains(ASPECTS_TAG)) {
            return;
        }
        state.getCompound(ASPECTS_TAG).remove(aspect.storageKey());
    }

    /**
     * Central lookup: a null id throws NullPointerException and an unknown id throws
     * IllegalArgumentException.
     */
    private AspectDef requireAspect(ResourceLocation aspectId) {
        Objects.requireNonNull(aspectId, "aspectId");
        AspectDef aspect = this.aspects.get(aspectId);
        if (aspect == null) {
            throw new IllegalArgumentException("Unknown aspect: " + aspectId);
        }
        return aspect;
    }

    /**
     * allowReadOnly lets explicit callers write read-only aspects; rule evaluation never does,
     * because processAll skips them.
     */
    private static void verifyWritable(AspectDef aspect, boolean allowReadOnly) {
        if (aspect.readOnly() && !allowReadOnly) {
            throw new IllegalStateException("Aspect is read-only: " + aspect.id());
        }
    }

    /**
     * Rejects contexts from another module, so one engine's aspects and rules never run against a
     * different module's state.
     */
    private void verifyContext(WorldSimContext context) {
        Objects.requireNonNull(context, "context");
        if (!this.moduleId.equals(context.moduleId())) {
            throw new IllegalArgumentException(
                    "RuleEngine belongs to module " + this.moduleId + " but received context for " + context.moduleId()
            );
        }
    }

    /**
     * Requires the key to be present and the value finite, so NaN and infinities are rejected.
     */
    private static double requiredDouble(CompoundTag parameters, String key, ResourceLocation ruleType) {
        if (!parameters.contains(key)) {
            throw new IllegalArgumentException("Rule " + ruleType + " requires numeric parameter '" + key + "'.");
        }
        double value = parameters.getDouble(key);
        if (!Double.isFinite(value)) {
            throw new IllegalArgumentException("Rule " + ruleType + " parameter '" + key + "' must be finite.");
        }
        return value;
    }

    /**
     * A missing key returns the fallback without any check; a present value must be finite.
     */
    private static double optionalDouble(CompoundTag parameters, String key, double fallback, ResourceLocation ruleType) {
        if (!parameters.contains(key)) {
            return fallback;
        }
        double value = parameters.getDouble(key);
        if (!Double.isFinite(value)) {
            throw new IllegalArgumentException("Rule " + ruleType + " parameter '" + key + "' must be finite.");
        }
        return value;
    }

    /**
     * The bounds 0 and 1 are both allowed.
     */
    private static double requiredUnitRate(CompoundTag parameters, String key, ResourceLocation ruleType) {
        double value = requiredDouble(parameters, key, ruleType);
        if (value < 0.0D || value > 1.0D) {
            throw new IllegalArgumentException("Rule " + ruleType + " parameter '" + key + "' must be between 0 and 1.");
        }
        return value;
    }

    /**
     * Zero passes, negatives are rejected.
     */
    private static double requiredNonNegative(CompoundTag parameters, String key, ResourceLocation ruleType) {
        double value = requiredDouble(parameters, key, ruleType);
        if (value < 0.0D) {
            throw new IllegalArgumentException("Rule " + ruleType + " parameter '" + key + "' must be non-negative.");
        }
        return value;
    }

    /**
     * Zero is rejected, unlike requiredNonNegative.
     */
    private static double requiredPositive(CompoundTag parameters, String key, ResourceLocation ruleType) {
        double value = requiredDouble(parameters, key, ruleType);
        if (value <= 0.0D) {
            throw new IllegalArgumentException("Rule " + ruleType + " parameter '" + key + "' must be greater than zero.");
        }
        return value;
    }

    /**
     * Zero and negative values are rejected.
     */
    private static int requiredPositiveInt(CompoundTag parameters, String key, ResourceLocation ruleType) {
        if (!parameters.contains(key)) {
            throw new IllegalArgumentException("Rule " + ruleType + " requires integer parameter '" + key + "'.");
        }
        int value = parameters.getInt(key);
        if (value <= 0) {
            throw new IllegalArgumentException("Rule " + ruleType + " parameter '" + key + "' must be a positive integer.");
        }
        return value;
    }

    /**
     * Blank strings, made only of whitespace, are rejected as well as missing keys.
     */
    private static String requiredString(CompoundTag parameters, String key, ResourceLocation ruleType) {
        if (!parameters.contains(key)) {
            throw new IllegalArgumentException("Rule " + ruleType + " requires string parameter '" + key + "'.");
        }
        String value = parameters.getString(key);
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException("Rule " + ruleType + " parameter '" + key + "' cannot be blank.");
        }
        return value;
    }

    /**
     * Parse failures are rethrown as IllegalArgumentException, with the rule type and the
     * offending text.
     */
    private static ResourceLocation requiredResourceLocation(CompoundTag parameters, String key, ResourceLocation ruleType) {
        String text = requiredString(parameters, key, ruleType);
        try {
            return ResourceLocation.parse(text);
        } catch (RuntimeException exception) {
            throw new IllegalArgumentException("Rule " + ruleType + " parameter '" + key + "' is not a valid ResourceLocation: " + text, exception);
        }
    }

    /**
     * The built-in neighbor rules treat a null or empty result as having no neighbors and return a
     * delta of 0.
     */
    @FunctionalInterface
    public interface NeighborResolver {
        Collection<WorldSimCellKey> neighborsOf(WorldSimCellKey cellKey);
    }

    /**
     * Single-cell inspection target for {@link RuleEngine#evaluateTargets}.
     *
     * @param cell resolved simulation cell
     * @param aspectId aspect to evaluate; read-only aspects are ignored
     */
    public record RuleTarget(WorldSimCell cell, ResourceLocation aspectId) {
        /**
         * Null parts are rejected when the target is built; evaluation still checks them again.
         */
        public RuleTarget {
            Objects.requireNonNull(cell, "cell");
            Objects.requireNonNull(aspectId, "aspectId");
        }
    }

    /**
     * Immutable result returned by {@link RuleEngine#evaluateTargets}.
     *
     * <p>{@code finalValue} is the complete aspect result after sanitizing.
     * Multiple rules are evaluated against the same {@code startValue}; their
     * deltas are summed before the aspect is sanitized, matching
     * {@code processAll}.</p>
     */
    public record AspectEvaluation(WorldSimCell cell, ResourceLocation aspectId, double startValue, double finalValue) {
        /**
         * Non-finite start or final values are rejected, so every result is a finite number.
         */
        public AspectEvaluation {
            Objects.requireNonNull(cell, "cell");
            Objects.requireNonNull(aspectId, "aspectId");
            if (!Double.isFinite(startValue) || !Double.isFinite(finalValue)) {
                throw new IllegalArgumentException("AspectEvaluation values must be finite.");
            }
        }

        /**
         * Final value minus start value, after sanitizing, so clamping or rounding by sanitize
         * shows up here.
         */
        public double delta() {
            return finalValue - startValue;
        }

        /**
         * Uses Double.compare, the same test processAll uses to decide whether to write.
         */
        public boolean changed() {
            return Double.compare(startValue, finalValue) != 0;
        }
    }

    /**
     * Memoizes neighbor lists per key for its own lifetime, which is a single
     * evaluateUniqueTargetsInto call. Empty results are cached too.
     */
    private static final class CachingNeighborResolver implements NeighborResolver {
        private final NeighborResolver delegate;
        private final Map<WorldSimCellKey, Collection<WorldSimCellKey>> cache = new HashMap<>();

        private CachingNeighborResolver(NeighborResolver delegate) {
            this.delegate = Objects.requireNonNull(delegate, "delegate");
        }

        @Override
        public Collection<WorldSimCellKey> neighborsOf(WorldSimCellKey cellKey) {
            Collection<WorldSimCellKey> cached = this.cache.get(cellKey);
            if (cached != null) {
                return cached;
            }
            Collection<WorldSimCellKey> resolved = this.delegate.neighborsOf(cellKey);
            // A null from the delegate becomes an empty list, so callers and the cache never hold
            // null.
            Collection<WorldSimCellKey> safe = resolved == null ? List.of() : resolved;
            this.cache.put(cellKey, safe);
            return safe;
        }
    }

    /**
     * Given to rules without neighbor access, so any neighbor lookup they make returns an empty
     * list.
     */
    private static final NeighborResolver NO_NEIGHBORS = cellKey -> List.of();

    @FunctionalInterface
    public interface RuleAlgorithm {
        double evaluate(RuleContext context);
    }

    @FunctionalInterface
    public interface RuleParameterValidator {
        void validate(CompoundTag parameters);
    }

    @FunctionalInterface
    public interface RuleDependencyResolver {
        Collection<ResourceLocation> dependencies(CompoundTag parameters);
    }

    /**
     * An attached rule: its type, a private parameter copy, the executable algorithm, the declared
     * dependencies and the flags.
     */
    public static final class RuleSpec {
        private final ResourceLocation type;
        private final CompoundTag parameters;
        /**
         * Parsed ResourceLocation parameters are cached per key, so repeated evaluations parse
         * each string once.
         */
        private final Map<String, ResourceLocation> resourceLocationCache = new ConcurrentHashMap<>();
        private final RuleAlgorithm algorithm;
        private final Set<ResourceLocation> dependencies;
        private final boolean dependenciesComplete;
        private final boolean mayUseNeighbors;

        /**
         * Builds a detached spec with no algorithm, no dependencies, incomplete dependencies and
         * neighbor access allowed; algorithmInternal throws for it.
         */
        public RuleSpec(ResourceLocation type, CompoundTag parameters) {
            this(type, parameters, null, Set.of(), false, true);
        }

        private RuleSpec(ResourceLocation type, CompoundTag parameters, RuleAlgorithm algorithm,
                         Set<ResourceLocation> dependencies, boolean dependenciesComplete, boolean mayUseNeighbors) {
            this.type = Objects.requireNonNull(type, "type");
            // A null parameter tag becomes an empty one; otherwise the tag is copied again, so the
            // spec owns its own tag.
            this.parameters = parameters == null ? new CompoundTag() : parameters.copy();
            this.algorithm = algorithm;
            this.dependencies = dependencies == null ? Set.of() : Set.copyOf(dependencies);
            this.dependenciesComplete = dependenciesComplete;
            this.mayUseNeighbors = mayUseNeighbors;
        }

        public ResourceLocation type() {
            return this.type;
        }

        /**
         * Returns a copy; engine code uses parametersInternal to avoid copying on every
         * evaluation.
         */
        public CompoundTag parameters() {
            return this.parameters.copy();
        }

        CompoundTag parametersInternal() {
            return this.parameters;
        }

        /**
         * computeIfAbsent parses only on the first request for a key. If parsing throws, nothing
         * is cached and the next call parses again.
         */
        ResourceLocation resourceLocationInternal(String key) {
            return this.resourceLocationCache.computeIfAbsent(key, ignored -> ResourceLocation.parse(this.parameters.getString(key)));
        }

        /**
         * Only specs built by addRule carry an algorithm.
         */
        RuleAlgorithm algorithmInternal() {
            if (this.algorithm == null) {
                throw new IllegalStateException("Detached RuleSpec is not executable: " + this.type);
            }
            return this.algorithm;
        }

        Set<ResourceLocation> dependenciesInternal() {
            return this.dependencies;
        }

        boolean dependenciesCompleteInternal() {
            return this.dependenciesComplete;
        }

        boolean mayUseNeighborsInternal() {
            return this.mayUseNeighbors;
        }

        @Override
        public String toString() {
            return "RuleSpec[type=" + this.type + ", parameters=" + this.parameters + "]";
        }
    }

    /**
     * Summary of one aspect's rules, used to pick snapshot aspects and decide whether neighbor
     * data is needed.
     */
    public record RulePlan(ResourceLocation aspectId, int ruleCount, Set<ResourceLocation> dependencyAspectIds,
                           boolean dependenciesComplete, boolean mayUseNeighbors) {
        public RulePlan {
            Objects.requireNonNull(aspectId, "aspectId");
            // A null set becomes empty; otherwise the set is copied immutably.
            dependencyAspectIds = dependencyAspectIds == null ? Set.of() : Set.copyOf(dependencyAspectIds);
            if (ruleCount < 0) {
                throw new IllegalArgumentException("ruleCount cannot be negative.");
            }
        }
    }

    /**
     * Created per rule, per cell and per aspect during evaluation, and exposes the frozen
     * snapshot, the start value and the rule's parameters.
     */
    public static final class RuleContext {
        private final long currentStep;
        private final WorldSimCell cell;
        private final WorldSimCellKey cellKey;
        private final AspectDef aspect;
        private final double value;
        private final Snapshot snapshot;
        private final NeighborResolver neighborResolver;
        private final Map<WorldSimCellKey, WorldSimCell> neighborCellsByKey;
        private final RuleSpec ruleSpec;
        private Map<WorldSimCellKey, WorldSimCell> currentCellOnlyView;

        private RuleContext(long currentStep, WorldSimCell cell, AspectDef aspect, double value, Snapshot snapshot,
                            NeighborResolver neighborResolver, Map<WorldSimCellKey, WorldSimCell> neighborCellsByKey,
                            RuleSpec ruleSpec) {
            this.currentStep = currentStep;
            this.cell = Objects.requireNonNull(cell, "cell");
            this.cellKey = Objects.requireNonNull(cell.key(), "cell.key");
            this.aspect = Objects.requireNonNull(aspect, "aspect");
            this.value = value;
            this.snapshot = Objects.requireNonNull(snapshot, "snapshot");
            this.ruleSpec = Objects.requireNonNull(ruleSpec, "ruleSpec");
            NeighborResolver safeNeighborResolver = Objects.requireNonNull(neighborResolver, "neighborResolver");
            Map<WorldSimCellKey, WorldSimCell> safeNeighborCellsByKey = Objects.requireNonNull(neighborCellsByKey, "neighborCellsByKey");
            // Rules not declared as neighbor-using get NO_NEIGHBORS and an empty map, so they
            // cannot reach other cells through neighbor lookups even when a resolver was supplied.
            if (ruleSpec.mayUseNeighborsInternal()) {
                this.neighborResolver = safeNeighborResolver;
                this.neighborCellsByKey = safeNeighborCellsByKey;
            } else {
                this.neighborResolver = NO_NEIGHBORS;
                this.neighborCellsByKey = Map.of();
            }
        }

        public long currentStep() {
            return this.currentStep;
        }

        public WorldSimCell cell() {
            return this.cell;
        }

        public WorldSimCellKey cellKey() {
            return this.cellKey;
        }

        public AspectDef aspect() {
            return this.aspect;
        }

        public double value() {
            return this.value;
        }

        public Snapshot snapshot() {
            return this.snapshot;
        }

        public NeighborResolver neighborResolver() {
            return this.neighborResolver;
        }

        /**
         * Rules without neighbor access see only their own cell, in a one-entry map built on the
         * first call and reused.
         */
        public Map<WorldSimCellKey, WorldSimCell> cellByKey() {
            if (this.ruleSpec.mayUseNeighborsInternal()) {
                return this.neighborCellsByKey;
            }
            if (this.currentCellOnlyView == null) {
                this.currentCellOnlyView = Collections.singletonMap(this.cellKey, this.cell);
            }
            return this.currentCellOnlyView;
        }

        public ResourceLocation ruleType() {
            return this.ruleSpec.type();
        }

        /**
         * Returns a copy, so a rule cannot change the stored parameters.
         */
        public CompoundTag parameters() {
            return this.ruleSpec.parameters();
        }

        /**
         * Checks the stored tag directly, without copying it.
         */
        public boolean hasParameter(String key) {
            return this.ruleSpec.parametersInternal().contains(key);
        }

        public double requiredDouble(String key) {
            return RuleEngine.requiredDouble(this.ruleSpec.parametersInternal(), key, this.ruleSpec.type());
        }

        public double optionalDouble(String key, double fallback) {
            return RuleEngine.optionalDouble(this.ruleSpec.parametersInternal(), key, fallback, this.ruleSpec.type());
        }

        public double requiredUnitRate(String key) {
            return RuleEngine.requiredUnitRate(this.ruleSpec.parametersInternal(), key, this.ruleSpec.type());
        }

        public double requiredNonNegative(String key) {
            return RuleEngine.requiredNonNegative(this.ruleSpec.parametersInternal(), key, this.ruleSpec.type());
        }

        public double requiredPositive(String key) {
            return RuleEngine.requiredPositive(this.ruleSpec.parametersInternal(), key, this.ruleSpec.type());
        }

        public int requiredPositiveInt(String key) {
            return RuleEngine.requiredPositiveInt(this.ruleSpec.parametersInternal(), key, this.ruleSpec.type());
        }

        /**
         * Returns the stored int, or the fallback when the key is absent.
         */
        public int optionalInt(String key, int fallback) {
            if (!this.ruleSpec.parametersInternal().contains(key)) {
                return fallback;
            }
            return this.ruleSpec.parametersInternal().getInt(key);
        }

        public String requiredString(String key) {
            return RuleEngine.requiredString(this.ruleSpec.parametersInternal(), key, this.ruleSpec.type());
        }

        /**
         * Checks presence here; parsing and caching happen in the spec. For built-in types,
         * malformed text was already rejected by the validator in addRule.
         */
        public ResourceLocation requiredResourceLocation(String key) {
            if (!this.ruleSpec.parametersInternal().contains(key)) {
                throw new IllegalArgumentException("Rule " + this.ruleSpec.type() + " requires ResourceLocation parameter '" + key + "'.");
            }
            return this.ruleSpec.resourceLocationInternal(key);
        }
    }

    /**
     * Primitive copy of aspect values taken at snapshot time; later writes to cell state do not
     * change it.
     */
    public static final class Snapshot {
        private final Map<WorldSimCellKey, Integer> cellIndex;
        private final Map<ResourceLocation, Integer> aspectIndex;
        private final ResourceLocation[] orderedAspectIds;
        private final double[] values;
        private final int aspectCount;

        private Snapshot(Map<WorldSimCellKey, Integer> cellIndex, Map<ResourceLocation, Integer> aspectIndex,
                         ResourceLocation[] orderedAspectIds, double[] values) {
            this.cellIndex = cellIndex;
            this.aspectIndex = aspectIndex;
            this.orderedAspectIds = orderedAspectIds;
            this.values = values;
            this.aspectCount = orderedAspectIds.length;
        }

        public int cellCount() {
            return this.cellIndex.size();
        }

        public boolean containsCell(WorldSimCellKey cellKey) {
            return this.cellIndex.containsKey(cellKey);
        }

        /**
         * Every snapshotted cell holds every snapshotted aspect, so this is true exactly when both
         * are present.
         */
        public boolean containsAspect(WorldSimCellKey cellKey, ResourceLocation aspectId) {
            return this.cellIndex.containsKey(cellKey) && this.aspectIndex.containsKey(aspectId);
        }

        /**
         * Throws for a cell or aspect that is missing from the snapshot; neighbor rules call
         * containsCell first to avoid this.
         */
        public double value(WorldSimCellKey cellKey, ResourceLocation aspectId) {
            Integer cellOffset = this.cellIndex.get(cellKey);
            if (cellOffset == null) {
                throw new IllegalArgumentException("Cell is not present in this rule snapshot: " + cellKey);
            }
            Integer aspectOffset = this.aspectIndex.get(aspectId);
            if (aspectOffset == null) {
                throw new IllegalArgumentException("Aspect " + aspectId + " is not present in snapshot cell " + cellKey);
            }
            // Row-major index: cellOffset * aspectCount + aspectOffset.
            return this.values[cellOffset * this.aspectCount + aspectOffset];
        }

        /**
         * Returns an empty map for a missing cell, unlike value, which throws. Entries follow the
         * snapshot's column order.
         */
        public Map<ResourceLocation, Double> valuesFor(WorldSimCellKey cellKey) {
            Integer cellOffset = this.cellIndex.get(cellKey);
            if (cellOffset == null) {
                return Map.of();
            }
            LinkedHashMap<ResourceLocation, Double> result = new LinkedHashMap<>();
            int base = cellOffset * this.aspectCount;
            for (int i = 0; i < this.aspectCount; i++) {
                result.put(this.orderedAspectIds[i], this.values[base + i]);
            }
            return Collections.unmodifiableMap(result);
        }
    }

    /**
     * Receives evaluation results as primitives, one call per evaluated target.
     */
    @FunctionalInterface
    interface AspectEvaluationSink {
        void accept(WorldSimCell cell, ResourceLocation aspectId, double startValue, double finalValue);
    }

    /**
     * Definition stored per rule type; addRule copies its algorithm and flags into each RuleSpec
     * it creates.
     */
    private record RuleDefinition(RuleAlgorithm algorithm, RuleParameterValidator validator,
                                  RuleDependencyResolver dependencyResolver, boolean dependenciesComplete,
                                  boolean mayUseNeighbors) {
        private RuleDefinition {
            Objects.requireNonNull(algorithm, "algorithm");
            Objects.requireNonNull(validator, "validator");
            // A null resolver is allowed and means the rule's dependencies are
            // unknown, so dependenciesComplete is false.
        }
    }
}
