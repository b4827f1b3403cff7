/*
 * Gives script code access to private zoology runtime state, a legacy clock flag and the TFC
 * server calendar through reflection. The static initializer looks up every field, method and
 * calendar object once; if any lookup fails, class initialization fails and the class cannot be
 * used. The engine and neighbor resolver are read again from the live zoology runtime on each
 * call, so they follow whatever runtime is installed at that moment. The small helpers build ids,
 * cell keys and aspect maps for callers.
 */
package com.talvalor.worldsim;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * Exposes WorldSimZoologyScriptApi internals, the legacy clock flag and the
 * TFC server calendar through reflection resolved once at class load.
 */
public final class WorldSimEcologyHookBridge {
    private static final Field ZOO_RUNTIME_FIELD;
    private static final Field ZOO_ENGINE_FIELD;
    private static final Field ZOO_NEIGHBOR_FIELD;
    private static final Field CLOCK_DISABLED_FIELD;
    private static final Object TFC_SERVER_CALENDAR;
    private static final Method TFC_GET_TOTAL_CALENDAR_DAYS;

    static {
        try {
            // A static field; runtime() reads it with a null target.
            ZOO_RUNTIME_FIELD = WorldSimZoologyScriptApi.class.getDeclaredField("runtime");
            ZOO_RUNTIME_FIELD.setAccessible(true);

            // The engine and resolver fields are looked up on the runtime field's declared type.
            Class<?> runtimeClass = ZOO_RUNTIME_FIELD.getType();
            ZOO_ENGINE_FIELD = runtimeClass.getDeclaredField("engine");
            ZOO_ENGINE_FIELD.setAccessible(true);
            ZOO_NEIGHBOR_FIELD = runtimeClass.getDeclaredField("neighborResolver");
            ZOO_NEIGHBOR_FIELD.setAccessible(true);

            CLOCK_DISABLED_FIELD = CivGameClockSync.class.getDeclaredField("disabled");
            CLOCK_DISABLED_FIELD.setAccessible(true);

            // Loaded by name; the SERVER calendar object is captured once, at class
            // initialization.
            Class<?> calendarsClass = Class.forName("net.dries007.tfc.util.calendar.Calendars");
            Field serverField = calendarsClass.getField("SERVER");
            TFC_SERVER_CALENDAR = serverField.get(null);
            // Resolved on the calendar object's runtime class, using a public no-argument method.
            TFC_GET_TOTAL_CALENDAR_DAYS = TFC_SERVER_CALENDAR.getClass().getMethod("getTotalCalendarDays");
        } catch (ReflectiveOperationException error) {
            // Turns any lookup failure into a class initialization error, so later uses of this
            // class fail as well.
            throw new ExceptionInInitializerError(error);
        }
    }

    private WorldSimEcologyHookBridge() {
    }

    public static ResourceLocation id(String text) {
        return ResourceLocation.parse(text);
    }

    public static WorldSimCellKey cellKey(String dimensionId, int cellX, int cellZ) {
        return new WorldSimCellKey(ResourceLocation.parse(dimensionId), cellX, cellZ);
    }

    public static Map<ResourceLocation, Double> newAspectMap() {
        // Insertion-ordered, so iteration follows the order in which aspects were put.
        return new LinkedHashMap<>();
    }

    public static MinecraftServer currentServer() {
        return ServerLifecycleHooks.getCurrentServer();
    }

    public static WorldSimCell findCell(WorldSimCellKey cellKey) {
        MinecraftServer server = currentServer();
        // Returns null when no server is running or the key is null, rather than throwing.
        if (server == null || cellKey == null) {
            return null;
        }
        return WorldSimSavedData.get(server).getCell(cellKey);
    }

    public static RuleEngine ruleEngine() {
        Object runtime = runtime();
        try {
            return (RuleEngine) ZOO_ENGINE_FIELD.get(runtime);
        } catch (IllegalAccessException error) {
            throw new IllegalStateException("Could not read authoritative zoology RuleEngine.", error);
        }
    }

    public static RuleEngine.NeighborResolver neighborResolver() {
        Object runtime = runtime();
        try {
            return (RuleEngine.NeighborResolver) ZOO_NEIGHBOR_FIELD.get(runtime);
        } catch (IllegalAccessException error) {
            throw new IllegalStateException("Could not read authoritative zoology NeighborResolver.", error);
        }
    }

    public static boolean isCurrentRuleEngine(RuleEngine engine) {
        // Identity comparison against the engine held by the current runtime, so an equal but
        // different instance does not match.
        return engine != null && engine == ruleEngine();
    }

    public static void disableLegacyClock() {
        try {
            // Static boolean field, set with a null target.
            CLOCK_DISABLED_FIELD.setBoolean(null, true);
        } catch (IllegalAccessException error) {
            throw new IllegalStateException("Could not disable legacy CivGameClockSync.", error);
        }
    }

    public static boolean legacyClockDisabled() {
        try {
            return CLOCK_DISABLED_FIELD.getBoolean(null);
        } catch (IllegalAccessException error) {
            throw new IllegalStateException("Could not read CivGameClockSync state.", error);
        }
    }

    public static long currentTfcCalendarDay() {
        try {
            // An InvocationTargetException is a ReflectiveOperationException, so an exception
            // thrown by the calendar itself is wrapped below too.
            Object result = TFC_GET_TOTAL_CALENDAR_DAYS.invoke(TFC_SERVER_CALENDAR);
            // Any Number result is accepted and truncated to a long.
            if (!(result instanceof Number number)) {
                throw new IllegalStateException(
                        "TFC getTotalCalendarDays() returned non-numeric value: " + result);
            }
            return number.longValue();
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException("Could not read TFC calendar day.", error);
        }
    }

    private static Object runtime() {
        try {
            // A null runtime is reported as an error here, so callers never get a null engine or
            // resolver from it.
            Object runtime = ZOO_RUNTIME_FIELD.get(null);
            if (runtime == null) {
                throw new IllegalStateException("WorldSimZoologyScriptApi runtime is null.");
            }
            return runtime;
        } catch (IllegalAccessException error) {
            throw new IllegalStateException("Could not read WorldSimZoologyScriptApi runtime.", error);
        }
    }
}
