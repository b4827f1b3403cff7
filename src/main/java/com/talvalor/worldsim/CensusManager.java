/*
 * Collects per-cell aspect values into named metrics for one module. Metrics are registered with
 * sumAspect, which checks that the engine belongs to the same module and resolves the aspect
 * definition once. onCensusStarted then locks registration, and accumulateCell reads each cell's
 * stored state and passes one value per metric to the accumulator in registration order. Every
 * callback first checks that the context carries the bound module id.
 */
package com.talvalor.worldsim;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

/**
 * Read-only census worker that reduces canonical aspect state into module-scoped metrics.
 *
 * The constructor binds the worker to one module identity. {@link #sumAspect(ResourceLocation, RuleEngine, ResourceLocation)}
 * accepts a RuleEngine solely to resolve and validate the aspect definition; it never
 * mutates that engine. Runtime collection reads the supplied {@link WorldSimContext}.
 */
public final class CensusManager implements SeederManager.CensusWorker {

  private static final String ASPECTS_TAG = "aspects";

  private final ResourceLocation moduleId;
  /**
   * Insertion-ordered, so the accumulator.add calls for a cell follow the order in which metrics
   * were registered.
   */
  private final Map<ResourceLocation, MetricDef> metrics = new LinkedHashMap<>();
  /**
   * Set by onCensusStarted and never cleared, so any later sumAspect call fails with
   * IllegalStateException before its arguments are even checked.
   */
  private boolean registrationLocked = false;

  public CensusManager(ResourceLocation moduleId) {
    this.moduleId = Objects.requireNonNull(moduleId, "moduleId");
  }

  @Override
  public ResourceLocation moduleId() {
    return moduleId;
  }

  public CensusManager sumAspect(ResourceLocation metricId, RuleEngine engine, ResourceLocation aspectId) {
    ensureRegistrationOpen();
    Objects.requireNonNull(metricId, "metricId");
    Objects.requireNonNull(engine, "engine");
    Objects.requireNonNull(aspectId, "aspectId");
    if (!moduleId.equals(engine.moduleId())) {
      throw new IllegalArgumentException("CensusManager module " + moduleId
          + " cannot read RuleEngine module " + engine.moduleId());
    }
    AspectDef aspect = engine.getAspect(aspectId);
    if (aspect == null) {
      throw new IllegalArgumentException("Cannot census unknown aspect: " + aspectId);
    }
    // putIfAbsent keeps the first definition; a second registration of the same metric id throws
    // instead of replacing it, even when it names the same aspect.
    MetricDef previous = metrics.putIfAbsent(metricId, new MetricDef(metricId, aspect));
    if (previous != null) {
      throw new IllegalArgumentException("Census metric already registered: " + metricId);
    }
    return this;
  }

  /**
   * Convenience for common metrics that retain the aspect's own id as the metric id.
   */
  public CensusManager sumAspect(RuleEngine engine, ResourceLocation aspectId) {
    return sumAspect(aspectId, engine, aspectId);
  }

  public int metricCount() {
    return metrics.size();
  }

  public Set<ResourceLocation> metricIds() {
    // Returns an unmodifiable copy, so callers cannot alter the registered metrics through it.
    return Set.copyOf(metrics.keySet());
  }

  @Override
  public void onCensusStarted(WorldSimContext context, SeederManager.CensusAccumulator accumulator) {
    verifyContext(context);
    Objects.requireNonNull(accumulator, "accumulator");
    registrationLocked = true;
  }

  @Override
  public void accumulateCell(WorldSimContext context, WorldSimCell cell, SeederManager.CensusAccumulator accumulator) {
    verifyContext(context);
    Objects.requireNonNull(cell, "cell");
    Objects.requireNonNull(accumulator, "accumulator");
    // With no metrics registered, the cell state is never read.
    if (metrics.isEmpty()) {
      return;
    }
    CompoundTag state = context.readStateView(cell);
    // A missing state or a missing aspects compound leaves aspectsTag null, which sends every
    // metric to its aspect default below.
    CompoundTag aspectsTag = state != null && state.contains(ASPECTS_TAG) ? state.getCompound(ASPECTS_TAG) : null;
    for (MetricDef metric : metrics.values()) {
      double value;
      AspectDef aspect = metric.aspect();
      // Stored values are clamped through sanitize, e.g. a stored 130 for an aspect bounded to [0,
      // 100] contributes 100; a non-finite stored value makes sanitize throw out of this method
      // after earlier metrics for the cell were already added.
      if (aspectsTag != null && aspectsTag.contains(aspect.storageKey())) {
        value = aspect.sanitize(aspectsTag.getDouble(aspect.storageKey()));
      } else {
        value = aspect.defaultValue();
      }
      accumulator.add(metric.metricId(), value);
    }
  }

  @Override
  public void onCensusFinished(WorldSimContext context, SeederManager.CensusAccumulator accumulator) {
    // Only validates its arguments; no per-module work happens at the end of a census.
    verifyContext(context);
    Objects.requireNonNull(accumulator, "accumulator");
  }

  private void ensureRegistrationOpen() {
    if (registrationLocked) {
      throw new IllegalStateException("CensusManager registration is locked because a census has already started.");
    }
  }

  private void verifyContext(WorldSimContext context) {
    Objects.requireNonNull(context, "context");
    if (!moduleId.equals(context.moduleId())) {
      throw new IllegalArgumentException("CensusManager expected module context " + moduleId
          + " but received " + context.moduleId());
    }
  }

  private record MetricDef(ResourceLocation metricId, AspectDef aspect) {
    private MetricDef {
      Objects.requireNonNull(metricId, "metricId");
      Objects.requireNonNull(aspect, "aspect");
    }
  }
}
