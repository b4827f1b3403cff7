/*
 * Keeps a per-server cache of climate snapshots for grid cells and refreshes it from a queue of
 * dirty cells. markDirty enqueues a cell once. Each post-tick event polls up to
 * MAX_DIRTY_CELLS_PER_SERVER_TICK cells, samples them through WorldSimTfcClimateBridge and stores
 * each snapshot with the current WorldSim step. sampleSyncedClimate and syncNow can instead
 * refresh a single cell on demand and drop it from the queue. State lives in a ServerState created
 * lazily per server and removed on server stop, and the dirty queue and its companion set are
 * updated together under queueLock.
 */
package com.talvalor.worldsim;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Canonical dirty-cell client for TFC climate and biome state.
 *
 * WorldSim remains the source of truth. This manager marks Grid cells dirty, samples TFC state
 * lazily, and retains the most recent synchronized snapshot per cell.
 */
@EventBusSubscriber(modid = CivCraft2WorldSim.MOD_ID)
public final class ClimateSync {

  /**
   * Safety cap for one server tick.
   */
  public static final int MAX_DIRTY_CELLS_PER_SERVER_TICK = 4096;

  /**
   * Weak keys let an entry go once its server is no longer referenced; access goes through
   * synchronized blocks on the map itself, as in state() and onServerStopped.
   */
  private static final Map<MinecraftServer, ServerState> SERVER_STATES =
      Collections.synchronizedMap(new WeakHashMap<>());

  private ClimateSync() {}

  @SubscribeEvent
  public static void onServerStarted(ServerStartedEvent event) {
    MinecraftServer server = event.getServer();
    ServerState state = state(server);
    state.lastObservedWorldSimStep = WorldSimSavedData.get(server).currentStep();
    System.out.println(
        "[CC2 ClimateSync] ACTIVE | WorldSim step="
            + state.lastObservedWorldSimStep
            + " | mode=dirty_only | budget=" + MAX_DIRTY_CELLS_PER_SERVER_TICK
            + " cells/tick | legacyBackfill=NONE"
    );
  }

  @SubscribeEvent
  public static void onServerStopped(ServerStoppedEvent event) {
    synchronized (SERVER_STATES) {
      SERVER_STATES.remove(event.getServer());
    }
  }

  @SubscribeEvent
  public static void onServerTick(ServerTickEvent.Post event) {
    MinecraftServer server = event.getServer();
    ServerState state = state(server);
    long currentStep = WorldSimSavedData.get(server).currentStep();

    // Treat either a normal delta or a step rewind as fresh input and never perform historical
    // climate backfills.
    if (currentStep != state.lastObservedWorldSimStep) {
      // On a rewind the completed step is pulled down with min so it never sits ahead of the
      // observed step; a forward change bumps stepsObserved once however many steps were skipped.
      if (currentStep < state.lastObservedWorldSimStep) {
        state.lastObservedWorldSimStep = currentStep;
        state.lastCompletedClimateStep = Math.min(state.lastCompletedClimateStep, currentStep);
      } else {
        state.lastObservedWorldSimStep = currentStep;
        state.stepsObserved++;
      }
    }

    processDirtyCells(server, state, currentStep);
    // The completed step advances only when this tick drained the whole queue; a tick that hit the
    // budget or an error leaves it at its older value.
    if (state.dirtySet.isEmpty()) {
      state.lastCompletedClimateStep = currentStep;
    }
  }

  public static void markDirty(MinecraftServer server, int cellX, int cellZ) {
    Objects.requireNonNull(server, "server");
    if (!Grid.config().containsCell(cellX, cellZ)) {
      throw new IllegalArgumentException(
          "WorldSim cell lies outside canonical bounds: " + cellX + "," + cellZ
      );
    }

    ServerState state = state(server);
    long packed = packCell(cellX, cellZ);

    synchronized (state.queueLock) {
      // The set guards against duplicates, so marking a cell that is already queued keeps its
      // original queue position.
      if (state.dirtySet.add(packed)) {
        state.dirtyQueue.addLast(packed);
      }
    }
  }

  public static void requestSync(MinecraftServer server, int cellX, int cellZ) {
    markDirty(server, cellX, cellZ);
  }

  /**
   * Returns current climate. A clean cell may reuse its stored snapshot; a dirty cell is refreshed
   * immediately and removed from the queue so it is not sampled twice in the same tick.
   */
  public static WorldSimTfcClimateBridge.ClimateSnapshot sampleSyncedClimate(
      MinecraftServer server,
      int cellX,
      int cellZ
  ) {
    Objects.requireNonNull(server, "server");
    if (!Grid.config().containsCell(cellX, cellZ)) {
      throw new IllegalArgumentException(
          "WorldSim cell lies outside canonical bounds: " + cellX + "," + cellZ
      );
    }

    ServerState state = state(server);
    long packed = packCell(cellX, cellZ);
    // A dirty cell is resampled even when a snapshot exists, and a never-sampled cell is sampled
    // at once, so only a clean cell with a stored entry returns a cached snapshot.
    if (isDirty(state, packed)) {
      return refreshNow(server, state, cellX, cellZ, packed);
    }

    SyncedCell existing = state.syncedCells.get(packed);
    if (existing != null) {
      return existing.snapshot();
    }

    return refreshNow(server, state, cellX, cellZ, packed);
  }

  public static WorldSimTfcClimateBridge.ClimateSnapshot syncNow(
      MinecraftServer server,
      int cellX,
      int cellZ
  ) {
    Objects.requireNonNull(server, "server");
    if (!Grid.config().containsCell(cellX, cellZ)) {
      throw new IllegalArgumentException(
          "WorldSim cell lies outside canonical bounds: " + cellX + "," + cellZ
      );
    }

    ServerState state = state(server);
    long packed = packCell(cellX, cellZ);
    // Unlike sampleSyncedClimate, this always resamples, even for a clean cell with a cached
    // snapshot.
    return refreshNow(server, state, cellX, cellZ, packed);
  }

  public static boolean hasSyncedClimate(MinecraftServer server, int cellX, int cellZ) {
    Objects.requireNonNull(server, "server");
    // No bounds check here; an out-of-grid cell simply reports false.
    return state(server).syncedCells.containsKey(packCell(cellX, cellZ));
  }

  public static long cellLastSyncedStep(MinecraftServer server, int cellX, int cellZ) {
    Objects.requireNonNull(server, "server");
    SyncedCell cell = state(server).syncedCells.get(packCell(cellX, cellZ));
    // -1 marks a cell that has never been synchronized or was dropped by clearRuntimeState.
    return cell == null ? -1L : cell.worldSimStep();
  }

  public static long lastObservedWorldSimStep(MinecraftServer server) {
    return state(server).lastObservedWorldSimStep;
  }

  public static long lastCompletedClimateStep(MinecraftServer server) {
    return state(server).lastCompletedClimateStep;
  }

  public static int dirtyCellCount(MinecraftServer server) {
    ServerState state = state(server);
    synchronized (state.queueLock) {
      return state.dirtySet.size();
    }
  }

  public static int syncedCellCount(MinecraftServer server) {
    return state(server).syncedCells.size();
  }

  public static long totalCellsSynchronized(MinecraftServer server) {
    return state(server).totalCellsSynchronized;
  }

  public static long totalSyncErrors(MinecraftServer server) {
    return state(server).totalSyncErrors;
  }

  public static void clearRuntimeState(MinecraftServer server) {
    ServerState state = state(server);
    synchronized (state.queueLock) {
      state.dirtyQueue.clear();
      state.dirtySet.clear();
    }
    state.syncedCells.clear();
    // -1 signals that no climate step has completed since the clear; the next tick that ends with
    // an empty queue replaces it with the current step.
    state.lastCompletedClimateStep = -1L;
    state.totalCellsSynchronized = 0L;
    state.totalSyncErrors = 0L;
    // lastObservedWorldSimStep intentionally remains, preserving the anti-backfill invariant.
  }

  private static void processDirtyCells(
      MinecraftServer server,
      ServerState state,
      long currentStep
  ) {
    int processed = 0;
    // Only successful samples count toward the budget; the first failure ends the loop, so at most
    // one error is counted here per tick.
    while (processed < MAX_DIRTY_CELLS_PER_SERVER_TICK) {
      Long packed = pollDirty(state);
      if (packed == null) {
        break;
      }

      int cellX = unpackX(packed);
      int cellZ = unpackZ(packed);
      try {
        WorldSimTfcClimateBridge.ClimateSnapshot snapshot =
            WorldSimTfcClimateBridge.sampleClimate(server, cellX, cellZ);
        state.syncedCells.put(packed, new SyncedCell(currentStep, snapshot));
        state.totalCellsSynchronized++;
        processed++;
      } catch (RuntimeException error) {
        state.totalSyncErrors++;
        // The failed cell goes back to the tail of the queue, behind every cell still waiting, so
        // on later ticks the cells queued before it are tried first.
        requeueDirty(state, packed);
        // Logging stops after the tenth error in total, while totalSyncErrors keeps counting.
        if (state.totalSyncErrors <= 10) {
          System.err.println(
              "[CC2 ClimateSync] Could not synchronize cell "
                  + cellX
                  + ","
                  + cellZ
                  + " at WorldSim step "
                  + currentStep
                  + ": "
                  + error.getMessage()
          );
        }
        break;
      }
    }
  }

  private static WorldSimTfcClimateBridge.ClimateSnapshot refreshNow(
      MinecraftServer server,
      ServerState state,
      int cellX,
      int cellZ,
      long packed
  ) {
    WorldSimTfcClimateBridge.ClimateSnapshot snapshot =
        WorldSimTfcClimateBridge.sampleClimate(server, cellX, cellZ);
    // The step is read after sampling and stored with the snapshot; a sampling exception
    // propagates to the caller before the cache, counters or dirty queue change.
    long step = WorldSimSavedData.get(server).currentStep();
    state.syncedCells.put(packed, new SyncedCell(step, snapshot));
    state.totalCellsSynchronized++;
    removeDirty(state, packed);
    // If no dirty cells remain after the removal, the on-demand refresh also marks the current
    // step as completed.
    if (dirtyCellCount(server) == 0) {
      state.lastCompletedClimateStep = step;
    }
    return snapshot;
  }

  private static boolean isDirty(ServerState state, long packed) {
    synchronized (state.queueLock) {
      return state.dirtySet.contains(packed);
    }
  }

  private static Long pollDirty(ServerState state) {
    synchronized (state.queueLock) {
      Long packed = state.dirtyQueue.pollFirst();
      if (packed != null) {
        state.dirtySet.remove(packed);
      }
      return packed;
    }
  }

  private static void requeueDirty(ServerState state, long packed) {
    synchronized (state.queueLock) {
      if (state.dirtySet.add(packed)) {
        state.dirtyQueue.addLast(packed);
      }
    }
  }

  private static void removeDirty(ServerState state, long packed) {
    synchronized (state.queueLock) {
      if (!state.dirtySet.remove(packed)) {
        return;
      }
      // A linear scan of the deque, done only when the set confirmed membership, which keeps the
      // queue and set holding the same cells.
      state.dirtyQueue.remove(packed);
    }
  }

  private static ServerState state(MinecraftServer server) {
    Objects.requireNonNull(server, "server");
    synchronized (SERVER_STATES) {
      // A new state starts with both its observed and completed step at the saved current step, so
      // the first tick sees no step change.
      return SERVER_STATES.computeIfAbsent(
          server,
          ignored -> new ServerState(WorldSimSavedData.get(server).currentStep())
      );
    }
  }

  private static long packCell(int cellX, int cellZ) {
    // X fills the high 32 bits and Z the low 32, masked so a negative Z cannot spill into X; e.g.
    // (1, -1) packs to 0x00000001FFFFFFFF, and unpackX's arithmetic shift and unpackZ's int cast
    // recover 1 and -1.
    return (((long) cellX) << 32) ^ (cellZ & 0xFFFF_FFFFL);
  }

  private static int unpackX(long packed) {
    return (int) (packed >> 32);
  }

  private static int unpackZ(long packed) {
    return (int) packed;
  }

  private record SyncedCell(
      long worldSimStep,
      WorldSimTfcClimateBridge.ClimateSnapshot snapshot
  ) {}

  private static final class ServerState {
    private final Object queueLock = new Object();
    private final ArrayDeque<Long> dirtyQueue = new ArrayDeque<>();
    private final LinkedHashSet<Long> dirtySet = new LinkedHashSet<>();
    private final ConcurrentHashMap<Long, SyncedCell> syncedCells = new ConcurrentHashMap<>();
    private volatile long lastObservedWorldSimStep;
    private volatile long lastCompletedClimateStep;
    private volatile long stepsObserved;
    private volatile long totalCellsSynchronized;
    private volatile long totalSyncErrors;

    private ServerState(long currentStep) {
      this.lastObservedWorldSimStep = currentStep;
      this.lastCompletedClimateStep = currentStep;
    }
  }
}
