/*
 * Keeps the civilization simulation state for one module: a rule engine holding per-cell aspects,
 * plus a food model that combines wildlife, other modules' aspects and a stored town hall reserve
 * into one food availability figure per cell. Scripts set it up through the synchronized configure
 * and reset methods, and the runtime they fill is swapped as a whole by resetConfiguration. A
 * village mod reaches it by reflection at two points: a conception gate compares fresh food
 * against a required amount, and a nightly sink moves food items out of town hall chests into the
 * cell's reserve after daily upkeep. Both hooks log only their first failure, count every failure,
 * and return a neutral result instead of throwing. Debug methods format counters and per-cell
 * figures as chat lines.
 */
package com.talvalor.worldsim;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.DoubleAdder;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Static-only entry point; the private constructor prevents instances, and all mutable state hangs
 * off the runtime field or the static counters.
 */
public final class WorldSimCivilizationScriptApi {
    /**
     * Serves both as the module passed into every WorldSimContext and as the key under which a
     * cell's module data holds the town hall reserve and its upkeep day.
     */
    public static final ResourceLocation MODULE_ID =
            ResourceLocation.parse("talvalor_worldsim:civilization");
    public static final ResourceLocation FOOD_AVAILABILITY_ASPECT =
            ResourceLocation.parse("talvalor_worldsim:civilization/food_availability");
    public static final ResourceLocation HUMAN_POPULATION_ASPECT =
            ResourceLocation.parse("talvalor_worldsim:civilization/human_population");
    public static final ResourceLocation VISIBLE_POPULATION_ASPECT =
            ResourceLocation.parse("talvalor_worldsim:civilization/anthropology/visible_population");
    /**
     * Id under which the food algorithm is registered and then attached to
     * FOOD_AVAILABILITY_ASPECT in ensureFoodRuleInstalled.
     */
    public static final ResourceLocation RULE_FOOD_AVAILABILITY =
            ResourceLocation.parse("talvalor_worldsim:civilization_food_availability");

    /**
     * Neighbor resolver that returns no cells, so the single-target evaluations in this class see
     * only the target cell.
     */
    private static final RuleEngine.NeighborResolver NO_NEIGHBORS = ignored -> List.of();
    /**
     * Volatile so a reset made under the class lock becomes visible to unsynchronized readers;
     * most methods copy it into a local first so one call works against a single runtime.
     */
    private static volatile CivilizationRuntime runtime = new CivilizationRuntime();
    /**
     * Gate and sink counters are static and outside the runtime, so resetConfiguration does not
     * clear them; they only grow for the life of the process.
     */
    private static final AtomicLong MILLENAIRE_GATE_ALLOWED = new AtomicLong();
    private static final AtomicLong MILLENAIRE_GATE_DENIED = new AtomicLong();
    private static final AtomicLong MILLENAIRE_GATE_ERRORS = new AtomicLong();
    private static final AtomicLong MILLENAIRE_TOWNHALL_ABSORPTION_RUNS = new AtomicLong();
    private static final AtomicLong MILLENAIRE_TOWNHALL_ITEMS_ABSORBED = new AtomicLong();
    private static final DoubleAdder MILLENAIRE_TOWNHALL_SUPPORT_ABSORBED = new DoubleAdder();
    private static final AtomicLong MILLENAIRE_TOWNHALL_ERRORS = new AtomicLong();
    /**
     * Both keys are written into the cell's module data by context.editState and read back
     * directly from cell.getModuleData(MODULE_ID).
     */
    private static final String FOOD_RESERVE_NBT_KEY = "_cc2_townhall_food_reserve";
    private static final String FOOD_RESERVE_UPKEEP_DAY_NBT_KEY = "_cc2_townhall_food_upkeep_day";
    /**
     * Set to true after the first gate failure so only that one is printed; later failures are
     * only counted.
     */
    private static volatile boolean reflectionFailureLogged = false;
    private static volatile boolean townhallReflectionFailureLogged = false;

    private WorldSimCivilizationScriptApi() {
    }

    /**
     * Replaces the engine, all food sources, both policies and the installed-rule flag at once, so
     * aspects and the food rule must be configured again afterwards.
     */
    public static synchronized void resetConfiguration() {
        runtime = new CivilizationRuntime();
    }

    /**
     * A repeated id is passed on to registerAspect unchanged; whether it replaces or rejects is up
     * to the engine.
     */
    public static synchronized void configureAspect(String aspectId, double defaultValue, double minimum, double maximum,
                                                    boolean readOnly, boolean rulesEnabled) {
        ResourceLocation id = parseId(aspectId, "aspectId");
        runtime.engine.registerAspect(new AspectDef(id, defaultValue, minimum, maximum, readOnly, rulesEnabled));
    }

    /**
     * The Y coordinate is fixed at 0 because cells are chosen by chunk, so only X and Z matter.
     */
    public static double readAspectAtBlock(ServerLevel level, int blockX, int blockZ, String aspectId) {
        Objects.requireNonNull(level, "level");
        ResourceLocation id = parseId(aspectId, "aspectId");
        CivilizationRuntime active = runtime;
        // Checked before any cell lookup so an unregistered id fails with a clear message instead
        // of inside the engine.
        if (active.engine.getAspect(id) == null) {
            throw new IllegalArgumentException("Civilization aspect is not registered: " + id);
        }
        WorldSimCell cell = cellFor(level, new BlockPos(blockX, 0, blockZ));
        WorldSimSavedData data = WorldSimSavedData.get(level.getServer());
        WorldSimContext context = new WorldSimContext(MODULE_ID, data.currentStep(), data::setDirty);
        return active.engine.readAspect(context, cell, id);
    }

    /**
     * Writes the value as given; clamping or read-only handling, if any, happens inside
     * writeAspect.
     */
    public static void writeAspectAtBlock(ServerLevel level, int blockX, int blockZ, String aspectId, double value) {
        Objects.requireNonNull(level, "level");
        ResourceLocation id = parseId(aspectId, "aspectId");
        CivilizationRuntime active = runtime;
        if (active.engine.getAspect(id) == null) {
            throw new IllegalArgumentException("Civilization aspect is not registered: " + id);
        }
        WorldSimCell cell = cellFor(level, new BlockPos(blockX, 0, blockZ));
        WorldSimSavedData data = WorldSimSavedData.get(level.getServer());
        WorldSimContext context = new WorldSimContext(MODULE_ID, data.currentStep(), data::setDirty);
        active.engine.writeAspect(context, cell, id, value, false);
    }

    /**
     * Runs the aspect's rules for this one cell with no neighbors, then stores the result so later
     * reads return it.
     */
    public static double refreshAspectAtBlock(ServerLevel level, int blockX, int blockZ, String aspectId) {
        Objects.requireNonNull(level, "level");
        ResourceLocation id = parseId(aspectId, "aspectId");
        CivilizationRuntime active = runtime;
        if (active.engine.getAspect(id) == null) {
            throw new IllegalArgumentException("Civilization aspect is not registered: " + id);
        }
        WorldSimCell cell = cellFor(level, new BlockPos(blockX, 0, blockZ));
        WorldSimSavedData data = WorldSimSavedData.get(level.getServer());
        WorldSimContext context = new WorldSimContext(MODULE_ID, data.currentStep(), data::setDirty);
        // The cell-by-key lookup answers only for this cell's key and returns null for every other
        // key, which evaluateFoodRule treats as a missing cell.
        List<RuleEngine.AspectEvaluation> evaluations = active.engine.evaluateTargets(context,
                List.of(new RuleEngine.RuleTarget(cell, id)),
                NO_NEIGHBORS,
                key -> key.equals(cell.key()) ? cell : null);
        if (evaluations.isEmpty()) {
            throw new IllegalStateException("Civilization aspect produced no evaluation: " + id);
        }
        // Only the first evaluation is used, since exactly one target was submitted.
        double value = evaluations.get(0).finalValue();
        active.engine.writeAspect(context, cell, id, value, false);
        return value;
    }

    /**
     * Clears wildlife and external sources and restores default policy, but leaves the installed
     * rule and the town hall settings in place.
     */
    public static synchronized void resetFoodConfiguration() {
        runtime.foodSources.clear();
        runtime.externalFoodAspectSources.clear();
        runtime.foodPolicy = FoodPolicy.defaults();
    }

    /**
     * Uses a total food multiplier of 1.0, so food is not scaled.
     */
    public static synchronized void configureFoodPolicy(double habitatFloor, double conceptionMargin,
                                                        double reservePeople, double minimumFoodAvailability) {
        configureFoodPolicy(habitatFloor, conceptionMargin, reservePeople, minimumFoodAvailability, 1.0D);
    }

    /**
     * Every argument is checked before anything is stored, so a bad value leaves the previous
     * policy untouched.
     */
    public static synchronized void configureFoodPolicy(double habitatFloor, double conceptionMargin,
                                                        double reservePeople, double minimumFoodAvailability,
                                                        double totalFoodMultiplier) {
        if (!Double.isFinite(habitatFloor) || habitatFloor < 0.0D || habitatFloor > 1.0D) {
            throw new IllegalArgumentException("habitatFloor must be within 0..1.");
        }
        if (!Double.isFinite(conceptionMargin) || conceptionMargin < 1.0D) {
            throw new IllegalArgumentException("conceptionMargin must be finite and >= 1.0.");
        }
        if (!Double.isFinite(reservePeople) || reservePeople < 0.0D) {
            throw new IllegalArgumentException("reservePeople must be finite and >= 0.");
        }
        if (!Double.isFinite(minimumFoodAvailability) || minimumFoodAvailability < 0.0D) {
            throw new IllegalArgumentException("minimumFoodAvailability must be finite and >= 0.");
        }
        if (!Double.isFinite(totalFoodMultiplier) || totalFoodMultiplier <= 0.0D) {
            throw new IllegalArgumentException("totalFoodMultiplier must be finite and > 0.");
        }
        // The policy is stored before the rule is installed, so if installation throws because the
        // food aspect is missing, the new policy is still kept.
        runtime.foodPolicy = new FoodPolicy(habitatFloor, conceptionMargin, reservePeople,
                minimumFoodAvailability, totalFoodMultiplier);
        // This is the only place the food rule gets installed, so FOOD_AVAILABILITY_ASPECT must be
        // registered through configureAspect before the first policy call.
        runtime.ensureFoodRuleInstalled();
    }

    /**
     * Ids are trimmed and lowercased before use, so different spellings of one id map to one
     * entry, and a later call replaces its support value.
     */
    public static synchronized void configureFoodSpecies(String speciesId, double supportPerAnimal) {
        String normalized = normalizeSpeciesId(speciesId);
        if (!Double.isFinite(supportPerAnimal) || supportPerAnimal <= 0.0D) {
            throw new IllegalArgumentException("supportPerAnimal must be finite and > 0 for " + normalized);
        }
        // LinkedHashMap keeps insertion order, which is the order computeFood walks the species.
        runtime.foodSources.put(normalized, new FoodSource(normalized, supportPerAnimal));
    }

    public static synchronized void setFoodGateDebug(boolean enabled) {
        runtime.foodGateDebug = enabled;
    }

    /**
     * Clears the item list and restores defaults of 64 items per night, 5 percent daily spoilage
     * and debug off.
     */
    public static synchronized void resetTownhallFoodConfiguration() {
        runtime.townhallFoodSources.clear();
        runtime.townhallFoodPolicy = TownhallFoodPolicy.defaults();
    }

    /**
     * Keeps the default spoilage fraction and changes only the limit and the debug flag.
     */
    public static synchronized void configureTownhallFoodPolicy(int maxItemsPerVillageNight, boolean debug) {
        configureTownhallFoodPolicy(maxItemsPerVillageNight, TownhallFoodPolicy.defaults().dailySpoilageFraction, debug);
    }

    public static synchronized void configureTownhallFoodPolicy(int maxItemsPerVillageNight,
                                                                 double dailySpoilageFraction,
                                                                 boolean debug) {
        // A limit of 0 is allowed and later turned into Integer.MAX_VALUE by
        // absorbMillenaireTownhallFood.
        if (maxItemsPerVillageNight < 0) {
            throw new IllegalArgumentException("maxItemsPerVillageNight must be >= 0; 0 means unlimited.");
        }
        if (!Double.isFinite(dailySpoilageFraction)
                || dailySpoilageFraction < 0.0D
                || dailySpoilageFraction > 1.0D) {
            throw new IllegalArgumentException("dailySpoilageFraction must be within 0..1.");
        }
        runtime.townhallFoodPolicy = new TownhallFoodPolicy(maxItemsPerVillageNight, dailySpoilageFraction, debug);
    }

    /**
     * Items are keyed by the parsed id's string form, so a repeat call replaces the support value
     * but keeps the item's original place in the drain order.
     */
    public static synchronized void configureTownhallFoodItem(String itemId, double supportPerItem) {
        ResourceLocation id = parseId(itemId, "itemId");
        if (!Double.isFinite(supportPerItem) || supportPerItem <= 0.0D) {
            throw new IllegalArgumentException("supportPerItem must be finite and > 0 for " + id);
        }
        runtime.townhallFoodSources.put(id.toString(), new TownhallFoodSource(id, supportPerItem));
    }

    public static int getConfiguredTownhallFoodItemCount() {
        return runtime.townhallFoodSources.size();
    }

    public static int getConfiguredFoodSpeciesCount() {
        return runtime.foodSources.size();
    }

    /**
     * Leaves wildlife sources and policy unchanged, unlike resetFoodConfiguration, which clears
     * both source maps.
     */
    public static synchronized void resetExternalFoodConfiguration() {
        runtime.externalFoodAspectSources.clear();
    }

    public static synchronized void configureExternalFoodAspect(String moduleId, String aspectId, double coefficient) {
        ResourceLocation module = parseId(moduleId, "moduleId");
        ResourceLocation aspect = parseId(aspectId, "aspectId");
        if (!Double.isFinite(coefficient) || coefficient <= 0.0D) {
            throw new IllegalArgumentException("External food coefficient must be finite and > 0 for " + aspect);
        }
        // The key joins module and aspect, so one aspect id read from two modules counts as two
        // sources, while repeating the same pair replaces its coefficient.
        String key = module + "|" + aspect;
        runtime.externalFoodAspectSources.put(key, new ExternalFoodAspectSource(module, aspect, coefficient));
    }

    public static int getConfiguredExternalFoodAspectCount() {
        return runtime.externalFoodAspectSources.size();
    }

    /**
     * Town hall items are not considered; a rule with only town hall items configured counts as
     * not configured here.
     */
    public static boolean isFoodRuleConfigured() {
        return runtime.foodRuleInstalled
                && (!runtime.foodSources.isEmpty() || !runtime.externalFoodAspectSources.isEmpty());
    }

    /**
     * Same single-target evaluation as refreshAspectAtBlock, fixed to the food aspect, and it
     * fails fast if no policy has installed the rule yet.
     */
    public static double refreshFoodAvailability(ServerLevel level, BlockPos pos) {
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(pos, "pos");
        CivilizationRuntime active = runtime;
        if (!active.foodRuleInstalled) {
            throw new IllegalStateException("Civilization food rule has not been configured by KubeJS.");
        }
        if (active.engine.getAspect(FOOD_AVAILABILITY_ASPECT) == null) {
            throw new IllegalStateException("Food Availability aspect is not registered.");
        }
        WorldSimCell cell = cellFor(level, pos);
        WorldSimSavedData data = WorldSimSavedData.get(level.getServer());
        WorldSimContext context = new WorldSimContext(MODULE_ID, data.currentStep(), data::setDirty);
        // The rule recomputes food from the current zoology data, external aspects and stored
        // reserve, so the written value reflects the state at this moment.
        List<RuleEngine.AspectEvaluation> evaluations = active.engine.evaluateTargets(context,
                List.of(new RuleEngine.RuleTarget(cell, FOOD_AVAILABILITY_ASPECT)),
                NO_NEIGHBORS,
                key -> key.equals(cell.key()) ? cell : null);
        if (evaluations.isEmpty()) {
            throw new IllegalStateException("Food Availability rule produced no evaluation.");
        }
        double value = evaluations.get(0).finalValue();
        active.engine.writeAspect(context, cell, FOOD_AVAILABILITY_ASPECT, value, false);
        return value;
    }

    /**
     * Uses the player's current level and block position.
     */
    public static double refreshFoodAvailabilityHere(ServerPlayer player) {
        Objects.requireNonNull(player, "player");
        return refreshFoodAvailability(player.serverLevel(), player.blockPosition());
    }

    /**
     * Refreshes first, so it throws when the food rule is not installed and it writes the new
     * value to the cell as a side effect.
     */
    public static String[] debugFoodHere(ServerPlayer player) {
        Objects.requireNonNull(player, "player");
        ServerLevel level = player.serverLevel();
        WorldSimCell cell = cellFor(level, player.blockPosition());
        double refreshed = refreshFoodAvailability(level, player.blockPosition());
        // Recomputed with contributions kept so the top species can be listed; the totals match
        // the refreshed value unless the inputs changed between the two calls.
        FoodComputation calculation = runtime.computeFood(cell, true);
        List<String> lines = new ArrayList<>();
        lines.add("[CC2 Food] cell=" + cell.key().x() + "," + cell.key().z());
        lines.add(String.format(Locale.ROOT,
                "[CC2 Food] total=%.2f people (global x%.3f) | natural=%.2f | Town Hall reserve=%.2f",
                refreshed, runtime.foodPolicy.totalFoodMultiplier, calculation.naturalFoodAvailability,
                calculation.storedReserve));
        lines.add(String.format(Locale.ROOT,
                "[CC2 Food] wildlife=%.2f (raw %.2f x %.3f) | external natural=%.2f",
                calculation.wildlifeFoodAvailability, calculation.rawSupport,
                calculation.environmentModifier, calculation.externalNaturalSupport));
        lines.add("[CC2 Food] wildlife sources=" + runtime.foodSources.size()
                + " | external aspects=" + runtime.externalFoodAspectSources.size()
                + " | Town Hall food items=" + runtime.townhallFoodSources.size()
                + " | gate allowed=" + MILLENAIRE_GATE_ALLOWED.get()
                + " denied=" + MILLENAIRE_GATE_DENIED.get()
                + " errors=" + MILLENAIRE_GATE_ERRORS.get());
        lines.add(String.format(Locale.ROOT,
                "[CC2 Food] Town Hall absorbed: runs=%d items=%d support=%.2f errors=%d",
                MILLENAIRE_TOWNHALL_ABSORPTION_RUNS.get(),
                MILLENAIRE_TOWNHALL_ITEMS_ABSORBED.get(),
                MILLENAIRE_TOWNHALL_SUPPORT_ABSORBED.sum(),
                MILLENAIRE_TOWNHALL_ERRORS.get()));
        lines.add(String.format(Locale.ROOT,
                "[CC2 Food] Town Hall reserve lifecycle: daily spoilage=%.1f%% | nightly absorption runs before conception",
                runtime.townhallFoodPolicy.dailySpoilageFraction * 100.0D));
        // Contributions come back sorted by support, highest first, so this lists at most the five
        // biggest.
        int topCount = Math.min(5, calculation.contributions.size());
        for (int i = 0; i < topCount; i++) {
            FoodContribution contribution = calculation.contributions.get(i);
            lines.add(String.format(Locale.ROOT,
                    "[CC2 Food] #%d %s pop=%.2f habitat=%.2f support=%.2f",
                    i + 1, contribution.speciesId, contribution.population,
                    contribution.habitat, contribution.support));
        }
        return lines.toArray(String[]::new);
    }

    /**
     * Returns true to allow conception; every failure path goes through gateError, which also
     * returns true, so errors never block conception.
     */
    public static boolean allowMillenaireConception(Object goalContext) {
        if (goalContext == null) {
            return gateError("Millenaire GoalContext was null.", null);
        }
        try {
            // Both calls resolve public methods by name at runtime, so a missing method throws and
            // is handled by the catch below.
            Object levelObject = invokeNoArg(goalContext, "level");
            Object villageObject = invokeNoArg(goalContext, "village");
            if (!(levelObject instanceof ServerLevel level)) {
                return gateError("Millenaire GoalContext.level() did not return ServerLevel.", null);
            }
            if (villageObject == null) {
                return gateError("Millenaire GoalContext.village() returned null.", null);
            }
            Object centerObject = invokeNoArg(villageObject, "getCenter");
            if (!(centerObject instanceof BlockPos center)) {
                return gateError("Millenaire Village.getCenter() did not return BlockPos.", null);
            }
            // The village center picks the cell, so every village whose center falls in the same
            // chunk-based cell shares one food pool.
            WorldSimCell cell = cellFor(level, center);
            // Make the gate read fresh information at the exact conception decision point.
            double foodAvailability = refreshFoodAvailability(level, center);
            // Counts villagers of every village whose center is in this cell, not only the calling
            // village.
            int visibleMillenairePopulation = totalMillenairePopulationInCell(level, cell.key(), villageObject);
            // If either aspect is unregistered or unreadable, the visible count is used, which
            // makes the simulated figure equal to it and the unreconciled gain zero.
            double simulatedPopulation = readAspectOrDefault(level, cell, HUMAN_POPULATION_ASPECT,
                    visibleMillenairePopulation);
            double lastVisibleCensus = readAspectOrDefault(level, cell, VISIBLE_POPULATION_ASPECT,
                    visibleMillenairePopulation);
            // Only growth since the last visible census is added. Example: visible 6, last census
            // 5, simulated 4 gives a gain of 1, and the total is max(6, 4 + 1) = 6.
            double unreconciledVisibleGain = Math.max(0.0D, visibleMillenairePopulation - lastVisibleCensus);
            double humanPopulation = Math.max(visibleMillenairePopulation,
                    simulatedPopulation + unreconciledVisibleGain);
            FoodPolicy policy = runtime.foodPolicy;
            // Example with default policy (minimum 2.0, reserve 1.0, margin 1.10): population 4
            // needs max(2.0, (4 + 1) x 1.10) = 5.5, so food of 5.0 is denied and 5.5 is allowed.
            double required = Math.max(policy.minimumFoodAvailability,
                    (Math.max(0.0D, humanPopulation) + policy.reservePeople) * policy.conceptionMargin);
            boolean allowed = foodAvailability >= required;
            if (allowed) {
                MILLENAIRE_GATE_ALLOWED.incrementAndGet();
            } else {
                MILLENAIRE_GATE_DENIED.incrementAndGet();
            }
            // Debug output goes to standard output on every gate call while enabled.
            if (runtime.foodGateDebug) {
                System.out.println("[CC2 Civilization] Millenaire conception gate: cell="
                        + cell.key().x() + "," + cell.key().z()
                        + " visiblePopulation=" + visibleMillenairePopulation
                        + " totalPopulation=" + humanPopulation
                        + " food=" + foodAvailability
                        + " required=" + required
                        + " -> " + (allowed ? "ALLOW" : "DENY"));
            }
            return allowed;
        } catch (Throwable error) {
            return gateError("Millenaire conception gate reflection/evaluation failed.", error);
        }
    }

    public static long getMillenaireGateAllowedCount() {
        return MILLENAIRE_GATE_ALLOWED.get();
    }

    public static long getMillenaireGateDeniedCount() {
        return MILLENAIRE_GATE_DENIED.get();
    }

    public static long getMillenaireGateErrorCount() {
        return MILLENAIRE_GATE_ERRORS.get();
    }

    /**
     * Applies the daily reserve upkeep for the village's cell, then moves configured food items
     * out of the Town Hall chests into the cell's stored food reserve.
     * Returns the support added to the reserve.
     */
    public static double absorbMillenaireTownhallFood(ServerLevel level, Object villageObject) {
        // Missing arguments return 0 without counting an error, unlike the later failure paths.
        if (level == null || villageObject == null) {
            return 0.0D;
        }
        CivilizationRuntime active = runtime;
        // Without the food rule, nothing is touched: no upkeep, no item removal.
        if (!active.foodRuleInstalled) {
            return townhallError("Civilization food rule has not been configured by KubeJS.", null);
        }
        try {
            Object centerObject = invokeNoArg(villageObject, "getCenter");
            if (!(centerObject instanceof BlockPos center)) {
                return townhallError("Millenaire Village.getCenter() did not return BlockPos.", null);
            }
            WorldSimCell cell = cellFor(level, center);
            // Upkeep runs before the early returns below, so spoilage and shortfall still apply to
            // a cell whose chests hold no configured items.
            applyStoredFoodReserveUpkeep(level, cell);
            // Each early return still refreshes the food aspect so it reflects the upkeep just
            // applied.
            if (active.townhallFoodSources.isEmpty()) {
                refreshFoodAvailability(level, center);
                return 0.0D;
            }
            Object townhall = invokeNoArg(villageObject, "getTownhall");
            if (townhall == null) {
                refreshFoodAvailability(level, center);
                return 0.0D;
            }
            Object operationalObject = invokeNoArg(townhall, "isOperational");
            // Only an explicit false stops absorption; null or a non-Boolean result lets it
            // continue.
            if (operationalObject instanceof Boolean operational && !operational) {
                refreshFoodAvailability(level, center);
                return 0.0D;
            }
            Object inventory = invokeNoArg(townhall, "getInventory");
            if (inventory == null) {
                refreshFoodAvailability(level, center);
                return 0.0D;
            }
            int configuredLimit = active.townhallFoodPolicy.maxItemsPerVillageNight;
            // Example: with the default limit of 64, if the first item yields 40 the next can take
            // at most 24; a limit of 0 means no cap.
            int remaining = configuredLimit <= 0 ? Integer.MAX_VALUE : configuredLimit;
            int totalItems = 0;
            double totalSupport = 0.0D;
            // Items are drained in configuration order, so earlier entries use up the nightly
            // limit first.
            for (TownhallFoodSource source : active.townhallFoodSources.values()) {
                if (remaining <= 0) {
                    break;
                }
                // Ids not present in the item registry are skipped silently.
                Item item = BuiltInRegistries.ITEM.getOptional(source.itemId).orElse(null);
                if (item == null) {
                    continue;
                }
                // Items are taken out of the chests before the reserve grows, so an exception here
                // after partial removal leaves those items removed without their support being
                // added.
                int removed = removeFromTownhallChests(level, inventory, item, remaining);
                if (removed <= 0) {
                    continue;
                }
                totalItems += removed;
                remaining -= removed;
                totalSupport += removed * source.supportPerItem;
            }
            // Counters are updated only on runs that actually moved food, so empty nights don't
            // count as runs.
            if (totalItems <= 0 || totalSupport <= 0.0D) {
                refreshFoodAvailability(level, center);
                return 0.0D;
            }
            // Support is added after upkeep, so items absorbed tonight escape tonight's spoilage.
            addStoredFoodReserve(level, cell, totalSupport);
            double totalFood = refreshFoodAvailability(level, center);
            // Counters are raised only after the reserve write and refresh succeed.
            MILLENAIRE_TOWNHALL_ABSORPTION_RUNS.incrementAndGet();
            MILLENAIRE_TOWNHALL_ITEMS_ABSORBED.addAndGet(totalItems);
            MILLENAIRE_TOWNHALL_SUPPORT_ABSORBED.add(totalSupport);
            if (active.townhallFoodPolicy.debug) {
                System.out.println("[CC2 Civilization] Town Hall food absorbed before nightly actions: village="
                        + safeVillageId(villageObject) + " cell=" + cell.key().x() + "," + cell.key().z()
                        + " items=" + totalItems + " support+=" + totalSupport + " totalFood=" + totalFood);
            }
            return totalSupport;
        } catch (Throwable error) {
            return townhallError("Millenaire Town Hall food processing failed.", error);
        }
    }

    public static long getMillenaireTownhallAbsorptionRunCount() {
        return MILLENAIRE_TOWNHALL_ABSORPTION_RUNS.get();
    }

    public static long getMillenaireTownhallItemsAbsorbedCount() {
        return MILLENAIRE_TOWNHALL_ITEMS_ABSORBED.get();
    }

    public static double getMillenaireTownhallSupportAbsorbed() {
        return MILLENAIRE_TOWNHALL_SUPPORT_ABSORBED.sum();
    }

    public static long getMillenaireTownhallErrorCount() {
        return MILLENAIRE_TOWNHALL_ERRORS.get();
    }

    /**
     * Reads stored aspect values without refreshing, so it works without an installed food rule
     * and shows what was last written.
     */
    public static String[] debugCivilizationHere(ServerPlayer player) {
        Objects.requireNonNull(player, "player");
        ServerLevel level = player.serverLevel();
        WorldSimCell cell = cellFor(level, player.blockPosition());
        WorldSimSavedData data = WorldSimSavedData.get(level.getServer());
        WorldSimContext context = new WorldSimContext(MODULE_ID, data.currentStep(), data::setDirty);
        Map<ResourceLocation, Double> aspects = runtime.engine.readRegisteredAspects(context, cell);
        // Computes food live from current inputs, which may differ from the stored food aspect
        // printed above it.
        FoodComputation food = runtime.computeFood(cell, false);
        // Element 0 is the village count and element 1 the villager total for this cell.
        int[] millenaire = millenaireVillageCountAndPopulationInCell(level, cell.key());
        List<String> lines = new ArrayList<>();
        lines.add("[CC2 CivDebug] cell=" + cell.key().x() + "," + cell.key().z()
                + " | module=" + MODULE_ID);
        lines.add("[CC2 CivDebug] aspects=" + runtime.engine.registeredAspectIds().size()
                + " | foodRule=" + runtime.foodRuleInstalled
                + " | wildlifeSources=" + runtime.foodSources.size()
                + " | externalFoodAspects=" + runtime.externalFoodAspectSources.size()
                + " | TownHallItems=" + runtime.townhallFoodSources.size());
        List<ResourceLocation> aspectIds = new ArrayList<>(aspects.keySet());
        aspectIds.sort(Comparator.comparing(ResourceLocation::toString));
        for (ResourceLocation id : aspectIds) {
            lines.add(String.format(Locale.ROOT, "[CC2 CivDebug] %s = %.3f", id,
                    aspects.getOrDefault(id, 0.0D)));
        }
        lines.add(String.format(Locale.ROOT,
                "[CC2 CivDebug] food (wildlife=%.2f + externalNatural=%.2f + TownHallReserve=%.2f) x %.3f -> total=%.2f",
                food.wildlifeFoodAvailability, food.externalNaturalSupport, food.storedReserve,
                runtime.foodPolicy.totalFoodMultiplier, food.foodAvailability));
        lines.add("[CC2 CivDebug] Millenaire in cell: villages=" + millenaire[0]
                + " people=" + millenaire[1]);
        lines.add("[CC2 CivDebug] conception gate: allowed=" + MILLENAIRE_GATE_ALLOWED.get()
                + " denied=" + MILLENAIRE_GATE_DENIED.get()
                + " errors=" + MILLENAIRE_GATE_ERRORS.get());
        lines.add(String.format(Locale.ROOT,
                "[CC2 CivDebug] Town Hall sink: runs=%d items=%d support=%.2f errors=%d",
                MILLENAIRE_TOWNHALL_ABSORPTION_RUNS.get(), MILLENAIRE_TOWNHALL_ITEMS_ABSORBED.get(),
                MILLENAIRE_TOWNHALL_SUPPORT_ABSORBED.sum(), MILLENAIRE_TOWNHALL_ERRORS.get()));
        return lines.toArray(String[]::new);
    }

    public static ResourceLocation moduleId() {
        return MODULE_ID;
    }

    public static int getConfiguredAspectCount() {
        return runtime.engine.registeredAspectIds().size();
    }

    /**
     * Sorted by string form so the output order is stable regardless of registration order.
     */
    public static String[] getConfiguredAspectIds() {
        return runtime.engine.registeredAspectIds().stream()
                .map(ResourceLocation::toString)
                .sorted()
                .toArray(String[]::new);
    }

    public static boolean isConfiguredAspect(String aspectId) {
        ResourceLocation id = parseId(aspectId, "aspectId");
        return runtime.engine.getAspect(id) != null;
    }

    /**
     * Returns the engine of the current runtime; after resetConfiguration a previously returned
     * engine is no longer the one in use.
     */
    public static RuleEngine ruleEngine() {
        return runtime.engine;
    }

    public static String describeConfiguration() {
        return "module=" + MODULE_ID
                + " | aspects=" + getConfiguredAspectCount()
                + " | foodSources=" + getConfiguredFoodSpeciesCount()
                + " | externalFoodAspects=" + getConfiguredExternalFoodAspectCount()
                + " | foodRule=" + runtime.foodRuleInstalled;
    }

    /**
     * Maps a block to its chunk and lets Grid choose the cell containing that chunk.
     */
    private static WorldSimCell cellFor(ServerLevel level, BlockPos pos) {
        return Grid.cellForChunk(level, new ChunkPos(pos));
    }

    /**
     * Any read failure falls back silently and is not counted as a gate error.
     */
    private static double readAspectOrDefault(ServerLevel level, WorldSimCell cell, ResourceLocation aspectId, double fallback) {
        CivilizationRuntime active = runtime;
        if (active.engine.getAspect(aspectId) == null) {
            return fallback;
        }
        WorldSimSavedData data = WorldSimSavedData.get(level.getServer());
        WorldSimContext context = new WorldSimContext(MODULE_ID, data.currentStep(), data::setDirty);
        try {
            return active.engine.readAspect(context, cell, aspectId);
        } catch (Throwable ignored) {
            return fallback;
        }
    }

    /**
     * Always returns true so callers can return its result directly; conception is allowed
     * whenever the gate cannot evaluate.
     */
    private static boolean gateError(String message, Throwable error) {
        MILLENAIRE_GATE_ERRORS.incrementAndGet();
        if (!reflectionFailureLogged) {
            reflectionFailureLogged = true;
            System.err.println("[CC2 Civilization] " + message
                    + " Millenaire conception was ALLOWED (fail-open).");
            if (error != null) {
                error.printStackTrace();
            }
        }
        return true;
    }

    /**
     * getMethod finds only public methods, inherited ones included; an exception thrown by the
     * target arrives wrapped in InvocationTargetException.
     */
    private static Object invokeNoArg(Object target, String methodName) throws Exception {
        return target.getClass().getMethod(methodName).invoke(target);
    }

    /**
     * Reads every loaded village through the village mod's saved data and sums those centred in
     * the target cell; on any failure it falls back to the given village's own count, and to 0 if
     * that fails too.
     */
    private static int totalMillenairePopulationInCell(ServerLevel level, WorldSimCellKey targetCell, Object fallbackVillage) {
        try {
            Class<?> savedDataClass = Class.forName("org.millenaire.village.VillageSavedData");
            Method getMethod = savedDataClass.getMethod("get", ServerLevel.class);
            // A non-static get would make invoke(null, ...) fail, so it is rejected up front and
            // the fallback path is taken.
            if (!Modifier.isStatic(getMethod.getModifiers())) {
                throw new IllegalStateException("VillageSavedData.get(ServerLevel) is not static.");
            }
            Object savedData = getMethod.invoke(null, level);
            Object manager = invokeNoArg(savedData, "getVillageManager");
            Object allVillagesObject = invokeNoArg(manager, "getAllVillages");
            if (!(allVillagesObject instanceof Collection<?> villages)) {
                throw new IllegalStateException("VillageManager.getAllVillages() did not return a Collection.");
            }
            int total = 0;
            for (Object village : villages) {
                if (village == null) {
                    continue;
                }
                Object centerObject = invokeNoArg(village, "getCenter");
                if (!(centerObject instanceof BlockPos center)) {
                    continue;
                }
                // floorDiv turns block coordinates into chunk coordinates the same way ChunkPos
                // does, so a village at X = -1 lands in chunk -1, not 0, and matches cellFor.
                WorldSimCellKey villageCell = Grid.cellKeyForChunk(level.dimension().location(),
                        Math.floorDiv(center.getX(), 16),
                        Math.floorDiv(center.getZ(), 16));
                if (!targetCell.equals(villageCell)) {
                    continue;
                }
                total += populationOfVillage(village);
            }
            return total;
        } catch (Throwable error) {
            try {
                return populationOfVillage(fallbackVillage);
            } catch (Throwable ignored) {
                return 0;
            }
        }
    }

    /**
     * The uuid method is tried only when the records method exists but returns something other
     * than a Map; if the records method is missing, getMethod throws and the caller handles it.
     */
    private static int populationOfVillage(Object village) throws Exception {
        Object recordsObject = invokeNoArg(village, "getVillagerRecords");
        if (recordsObject instanceof Map<?, ?> records) {
            return records.size();
        }
        Object uuidsObject = invokeNoArg(village, "getVillagerUuids");
        if (uuidsObject instanceof Collection<?> uuids) {
            return uuids.size();
        }
        return 0;
    }

    /**
     * Takes up to maximum matching items from the inventory's chests in position order and returns
     * how many were removed; slots are changed in place.
     */
    private static int removeFromTownhallChests(ServerLevel level, Object inventory, Item item, int maximum)
            throws Exception {
        if (maximum <= 0) {
            return 0;
        }
        // A non-Collection result is treated as a failure rather than as no chests, so the caller
        // reports an error.
        Object positionsObject = invokeNoArg(inventory, "getChestPositions");
        if (!(positionsObject instanceof Collection<?> positions)) {
            throw new IllegalStateException("BuildingInventory.getChestPositions() did not return a Collection.");
        }
        int remaining = maximum;
        int removedTotal = 0;
        for (Object posObject : positions) {
            if (remaining <= 0) {
                break;
            }
            // Positions whose chunk is not loaded are skipped, so getBlockEntity is only called on
            // loaded positions.
            if (!(posObject instanceof BlockPos chestPos) || !level.isLoaded(chestPos)) {
                continue;
            }
            BlockEntity blockEntity = level.getBlockEntity(chestPos);
            if (!(blockEntity instanceof Container container)) {
                continue;
            }
            // The loop also stops once the limit is reached, so a chest is not scanned beyond what
            // is needed.
            for (int slot = 0; slot < container.getContainerSize() && remaining > 0; slot++) {
                ItemStack stack = container.getItem(slot);
                if (stack == null || stack.isEmpty() || !stack.is(item)) {
                    continue;
                }
                // Example: 10 left to take and a stack of 16 shrinks to 6; a stack of 4 is emptied
                // and its slot set to ItemStack.EMPTY.
                int removed = Math.min(remaining, stack.getCount());
                stack.shrink(removed);
                if (stack.isEmpty()) {
                    container.setItem(slot, ItemStack.EMPTY);
                }
                // Marks the block entity changed so the edited contents are saved.
                blockEntity.setChanged();
                remaining -= removed;
                removedTotal += removed;
            }
        }
        // The inventory's cache is invalidated only when something was removed, so it does not
        // keep reporting the old contents.
        if (removedTotal > 0) {
            try {
                invokeNoArg(inventory, "invalidateCache");
            } catch (Throwable ignored) {
                // Cache invalidation is optional; a missing method is not an error.
            }
        }
        return removedTotal;
    }

    /**
     * A missing module tag or key reads as 0, because CompoundTag.getDouble returns 0 for absent
     * keys, and negative stored values are clamped to 0.
     */
    private static double readStoredFoodReserve(WorldSimCell cell) {
        CompoundTag state = cell.getModuleData(MODULE_ID);
        if (state == null) {
            return 0.0D;
        }
        return Math.max(0.0D, state.getDouble(FOOD_RESERVE_NBT_KEY));
    }

    /**
     * Runs at most once per in-game day per cell: the stored day stamp is compared with the day
     * derived from level day time.
     */
    private static void applyStoredFoodReserveUpkeep(ServerLevel level, WorldSimCell cell) {
        // One day is 24000 ticks; day time 50000 gives day 2.
        long day = Math.floorDiv(level.getDayTime(), 24_000L);
        WorldSimSavedData data = WorldSimSavedData.get(level.getServer());
        WorldSimContext context = new WorldSimContext(MODULE_ID, data.currentStep(), data::setDirty);
        CompoundTag existing = cell.getModuleData(MODULE_ID);
        if (existing != null
                && existing.contains(FOOD_RESERVE_UPKEEP_DAY_NBT_KEY)
                && existing.getLong(FOOD_RESERVE_UPKEEP_DAY_NBT_KEY) == day) {
            return;
        }
        FoodComputation food = runtime.computeFood(cell, false);
        int[] millenaire = millenaireVillageCountAndPopulationInCell(level, cell.key());
        // The shortfall is the part of the villagers' needs that natural food cannot meet,
        // measured before the global multiplier. Example: 6 people, multiplier 1.0, natural food 4
        // gives a shortfall of 2.
        double shortfall = Math.max(0.0D,
                millenaire[1] / runtime.foodPolicy.totalFoodMultiplier - food.naturalFoodAvailability);
        double dailySpoilageFraction = runtime.townhallFoodPolicy.dailySpoilageFraction;
        // Example: reserve 5 with shortfall 2 leaves 3, and 5 percent spoilage leaves 2.85; the
        // day stamp is written in the same edit so a second call on the same day returns early.
        context.editState(cell, state -> {
            double reserve = Math.max(0.0D, state.getDouble(FOOD_RESERVE_NBT_KEY));
            double afterShortfall = Math.max(0.0D, reserve - shortfall);
            double afterSpoilage = afterShortfall * (1.0D - dailySpoilageFraction);
            state.putDouble(FOOD_RESERVE_NBT_KEY, Math.max(0.0D, afterSpoilage));
            state.putLong(FOOD_RESERVE_UPKEEP_DAY_NBT_KEY, day);
        });
    }

    /**
     * Non-finite or non-positive amounts are ignored so the reserve can only grow here.
     */
    private static void addStoredFoodReserve(ServerLevel level, WorldSimCell cell, double amount) {
        if (!Double.isFinite(amount) || amount <= 0.0D) {
            return;
        }
        WorldSimSavedData data = WorldSimSavedData.get(level.getServer());
        WorldSimContext context = new WorldSimContext(MODULE_ID, data.currentStep(), data::setDirty);
        context.editState(cell, state -> {
            double current = Math.max(0.0D, state.getDouble(FOOD_RESERVE_NBT_KEY));
            state.putDouble(FOOD_RESERVE_NBT_KEY, current + amount);
        });
    }

    /**
     * Returns 0.0 so callers can return it as the absorbed support; the message is printed only
     * for the first failure.
     */
    private static double townhallError(String message, Throwable error) {
        MILLENAIRE_TOWNHALL_ERRORS.incrementAndGet();
        if (!townhallReflectionFailureLogged) {
            townhallReflectionFailureLogged = true;
            System.err.println("[CC2 Civilization] " + message
                    + " Town Hall food was left untouched.");
            if (error != null) {
                error.printStackTrace();
            }
        }
        return 0.0D;
    }

    /**
     * Used only in debug output, so any failure or null id becomes the text "unknown".
     */
    private static String safeVillageId(Object villageObject) {
        try {
            Object id = invokeNoArg(villageObject, "getId");
            return id == null ? "unknown" : String.valueOf(id);
        } catch (Throwable ignored) {
            return "unknown";
        }
    }

    /**
     * Unlike totalMillenairePopulationInCell, any failure here yields {0, 0} with no fallback
     * village.
     */
    private static int[] millenaireVillageCountAndPopulationInCell(ServerLevel level, WorldSimCellKey targetCell) {
        int villageCount = 0;
        int population = 0;
        try {
            Class<?> savedDataClass = Class.forName("org.millenaire.village.VillageSavedData");
            Method getMethod = savedDataClass.getMethod("get", ServerLevel.class);
            Object savedData = getMethod.invoke(null, level);
            Object manager = invokeNoArg(savedData, "getVillageManager");
            Object allVillagesObject = invokeNoArg(manager, "getAllVillages");
            if (!(allVillagesObject instanceof Collection<?> villages)) {
                return new int[] {0, 0};
            }
            for (Object village : villages) {
                if (village == null) {
                    continue;
                }
                Object centerObject = invokeNoArg(village, "getCenter");
                if (!(centerObject instanceof BlockPos center)) {
                    continue;
                }
                WorldSimCellKey villageCell = Grid.cellKeyForChunk(level.dimension().location(),
                        Math.floorDiv(center.getX(), 16),
                        Math.floorDiv(center.getZ(), 16));
                if (!targetCell.equals(villageCell)) {
                    continue;
                }
                villageCount++;
                population += populationOfVillage(village);
            }
        } catch (Throwable ignored) {
            return new int[] {0, 0};
        }
        return new int[] {villageCount, population};
    }

    /**
     * Null input throws NullPointerException with the field name; blank or unparseable input
     * throws IllegalArgumentException naming the field.
     */
    private static ResourceLocation parseId(String value, String fieldName) {
        Objects.requireNonNull(value, fieldName);
        String text = value.trim();
        if (text.isEmpty()) {
            throw new IllegalArgumentException(fieldName + " cannot be blank.");
        }
        try {
            return ResourceLocation.parse(text);
        } catch (RuntimeException error) {
            throw new IllegalArgumentException("Invalid ResourceLocation for " + fieldName + ": " + value, error);
        }
    }

    /**
     * Only requires a colon after trimming and lowercasing; the text is not parsed as a
     * ResourceLocation.
     */
    private static String normalizeSpeciesId(String value) {
        Objects.requireNonNull(value, "speciesId");
        String normalized = value.trim().toLowerCase(Locale.ROOT);
        if (normalized.isEmpty() || !normalized.contains(":")) {
            throw new IllegalArgumentException("Invalid species ID: " + value);
        }
        return normalized;
    }

    private static double clamp01(double value) {
        // NaN and both infinities map to 0, so an infinite habitat counts as none rather than
        // full.
        if (!Double.isFinite(value)) {
            return 0.0D;
        }
        if (value <= 0.0D) {
            return 0.0D;
        }
        if (value >= 1.0D) {
            return 1.0D;
        }
        return value;
    }

    /**
     * Holds everything resetConfiguration throws away; its maps and policies are changed by the
     * synchronized configure methods.
     */
    private static final class CivilizationRuntime {
        private final RuleEngine engine = new RuleEngine(MODULE_ID);
        private final LinkedHashMap<String, FoodSource> foodSources = new LinkedHashMap<>();
        private final LinkedHashMap<String, TownhallFoodSource> townhallFoodSources = new LinkedHashMap<>();
        private final LinkedHashMap<String, ExternalFoodAspectSource> externalFoodAspectSources = new LinkedHashMap<>();
        private FoodPolicy foodPolicy = FoodPolicy.defaults();
        private TownhallFoodPolicy townhallFoodPolicy = TownhallFoodPolicy.defaults();
        /**
         * Set once by ensureFoodRuleInstalled and never cleared except by replacing the whole
         * runtime.
         */
        private boolean foodRuleInstalled = false;
        private boolean foodGateDebug = false;

        /**
         * Idempotent through the flag, so later policy changes take effect through foodPolicy
         * without registering the rule again.
         */
        private void ensureFoodRuleInstalled() {
            if (foodRuleInstalled) {
                return;
            }
            AspectDef foodAspect = engine.getAspect(FOOD_AVAILABILITY_ASPECT);
            if (foodAspect == null) {
                throw new IllegalStateException("Food Availability aspect must be registered before the food rule.");
            }
            // The parameter callbacks do nothing and report an empty list, since this rule takes
            // its inputs from the runtime rather than from rule parameters.
            engine.registerRuleAlgorithm(
                    RULE_FOOD_AVAILABILITY,
                    this::evaluateFoodRule,
                    parameters -> {
                    },
                    parameters -> List.of(),
                    false);
            // The rule is attached with an empty parameter tag.
            engine.addRule(FOOD_AVAILABILITY_ASPECT, RULE_FOOD_AVAILABILITY, new CompoundTag());
            foodRuleInstalled = true;
        }

        /**
         * Returns the computed food minus the current value, a difference rather than an absolute
         * figure; when the cell cannot be resolved, the computed side counts as zero.
         */
        private double evaluateFoodRule(RuleEngine.RuleContext context) {
            WorldSimCell cell = context.cellByKey().get(context.cellKey());
            if (cell == null) {
                return -context.value();
            }
            return computeFood(cell, false).foodAvailability - context.value();
        }

        /**
         * Combines three sources. Example with habitat floor 0.75: raw wildlife support 10 at
         * weighted habitat 0.4 gives modifier 0.75 + 0.25 x 0.4 = 0.85 and wildlife 8.5; external
         * 1.5 makes natural 10; reserve 2 and multiplier 1.0 give 12.
         */
        private FoodComputation computeFood(WorldSimCell cell, boolean keepContributions) {
            double rawSupport = 0.0D;
            double habitatWeightedSupport = 0.0D;
            List<FoodContribution> contributions = keepContributions ? new ArrayList<>() : List.of();
            for (FoodSource source : foodSources.values()) {
                // Species that the zoology module does not know are skipped, so they add nothing
                // and are missing from the contribution list.
                if (!WorldSimZoologyScriptApi.isConfiguredSpecies(source.speciesId)) {
                    continue;
                }
                double population = Math.max(0.0D,
                        WorldSimZoologyScriptApi.readPopulationForCell(cell, source.speciesId));
                if (population <= 0.0D) {
                    continue;
                }
                // Habitat weights each species by its share of raw support, so plentiful species
                // dominate the average.
                double habitat = clamp01(WorldSimZoologyScriptApi.readHabitatForCell(cell, source.speciesId));
                double support = population * source.supportPerAnimal;
                rawSupport += support;
                habitatWeightedSupport += support * habitat;
                if (keepContributions) {
                    contributions.add(new FoodContribution(source.speciesId, population, habitat, support));
                }
            }
            // With no wildlife support the weighted habitat is 0, so the modifier falls to the
            // habitat floor, which then multiplies zero anyway.
            double weightedHabitat = rawSupport <= 0.0D ? 0.0D : habitatWeightedSupport / rawSupport;
            // The floor sets the least fraction of raw support that survives: a floor of 1.0
            // ignores habitat entirely, and 0 makes food scale fully with habitat.
            double environmentModifier = foodPolicy.habitatFloor
                    + (1.0D - foodPolicy.habitatFloor) * clamp01(weightedHabitat);
            double wildlifeFoodAvailability = Math.max(0.0D, rawSupport * environmentModifier);
            double externalNaturalSupport = readExternalNaturalFoodSupport(cell);
            double naturalFoodAvailability = Math.max(0.0D, wildlifeFoodAvailability + externalNaturalSupport);
            double storedReserve = readStoredFoodReserve(cell);
            // The multiplier scales natural food and the reserve together, which is why upkeep
            // divides population by it before comparing with natural food.
            double foodAvailability = Math.max(0.0D,
                    (naturalFoodAvailability + storedReserve) * foodPolicy.totalFoodMultiplier);
            if (keepContributions) {
                // Sorted by support in descending order for the debug listing.
                contributions.sort(Comparator.comparingDouble(FoodContribution::support).reversed());
            }
            return new FoodComputation(foodAvailability, naturalFoodAvailability, wildlifeFoodAvailability,
                    externalNaturalSupport, storedReserve, rawSupport, environmentModifier, contributions);
        }

        /**
         * Reads stored aspect values from other modules' cell data directly, without running their
         * rules. Example: a value of 3 with coefficient 0.5 adds 1.5.
         */
        private double readExternalNaturalFoodSupport(WorldSimCell cell) {
            double total = 0.0D;
            for (ExternalFoodAspectSource source : externalFoodAspectSources.values()) {
                // Cells where the module has no aspect data are skipped.
                CompoundTag aspects = RuleEngine.aspectsTagView(cell.getModuleData(source.moduleId));
                if (aspects == null) {
                    continue;
                }
                String storageKey = source.aspectId.toString();
                if (!aspects.contains(storageKey)) {
                    continue;
                }
                double value = aspects.getDouble(storageKey);
                if (!Double.isFinite(value) || value <= 0.0D) {
                    continue;
                }
                // Values that are missing, non-finite or not positive were skipped above, so only
                // positive terms are added.
                total += value * source.coefficient;
            }
            return Math.max(0.0D, total);
        }
    }

    /**
     * Food one animal of the species provides, multiplied by its cell population in computeFood.
     */
    private record FoodSource(String speciesId, double supportPerAnimal) {
    }

    /**
     * Reserve support added per item removed from town hall chests.
     */
    private record TownhallFoodSource(ResourceLocation itemId, double supportPerItem) {
    }

    /**
     * A maxItemsPerVillageNight of 0 means no limit; dailySpoilageFraction lies in 0..1 and is
     * applied after the shortfall.
     */
    private record TownhallFoodPolicy(int maxItemsPerVillageNight, double dailySpoilageFraction, boolean debug) {
        private static TownhallFoodPolicy defaults() {
            return new TownhallFoodPolicy(64, 0.05D, false);
        }
    }

    /**
     * Field ranges are enforced by configureFoodPolicy: habitat floor 0..1, conception margin at
     * least 1, and the total multiplier above 0.
     */
    private record FoodPolicy(double habitatFloor, double conceptionMargin, double reservePeople,
                               double minimumFoodAvailability, double totalFoodMultiplier) {
        private static FoodPolicy defaults() {
            // Defaults: habitat floor 0.75, conception margin 1.10, one reserve person, minimum
            // food 2.0, multiplier 1.0.
            return new FoodPolicy(0.75D, 1.10D, 1.0D, 2.0D, 1.0D);
        }
    }

    /**
     * Coefficient converts one unit of the external aspect into food and is always above 0.
     */
    private record ExternalFoodAspectSource(ResourceLocation moduleId, ResourceLocation aspectId,
                                            double coefficient) {
    }

    /**
     * One species' share of raw support, with population and clamped habitat, listed by
     * debugFoodHere.
     */
    private record FoodContribution(String speciesId, double population, double habitat, double support) {
    }

    /**
     * foodAvailability is the scaled total; the other figures are the unscaled parts the debug
     * methods print.
     */
    private record FoodComputation(double foodAvailability, double naturalFoodAvailability,
                                   double wildlifeFoodAvailability, double externalNaturalSupport,
                                   double storedReserve, double rawSupport,
                                   double environmentModifier, List<FoodContribution> contributions) {
    }
}
