/*
 * Tracks when the world simulation last advanced against the in-game calendar, and persists that
 * in the overworld's saved-data storage so it survives restarts. Callers obtain the shared
 * instance through get, then call synchronize with the current calendar day. synchronize turns the
 * days elapsed since the last consumed day into whole steps and runs at most a capped number of
 * them through the supplied step action. Any leftover days carry over to later calls.
 */
package com.talvalor.worldsim;

import java.util.Objects;
import java.util.function.LongSupplier;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

public final class StepCounter extends SavedData {
    /**
     * Storage key under which the overworld data storage saves and finds this object; changing it
     * orphans existing saves.
     */
    private static final String DATA_NAME = "talvalor_worldsim_step_counter";

    /**
     * False until the first synchronize call anchors the calendar, so a fresh world never runs a
     * burst of catch-up steps.
     */
    private boolean initialized = false;
    /**
     * Calendar day up to which steps have been paid for; it advances by whole step intervals, not
     * to the observed day, so partial intervals are kept.
     */
    private long lastConsumedCalendarDay = 0L;
    private long automaticStepsCompleted = 0L;
    private long lastWorldSimStep = 0L;

    public StepCounter() {
    }

    /**
     * Returns the overworld's single stored instance, creating an empty one or loading it from
     * disk on first access.
     */
    public static StepCounter get(MinecraftServer server) {
        Objects.requireNonNull(server, "server");
        return server.overworld().getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(
                        StepCounter::new,
                        StepCounter::load
                ),
                DATA_NAME
        );
    }

    /**
     * A tag missing any key reads as false or 0, which restores an uninitialized counter.
     */
    public static StepCounter load(CompoundTag tag, HolderLookup.Provider registries) {
        StepCounter stepCounter = new StepCounter();

        stepCounter.initialized = tag.getBoolean("initialized");
        stepCounter.lastConsumedCalendarDay = tag.getLong("last_consumed_calendar_day");
        stepCounter.automaticStepsCompleted = tag.getLong("automatic_steps_completed");
        stepCounter.lastWorldSimStep = tag.getLong("last_worldsim_step");

        return stepCounter;
    }

    /**
     * Writes the same four keys that load reads; the names must stay in step with load.
     */
    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putBoolean("initialized", this.initialized);
        tag.putLong("last_consumed_calendar_day", this.lastConsumedCalendarDay);
        tag.putLong("automatic_steps_completed", this.automaticStepsCompleted);
        tag.putLong("last_worldsim_step", this.lastWorldSimStep);

        return tag;
    }

    public boolean initialized() {
        return this.initialized;
    }

    public long lastConsumedCalendarDay() {
        return this.lastConsumedCalendarDay;
    }

    public long automaticStepsCompleted() {
        return this.automaticStepsCompleted;
    }

    public long lastWorldSimStep() {
        return this.lastWorldSimStep;
    }

    /**
     * Synchronizes WorldSim to Minecraft time.
     *
     * @param currentCalendarDay current Minecraft calendar day
     * @param calendarDaysPerStep calendar days between automatic WorldSim steps
     * @param maxCatchUpSteps maximum number of steps run in a single call
     * @param javaStepAction advances WorldSim by one step and returns the resulting step
     * @return how many steps were executed and the resulting WorldSim step
     */
    public SyncResult synchronize(
            long currentCalendarDay,
            long calendarDaysPerStep,
            int maxCatchUpSteps,
            LongSupplier javaStepAction
    ) {
        if (calendarDaysPerStep <= 0L) {
            throw new IllegalArgumentException("calendarDaysPerStep must be > 0");
        }

        if (maxCatchUpSteps <= 0) {
            throw new IllegalArgumentException("maxCatchUpSteps must be > 0");
        }

        Objects.requireNonNull(javaStepAction, "javaStepAction");

        // The first call only anchors the calendar at today and runs no steps, whatever day it is.
        if (!this.initialized) {
            this.initialized = true;
            this.lastConsumedCalendarDay = currentCalendarDay;
            setDirty();

            return new SyncResult(
                    0,
                    false,
                    true,
                    currentCalendarDay,
                    this.lastWorldSimStep
            );
        }

        // The calendar moved backwards, for example after a time command; re-anchor to today
        // rather than produce a negative elapsed count.
        if (currentCalendarDay < this.lastConsumedCalendarDay) {
            this.lastConsumedCalendarDay = currentCalendarDay;
            setDirty();

            return new SyncResult(
                    0,
                    true,
                    false,
                    currentCalendarDay,
                    this.lastWorldSimStep
            );
        }

        long elapsedCalendarDays = currentCalendarDay - this.lastConsumedCalendarDay;
        // Integer division drops the partial interval: 10 elapsed days at 4 days per step give 2
        // steps, and the 2 leftover days stay pending.
        long dueSteps = elapsedCalendarDays / calendarDaysPerStep;

        if (dueSteps <= 0L) {
            return new SyncResult(
                    0,
                    false,
                    false,
                    currentCalendarDay,
                    this.lastWorldSimStep
            );
        }

        // The cap keeps the value within int range, so the cast cannot overflow; steps beyond the
        // cap stay due for later calls.
        int stepsToRun = (int) Math.min(dueSteps, maxCatchUpSteps);
        long resultingWorldSimStep = this.lastWorldSimStep;

        for (int i = 0; i < stepsToRun; i++) {
            // If the action throws, steps from earlier iterations stay recorded, and the days for
            // the failed step remain unconsumed.
            resultingWorldSimStep = javaStepAction.getAsLong();

            // Example: last consumed day 10, today 25, 4 days per step, cap 2: due is 3, two steps
            // run, and last consumed day becomes 18, leaving 7 days pending.
            this.lastConsumedCalendarDay = Math.addExact(
                    this.lastConsumedCalendarDay,
                    calendarDaysPerStep
            );
            this.automaticStepsCompleted = Math.addExact(this.automaticStepsCompleted, 1L);
            this.lastWorldSimStep = resultingWorldSimStep;

            setDirty();
        }

        // observedCalendarDay is the day passed in, not the advanced lastConsumedCalendarDay.
        return new SyncResult(
                stepsToRun,
                false,
                false,
                currentCalendarDay,
                resultingWorldSimStep
        );
    }

    /**
     * Outcome of one synchronize call; at most one of calendarReanchored and initializedNow is
     * true.
     */
    public record SyncResult(
            int stepsExecuted,
            boolean calendarReanchored,
            boolean initializedNow,
            long observedCalendarDay,
            long resultingWorldSimStep
    ) {
    }
}
