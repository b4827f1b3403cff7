/*
 * Wraps each temperature, rainfall and groundwater query of the overworld climate model and
 * replaces the returned value with an adjusted one. Temperatures pass through two stages: first
 * the climate bridge, then a topology adjustment keyed on the block's z coordinate. Rainfall,
 * rainfall variance and groundwater use only the bridge. Every hook runs at RETURN, so the
 * original computation still happens and supplies the value being adjusted.
 */
package com.talvalor.worldsim.mixin;

import com.talvalor.worldsim.WorldSimTfcClimateBridge;
import com.talvalor.worldsim.WorldSimTopology;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelReader;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "net.dries007.tfc.util.climate.OverworldClimateModel", remap = false)
public abstract class OverworldClimateModelMixin {
    @Inject(method = "getAverageTemperature", at = @At("RETURN"), cancellable = true, remap = false)
    private void cc2$averageTemperature(LevelReader level, BlockPos pos, CallbackInfoReturnable<Float> cir) {
        // The topology step adjusts the bridge result, not the raw value, so the latitude change
        // is applied on top of the bridge change.
        float climateModified = WorldSimTfcClimateBridge.modifyRuntimeTemperature(level, pos, cir.getReturnValue());
        cir.setReturnValue(WorldSimTopology.modifyRuntimeTemperature(climateModified, pos.getZ()));
    }

    @Inject(method = "getInstantTemperature", at = @At("RETURN"), cancellable = true, remap = false)
    private void cc2$instantTemperature(LevelReader level, BlockPos pos, long calendarTicks, int daysInMonth, CallbackInfoReturnable<Float> cir) {
        float climateModified = WorldSimTfcClimateBridge.modifyRuntimeTemperature(level, pos, cir.getReturnValue());
        cir.setReturnValue(WorldSimTopology.modifyRuntimeTemperature(climateModified, pos.getZ()));
    }

    @Inject(method = "getAverageRainfall", at = @At("RETURN"), cancellable = true, remap = false)
    private void cc2$averageRainfall(LevelReader level, BlockPos pos, CallbackInfoReturnable<Float> cir) {
        cir.setReturnValue(WorldSimTfcClimateBridge.modifyRuntimeAverageRainfall(level, pos, cir.getReturnValue()));
    }

    /**
     * Average and instant rainfall go to separate bridge methods, so each can be adjusted
     * differently.
     */
    @Inject(method = "getInstantRainfall", at = @At("RETURN"), cancellable = true, remap = false)
    private void cc2$instantRainfall(LevelReader level, BlockPos pos, long calendarTicks, int daysInMonth, CallbackInfoReturnable<Float> cir) {
        cir.setReturnValue(WorldSimTfcClimateBridge.modifyRuntimeInstantRainfall(level, pos, cir.getReturnValue()));
    }

    @Inject(method = "getRainfallVariance", at = @At("RETURN"), cancellable = true, remap = false)
    private void cc2$rainfallVariance(LevelReader level, BlockPos pos, CallbackInfoReturnable<Float> cir) {
        cir.setReturnValue(WorldSimTfcClimateBridge.modifyRuntimeRainfallVariance(level, pos, cir.getReturnValue()));
    }

    @Inject(method = "getAverageGroundwater", at = @At("RETURN"), cancellable = true, remap = false)
    private void cc2$averageGroundwater(LevelReader level, BlockPos pos, CallbackInfoReturnable<Float> cir) {
        cir.setReturnValue(WorldSimTfcClimateBridge.modifyRuntimeAverageGroundwater(level, pos, cir.getReturnValue()));
    }

    /**
     * Instant groundwater also drops the calendar arguments; only the level, the position and the
     * original value reach the bridge.
     */
    @Inject(method = "getInstantGroundwater", at = @At("RETURN"), cancellable = true, remap = false)
    private void cc2$instantGroundwater(LevelReader level, BlockPos pos, long calendarTicks, int daysInMonth, CallbackInfoReturnable<Float> cir) {
        cir.setReturnValue(WorldSimTfcClimateBridge.modifyRuntimeInstantGroundwater(level, pos, cir.getReturnValue()));
    }
}
