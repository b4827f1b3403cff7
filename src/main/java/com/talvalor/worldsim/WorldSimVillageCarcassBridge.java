/*
 * Handles overworld deaths whose damage source entity is not a server player. After the species
 * profiler and kill adapter accept a death, it picks a meat count from the entity's box volume and
 * adds that meat, through reflection into the village mod's classes, to the town hall of the
 * closest village whose radius covers the death. Configuration is static state guarded by
 * CONFIG_LOCK and read as one ConfigSnapshot, so a death never mixes values from two
 * resetConfiguration calls. Atomic counters record the outcomes for debugSummary, and any
 * exception inside the processing block is counted and printed instead of reaching the event bus.
 */
package com.talvalor.worldsim;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

/**
 * Converts non-player WorldSim deaths inside Millénaire village bounds into stored meat.
 *
 * <p>Each non-player death of a profiled species is first recorded through the kill adapter. Only
 * deaths inside a village radius then insert meat, sized by the entity's bounding-box volume, into
 * the nearest village's town hall inventory.</p>
 */
@EventBusSubscriber(modid = "talvalor_worldsim")
public final class WorldSimVillageCarcassBridge {
    /**
     * Guards the nine configuration fields below; the counters are atomics and are updated outside
     * it.
     */
    private static final Object CONFIG_LOCK = new Object();

    /**
     * Defaults in effect until resetConfiguration replaces them; all nine fields are written
     * together under CONFIG_LOCK.
     */
    private static ResourceLocation meatItemId =
        ResourceLocation.parse("minecraft:cooked_beef");
    /**
     * Upper bounds are inclusive: with these defaults a volume of exactly 0.30 is small and 0.31
     * is medium; anything above largeMaxVolume uses hugeYield.
     */
    private static double smallMaxVolume = 0.30D;
    private static double mediumMaxVolume = 1.50D;
    private static double largeMaxVolume = 5.00D;
    private static int smallYield = 1;
    private static int mediumYield = 3;
    private static int largeYield = 6;
    private static int hugeYield = 12;
    private static boolean debug = false;

    /**
     * Cleared by resetConfiguration after the new configuration is stored; deaths rejected before
     * the adapter call are not counted anywhere.
     */
    private static final AtomicLong NON_PLAYER_DEATHS_SYNCED = new AtomicLong();
    private static final AtomicLong VILLAGE_DEATHS_CREDITED = new AtomicLong();
    private static final AtomicLong MEAT_ITEMS_INSERTED = new AtomicLong();
    private static final AtomicLong NO_VILLAGE_MATCH = new AtomicLong();
    private static final AtomicLong TOWNHALL_INSERT_FAILURES = new AtomicLong();
    private static final AtomicLong ERRORS = new AtomicLong();

    private WorldSimVillageCarcassBridge() {
    }

    /**
     * All parsing and validation happen before any field is written, so a call that throws leaves
     * the previous configuration and counters untouched.
     */
    public static void resetConfiguration(String meatItem,
                                          double smallMax,
                                          double mediumMax,
                                          double largeMax,
                                          int smallCount,
                                          int mediumCount,
                                          int largeCount,
                                          int hugeCount,
                                          boolean debugEnabled) {
        ResourceLocation parsedItem = ResourceLocation.parse(
            Objects.requireNonNull(meatItem, "meatItem").trim());
        // isFinite rejects NaN and infinities, which would otherwise make every comparison in
        // currentYieldConfig fall through; for example 0.3, 1.5, 5.0 passes while 0.3, 0.3, 5.0
        // fails the strict ordering.
        if (!Double.isFinite(smallMax)
            || !Double.isFinite(mediumMax)
            || !Double.isFinite(largeMax)
            || smallMax <= 0.0D
            || mediumMax <= smallMax
            || largeMax <= mediumMax) {
            throw new IllegalArgumentException("Size thresholds must be finite and strictly ascending: 0 < smallMax < mediumMax < largeMax.");
        }
        // Zero is allowed and means that size class yields nothing, since onLivingDeath returns
        // early for a count of zero.
        if (smallCount < 0 || mediumCount < 0 || largeCount < 0 || hugeCount < 0) {
            throw new IllegalArgumentException("Meat yields must be >= 0.");
        }

        synchronized (CONFIG_LOCK) {
            meatItemId = parsedItem;
            smallMaxVolume = smallMax;
            mediumMaxVolume = mediumMax;
            largeMaxVolume = largeMax;
            smallYield = smallCount;
            mediumYield = mediumCount;
            largeYield = largeCount;
            hugeYield = hugeCount;
            debug = debugEnabled;
        }

        NON_PLAYER_DEATHS_SYNCED.set(0L);
        VILLAGE_DEATHS_CREDITED.set(0L);
        MEAT_ITEMS_INSERTED.set(0L);
        NO_VILLAGE_MATCH.set(0L);
        TOWNHALL_INSERT_FAILURES.set(0L);
        ERRORS.set(0L);
    }

    /**
     * LOW priority lets handlers at higher priorities see the death first.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onLivingDeath(LivingDeathEvent event) {
        LivingEntity dead = event.getEntity();
        // Client-side levels are skipped so the work runs once, on the server.
        if (!(dead.level() instanceof ServerLevel level)) {
            return;
        }
        if (!level.dimension().equals(Level.OVERWORLD)
            || event.getSource().getEntity() instanceof ServerPlayer) {
            return;
        }

        // A death with no registry key or no profiled species ends here before any counter
        // changes.
        ResourceLocation entityId = BuiltInRegistries.ENTITY_TYPE.getKey(dead.getType());
        if (entityId == null) {
            return;
        }
        String speciesId = WorldSimSpeciesProfiler.speciesForEntity(entityId.toString());
        if (speciesId == null || speciesId.isBlank()) {
            return;
        }

        // The kill adapter decides whether the death counts at all; on false nothing is synced,
        // credited or inserted.
        try {
            if (!WorldSimPlayerKillAdapter.recordNonPlayerDeath(dead)) {
                return;
            }
            NON_PLAYER_DEATHS_SYNCED.incrementAndGet();

            // A zero yield returns without touching the village counters, so such deaths appear
            // only in the synced count.
            YieldConfig yieldConfig = currentYieldConfig(dead);
            if (yieldConfig.count <= 0) {
                return;
            }

            VillageMatch village = findContainingVillage(level, dead.blockPosition());
            if (village == null) {
                NO_VILLAGE_MATCH.incrementAndGet();
                return;
            }

            // A partial insert still counts as a credit and adds only the amount actually stored;
            // zero or less counts as an insert failure.
            int inserted = insertIntoTownhall(level, village.village, yieldConfig.itemId, yieldConfig.count);
            if (inserted <= 0) {
                TOWNHALL_INSERT_FAILURES.incrementAndGet();
                return;
            }
            VILLAGE_DEATHS_CREDITED.incrementAndGet();
            MEAT_ITEMS_INSERTED.addAndGet(inserted);

            if (isDebug()) {
                System.out.println("[CC2 Village Carcass] species=" + speciesId
                    + " entity=" + entityId
                    + " village=" + safeVillageId(village.village)
                    + " radius=" + village.radius
                    + " sizeVolume=" + yieldConfig.volume
                    + " requested=" + yieldConfig.count
                    + " inserted=" + inserted
                    + " item=" + yieldConfig.itemId);
            }
        } catch (Throwable error) {
            // Catches everything, including reflection failures: if the village classes cannot be
            // loaded, Class.forName fails for each death that reaches the village lookup, and each
            // one is counted here.
            ERRORS.incrementAndGet();
            System.err.println("[CC2 Village Carcass] ERROR processing non-player death: " + entityId);
            error.printStackTrace();
        }
    }

    /**
     * Configuration comes from one snapshot, so those lines agree with each other; each counter is
     * read on its own and may change between reads.
     */
    public static String[] debugSummary() {
        ConfigSnapshot config = snapshotConfig();
        return new String[] {
            "[CC2 Village Carcass] item=" + config.meatItemId,
            "[CC2 Village Carcass] volume thresholds: small<=" + config.smallMaxVolume
                + " medium<=" + config.mediumMaxVolume
                + " large<=" + config.largeMaxVolume
                + " huge=>large",
            "[CC2 Village Carcass] yields: small=" + config.smallYield
                + " medium=" + config.mediumYield
                + " large=" + config.largeYield
                + " huge=" + config.hugeYield,
            "[CC2 Village Carcass] synced=" + NON_PLAYER_DEATHS_SYNCED.get()
                + " villageCredits=" + VILLAGE_DEATHS_CREDITED.get()
                + " meatInserted=" + MEAT_ITEMS_INSERTED.get(),
            "[CC2 Village Carcass] noVillage=" + NO_VILLAGE_MATCH.get()
                + " insertFailures=" + TOWNHALL_INSERT_FAILURES.get()
                + " errors=" + ERRORS.get()
        };
    }

    /**
     * Volume is width squared times height; for example width 0.9 and height 1.4 give 0.81 × 1.4 =
     * 1.134, which falls in the medium band and yields 3 with the defaults. Negative dimensions
     * are clamped to 0, giving volume 0 and the small yield.
     */
    private static YieldConfig currentYieldConfig(LivingEntity dead) {
        double width = Math.max(0.0D, dead.getBbWidth());
        double height = Math.max(0.0D, dead.getBbHeight());
        double volume = width * width * height;
        ConfigSnapshot config = snapshotConfig();
        int count;
        if (volume <= config.smallMaxVolume) {
            count = config.smallYield;
        } else if (volume <= config.mediumMaxVolume) {
            count = config.mediumYield;
        } else if (volume <= config.largeMaxVolume) {
            count = config.largeYield;
        } else {
            count = config.hugeYield;
        }
        return new YieldConfig(config.meatItemId, count, volume);
    }

    /**
     * Checks horizontal distance only, with Y ignored, and includes the radius boundary. For
     * example, with radius 32 a death at dx 20, dz 25 gives 400 + 625 = 1025, which is over 1024,
     * so it is skipped. Villages without a BlockPos centre or with a non-positive radius are
     * skipped. On equal distances the first village found is kept.
     */
    private static VillageMatch findContainingVillage(ServerLevel level, BlockPos deathPos) throws Exception {
        Class<?> savedDataClass = Class.forName("org.millenaire.village.VillageSavedData");
        Object savedData = savedDataClass.getMethod("get", ServerLevel.class).invoke(null, level);
        Object manager = invokeNoArg(savedData, "getVillageManager");
        Object villagesObject = invokeNoArg(manager, "getAllVillages");
        if (!(villagesObject instanceof Collection<?> villages)) {
            return null;
        }

        Object bestVillage = null;
        int bestRadius = 0;
        double bestDistanceSq = Double.POSITIVE_INFINITY;
        for (Object village : villages) {
            if (village == null) {
                continue;
            }
            Object centerObject = invokeNoArg(village, "getCenter");
            if (!(centerObject instanceof BlockPos center)) {
                continue;
            }

            int radius = villageRadius(village);
            if (radius <= 0) {
                continue;
            }

            double dx = deathPos.getX() - center.getX();
            double dz = deathPos.getZ() - center.getZ();
            double distanceSq = dx * dx + dz * dz;
            // The cast to double keeps radius * radius from overflowing int for large radii.
            if (distanceSq > (double) radius * radius) {
                continue;
            }
            if (distanceSq < bestDistanceSq) {
                bestVillage = village;
                bestRadius = radius;
                bestDistanceSq = distanceSq;
            }
        }

        if (bestVillage == null) {
            return null;
        }
        return new VillageMatch(bestVillage, bestRadius);
    }

    /**
     * Returns -1 whenever any lookup step gives no usable radius; the caller treats any value of
     * zero or less as no village.
     */
    private static int villageRadius(Object village) throws Exception {
        Object villageTypeIdObject = invokeNoArg(village, "getVillageTypeId");
        if (!(villageTypeIdObject instanceof ResourceLocation villageTypeId)) {
            return -1;
        }
        Class<?> modCulturesClass = Class.forName("org.millenaire.culture.ModCultures");
        Method getVillageType =
            modCulturesClass.getMethod("getVillageType", ResourceLocation.class);
        // The method is invoked with a null target below, which only works for a static method.
        if (!Modifier.isStatic(getVillageType.getModifiers())) {
            return -1;
        }
        Object villageType = getVillageType.invoke(null, villageTypeId);
        if (villageType == null) {
            return -1;
        }
        // Any Number is accepted and truncated to int by intValue.
        Object radiusObject = invokeNoArg(villageType, "radius");
        if (radiusObject instanceof Number number) {
            return number.intValue();
        }
        return -1;
    }

    private static int insertIntoTownhall(ServerLevel level,
                                          Object village,
                                          ResourceLocation itemId,
                                          int requested) throws Exception {
        if (requested <= 0) {
            return 0;
        }

        // An unknown item throws instead of returning 0, so it is counted as an error rather than
        // as an insert failure.
        Item item = BuiltInRegistries.ITEM.getOptional(itemId).orElse(null);
        if (item == null) {
            throw new IllegalStateException("Configured meat item does not exist: " + itemId);
        }

        Object townhall = invokeNoArg(village, "getTownhall");
        if (townhall == null) {
            return 0;
        }
        // A result that is not a Boolean is treated as operational; only an explicit false stops
        // the insert.
        Object operationalObject = invokeNoArg(townhall, "isOperational");
        if (operationalObject instanceof Boolean operational && !operational) {
            return 0;
        }

        Object inventory = invokeNoArg(townhall, "getInventory");
        if (inventory == null) {
            return 0;
        }

        // Uses the first public three-argument add that accepts this level, this item and an int.
        // getMethods gives no fixed order, so if several overloads match, which one runs is not
        // defined. A non-numeric result counts as 0, and a negative one is clamped to 0.
        for (Method method : inventory.getClass().getMethods()) {
            if (method.getName().equals("add")
                && method.getParameterCount() == 3) {
                Class<?>[] parameterTypes = method.getParameterTypes();
                if (parameterTypes[0].isInstance(level)
                    && parameterTypes[1].isInstance(item)
                    && parameterTypes[2] == int.class) {
                    Object result = method.invoke(inventory, level, item, requested);
                    if (result instanceof Number number) {
                        return Math.max(0, number.intValue());
                    }
                    return 0;
                }
            }
        }
        throw new NoSuchMethodException("Millenaire BuildingInventory.add(Level, Item, int) not found.");
    }

    /**
     * getMethod finds only public methods, including inherited ones; a null target throws a
     * NullPointerException with the message "target".
     */
    private static Object invokeNoArg(Object target, String methodName) throws Exception {
        Objects.requireNonNull(target, "target");
        return target.getClass().getMethod(methodName).invoke(target);
    }

    /**
     * Any failure here becomes "unknown", so debug logging never throws out of the handler.
     */
    private static String safeVillageId(Object village) {
        try {
            Object id = invokeNoArg(village, "getId");
            return id == null ? "unknown" : String.valueOf(id);
        } catch (Throwable ignored) {
            return "unknown";
        }
    }

    private static boolean isDebug() {
        synchronized (CONFIG_LOCK) {
            return debug;
        }
    }

    /**
     * One synchronized read keeps all eight values from the same resetConfiguration call.
     */
    private static ConfigSnapshot snapshotConfig() {
        synchronized (CONFIG_LOCK) {
            return new ConfigSnapshot(
                meatItemId,
                smallMaxVolume,
                mediumMaxVolume,
                largeMaxVolume,
                smallYield,
                mediumYield,
                largeYield,
                hugeYield);
        }
    }

    private record ConfigSnapshot(ResourceLocation meatItemId,
                                  double smallMaxVolume,
                                  double mediumMaxVolume,
                                  double largeMaxVolume,
                                  int smallYield,
                                  int mediumYield,
                                  int largeYield,
                                  int hugeYield) {
    }

    /**
     * Volume is carried only for the debug log line.
     */
    private record YieldConfig(ResourceLocation itemId, int count, double volume) {
    }

    /**
     * Radius is carried only for the debug log line.
     */
    private record VillageMatch(Object village, int radius) {
    }
}
