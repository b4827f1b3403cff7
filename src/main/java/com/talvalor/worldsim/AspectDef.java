/*
 * Describes one numeric aspect and enforces its value rules: the constructor rejects a non-finite
 * default or bound, an inverted range and a default outside the range, then caches the id's string
 * form as the storage key. sanitize later clamps candidate values into that range, and the three
 * factories fix the readOnly and rulesEnabled flags for common cases.
 */
package com.talvalor.worldsim;

import java.util.Objects;

import net.minecraft.resources.ResourceLocation;

/**
 * Typed continuous biosphere aspect.
 *
 * Every aspect has an immutable identity, a default value, a finite clamp range, and a
 * persistence key.
 *
 * <p>{@code readOnly = true} describes a derived or externally synchronized aspect that
 * {@link RuleEngine} must not write from declared deltas.</p>
 *
 * @see RuleEngine
 */
public final class AspectDef {

  private final ResourceLocation id;
  private final double defaultValue;
  private final double minimum;
  private final double maximum;
  private final boolean readOnly;
  private final boolean rulesEnabled;
  /**
   * Equal to id.toString(), computed once in the constructor; CensusManager uses it as the key
   * inside a cell's saved aspects tag.
   */
  private final String storageKey;

  public AspectDef(
      ResourceLocation id,
      double defaultValue,
      double minimum,
      double maximum,
      boolean readOnly,
      boolean rulesEnabled
  ) {
    this.id = Objects.requireNonNull(id, "id");
    if (!Double.isFinite(defaultValue)) {
      throw new IllegalArgumentException("Aspect defaultValue must be finite: " + id);
    }
    if (!Double.isFinite(minimum)) {
      throw new IllegalArgumentException("Aspect minimum must be finite: " + id);
    }
    if (!Double.isFinite(maximum)) {
      throw new IllegalArgumentException("Aspect maximum must be finite: " + id);
    }
    // Only a strictly inverted range is rejected, so minimum == maximum is allowed, and then the
    // default must equal that single value.
    if (minimum > maximum) {
      throw new IllegalArgumentException("Aspect minimum cannot exceed maximum: " + id);
    }
    if (defaultValue < minimum || defaultValue > maximum) {
      throw new IllegalArgumentException("Aspect defaultValue is outside its allowed range: " + id);
    }
    this.defaultValue = defaultValue;
    this.minimum = minimum;
    this.maximum = maximum;
    this.readOnly = readOnly;
    this.rulesEnabled = rulesEnabled;
    this.storageKey = id.toString();
  }

  public ResourceLocation id() {
    return id;
  }

  public double defaultValue() {
    return defaultValue;
  }

  public double minimum() {
    return minimum;
  }

  public double maximum() {
    return maximum;
  }

  public boolean readOnly() {
    return readOnly;
  }

  public boolean rulesEnabled() {
    return rulesEnabled;
  }

  /**
   * Non-finite input throws rather than clamping; finite input is pinned to the range, e.g. with
   * range [0, 10], 12 returns 10, -3 returns 0 and 4.5 returns 4.5.
   */
  public double sanitize(double value) {
    if (!Double.isFinite(value)) {
      throw new IllegalArgumentException("Non-finite value for aspect " + id + ": " + value);
    }
    if (value < minimum) {
      return minimum;
    }
    if (value > maximum) {
      return maximum;
    }
    return value;
  }

  public String storageKey() {
    return storageKey;
  }

  public static AspectDef unbounded(ResourceLocation id, double defaultValue) {
    // The bounds are the largest finite doubles, so sanitize passes every finite value through
    // unchanged while still rejecting NaN and infinities.
    return new AspectDef(id, defaultValue, -Double.MAX_VALUE, Double.MAX_VALUE, false, true);
  }

  public static AspectDef bounded(ResourceLocation id, double defaultValue, double minimum, double maximum) {
    return new AspectDef(id, defaultValue, minimum, maximum, false, true);
  }

  /**
   * Derived aspects have readOnly true and rulesEnabled false, the reverse of both flags that
   * unbounded and bounded set.
   */
  public static AspectDef derived(ResourceLocation id, double defaultValue, double minimum, double maximum) {
    return new AspectDef(id, defaultValue, minimum, maximum, true, false);
  }

  @Override
  public String toString() {
    return "AspectDef[id=" + id
        + ", defaultValue=" + defaultValue
        + ", minimum=" + minimum
        + ", maximum=" + maximum
        + ", readOnly=" + readOnly
        + ", rulesEnabled=" + rulesEnabled
        + "]";
  }
}
