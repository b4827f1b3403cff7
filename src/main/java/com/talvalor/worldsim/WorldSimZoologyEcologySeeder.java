package com.talvalor.worldsim;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStartedEvent;

/**
 * Zoology ecology pipeline: seeds each configured species' default population into every canonical
 * cell, sums the populations per species in the census, and steps the zoology rules in daily waves.
 */
@EventBusSubscriber(modid = "talvalor_worldsim")
public final class WorldSimZoologyEcologySeeder extends WorldSimSeeder {
    /**
     * SeederManager keeps its pipelines for the JVM's life, so the pipeline is built once and later
     * server starts leave it in place.
     */
    private static WorldSimZoologyEcologySeeder registered = null;

    private final RuleEngine engine;
    private final Map<ResourceLocation, Double> defaultPopulations;

    private WorldSimZoologyEcologySeeder(RuleEngine engine, Map<ResourceLocation, Double> defaultPopulations) {
        super(WorldSimPlayerKillAdapter.ECOLOGY_SEEDER_ID, WorldSimZoologyScriptApi.MODULE_ID, 1);
        this.engine = engine;
        this.defaultPopulations = Map.copyOf(defaultPopulations);
    }

    @Override
    protected void seedCell(WorldSimContext context, WorldSimCell cell) {
        engine.writeAspects(context, cell, defaultPopulations, false);
    }

    /**
     * Modpack scripts configure the species before the server starts. With none configured, no
     * pipeline is registered.
     */
    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        String[] speciesIds = WorldSimZoologyScriptApi.getConfiguredSpeciesIds();
        if (registered != null || speciesIds.length == 0) {
            return;
        }
        RuleEngine engine = WorldSimEcologyHookBridge.ruleEngine();
        StepRuleWorker rules = new StepRuleWorker(engine, WorldSimEcologyHookBridge.neighborResolver());
        CensusManager census = new CensusManager(WorldSimZoologyScriptApi.MODULE_ID);
        Map<ResourceLocation, Double> defaultPopulations = new LinkedHashMap<>();
        for (String speciesId : speciesIds) {
            // The metric is the species id, the one that WorldSimPlayerKillAdapter adjusts.
            ResourceLocation metricId = ResourceLocation.parse(speciesId);
            ResourceLocation populationAspect = WorldSimZoologyScriptApi.populationAspect(speciesId);
            defaultPopulations.put(populationAspect, engine.getAspect(populationAspect).defaultValue());
            rules.censusMetric(populationAspect, metricId);
            census.sumAspect(metricId, engine, populationAspect);
        }
        registered = new WorldSimZoologyEcologySeeder(engine, defaultPopulations);
        SeederManager.registerPipeline(registered, census, rules);
    }
}
