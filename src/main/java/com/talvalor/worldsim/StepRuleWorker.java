package com.talvalor.worldsim;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

/**
 * Adapter from {@link SeederManager}'s sparse step driver to the sparse {@link RuleEngine}.
 *
 * <p>Discovery indexes canonical cells and activates ruled cell/aspect targets. On the open rule
 * step, the worker delegates each batch of dirty targets to
 * {@link RuleEngine#evaluateUniqueTargetsInto}, stages changed values, reports census deltas, and
 * propagates dirtiness to direct dependents and, for neighbour-using plans, to direct neighbours.
 *
 * <p>The default activation policy is {@link ActivationPolicy#AUTO}.
 */
public final class StepRuleWorker implements SeederManager.DailyRuleWorker
{
  /**
   * How a ruled aspect is activated during discovery.
   */
  public enum ActivationPolicy
  {
    /** Activate every cell when the rule plan shows a rule can change default values; otherwise rely
     *  on real dirty propagation. Neighbour-using rules also activate their neighbour receivers. */
    AUTO,
    /** Activate this target on every indexed cell. */
    ALWAYS,
    /** Activate this target only from stored values or real dirty dependencies. */
    EXPLICIT,
    /** At discovery, activate only cells whose stored value differs from this aspect's default, and
     *  propagate real changes through its direct dependents. */
    NON_DEFAULT,
    /** Activate cells whose stored or default value is non-zero; zero cells stay sleeping until a real change. */
    NON_ZERO
  }

  private final RuleEngine engine;
  private final ResourceLocation moduleId;
  private final RuleEngine.NeighborResolver neighborResolver;
  private final Map<ResourceLocation, ActivationPolicy> activationOverrides = new LinkedHashMap<>();
  private final Map<ResourceLocation, ResourceLocation> censusMetricByAspect = new LinkedHashMap<>();
  private final Map<ResourceLocation, RuleEngine.RulePlan> plans = new LinkedHashMap<>();
  private final Map<ResourceLocation, Set<ResourceLocation>> directDependents = new LinkedHashMap<>();
  private final LinkedHashSet<ResourceLocation> ruledAspectIds = new LinkedHashSet<>();
  private final LinkedHashSet<ResourceLocation> universalAutoAspects = new LinkedHashSet<>();
  private final Map<String, AspectDef> discoveryByStorageKey = new LinkedHashMap<>();
  private final Map<ResourceLocation, Integer> ruledOrdinals = new LinkedHashMap<>();
  private final LinkedHashSet<ResourceLocation> baselineActiveAspects = new LinkedHashSet<>();
  private final List<AspectDef> nonZeroDefaultAspects = new ArrayList<>();
  private final BitSet discoveryActiveScratch = new BitSet();

  // Direct array of canonical cells indexed by grid position; cleared when a fresh discovery pass starts.
  private final WorldSimCell[] cellIndex = new WorldSimCell[Grid.EXPECTED_CELL_COUNT];
  private int discoveredCells = 0;
  private long discoveredActiveTargets = 0L;
  private long discoveredNonZeroTargets = 0L;

  private final Map<WorldSimCellKey, LinkedHashMap<ResourceLocation, Double>> stagedValues = new LinkedHashMap<>();
  private final ArrayList<RuleEngine.RuleTarget> targetBuffer = new ArrayList<>(64);

  private boolean configurationFrozen = false;
  private boolean stepOpen = false;
  private long openStep = -1L;
  private StepObserver observer = null;

  /** Creates an adapter around a rule engine. */
  public StepRuleWorker(RuleEngine engine, RuleEngine.NeighborResolver neighborResolver)
  {
    this.engine = Objects.requireNonNull(engine, "engine");
    this.moduleId = engine.moduleId();
    this.neighborResolver = Objects.requireNonNull(neighborResolver, "neighborResolver");
  }

  /** Module id of the wrapped engine. */
  @Override
  public ResourceLocation moduleId()
  {
    return moduleId;
  }

  /** The wrapped rule engine. */
  public RuleEngine engine()
  {
    return engine;
  }

  /** Installs observer hooks. Not allowed while a step is open. */
  public StepRuleWorker observer(StepObserver observer)
  {
    // Replacing the observer mid-step could split start and finish hooks between two observers.
    if(stepOpen) throw new IllegalStateException("Cannot replace StepRuleWorker observer during an open step.");
    this.observer = observer;
    return this;
  }

  /** Sets one aspect activation policy before any task reads the configuration. */
  public StepRuleWorker activationPolicy(ResourceLocation aspectId, ActivationPolicy policy)
  {
    ensureConfigurationOpen();
    Objects.requireNonNull(aspectId, "aspectId");
    Objects.requireNonNull(policy, "policy");
    requireRuledAspectCandidate(aspectId);
    activationOverrides.put(aspectId, policy);
    return this;
  }

  /** Creates a sparse census metric whose value is the signed change made by one accepted rule step. */
  public StepRuleWorker censusMetric(ResourceLocation aspectId, ResourceLocation metricId)
  {
    ensureConfigurationOpen();
    Objects.requireNonNull(aspectId, "aspectId");
    Objects.requireNonNull(metricId, "metricId");
    requireRuledAspectCandidate(aspectId);
    censusMetricByAspect.put(aspectId, metricId);
    return this;
  }

  /** Creates a sparse census metric using the same id as the aspect. */
  public StepRuleWorker censusMetric(ResourceLocation aspectId)
  {
    return censusMetric(aspectId, aspectId);
  }

  /** Ruled aspect ids. Freezing the configuration is intentional. */
  public Set<ResourceLocation> ruledAspectIds()
  {
    // Freezing is a side effect of this call, and the returned set is an immutable copy.
    freezeConfiguration();
    return Set.copyOf(ruledAspectIds);
  }

  /** Number of mutable aspects executed by the sparse rule engine after freezing the worker. */
  public int ruledAspectCount()
  {
    freezeConfiguration();
    return ruledAspectIds.size();
  }

  /** Number of distinct canonical cells observed by the last complete discovery/backfill pass. */
  public int discoveredCellCount()
  {
    return discoveredCells;
  }

  /** Distinct ruled targets activated by the last complete discovery/backfill pass. */
  public long discoveredActiveTargetCount()
  {
    return discoveredActiveTargets;
  }

  /** Distinct non-zero source targets activated by the last discovery pass. */
  public long discoveredNonZeroTargetCount()
  {
    return discoveredNonZeroTargets;
  }

  // ------------------------------------------------------------------------
  // SeederManager.DailyRuleWorker implementation
  // ------------------------------------------------------------------------

  @Override
  public Collection<ResourceLocation> indexedAspectIds()
  {
    freezeConfiguration();
    return List.copyOf(ruledAspectIds);
  }

  @Override
  public void indexSeededBatch(WorldSimContext context, List<WorldSimCell> cells, Indexer indexer)
  {
    verifyContext(context);
    Objects.requireNonNull(cells, "cells");
    Objects.requireNonNull(indexer, "indexer");
    freezeConfiguration();

    for(WorldSimCell cell : cells)
      if(cell != null && Grid.isCanonicalCell(cell.key()))
        indexCellSparse(context, cell, indexer::activate);
  }

  @Override
  public void discoverActiveAspects(
    WorldSimContext context, WorldSimCell cell, SeederManager.DirtySink sink)
  {
    verifyContext(context);
    Objects.requireNonNull(cell, "cell");
    Objects.requireNonNull(sink, "sink");
    freezeConfiguration();
    // Non-canonical cells are never indexed or activated.
    if(!Grid.isCanonicalCell(cell.key())) return;
    indexCellSparse(context, cell, (cellKey, aspectId) ->
      sink.activate(new SeederManager.DirtyAspectRef(cellKey, aspectId)));
  }

  private void indexCellSparse(WorldSimContext context, WorldSimCell cell, ActivationTargetSink sink)
  {
    prepareDiscoveryForCell(cell);
    storeCell(cell);
    if(ruledAspectIds.isEmpty()) return;

    // The scratch bits track which ruled aspects were already counted in the current cell.
    // Clearing them here makes the active and non-zero counters count distinct cell/aspect targets
    // rather than aspects.
    discoveryActiveScratch.clear();

    // Baseline targets (ALWAYS and universal AUTO aspects) activate on every cell.
    for(ResourceLocation aspectId : baselineActiveAspects)
      activateOwnTarget(cell.key(), aspectId, sink);

    CompoundTag state = context.readStateView(cell);
    CompoundTag aspectsTag = RuleEngine.aspectsTagView(state);

    // NON_ZERO aspects with a non-zero default activate on cells that store no value for them.
    for(AspectDef aspect : nonZeroDefaultAspects)
    {
      // A stored value is handled by the stored-value loop below, which applies the zero test to
      // the stored value instead of the default.
      if(aspectsTag != null && aspectsTag.contains(aspect.storageKey()))
        continue;
      Integer ordinal = ruledOrdinals.get(aspect.id());
      // Read the bit before activateOwnTarget sets it, so the non-zero counter rises only on the
      // first activation of this aspect in this cell, never on repeats.
      boolean first = ordinal != null && !discoveryActiveScratch.get(ordinal);
      activateOwnTarget(cell.key(), aspect.id(), sink);
      if(first) discoveredNonZeroTargets++;
    }

    // Without an aspects tag only baseline and non-zero-default activations apply.
    if(aspectsTag == null) return;

    // Stored values activate their own target according to its policy. AUTO direct dependents wake in
    // this cell, and neighbour-using dependents also wake the direct neighbours.
    for(String storageKey : aspectsTag.getAllKeys())
    {
      AspectDef source = discoveryByStorageKey.get(storageKey);
      // Storage keys that belong to no ruled aspect or dependency are ignored.
      if(source == null) continue;
      ResourceLocation sourceId = source.id();

      // Aspects known only as dependencies are not activated themselves, but their stored values
      // still wake their dependents below.
      if(ruledAspectIds.contains(sourceId))
      {
        ActivationPolicy policy = policyFor(sourceId);
        double sourceValue = RuleEngine.readAspectFromAspectsTag(aspectsTag, source);
        boolean ownActive = switch(policy)
        {
          // For these policies any stored value activates the target, even one equal to the
          // default.
          case AUTO, ALWAYS, EXPLICIT -> true;
          case NON_DEFAULT -> Double.compare(sourceValue, source.defaultValue()) != 0;
          case NON_ZERO -> Double.compare(sourceValue, 0.0) != 0;
        };
        if(ownActive)
        {
          Integer ordinal = ruledOrdinals.get(sourceId);
          boolean first = ordinal != null && !discoveryActiveScratch.get(ordinal);
          activateOwnTarget(cell.key(), sourceId, sink);
          if(policy == ActivationPolicy.NON_ZERO && first) discoveredNonZeroTargets++;
        }
      }

      Set<ResourceLocation> dependents = directDependents.getOrDefault(sourceId, Set.of());
      for(ResourceLocation dependent : dependents)
      {
        RuleEngine.RulePlan dependentPlan = plans.get(dependent);
        // At discovery only AUTO dependents wake in the source's cell. Dependents with other
        // policies wait for a real change. The neighbour wake below ignores the dependent's
        // policy.
        if(policyFor(dependent) == ActivationPolicy.AUTO)
          activateOwnTarget(cell.key(), dependent, sink);
        if(dependentPlan != null && dependentPlan.mayUseNeighbors())
          activateNeighborsOnly(cell.key(), dependent, sink);
      }
    }
  }

  /** Resets the index and counters when discovery reaches the first canonical cell. */
  private void prepareDiscoveryForCell(WorldSimCell cell)
  {
    // Discovery is assumed to start at the minimum corner cell. Reaching it starts a fresh pass,
    // so a pass that never visits that corner keeps the previous index and counters.
    if(cell.key().x() == Grid.MIN_CELL_X && cell.key().z() == Grid.MIN_CELL_Z)
    {
      Arrays.fill(cellIndex, null);
      discoveredCells = 0;
      discoveredActiveTargets = 0L;
      discoveredNonZeroTargets = 0L;
    }
  }

  /** Activates a target and counts it once per cell. */
  private void activateOwnTarget(WorldSimCellKey cellKey, ResourceLocation aspectId, ActivationTargetSink sink)
  {
    Integer ordinal = ruledOrdinals.get(aspectId);
    if(ordinal != null && !discoveryActiveScratch.get(ordinal))
    {
      discoveryActiveScratch.set(ordinal);
      discoveredActiveTargets++;
    }
    activateTargetAndNeighborReceivers(cellKey, aspectId, sink);
  }

  @Override
  public void expandDirty(
    WorldSimContext context, SeederManager.DirtyAspectRef changed, SeederManager.DirtySink sink)
  {
    verifyContext(context);
    Objects.requireNonNull(changed, "changed");
    Objects.requireNonNull(sink, "sink");
    freezeConfiguration();
    // Changes on non-canonical cells propagate nothing.
    if(!Grid.isCanonicalCell(changed.cellKey())) return;

    ResourceLocation sourceAspect = changed.aspectId();

    // A changed ruled source re-activates itself and its neighbour receivers. Dependents always queue
    // the same cell; neighbour-consuming dependents also queue the direct neighbours.
    ActivationTargetSink activationSink = (cellKey, aspectId) ->
      sink.activate(new SeederManager.DirtyAspectRef(cellKey, aspectId));

    if(ruledAspectIds.contains(sourceAspect))
      activateTargetAndNeighborReceivers(changed.cellKey(), sourceAspect, activationSink);

    Set<ResourceLocation> dependents = directDependents.getOrDefault(sourceAspect, Set.of());
    for(ResourceLocation dependent : dependents)
    {
      // Unlike discovery, a real change queues every direct dependent in this cell, whatever its
      // activation policy.
      sink.activate(new SeederManager.DirtyAspectRef(changed.cellKey(), dependent));
      RuleEngine.RulePlan plan = plans.get(dependent);
      if(plan != null && plan.mayUseNeighbors())
        activateNeighborsOnly(changed.cellKey(), dependent, activationSink);
    }
  }

  @Override
  public void onRuleStepStarted(WorldSimContext context, long step, int activeCount)
  {
    verifyContext(context);
    // A negative count is rejected before the configuration is frozen or a step is opened.
    if(activeCount < 0) throw new IllegalArgumentException("activeCount cannot be negative.");
    freezeConfiguration();
    if(stepOpen)
      throw new IllegalStateException("StepRuleWorker already has an open step: " + openStep);
    if(context.currentStep() != step)
      throw new IllegalArgumentException("StepRuleWorker context step " + context.currentStep()
        + " does not match requested step " + step);
    // Rules resolve cells only through cellIndex, so every canonical cell must have been indexed
    // by a discovery pass. storeCell counts each slot once, which keeps repeated cells from
    // inflating this count.
    if(discoveredCells != Grid.EXPECTED_CELL_COUNT)
      throw new IllegalStateException("StepRuleWorker cannot start rules before the canonical cell index"
        + " is complete. Expected " + Grid.EXPECTED_CELL_COUNT + " cells but indexed " + discoveredCells);

    // The observer runs before the step is marked open. If it throws, no step is opened.
    if(observer != null) observer.onStepStarted(context, step, activeCount);
    stagedValues.clear();
    stepOpen = true;
    openStep = step;
  }

  @Override
  public void processDirtyBatch(
    WorldSimContext context,
    List<SeederManager.DirtyAspectRef> dirtyAspects,
    SeederManager.RuleSink sink)
  {
    verifyOpenStep(context);
    Objects.requireNonNull(dirtyAspects, "dirtyAspects");
    Objects.requireNonNull(sink, "sink");
    // An empty batch returns before any buffer or engine work.
    if(dirtyAspects.isEmpty()) return;

    targetBuffer.clear();
    for(SeederManager.DirtyAspectRef ref : dirtyAspects)
    {
      // Null refs, aspects that are not ruled and non-canonical cells are dropped silently.
      if(ref == null
        || !ruledAspectIds.contains(ref.aspectId())
        || !Grid.isCanonicalCell(ref.cellKey()))
        continue;
      // Throws if a canonical cell was never indexed.
      targetBuffer.add(new RuleEngine.RuleTarget(requireCell(ref.cellKey()), ref.aspectId()));
    }
    if(targetBuffer.isEmpty()) return;

    engine.evaluateUniqueTargetsInto(
      context,
      targetBuffer,
      neighborResolver,
      this::resolveCell,
      (cell, aspectId, startValue, finalValue) ->
      {
        // Double.compare counts -0.0 against 0.0 as a change and NaN against NaN as no change, so
        // a sign flip on zero is staged and propagated while a NaN that stays NaN lets the target
        // sleep.
        boolean changed = Double.compare(startValue, finalValue) != 0;
        if(!changed)
        {
          // An unchanged target leaves the dirty set only if its policy allows sleeping. ALWAYS,
          // EXPLICIT and universal AUTO targets stay active, and so do non-zero NON_ZERO targets.
          if(canSleepAfterNoChange(aspectId, finalValue))
            sink.deactivate(new SeederManager.DirtyAspectRef(cell.key(), aspectId));
          return;
        }

        SeederManager.DirtyAspectRef dirtyRef =
          new SeederManager.DirtyAspectRef(cell.key(), aspectId);
        // Values are only staged here and reach cell state in onRuleStepFinished. A later change
        // to the same cell and aspect in this step replaces the staged value.
        stage(cell, aspectId, finalValue);
        ResourceLocation metricId = censusMetricByAspect.get(aspectId);
        // The census metric receives the signed change. For example, 5.0 to 3.5 reports -1.5.
        if(metricId != null) sink.addCensusDelta(metricId, finalValue - startValue);
        // Re-queues the changed target itself, its neighbour receivers and its direct dependents,
        // so a changed target stays active for the next evaluation.
        expandDirty(context, dirtyRef, sink);
      });
  }

  @Override
  public void onRuleStepFinished(
    WorldSimContext context,
    long step,
    SeederManager.RuleSink sink)
  {
    verifyOpenStep(context);
    Objects.requireNonNull(sink, "sink");
    if(step != openStep)
      throw new IllegalArgumentException("StepRuleWorker finishing step " + step
        + " but open step is " + openStep);

    // Write the staged values into each cell's state.
    for(var cellEntry : stagedValues.entrySet())
    {
      WorldSimCell cell = requireCell(cellEntry.getKey());
      Map<ResourceLocation, Double> values = cellEntry.getValue();
      context.editState(cell, state ->
      {
        for(var entry : values.entrySet())
        {
          AspectDef aspect = engine.getAspect(entry.getKey());
          if(aspect == null)
            throw new IllegalStateException("Staged unknown aspect: " + entry.getKey());
          RuleEngine.writeAspectToState(state, aspect, entry.getValue());
        }
      });
    }

    // The step closes even if the observer throws, so a later onRuleStepStarted is not rejected as
    // a second open step.
    try
    {
      if(observer != null) observer.onStepFinished(context, step, sink);
    }
    finally
    {
      stagedValues.clear();
      stepOpen = false;
      openStep = -1L;
    }
  }

  // ------------------------------------------------------------------------
  // Closed configuration and activation graph
  // ------------------------------------------------------------------------

  private void freezeConfiguration()
  {
    // Freezing runs once, lazily, on the first read of the configuration. After that,
    // activationPolicy and censusMetric throw.
    if(configurationFrozen) return;

    LinkedHashSet<ResourceLocation> discoveryIds = new LinkedHashSet<>();
    LinkedHashSet<ResourceLocation> candidateAspectIds = new LinkedHashSet<>();
    candidateAspectIds.addAll(activationOverrides.keySet());
    candidateAspectIds.addAll(censusMetricByAspect.keySet());
    // Candidates are overrides, census aspects and all registered aspects. Only those that exist,
    // are writable, have rules enabled and have rules become ruled.
    candidateAspectIds.addAll(engine.registeredAspectIds());

    for(ResourceLocation aspectId : candidateAspectIds)
    {
      AspectDef aspect = engine.getAspect(aspectId);
      if(aspect == null || aspect.readOnly() || !aspect.rulesEnabled() || !engine.hasRules(aspectId))
        continue;

      ruledAspectIds.add(aspectId);
      RuleEngine.RulePlan plan = engine.rulePlan(aspectId);
      plans.put(aspectId, plan);
      discoveryIds.add(aspectId);
      // Dependencies are added to discovery even when they are not ruled, so their stored values
      // can wake dependents.
      discoveryIds.addAll(plan.dependencyAspectIds());
      for(ResourceLocation dependency : plan.dependencyAspectIds())
        directDependents.computeIfAbsent(dependency, ignored -> new LinkedHashSet<>()).add(aspectId);
    }

    // Dependent sets are replaced by unmodifiable copies once the graph is complete.
    for(var entry : new ArrayList<>(directDependents.entrySet()))
      directDependents.put(entry.getKey(), Collections.unmodifiableSet(new LinkedHashSet<>(entry.getValue())));

    // Classify AUTO aspects that must be active on every cell once the complete ruled-aspect set is known.
    for(ResourceLocation aspectId : ruledAspectIds)
    {
      if(policyFor(aspectId) == ActivationPolicy.AUTO && inferUniversalAutoActivation(aspectId))
        universalAutoAspects.add(aspectId);
    }

    int ordinal = 0;
    for(ResourceLocation aspectId : ruledAspectIds)
    {
      // Ordinals run 0..n-1 in ruled-set order and are the bit positions in
      // discoveryActiveScratch.
      ruledOrdinals.put(aspectId, ordinal++);
      AspectDef aspect = engine.getAspect(aspectId);
      ActivationPolicy policy = policyFor(aspectId);
      if(policy == ActivationPolicy.ALWAYS
        || (policy == ActivationPolicy.AUTO && universalAutoAspects.contains(aspectId)))
        baselineActiveAspects.add(aspectId);
      if(policy == ActivationPolicy.NON_ZERO
        && aspect != null
        && Double.compare(aspect.defaultValue(), 0.0) != 0)
        nonZeroDefaultAspects.add(aspect);
    }

    for(ResourceLocation aspectId : discoveryIds)
    {
      AspectDef aspect = engine.getAspect(aspectId);
      if(aspect == null) continue;
      // If two aspects share a storage key, the later one in discovery order wins.
      discoveryByStorageKey.put(aspect.storageKey(), aspect);
    }

    configurationFrozen = true;
  }

  /**
   * Returns true when some rule could move a cell that still holds only default values. Such an
   * aspect must then run on every cell, because default cells store nothing that discovery could
   * see.
   */
  private boolean inferUniversalAutoActivation(ResourceLocation aspectId)
  {
    RuleEngine.RulePlan plan = plans.get(aspectId);
    if(plan == null) return false;
    // With an incomplete dependency list the effect on default cells cannot be judged, so the
    // aspect is treated as universal.
    if(!plan.dependenciesComplete()) return true;

    AspectDef destination = engine.getAspect(aspectId);
    // Non-null here because only aspects that exist become ruled.
    double destinationDefault = destination.defaultValue();
    for(RuleEngine.RuleSpec rule : engine.rulesFor(aspectId))
    {
      var type = rule.type();
      var params = rule.parameters();
      if(RuleEngine.RULE_DECAY.equals(type))
      {
        // Decay is identity at a zero default.
        if(destinationDefault != 0.0 && params.getDouble("rate") != 0.0) return true;
      }
      else if(RuleEngine.RULE_APPROACH.equals(type))
      {
        // Approach moves a default cell only when its target differs from the default, for example
        // default 0.0 and target 0.5.
        if(params.getDouble("rate") != 0.0
          && Double.compare(params.getDouble("target"), destinationDefault) != 0)
          return true;
      }
      else if(RuleEngine.RULE_WEIGHTED_TARGET.equals(type))
      {
        var source = engine.getAspect(ResourceLocation.parse(params.getString("target_aspect")));
        // The weighted target moves a default cell only when the source default differs from the
        // destination default.
        if(params.getDouble("weight") != 0.0
          && source != null
          && Double.compare(source.defaultValue(), destinationDefault) != 0)
          return true;
      }
      else if(RuleEngine.RULE_NEIGHBOR_PULL.equals(type)
        || RuleEngine.RULE_NEIGHBOR_EQUALIZE.equals(type))
      {
        // Neighbour pull and equalize do not force universal activation.
      }
      else if(RuleEngine.RULE_CONSTANT_DELTA.equals(type))
      {
        // A non-zero constant delta changes every cell, default or not.
        if(params.getDouble("amount") != 0.0) return true;
      }
      else if(RuleEngine.RULE_PROPORTIONAL.equals(type))
      {
        if(destinationDefault != 0.0 && params.getDouble("rate") != 0.0) return true;
      }
      else if(RuleEngine.RULE_ASPECT_INFLUENCE.equals(type))
      {
        var source = engine.getAspect(ResourceLocation.parse(params.getString("source_aspect")));
        // The influence is zero when the source default or the coefficient is zero.
        if(source != null && source.defaultValue() != 0.0 && params.getDouble("coefficient") != 0.0) return true;
      }
      else if(RuleEngine.RULE_BILINEAR.equals(type))
      {
        var source = engine.getAspect(ResourceLocation.parse(params.getString("source_aspect")));
        if(source != null
          && destinationDefault != 0.0
          && source.defaultValue() != 0.0
          && params.getDouble("coefficient") != 0.0)
          return true;
      }
      else if(RuleEngine.RULE_LOGISTIC.equals(type))
      {
        double rate = params.getDouble("rate");
        double capacity = params.getDouble("capacity");
        // A logistic rule leaves a default of 0.0 or a default equal to the capacity unchanged,
        // since both are fixed points.
        if(rate != 0.0
          && destinationDefault != 0.0
          && Double.compare(destinationDefault, capacity) != 0)
          return true;
      }
      else if(RuleEngine.RULE_LOGISTIC_ASPECT.equals(type))
      {
        var capacity = engine.getAspect(ResourceLocation.parse(params.getString("capacity_aspect")));
        if(capacity != null
          && params.getDouble("rate") != 0.0
          && destinationDefault != 0.0
          && capacity.defaultValue() > 0.0
          && Double.compare(destinationDefault, capacity.defaultValue()) != 0)
          return true;
      }
      else if(RuleEngine.RULE_CONDITIONAL_DELTA.equals(type))
      {
        var condition = engine.getAspect(ResourceLocation.parse(params.getString("condition_aspect")));
        if(condition != null && params.getDouble("amount") != 0.0)
        {
          // A missing bound is treated as unbounded, so a condition with neither min nor max
          // always matches its default.
          double minimum = params.contains("min") ? params.getDouble("min") : -Double.MAX_VALUE;
          double maximum = params.contains("max") ? params.getDouble("max") : Double.MAX_VALUE;
          double conditionDefault = condition.defaultValue();
          if(conditionDefault >= minimum && conditionDefault <= maximum) return true;
        }
      }
      else if(RuleEngine.RULE_PERIODIC_DELTA.equals(type))
      {
        if(params.getDouble("amount") != 0.0) return true;
      }
      else if(RuleEngine.RULE_NEIGHBOR_CROSS_PULL.equals(type))
      {
        var source = engine.getAspect(ResourceLocation.parse(params.getString("source_aspect")));
        if(source != null
          && params.getDouble("rate") != 0.0
          && Double.compare(source.defaultValue(), destinationDefault) != 0)
          return true;
      }
      else
      {
        // Any other rule type is treated conservatively as able to change default cells.
        return true;
      }
    }
    return false;
  }

  /** Activates the target and, for neighbour-using plans, the same aspect on the direct neighbours. */
  private void activateTargetAndNeighborReceivers(
    WorldSimCellKey cellKey,
    ResourceLocation aspectId,
    ActivationTargetSink sink)
  {
    sink.activate(cellKey, aspectId);
    RuleEngine.RulePlan plan = plans.get(aspectId);
    if(plan != null && plan.mayUseNeighbors())
      activateNeighborsOnly(cellKey, aspectId, sink);
  }

  /**
   * Activates the aspect on the canonical direct neighbours of a cell; null and non-canonical
   * resolver entries are skipped.
   */
  private void activateNeighborsOnly(
    WorldSimCellKey sourceCell, ResourceLocation targetAspect, ActivationTargetSink sink)
  {
    Collection<WorldSimCellKey> neighbors = neighborResolver.neighborsOf(sourceCell);
    // A null or empty neighbour list activates nothing.
    if(neighbors == null || neighbors.isEmpty()) return;
    for(WorldSimCellKey neighbor : neighbors)
    {
      if(neighbor == null || !Grid.isCanonicalCell(neighbor)) continue;
      sink.activate(neighbor, targetAspect);
    }
  }

  private boolean canSleepAfterNoChange(ResourceLocation aspectId, double finalValue)
  {
    return switch(policyFor(aspectId))
    {
      case ALWAYS, EXPLICIT -> false;
      case AUTO -> !universalAutoAspects.contains(aspectId);
      case NON_DEFAULT -> true;
      case NON_ZERO -> Double.compare(finalValue, 0.0) == 0;
    };
  }

  private void stage(WorldSimCell cell, ResourceLocation aspectId, double finalValue)
  {
    stagedValues.computeIfAbsent(cell.key(), ignored -> new LinkedHashMap<>())
      .put(aspectId, finalValue);
  }

  private void storeCell(WorldSimCell cell)
  {
    int index = cellArrayIndex(cell.key());
    if(cellIndex[index] == null) discoveredCells++;
    cellIndex[index] = cell;
  }

  private WorldSimCell resolveCell(WorldSimCellKey key)
  {
    if(!Grid.isCanonicalCell(key)) return null;
    return cellIndex[cellArrayIndex(key)];
  }

  private WorldSimCell requireCell(WorldSimCellKey key)
  {
    WorldSimCell cell = resolveCell(key);
    if(cell == null)
      throw new IllegalStateException("Canonical cell is missing from StepRuleWorker index: " + key);
    return cell;
  }

  private static int cellArrayIndex(WorldSimCellKey key)
  {
    if(!Grid.isCanonicalCell(key))
      throw new IllegalArgumentException("Not a canonical WorldSim cell: " + key);
    int localX = key.x() - Grid.MIN_CELL_X;
    int localZ = key.z() - Grid.MIN_CELL_Z;
    // Row-major index. With a row width of 10, the cell 3 along x and 2 along z from the minimum
    // corner maps to 2 * 10 + 3 = 23.
    return localZ * Grid.CELL_COUNT_X + localX;
  }

  private ActivationPolicy policyFor(ResourceLocation aspectId)
  {
    // Aspects without an override use AUTO.
    return activationOverrides.getOrDefault(aspectId, ActivationPolicy.AUTO);
  }

  private void requireRuledAspectCandidate(ResourceLocation aspectId)
  {
    AspectDef aspect = engine.getAspect(aspectId);
    if(aspect == null)
      throw new IllegalArgumentException("Unknown RuleEngine aspect: " + aspectId);
    // Same filter that freezeConfiguration uses to select ruled aspects.
    if(aspect.readOnly() || !aspect.rulesEnabled() || !engine.hasRules(aspectId))
      throw new IllegalArgumentException("Aspect is not a mutable ruled aspect: " + aspectId);
  }

  private void ensureConfigurationOpen()
  {
    if(configurationFrozen)
      throw new IllegalStateException("StepRuleWorker configuration is frozen because census or rule"
        + " processing has already started.");
  }

  private void verifyContext(WorldSimContext context)
  {
    Objects.requireNonNull(context, "context");
    if(!moduleId.equals(context.moduleId()))
      throw new IllegalArgumentException("StepRuleWorker expected module context " + moduleId
        + " but received " + context.moduleId());
  }

  private void verifyOpenStep(WorldSimContext context)
  {
    verifyContext(context);
    if(!stepOpen)
      throw new IllegalStateException("StepRuleWorker has no open rule step.");
    if(context.currentStep() != openStep)
      throw new IllegalArgumentException("StepRuleWorker open step is " + openStep
        + " but context is step " + context.currentStep());
  }

  /** Optional hooks called at the start and end of each rule step. */
  public interface StepObserver
  {
    /** Called after the configuration is frozen and before any batch is processed. */
    void onStepStarted(WorldSimContext context, long step, int activeCount);

    /**
     * Called after staged values are written into the context and before the step is closed.
     */
    void onStepFinished(WorldSimContext context, long step, SeederManager.RuleSink sink);
  }

  /** Internal sink for cell/aspect activations. */
  @FunctionalInterface
  private interface ActivationTargetSink
  {
    void activate(WorldSimCellKey cellKey, ResourceLocation aspectId);
  }
}
