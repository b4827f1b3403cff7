/*
 * Drives WorldSim steps from the TFC server calendar after every server tick. Each tick reads the
 * total calendar day through a reflective bridge and hands it to the server's StepCounter,
 * together with the day-per-step ratio, a catch-up cap and a callback that advances one step. It
 * then logs what the returned result reports. Any failure to read the calendar disables the
 * listener for the rest of the process.
 */
package com.talvalor.worldsim;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.minecraft.server.MinecraftServer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Automatically advances WorldSim from the active TerraFirmaCraft calendar.
 *
 * This listener fires after the server tick. It compares the total TFC calendar day count against
 * StepCounter and advances WorldSim step by step until both are synchronized.
 */
@EventBusSubscriber(modid = CivCraft2WorldSim.MOD_ID)
public final class CivGameClockSync {
  /** One canonical WorldSim step represents one complete TFC calendar day. */
  public static final long CALENDAR_DAYS_PER_WORLDSIM_STEP = 1L;

  /** Fail safe against a large single-tick calendar jump. */
  public static final int MAX_CATCH_UP_STEPS_PER_SERVER_TICK = 32;

  /**
   * Static and never reset, so after the first calendar failure automatic stepping stays off until
   * the game process restarts, even across server restarts.
   */
  private static boolean disabled = false;

  private CivGameClockSync() {
  }

  @SubscribeEvent
  public static void onServerTick(ServerTickEvent.Post event) {
    if (disabled) {
      return;
    }

    MinecraftServer server = event.getServer();
    final long tfcCalendarDay;

    // The bridge class initializes on its first use here, so a missing calendar class or field
    // surfaces as an ExceptionInInitializerError; catching Throwable covers that as well as
    // reflective and non-numeric-result failures.
    try {
      tfcCalendarDay = TfcCalendarBridge.getTotalCalendarDays();
    } catch (Throwable error) {
      disabled = true;
      System.err.println(
          "[CivCraft 2 WorldSim] ERROR: Could not bind to the TerraFirmaCraft server calendar. "
              + "Automatic WorldSim stepping has been disabled."
      );
      error.printStackTrace();
      return;
    }

    // How many times the advance callback runs is decided inside StepCounter; the three messages
    // below depend only on flags and counts in the returned result.
    StepCounter.SyncResult result = StepCounter.get(server).synchronize(
        tfcCalendarDay,
        CALENDAR_DAYS_PER_WORLDSIM_STEP,
        MAX_CATCH_UP_STEPS_PER_SERVER_TICK,
        () -> WorldSimZoologyScriptApi.advanceStep(server)
    );

    if (result.initializedNow()) {
      System.out.println(
          "[CivCraft 2 WorldSim] Game clock sync anchored to TFC calendar day "
              + result.observedCalendarDay()
              + ". Automatic WorldSim stepping is active."
      );
    }

    if (result.calendarReanchored()) {
      System.out.println(
          "[CivCraft 2 WorldSim] TFC calendar moved backward. WorldSim remains monotonic; clock "
              + "sync re-anchored at calendar day "
              + result.observedCalendarDay()
              + "."
      );
    }

    if (result.stepsExecuted() > 0) {
      System.out.println(
          "[CivCraft 2 WorldSim] TFC clock advanced WorldSim by "
              + result.stepsExecuted()
              + " step(s). TFC day="
              + result.observedCalendarDay()
              + ", WorldSim step="
              + result.resultingWorldSimStep()
              + "."
      );
    }
  }

  /**
   * Reflection boundary kept in the bridge so the WorldSim source does not import TFC classes.
   */
  private static final class TfcCalendarBridge {
    private static final Object SERVER_CALENDAR;
    private static final Method GET_TOTAL_CALENDAR_DAYS;

    static {
      try {
        Class<?> calendarsClass = Class.forName("net.dries007.tfc.util.calendar.Calendars");
        Field serverField = calendarsClass.getField("SERVER");
        // SERVER is read as a static field, hence the null receiver; the method is then looked up
        // on the runtime class of that calendar object.
        SERVER_CALENDAR = serverField.get(null);
        GET_TOTAL_CALENDAR_DAYS = SERVER_CALENDAR.getClass().getMethod("getTotalCalendarDays");
      } catch (ReflectiveOperationException error) {
        throw new ExceptionInInitializerError(error);
      }
    }

    private static long getTotalCalendarDays() throws ReflectiveOperationException {
      Object result = GET_TOTAL_CALENDAR_DAYS.invoke(SERVER_CALENDAR);

      // Any Number is accepted and narrowed with longValue, so either an int or a long return
      // value works.
      if (result instanceof Number number) {
        return number.longValue();
      }

      throw new IllegalStateException(
          "TFC getTotalCalendarDays() returned non-numeric value: " + result
      );
    }
  }
}
