/*
 * Models animal populations per world-sim cell as a static scripting facade on top of a generic
 * RuleEngine. Configuration calls build a ZoologyRuntime that holds one engine, a species map and
 * a neighbor resolver. Each species registers population, habitat and carrying-capacity aspects,
 * plus reproduction, habitat-loss, human-pressure and optional migration rules, and predation adds
 * rules that link two species. advanceStep first advances the shared WorldSim, then runs the
 * engine's rules over the canonical cells, zeroes small local populations and rescues immune
 * species that died out. Getters and setters read or write single aspects through contexts whose
 * callback marks the saved data dirty, and the static delta helpers serve both the rule lambdas
 * and debugHere's preview.
 */
package com.talvalor.worldsim;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

/**
 * Script-facing Java zoology facade.
 *
 * <p>This bridge registers aspects, rules and rule algorithms through WorldSim's
 * generic RuleEngine, while the simulation itself is advanced by
 * WorldSim.advanceStep(server) and Java rule contexts.
 */
public final class WorldSimZoologyScriptApi {

    /**
     * Identifies the module to the RuleEngine and to every WorldSimContext built in this class,
     * including the read-only ones that never mark data dirty.
     */
    public static final ResourceLocation MODULE_ID =
            ResourceLocation.parse("talvalor_worldsim:zoology");

    /**
     * All the *AtCell methods build their keys in this dimension, so they reach only overworld
     * cells, whatever coordinates are passed.
     */
    private static final ResourceLocation OVERWORLD = Level.OVERWORLD.location();
    /**
     * Read once when the class loads; advanceStep, worldSim and the neighbor wrap bounds in
     * neighborsOf all use this same instance.
     */
    private static final WorldSimConfig WORLD_CONFIG = Grid.config();

    /**
     * Shared by all species, with one player-pressure value per cell bounded to 0..1 and given the
     * decay rule that the ZoologyRuntime constructor adds.
     */
    private static final ResourceLocation PLAYER_PRESSURE_ASPECT = ResourceLocation.parse(
            "talvalor_worldsim:zoology/player_hunting_pressure");
    /**
     * Also shared by all species and bounded to 0..1, but this class attaches no rule to it, so it
     * changes only through the settlement setters.
     */
    private static final ResourceLocation SETTLEMENT_PRESSURE_ASPECT = ResourceLocation.parse(
            "talvalor_worldsim:zoology/settlement_hunting_pressure");

    /**
     * Rule algorithm ids registered in registerAlgorithms; configureSpecies and configurePredation
     * write the parameter keys each algorithm reads.
     */
    private static final ResourceLocation RULE_REPRODUCTION = ResourceLocation.parse(
            "talvalor_worldsim:zoology_reproduction");
    private static final ResourceLocation RULE_HABITAT_LOSS = ResourceLocation.parse(
            "talvalor_worldsim:zoology_habitat_loss");
    private static final ResourceLocation RULE_PREDATION = ResourceLocation.parse(
            "talvalor_worldsim:zoology_predation");
    private static final ResourceLocation RULE_HUMAN_PRESSURE = ResourceLocation.parse(
            "talvalor_worldsim:zoology_human_pressure");

    /**
     * Holds all configuration. The configuration methods are synchronized on the class, and
     * resetConfiguration swaps in a whole new instance; until then, player pressure decays at 0.10
     * per step.
     */
    private static ZoologyRuntime runtime = new ZoologyRuntime(0.10D);

    private WorldSimZoologyScriptApi() {
    }

    // ------------------------------------------------------------------
    // Configuration
    // ------------------------------------------------------------------

    /**
     * Creates a fresh zoology runtime, dropping all configured species and
     * predation rules.
     */
    public static synchronized void resetConfiguration(double playerPressureDecayPerStep) {
        // Only the runtime object is replaced and no cell data is touched here, so values already
        // stored in cells stay as they are; the rate must lie in [0,1] or the call throws before
        // anything changes.
        runtime = new ZoologyRuntime(unitRate(playerPressureDecayPerStep, "playerPressureDecayPerStep"));
    }

    /**
     * Configures a species' aspects and base rules.
     *
     * <p>The default carrying capacity is set to the default population and
     * reproduction is disabled. Use
     * {@link #configureSpeciesV2(String, double, double, double, double, double,
     * double, double, double, boolean, double)} to provide them explicitly.
     */
    public static synchronized void configureSpecies(
            String speciesId,
            double defaultPopulation,
            double defaultHabitatSuitability,
            double habitatMortalityRate,
            double humanSensitivity,
            double migrationRate,
            double extinctionThreshold,
            boolean extinctionImmune,
            double rescuePopulation) {
        // Carrying capacity defaults to the starting population and the reproduction rate to 0, so
        // reproductionDelta returns 0 and populations only shrink or migrate under this variant. A
        // negative defaultPopulation gives capacity 0 here but is still rejected by the
        // nonNegative check in configureSpeciesV2.
        configureSpeciesV2(
                speciesId,
                defaultPopulation,
                defaultHabitatSuitability,
                Math.max(0.0D, defaultPopulation),
                0.0D,
                habitatMortalityRate,
                humanSensitivity,
                migrationRate,
                extinctionThreshold,
                extinctionImmune,
                rescuePopulation);
    }

    /**
     * Creates a species population with habitat-based carrying capacity and
     * explicit reproduction.
     *
     * @param defaultCarryingCapacity the default carrying capacity aspect value.
     * @param reproductionRate logistic growth toward carrying capacity.
     * @param habitatMortalityRate fraction lost in areas with habitat suitability 0.
     * @param humanSensitivity fraction lost in areas with total human pressure 1.
     * @param migrationRate migration across neighboring cells.
     * @param extinctionThreshold local population cutoff.
     * @param extinctionImmune prevents global extinction by repopulating the best
     *                         available cell when the whole species reaches zero.
     * @param rescuePopulation population restored in that refuge.
     */
    public static synchronized void configureSpeciesV2(
            String speciesId,
            double defaultPopulation,
            double defaultHabitatSuitability,
            double defaultCarryingCapacity,
            double reproductionRate,
            double habitatMortalityRate,
            double humanSensitivity,
            double migrationRate,
            double extinctionThreshold,
            boolean extinctionImmune,
            double rescuePopulation) {
        // Every argument is validated before the runtime sees it, so an out-of-range value throws
        // IllegalArgumentException and nothing is registered. Rates must lie in [0,1] and
        // migration in [0,0.25], and the id is normalized, so "Deer" and "deer" name one species.
        runtime.configureSpecies(
                normalizeSpeciesId(speciesId),
                nonNegative(defaultPopulation, "defaultPopulation"),
                unitValue(defaultHabitatSuitability, "defaultHabitatSuitability"),
                nonNegative(defaultCarryingCapacity, "defaultCarryingCapacity"),
                unitRate(reproductionRate, "reproductionRate"),
                unitRate(habitatMortalityRate, "habitatMortalityRate"),
                unitRate(humanSensitivity, "humanSensitivity"),
                migrationRate(migrationRate),
                nonNegative(extinctionThreshold, "extinctionThreshold"),
                extinctionImmune,
                nonNegative(rescuePopulation, "rescuePopulation"));
    }

    /**
     * Adds predation from another zoology species.
     *
     * @param preySpeciesId e.g. talvalor_worldsim:deer
     * @param predatorSpeciesId e.g. talvalor_worldsim:wolf
     * @param coefficient predation effectiveness multiplier.
     * @param maxFractionPerStep maximum fraction of prey lost to this predator per step.
     */
    public static synchronized void configurePredation(
            String preySpeciesId,
            String predatorSpeciesId,
            double coefficient,
            double maxFractionPerStep) {
        // Both species must already be configured, or requireSpecies throws; the prey rule stores
        // the predator's population aspect so it can read that value for the same cell each step.
        runtime.configurePredation(
                normalizeSpeciesId(preySpeciesId),
                normalizeSpeciesId(predatorSpeciesId),
                nonNegative(coefficient, "coefficient"),
                unitRate(maxFractionPerStep, "maxFractionPerStep"));
    }

    public static String[] getConfiguredSpeciesIds() {
        // Returns normalized ids in alphabetical order, not the configuration order kept by the
        // LinkedHashMap.
        return runtime.species.keySet().stream().sorted().toArray(String[]::new);
    }

    public static boolean isConfiguredSpecies(String speciesId) {
        // Normalizing first makes the lookup ignore case and surrounding whitespace; a blank or
        // unparsable id throws instead of returning false.
        return runtime.species.containsKey(normalizeSpeciesId(speciesId));
    }

    // ------------------------------------------------------------------
    // Simulation
    // ------------------------------------------------------------------

    /**
     * Advances the shared WorldSim once. Zoology rules are processed only when
     * at least one zoology species has been configured and overworld cells exist.
     */
    public static long advanceStep(MinecraftServer server) {
        Objects.requireNonNull(server, "server");
        Grid.ensureInitialized(server);
        // The generic world step runs on every call, even with no zoology configured; the step
        // number it returns is used for the zoology context and then returned to the caller.
        long step = new WorldSim(server, WORLD_CONFIG).advanceStep();

        WorldSimSavedData data = WorldSimSavedData.get(server);
        List<WorldSimCell> cells = overworldCells(data);
        // Skipped when there are no species or no canonical cells, so the zoology passes below run
        // only when both exist.
        if (!cells.isEmpty() && !runtime.species.isEmpty()) {
            WorldSimContext context = context(data, step);
            // Order matters: rules run first, cutoffs then zero small leftovers, and immunity runs
            // last so that a species cut to zero everywhere in this step is rescued in the same
            // step.
            runtime.engine.processAll(context, cells, runtime.neighborResolver);
            runtime.applyExtinctionCutoffs(context, cells);
            runtime.enforceExtinctionImmunity(context, cells);
        }

        return step;
    }

    public static long getStep(MinecraftServer server) {
        Objects.requireNonNull(server, "server");
        // Reads the stored step counter without advancing it.
        return WorldSimSavedData.get(server).currentStep();
    }

    // ------------------------------------------------------------------
    // Coordinate helpers
    // ------------------------------------------------------------------

    public static int getCellX(Entity entity) {
        // Resolves the entity's cell through getOrCreateCell, the same path the setters use, and
        // returns the cell's grid X rather than a block coordinate.
        return ensureCellForEntity(entity).key().x();
    }

    public static int getCellZ(Entity entity) {
        return ensureCellForEntity(entity).key().z();
    }

    public static String getDimensionId(Entity entity) {
        Objects.requireNonNull(entity, "entity");
        // Works for any entity, client or server side, because it never calls serverFor.
        return entity.level().dimension().location().toString();
    }

    public static String[] listOverworldCells(MinecraftServer server) {
        Objects.requireNonNull(server, "server");
        // Entries are "x,z" strings sorted by z first, then x, so cells that share a z come out
        // together in ascending x order.
        return overworldCells(WorldSimSavedData.get(server)).stream()
                .sorted(Comparator
                        .comparingInt((WorldSimCell c) -> c.key().z())
                        .thenComparingInt(c -> c.key().x()))
                .map(c -> c.key().x() + "," + c.key().z())
                .toArray(String[]::new);
    }

    public static int getOverworldCellCount(MinecraftServer server) {
        Objects.requireNonNull(server, "server");
        // Counts the same filtered list that advanceStep processes.
        return overworldCells(WorldSimSavedData.get(server)).size();
    }

    // ------------------------------------------------------------------
    // Local population access
    // ------------------------------------------------------------------

    public static double getPopulationHere(ServerPlayer player, String speciesId) {
        // The species lookup runs before the cell is resolved, so an unknown id throws without
        // touching any cell.
        SpeciesDef species = runtime.requireSpecies(normalizeSpeciesId(speciesId));
        WorldSimCell cell = ensureCellForEntity(player);
        return runtime.engine.readAspect(contextForEntity(player), cell, species.populationAspect);
    }

    /**
     * Sets a zoology species population at the cell under the player.
     */
    public static void setPopulationHere(ServerPlayer player, String speciesId, double value) {
        SpeciesDef species = runtime.requireSpecies(normalizeSpeciesId(speciesId));
        WorldSimCell cell = ensureCellForEntity(player);
        // Negative values throw rather than clamp, and the write goes through a context whose
        // callback marks the saved data dirty.
        runtime.engine.writeAspect(contextForEntity(player), cell, species.populationAspect,
                nonNegative(value, "population"), false);
    }

    public static void addPopulationHere(ServerPlayer player, String speciesId, double delta) {
        SpeciesDef species = runtime.requireSpecies(normalizeSpeciesId(speciesId));
        WorldSimCell cell = ensureCellForEntity(player);
        WorldSimContext context = contextForEntity(player);
        // Reads and writes share one context, so the new value builds on the stored population.
        // Example: current 5 and delta -8 give max(0, -3) = 0, while a NaN or infinite delta
        // throws.
        double current = runtime.engine.readAspect(context, cell, species.populationAspect);
        runtime.engine.writeAspect(context, cell, species.populationAspect,
                Math.max(0.0D, current + finite(delta, "delta")), false);
    }

    public static double getPopulationAtCell(MinecraftServer server, String speciesId, int cellX, int cellZ) {
        SpeciesDef species = runtime.requireSpecies(normalizeSpeciesId(speciesId));
        // findCell creates nothing, so a coordinate with no cell yields NaN, unlike the setter
        // below, which goes through getOrCreateCell.
        WorldSimCell cell = findCell(server, cellX, cellZ);
        if (cell == null) {
            return Double.NaN;
        }
        return runtime.engine.readAspect(context(WorldSimSavedData.get(server), getStep(server)), cell,
                species.populationAspect);
    }

    public static void setPopulationAtCell(MinecraftServer server, String speciesId, int cellX, int cellZ, double value) {
        SpeciesDef species = runtime.requireSpecies(normalizeSpeciesId(speciesId));
        // Writing to a coordinate with no cell goes through getOrCreateCell instead of failing.
        WorldSimCell cell = ensureCell(server, cellX, cellZ);
        runtime.engine.writeAspect(context(WorldSimSavedData.get(server), getStep(server)), cell,
                species.populationAspect, nonNegative(value, "population"), false);
    }

    // ------------------------------------------------------------------
    // Habitat and carrying capacity
    // ------------------------------------------------------------------

    public static double getHabitatHere(ServerPlayer player, String speciesId) {
        SpeciesDef species = runtime.requireSpecies(normalizeSpeciesId(speciesId));
        WorldSimCell cell = ensureCellForEntity(player);
        return runtime.engine.readAspect(contextForEntity(player), cell, species.habitatAspect);
    }

    public static void setHabitatHere(ServerPlayer player, String speciesId, double value) {
        SpeciesDef species = runtime.requireSpecies(normalizeSpeciesId(speciesId));
        WorldSimCell cell = ensureCellForEntity(player);
        // Suitability must lie in [0,1]; in habitatDelta a value of 1 removes all habitat loss and
        // 0 applies the full habitatMortalityRate.
        runtime.engine.writeAspect(contextForEntity(player), cell, species.habitatAspect,
                unitValue(value, "habitat"), false);
    }

    public static void setHabitatAtCell(MinecraftServer server, String speciesId, int cellX, int cellZ, double value) {
        SpeciesDef species = runtime.requireSpecies(normalizeSpeciesId(speciesId));
        WorldSimCell cell = ensureCell(server, cellX, cellZ);
        runtime.engine.writeAspect(context(WorldSimSavedData.get(server), getStep(server)), cell,
                species.habitatAspect, unitValue(value, "habitat"), false);
    }

    public static double getCarryingCapacityHere(ServerPlayer player, String speciesId) {
        SpeciesDef species = runtime.requireSpecies(normalizeSpeciesId(speciesId));
        WorldSimCell cell = ensureCellForEntity(player);
        return runtime.engine.readAspect(contextForEntity(player), cell, species.carryingCapacityAspect);
    }

    public static void setCarryingCapacityHere(ServerPlayer player, String speciesId, double value) {
        SpeciesDef species = runtime.requireSpecies(normalizeSpeciesId(speciesId));
        WorldSimCell cell = ensureCellForEntity(player);
        // Capacity 0 stops reproduction in this cell, because reproductionDelta returns 0 for a
        // non-positive capacity.
        runtime.engine.writeAspect(contextForEntity(player), cell, species.carryingCapacityAspect,
                nonNegative(value, "carryingCapacity"), false);
    }

    public static double getCarryingCapacityAtCell(MinecraftServer server, String speciesId, int cellX, int cellZ) {
        SpeciesDef species = runtime.requireSpecies(normalizeSpeciesId(speciesId));
        // Follows the same contract as getPopulationAtCell: NaN when the cell does not exist.
        WorldSimCell cell = findCell(server, cellX, cellZ);
        if (cell == null) {
            return Double.NaN;
        }
        return runtime.engine.readAspect(context(WorldSimSavedData.get(server), getStep(server)), cell,
                species.carryingCapacityAspect);
    }

    public static void setCarryingCapacityAtCell(MinecraftServer server, String speciesId, int cellX, int cellZ,
            double value) {
        SpeciesDef species = runtime.requireSpecies(normalizeSpeciesId(speciesId));
        WorldSimCell cell = ensureCell(server, cellX, cellZ);
        runtime.engine.writeAspect(context(WorldSimSavedData.get(server), getStep(server)), cell,
                species.carryingCapacityAspect, nonNegative(value, "carryingCapacity"), false);
    }

    // ------------------------------------------------------------------
    // Human and settlement pressure
    // ------------------------------------------------------------------

    public static double getPlayerPressureHere(ServerPlayer player) {
        WorldSimCell cell = ensureCellForEntity(player);
        // Pressure aspects do not depend on species, so no species id is needed or checked.
        return runtime.engine.readAspect(contextForEntity(player), cell, PLAYER_PRESSURE_ASPECT);
    }

    public static void setPlayerPressureHere(ServerPlayer player, double value) {
        WorldSimCell cell = ensureCellForEntity(player);
        // Set directly within [0,1]; the decay rule from the ZoologyRuntime constructor keeps
        // acting on this value in later steps.
        runtime.engine.writeAspect(contextForEntity(player), cell, PLAYER_PRESSURE_ASPECT,
                unitValue(value, "playerPressure"), false);
    }

    public static double getSettlementPressureHere(ServerPlayer player) {
        WorldSimCell cell = ensureCellForEntity(player);
        return runtime.engine.readAspect(contextForEntity(player), cell, SETTLEMENT_PRESSURE_ASPECT);
    }

    public static void setSettlementPressureHere(ServerPlayer player, double value) {
        WorldSimCell cell = ensureCellForEntity(player);
        // No rule in this class changes settlement pressure, so a value written here stays until a
        // setter overwrites it.
        runtime.engine.writeAspect(contextForEntity(player), cell, SETTLEMENT_PRESSURE_ASPECT,
                unitValue(value, "settlementPressure"), false);
    }

    public static void setSettlementPressureAtCell(MinecraftServer server, int cellX, int cellZ, double value) {
        WorldSimCell cell = ensureCell(server, cellX, cellZ);
        runtime.engine.writeAspect(context(WorldSimSavedData.get(server), getStep(server)), cell,
                SETTLEMENT_PRESSURE_ASPECT, unitValue(value, "settlementPressure"), false);
    }

    /**
     * Convenience hook: one kill lowers local population of that species and
     * increases local zoology player pressure.
     */
    public static void recordPlayerKill(Entity killedEntity, String speciesId, double populationLoss,
            double pressureIncrease) {
        Objects.requireNonNull(killedEntity, "killedEntity");
        // Kills outside the overworld return before any validation, so an unknown species id does
        // not throw for them.
        if (!killedEntity.level().dimension().equals(Level.OVERWORLD)) {
            return;
        }
        SpeciesDef species = runtime.requireSpecies(normalizeSpeciesId(speciesId));
        WorldSimCell cell = ensureCellForEntity(killedEntity);
        WorldSimContext context = contextForEntity(killedEntity);

        double currentPopulation = runtime.engine.readAspect(context, cell, species.populationAspect);
        // The loss is subtracted and floored at 0; for example, population 3 with loss 5 becomes
        // 0.
        runtime.engine.writeAspect(context, cell, species.populationAspect,
                Math.max(0.0D, currentPopulation - nonNegative(populationLoss, "populationLoss")), false);

        double currentPressure = runtime.engine.readAspect(context, cell, PLAYER_PRESSURE_ASPECT);
        // Pressure is raised and capped at 1, so 0.9 plus 0.3 is stored as 1.0; negative inputs
        // throw rather than lowering either value.
        runtime.engine.writeAspect(context, cell, PLAYER_PRESSURE_ASPECT,
                clamp01(currentPressure + nonNegative(pressureIncrease, "pressureIncrease")), false);
    }

    // ------------------------------------------------------------------
    // Global summaries
    // ------------------------------------------------------------------

    public static double getGlobalPopulation(MinecraftServer server, String speciesId) {
        Objects.requireNonNull(server, "server");
        SpeciesDef species = runtime.requireSpecies(normalizeSpeciesId(speciesId));
        WorldSimSavedData data = WorldSimSavedData.get(server);
        WorldSimContext context = context(data, data.currentStep());
        double total = 0.0D;
        // Sums only the cells that overworldCells keeps, reading at the stored current step.
        for (WorldSimCell cell : overworldCells(data)) {
            total += runtime.engine.readAspect(context, cell, species.populationAspect);
        }
        return total;
    }

    public static boolean isGloballyExtinct(MinecraftServer server, String speciesId) {
        SpeciesDef species = runtime.requireSpecies(normalizeSpeciesId(speciesId));
        // Immune species are reported as never extinct without summing, since advanceStep restores
        // a positive total whenever theirs reaches zero.
        if (species.extinctionImmune) {
            return false;
        }
        // Passes the already-normalized id, and a total of exactly zero counts as extinct.
        return getGlobalPopulation(server, species.id) <= 0.0D;
    }

    public static boolean isExtinctionImmune(String speciesId) {
        return runtime.requireSpecies(normalizeSpeciesId(speciesId)).extinctionImmune;
    }


    /**
     * Direct, read-only population accessor for a cell; never marks saved data dirty.
     */
    static double readPopulationForCell(WorldSimCell cell, String speciesId) {
        Objects.requireNonNull(cell, "cell");
        SpeciesDef species = runtime.requireSpecies(normalizeSpeciesId(speciesId));
        // Step 0 and an empty callback give a context that cannot mark saved data dirty, and no
        // server is required, so a caller that already holds a cell can read from it directly.
        WorldSimContext readContext = new WorldSimContext(MODULE_ID, 0L, () -> {
        });
        return runtime.engine.readAspect(readContext, cell, species.populationAspect);
    }

    /**
     * Direct, read-only habitat accessor for a cell; never marks saved data dirty.
     */
    static double readHabitatForCell(WorldSimCell cell, String speciesId) {
        Objects.requireNonNull(cell, "cell");
        SpeciesDef species = runtime.requireSpecies(normalizeSpeciesId(speciesId));
        WorldSimContext readContext = new WorldSimContext(MODULE_ID, 0L, () -> {
        });
        return runtime.engine.readAspect(readContext, cell, species.habitatAspect);
    }

    // ------------------------------------------------------------------
    // Debug server command helper
    // ------------------------------------------------------------------

    /**
     * Returns lines describing the local zoology state, intended for a server command.
     */
    public static String[] debugHere(ServerPlayer player, String speciesId) {
        Objects.requireNonNull(player, "player");
        SpeciesDef species = runtime.requireSpecies(normalizeSpeciesId(speciesId));
        WorldSimCell cell = ensureCellForEntity(player);
        WorldSimContext context = contextForEntity(player);

        // Every value is read once from the stored cell state, so the deltas below form a preview
        // built from the same numbers, not results taken from advanceStep.
        double population = runtime.engine.readAspect(context, cell, species.populationAspect);
        double habitat = runtime.engine.readAspect(context, cell, species.habitatAspect);
        double carryingCapacity = runtime.engine.readAspect(context, cell, species.carryingCapacityAspect);
        double reproductionDelta = reproductionDelta(population, carryingCapacity, species.reproductionRate);
        double playerPressure = runtime.engine.readAspect(context, cell, PLAYER_PRESSURE_ASPECT);
        double settlementPressure = runtime.engine.readAspect(context, cell, SETTLEMENT_PRESSURE_ASPECT);
        // Combined the same way as in the human-pressure rule: player plus settlement pressure,
        // capped at 1, so 0.6 and 0.7 give 1.0.
        double humanPressure = clamp01(playerPressure + settlementPressure);
        double habitatDelta = habitatDelta(population, habitat, species.habitatMortalityRate);
        double humanDelta = humanDelta(population, humanPressure, species.humanSensitivity);
        double predationDelta = 0.0D;

        List<String> lines = new ArrayList<>();
        lines.add("[WorldSim Zoology] species=" + species.id + " cell=" + cell.key().x()
                + "," + cell.key().z() + " step=" + context.currentStep());
        lines.add("[WorldSim Zoology] population=" + format(population)
                + " carryingCapacity=" + format(carryingCapacity)
                + " habitat=" + format(habitat));
        lines.add("[WorldSim Zoology] reproductionRate=" + format(species.reproductionRate)
                + " reproductionDelta=" + format(reproductionDelta));
        lines.add("[WorldSim Zoology] playerPressure=" + format(playerPressure)
                + " settlementPressure=" + format(settlementPressure)
                + " combinedHumanPressure=" + format(humanPressure));
        lines.add("[WorldSim Zoology] habitatDelta=" + format(habitatDelta)
                + " humanDelta=" + format(humanDelta));

        // Each configured predator adds its own line and one non-positive term to predationDelta,
        // which starts at 0 when the species has no predators.
        for (PredationDef predation : species.predators) {
            SpeciesDef predator = runtime.requireSpecies(predation.predatorSpecies);
            double predatorPopulation = runtime.engine.readAspect(context, cell, predator.populationAspect);
            double predatorDelta = predationDelta(population, predatorPopulation,
                    predation.coefficient, predation.maxFractionPerStep);
            predationDelta += predatorDelta;
            lines.add("[WorldSim Zoology] predator=" + predator.id
                    + " pop=" + format(predatorPopulation)
                    + " delta=" + format(predatorDelta));
        }

        // The migration preview needs the saved data to look up neighbor cells, so the player's
        // server must be present here.
        double migrationDelta = previewMigrationDelta(Objects.requireNonNull(player.getServer(), "player server"),
                context, cell, species);
        // Adds every preview delta and floors the result at 0; the extinction cutoff and the
        // immunity rescue are only reported, not applied.
        double projected = Math.max(0.0D,
                population + reproductionDelta + habitatDelta + humanDelta + predationDelta + migrationDelta);
        lines.add("[WorldSim Zoology] predationDelta=" + format(predationDelta)
                + " migrationDelta=" + format(migrationDelta));
        lines.add("[WorldSim Zoology] projectedAfterRules=" + format(projected)
                + " extinctionCutoff=" + format(species.extinctionThreshold)
                + " localStatus=" + (population <= 0.0D ? "ABSENT" : "PRESENT"));
        lines.add("[WorldSim Zoology] JAVA OWNERSHIP: AspectDef + RuleEngine + WorldSim.advanceStep");
        return lines.toArray(String[]::new);
    }

    // ------------------------------------------------------------------
    // Runtime internals
    // ------------------------------------------------------------------

    private static final class ZoologyRuntime {
        /**
         * One engine per runtime holds the aspects, rule algorithms and rules, so replacing the
         * runtime discards all of them together.
         */
        private final RuleEngine engine;
        /**
         * Keyed by normalized species id; insertion order decides the order in which cutoffs and
         * immunity visit species.
         */
        private final Map<String, SpeciesDef> species = new LinkedHashMap<>();
        /**
         * Passed to processAll and used by previewMigrationDelta, so the step and the debug
         * preview use the same wrap and clamp rules.
         */
        private final RuleEngine.NeighborResolver neighborResolver = this::neighborsOf;

        private ZoologyRuntime(double playerPressureDecayPerStep) {
            this.engine = new RuleEngine(MODULE_ID);
            // The zoology algorithms are registered before any rule that names them is added, by
            // configureSpecies or configurePredation.
            registerAlgorithms();
            engine.registerAspect(new AspectDef(
                    PLAYER_PRESSURE_ASPECT,
                    0.0D,
                    0.0D,
                    1.0D,
                    false,
                    true));
            engine.registerAspect(new AspectDef(
                    SETTLEMENT_PRESSURE_ASPECT,
                    0.0D,
                    0.0D,
                    1.0D,
                    false,
                    false));
            // Only player pressure gets the built-in decay rule, with the rate already validated
            // by resetConfiguration or fixed at the 0.10 default.
            CompoundTag decay = new CompoundTag();
            decay.putDouble("rate", playerPressureDecayPerStep);
            engine.addRule(PLAYER_PRESSURE_ASPECT, RuleEngine.RULE_DECAY, decay);
        }

        private void registerAlgorithms() {
            // Each algorithm reads the aspect named in its parameters at the same cell key from
            // the snapshot, combines it with the rule's current value through the matching static
            // delta helper, and returns that delta. The second lambda is empty, and the third
            // lists the aspects read, parsed from the same parameter keys.
            engine.registerRuleAlgorithm(RULE_REPRODUCTION, ctx -> {
                ResourceLocation carryingCapacityAspect = ctx.requiredResourceLocation("carrying_capacity_aspect");
                double carryingCapacity = ctx.snapshot().value(ctx.cellKey(), carryingCapacityAspect);
                return reproductionDelta(ctx.value(), carryingCapacity, ctx.requiredDouble("rate"));
            }, params -> {
            }, params -> List.of(ResourceLocation.parse(params.getString("carrying_capacity_aspect"))), false);

            engine.registerRuleAlgorithm(RULE_HABITAT_LOSS, ctx -> {
                ResourceLocation habitatAspect = ctx.requiredResourceLocation("habitat_aspect");
                double habitat = ctx.snapshot().value(ctx.cellKey(), habitatAspect);
                return habitatDelta(ctx.value(), habitat, ctx.requiredDouble("rate"));
            }, params -> {
            }, params -> List.of(ResourceLocation.parse(params.getString("habitat_aspect"))), false);

            // Player and settlement pressure are summed and capped at 1 before use, so two
            // saturated sources together never remove more than the sensitivity fraction.
            engine.registerRuleAlgorithm(RULE_HUMAN_PRESSURE, ctx -> {
                ResourceLocation playerAspect = ctx.requiredResourceLocation("player_pressure_aspect");
                ResourceLocation settlementAspect = ctx.requiredResourceLocation("settlement_pressure_aspect");
                double playerPressure = ctx.snapshot().value(ctx.cellKey(), playerAspect);
                double settlementPressure = ctx.snapshot().value(ctx.cellKey(), settlementAspect);
                return humanDelta(ctx.value(), clamp01(playerPressure + settlementPressure), ctx.requiredDouble("sensitivity"));
            }, params -> {
            }, params -> List.of(
                    ResourceLocation.parse(params.getString("player_pressure_aspect")),
                    ResourceLocation.parse(params.getString("settlement_pressure_aspect"))), false);

            // The predator population comes from another species' aspect in the same cell, while
            // coefficient and max_fraction come straight from configurePredation.
            engine.registerRuleAlgorithm(RULE_PREDATION, ctx -> {
                ResourceLocation predatorAspect = ctx.requiredResourceLocation("predator_aspect");
                double predatorPopulation = ctx.snapshot().value(ctx.cellKey(), predatorAspect);
                return predationDelta(ctx.value(), predatorPopulation, ctx.requiredDouble("coefficient"),
                        ctx.requiredDouble("max_fraction"));
            }, params -> {
            }, params -> List.of(ResourceLocation.parse(params.getString("predator_aspect"))), false);
        }

        private void configureSpecies(
                String id,
                double defaultPopulation,
                double defaultHabitatSuitability,
                double defaultCarryingCapacity,
                double reproductionRate,
                double habitatMortalityRate,
                double humanSensitivity,
                double migrationRate,
                double extinctionThreshold,
                boolean extinctionImmune,
                double rescuePopulation) {
            // A duplicate id throws before any aspect is registered, so the failed call leaves the
            // runtime unchanged.
            if (species.containsKey(id)) {
                throw new IllegalArgumentException("Species already configured: " + id);
            }
            ResourceLocation populationAspect = populationAspect(id);
            ResourceLocation habitatAspect = habitatAspect(id);
            ResourceLocation carryingCapacityAspect = carryingCapacityAspect(id);
            // Population and capacity are declared with bounds [0, Double.MAX_VALUE] and habitat
            // with [0,1].
            engine.registerAspect(new AspectDef(populationAspect, defaultPopulation, 0.0D, Double.MAX_VALUE, false, true));
            engine.registerAspect(new AspectDef(habitatAspect, defaultHabitatSuitability, 0.0D, 1.0D, false, false));
            engine.registerAspect(new AspectDef(carryingCapacityAspect, defaultCarryingCapacity, 0.0D, Double.MAX_VALUE, false, false));

            SpeciesDef def = new SpeciesDef(id, populationAspect, habitatAspect, carryingCapacityAspect,
                    defaultPopulation, defaultHabitatSuitability, defaultCarryingCapacity, reproductionRate,
                    habitatMortalityRate, humanSensitivity, migrationRate, extinctionThreshold,
                    extinctionImmune, rescuePopulation);
            species.put(id, def);

            // Reproduction, habitat loss and human pressure are added to the population aspect in
            // that order for every species. Migration follows only when its rate is positive, and
            // predation rules arrive later through configurePredation.
            CompoundTag reproductionRule = new CompoundTag();
            reproductionRule.putString("carrying_capacity_aspect", carryingCapacityAspect.toString());
            reproductionRule.putDouble("rate", reproductionRate);
            engine.addRule(populationAspect, RULE_REPRODUCTION, reproductionRule);

            CompoundTag habitatRule = new CompoundTag();
            habitatRule.putString("habitat_aspect", habitatAspect.toString());
            habitatRule.putDouble("rate", habitatMortalityRate);
            engine.addRule(populationAspect, RULE_HABITAT_LOSS, habitatRule);

            CompoundTag humanRule = new CompoundTag();
            humanRule.putString("player_pressure_aspect", PLAYER_PRESSURE_ASPECT.toString());
            humanRule.putString("settlement_pressure_aspect", SETTLEMENT_PRESSURE_ASPECT.toString());
            humanRule.putDouble("sensitivity", humanSensitivity);
            engine.addRule(populationAspect, RULE_HUMAN_PRESSURE, humanRule);

            // A rate of 0 adds no migration rule at all, which matches previewMigrationDelta
            // returning 0 for it.
            if (migrationRate > 0.0D) {
                CompoundTag migrationRule = new CompoundTag();
                migrationRule.putDouble("rate", migrationRate);
                engine.addRule(populationAspect, RuleEngine.RULE_NEIGHBOR_EQUALIZE, migrationRule);
            }
        }

        private void configurePredation(String preySpeciesId, String predatorSpeciesId,
                double coefficient, double maxFractionPerStep) {
            SpeciesDef prey = requireSpecies(preySpeciesId);
            SpeciesDef predator = requireSpecies(predatorSpeciesId);
            CompoundTag predationRule = new CompoundTag();
            predationRule.putString("predator_aspect", predator.populationAspect.toString());
            predationRule.putDouble("coefficient", coefficient);
            predationRule.putDouble("max_fraction", maxFractionPerStep);
            engine.addRule(prey.populationAspect, RULE_PREDATION, predationRule);
            // There is no duplicate check, so configuring the same pair twice adds a second rule
            // and a second debug entry.
            prey.predators.add(new PredationDef(predatorSpeciesId, coefficient, maxFractionPerStep));
        }

        /**
         * Callers pass ids that are already normalized; an unknown id throws
         * IllegalArgumentException instead of returning null.
         */
        private SpeciesDef requireSpecies(String speciesId) {
            SpeciesDef def = species.get(speciesId);
            if (def == null) {
                throw new IllegalArgumentException("Unknown/unconfigured species: " + speciesId);
            }
            return def;
        }

        private Collection<WorldSimCellKey> neighborsOf(WorldSimCellKey key) {
            // There are at most four neighbors: west and east always, north and south unless
            // clipped at a Z bound.
            List<WorldSimCellKey> neighbors = new ArrayList<>(4);
            int x = key.x();
            int z = key.z();
            // Earth-map bounds: X wraps around, Z is clamped at the poles.
            int minEarthCellX = WORLD_CONFIG.minCellX();
            int maxEarthCellX = WORLD_CONFIG.maxCellX();
            int minEarthCellZ = WORLD_CONFIG.minCellZ();
            int maxEarthCellZ = WORLD_CONFIG.maxCellZ();

            int westX;
            int eastX;
            // Inside the configured X range the ends wrap: with min 0 and max 9, x 0 gets west 9
            // and east 1, and x 9 gets west 8 and east 0. Outside the range, plain x-1 and x+1 are
            // used.
            if (x >= minEarthCellX && x <= maxEarthCellX) {
                westX = x == minEarthCellX ? maxEarthCellX : x - 1;
                eastX = x == maxEarthCellX ? minEarthCellX : x + 1;
            } else {
                westX = x - 1;
                eastX = x + 1;
            }

            neighbors.add(new WorldSimCellKey(key.dimension(), westX, z));
            neighbors.add(new WorldSimCellKey(key.dimension(), eastX, z));

            // Inside the Z range, the edge rows lose the neighbor beyond the bound, so with min 0
            // the row z 0 gets only z 1; outside the range both are returned. The keys may name
            // cells that do not exist.
            if (z >= minEarthCellZ && z <= maxEarthCellZ) {
                if (z > minEarthCellZ) {
                    neighbors.add(new WorldSimCellKey(key.dimension(), x, z - 1));
                }
                if (z < maxEarthCellZ) {
                    neighbors.add(new WorldSimCellKey(key.dimension(), x, z + 1));
                }
            } else {
                neighbors.add(new WorldSimCellKey(key.dimension(), x, z - 1));
                neighbors.add(new WorldSimCellKey(key.dimension(), x, z + 1));
            }

            return neighbors;
        }

        private void applyExtinctionCutoffs(WorldSimContext context, List<WorldSimCell> cells) {
            for (SpeciesDef species : species.values()) {
                // A threshold of 0 turns the cutoff off for that species.
                if (species.extinctionThreshold <= 0.0D) {
                    continue;
                }
                for (WorldSimCell cell : cells) {
                    double population = engine.readAspect(context, cell, species.populationAspect);
                    // Only strictly positive values at or below the threshold are zeroed. With
                    // threshold 2, 1.5 becomes 0, 2.5 stays, and 0 is left alone without a write.
                    if (population > 0.0D && population <= species.extinctionThreshold) {
                        engine.writeAspect(context, cell, species.populationAspect, 0.0D, false);
                    }
                }
            }
        }

        private void enforceExtinctionImmunity(WorldSimContext context, List<WorldSimCell> cells) {
            if (cells.isEmpty()) {
                return;
            }
            for (SpeciesDef species : species.values()) {
                if (!species.extinctionImmune) {
                    continue;
                }
                // Totals every passed cell, and any positive total means the species survives and
                // is skipped.
                double global = 0.0D;
                for (WorldSimCell cell : cells) {
                    global += engine.readAspect(context, cell, species.populationAspect);
                }
                if (global > 0.0D) {
                    continue;
                }
                WorldSimCell refuge = null;
                double bestHabitat = -1.0D;
                // Picks the cell with the highest habitat; the strict comparison keeps the first
                // of several tied cells in list order.
                for (WorldSimCell cell : cells) {
                    double habitat = engine.readAspect(context, cell, species.habitatAspect);
                    if (refuge == null || habitat > bestHabitat) {
                        refuge = cell;
                        bestHabitat = habitat;
                    }
                }
                if (refuge != null) {
                    // At least 1 is written even when rescuePopulation is 0, so the species ends
                    // this step with a positive total.
                    double rescue = Math.max(1.0D, species.rescuePopulation);
                    engine.writeAspect(context, refuge, species.populationAspect, rescue, false);
                }
            }
        }
    }

    /**
     * Sums the rate times (neighbor population minus own population) over neighbors that exist,
     * skipping keys with no cell. Example: rate 0.1, own 40, neighbors 60 and 20, two missing
     * gives 0.1*20 + 0.1*(-20) = 0.
     */
    private static double previewMigrationDelta(MinecraftServer server, WorldSimContext context,
            WorldSimCell cell, SpeciesDef species) {
        if (species.migrationRate <= 0.0D) {
            return 0.0D;
        }
        double population = runtime.engine.readAspect(context, cell, species.populationAspect);
        WorldSimSavedData data = WorldSimSavedData.get(server);
        double delta = 0.0D;
        for (WorldSimCellKey neighborKey : runtime.neighborResolver.neighborsOf(cell.key())) {
            WorldSimCell neighbor = data.getCell(neighborKey);
            if (neighbor == null) {
                continue;
            }
            double neighborPopulation = runtime.engine.readAspect(context, neighbor, species.populationAspect);
            delta += species.migrationRate * (neighborPopulation - population);
        }
        return delta;
    }

    /**
     * Holds the configuration of one species. Every field except predators is fixed at
     * construction, and predators grows each time configurePredation names this species as prey.
     */
    private static final class SpeciesDef {
        private final String id;
        private final ResourceLocation populationAspect;
        private final ResourceLocation habitatAspect;
        private final ResourceLocation carryingCapacityAspect;
        private final double defaultPopulation;
        private final double defaultHabitatSuitability;
        private final double defaultCarryingCapacity;
        private final double reproductionRate;
        private final double habitatMortalityRate;
        private final double humanSensitivity;
        private final double migrationRate;
        private final double extinctionThreshold;
        private final boolean extinctionImmune;
        private final double rescuePopulation;
        private final List<PredationDef> predators = new ArrayList<>();

        private SpeciesDef(
                String id,
                ResourceLocation populationAspect,
                ResourceLocation habitatAspect,
                ResourceLocation carryingCapacityAspect,
                double defaultPopulation,
                double defaultHabitatSuitability,
                double defaultCarryingCapacity,
                double reproductionRate,
                double habitatMortalityRate,
                double humanSensitivity,
                double migrationRate,
                double extinctionThreshold,
                boolean extinctionImmune,
                double rescuePopulation) {
            this.id = id;
            this.populationAspect = populationAspect;
            this.habitatAspect = habitatAspect;
            this.carryingCapacityAspect = carryingCapacityAspect;
            this.defaultPopulation = defaultPopulation;
            this.defaultHabitatSuitability = defaultHabitatSuitability;
            this.defaultCarryingCapacity = defaultCarryingCapacity;
            this.reproductionRate = reproductionRate;
            this.habitatMortalityRate = habitatMortalityRate;
            this.humanSensitivity = humanSensitivity;
            this.migrationRate = migrationRate;
            this.extinctionThreshold = extinctionThreshold;
            this.extinctionImmune = extinctionImmune;
            this.rescuePopulation = rescuePopulation;
        }
    }

    /**
     * predatorSpecies holds the normalized id, which debugHere uses to find the predator's
     * population aspect.
     */
    private record PredationDef(String predatorSpecies, double coefficient, double maxFractionPerStep) {
    }

    /**
     * Logistic growth is positive below capacity and negative above it. With rate 0.2 and capacity
     * 100, population 50 gives 0.2*50*0.5 = 5 and population 150 gives 0.2*150*(-0.5) = -15. A
     * non-positive population, capacity or rate gives 0, which also avoids dividing by zero
     * capacity.
     */
    private static double reproductionDelta(double population, double carryingCapacity, double reproductionRate) {
        if (population <= 0.0D || carryingCapacity <= 0.0D || reproductionRate <= 0.0D) {
            return 0.0D;
        }
        return reproductionRate * population * (1.0D - population / carryingCapacity);
    }

    /**
     * Loss grows as suitability falls: population 100, habitat 0.25 and rate 0.4 give
     * -100*0.75*0.4 = -30, while habitat 1 gives no loss.
     */
    private static double habitatDelta(double population, double habitatSuitability, double mortalityRate) {
        return -population * (1.0D - clamp01(habitatSuitability)) * clamp01(mortalityRate);
    }

    /**
     * Example: population 100, combined pressure 1.0 and sensitivity 0.2 give -20.
     */
    private static double humanDelta(double population, double humanPressure, double sensitivity) {
        return -population * clamp01(humanPressure) * clamp01(sensitivity);
    }

    private static double predationDelta(double preyPopulation, double predatorPopulation,
            double coefficient, double maxFraction) {
        // The fraction lost is predator population times coefficient, capped at maxFraction. Prey
        // 200, 10 predators and coefficient 0.01 give 0.1, which a cap of 0.05 cuts down, so the
        // delta is -10.
        double fraction = Math.min(clamp01(maxFraction), Math.max(0.0D, predatorPopulation * Math.max(0.0D, coefficient)));
        return -preyPopulation * fraction;
    }

    private static WorldSim worldSim(MinecraftServer server) {
        // Each call builds a new WorldSim wrapper over the shared config.
        return new WorldSim(Objects.requireNonNull(server, "server"), WORLD_CONFIG);
    }

    private static WorldSimCell ensureCellForEntity(Entity entity) {
        Objects.requireNonNull(entity, "entity");
        MinecraftServer server = serverFor(entity);
        ResourceLocation dimension = entity.level().dimension().location();
        // getOrCreateCell receives the entity's own dimension and its block X and Z, not cell
        // coordinates.
        return worldSim(server).getOrCreateCell(dimension, entity.blockPosition().getX(),
                entity.blockPosition().getZ());
    }

    private static WorldSimCell ensureCell(MinecraftServer server, int cellX, int cellZ) {
        // Cell coordinates go straight into the key, unlike ensureCellForEntity, which passes
        // block coordinates.
        return worldSim(server).getOrCreateCell(new WorldSimCellKey(OVERWORLD, cellX, cellZ));
    }

    private static WorldSimCell findCell(MinecraftServer server, int cellX, int cellZ) {
        return worldSim(server).findCell(new WorldSimCellKey(OVERWORLD, cellX, cellZ));
    }

    private static MinecraftServer serverFor(Entity entity) {
        // Every cell and saved-data lookup here needs a MinecraftServer, which only a ServerLevel
        // provides, so any other level throws.
        if (entity.level() instanceof ServerLevel serverLevel) {
            return serverLevel.getServer();
        }
        throw new IllegalStateException("Zoology bridge requires a server-side entity.");
    }

    private static WorldSimContext contextForEntity(Entity entity) {
        WorldSimSavedData data = WorldSimSavedData.get(serverFor(entity));
        return context(data, data.currentStep());
    }

    private static WorldSimContext context(WorldSimSavedData data, long step) {
        // Writes through this context call data::setDirty, so changed aspects get saved;
        // readPopulationForCell and readHabitatForCell use an empty callback instead.
        return new WorldSimContext(MODULE_ID, step, data::setDirty);
    }

    private static List<WorldSimCell> overworldCells(WorldSimSavedData data) {
        List<WorldSimCell> result = new ArrayList<>();
        for (WorldSimCell cell : data.cells()) {
            // Keeps only keys that Grid.isCanonicalCell accepts, and this one filtered list feeds
            // the rules, the summaries, the listing and the count.
            if (Grid.isCanonicalCell(cell.key())) {
                result.add(cell);
            }
        }
        return result;
    }

    static ResourceLocation populationAspect(String speciesId) {
        return ResourceLocation.parse("talvalor_worldsim:zoology/population/" + aspectPath(speciesId));
    }

    private static ResourceLocation habitatAspect(String speciesId) {
        return ResourceLocation.parse("talvalor_worldsim:zoology/habitat/" + aspectPath(speciesId));
    }

    private static ResourceLocation carryingCapacityAspect(String speciesId) {
        return ResourceLocation.parse("talvalor_worldsim:zoology/carrying_capacity/" + aspectPath(speciesId));
    }

    /**
     * Lowercasing runs first, so upper-case letters survive as lower case instead of turning into
     * underscores.
     */
    private static String aspectPath(String speciesId) {
        // The colon becomes a path separator, and any other character outside [a-z0-9/._-] becomes
        // an underscore. For example, "talvalor_worldsim:deer" gives "talvalor_worldsim/deer".
        return speciesId.toLowerCase(Locale.ROOT).replace(':', '/').replaceAll("[^a-z0-9/._-]", "_");
    }

    private static String normalizeSpeciesId(String speciesId) {
        Objects.requireNonNull(speciesId, "speciesId");
        // Trim and lowercase happen before parsing, so " Foo:Bar " and "foo:bar" map to one key.
        // The parse result only validates and is discarded, so "deer" and "minecraft:deer" remain
        // different species.
        String normalized = speciesId.trim().toLowerCase(Locale.ROOT);
        if (normalized.isEmpty()) {
            throw new IllegalArgumentException("speciesId cannot be blank.");
        }
        ResourceLocation.parse(normalized);
        return normalized;
    }

    private static double finite(double value, String name) {
        // Rejects NaN and both infinities; NaN fails every comparison and would otherwise pass the
        // range checks below.
        if (!Double.isFinite(value)) {
            throw new IllegalArgumentException(name + " must be finite.");
        }
        return value;
    }

    private static double nonNegative(double value, String name) {
        finite(value, name);
        if (value < 0.0D) {
            throw new IllegalArgumentException(name + " cannot be negative.");
        }
        return value;
    }

    private static double unitValue(double value, String name) {
        finite(value, name);
        if (value < 0.0D || value > 1.0D) {
            throw new IllegalArgumentException(name + " must be between 0 and 1.");
        }
        return value;
    }

    private static double unitRate(double value, String name) {
        // Rates share the [0,1] range of unit values.
        return unitValue(value, name);
    }

    private static double migrationRate(double value) {
        finite(value, "migrationRate");
        // 0 is allowed and makes configureSpecies add no migration rule.
        if (value < 0.0D || value > 0.25D) {
            throw new IllegalArgumentException("migrationRate must be between 0 and 0.25.");
        }
        return value;
    }

    private static double clamp01(double value) {
        // Applied to inputs that are already validated and to derived sums such as combined
        // pressure, where it does the actual capping.
        return Math.max(0.0D, Math.min(1.0D, value));
    }

    private static String format(double value) {
        // Locale.ROOT keeps a dot as the decimal separator, and four places are printed, so 1.0/3
        // shows as 0.3333.
        return String.format(Locale.ROOT, "%.4f", value);
    }
}
