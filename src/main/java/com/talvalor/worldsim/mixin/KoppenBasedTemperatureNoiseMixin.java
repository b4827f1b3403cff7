/*
 * Adjusts the world-generation temperature noise after it is computed. Only the original value and
 * the z coordinate reach the topology helper, so the change can depend only on north–south
 * position.
 */
package com.talvalor.worldsim.mixin;

import com.talvalor.worldsim.WorldSimTopology;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "net.yazloysasha.tfcrealworld.world.noise.koppen.KoppenBasedTemperatureNoise", remap = false)
public abstract class KoppenBasedTemperatureNoiseMixin {
    @Inject(method = "noise", at = @At("RETURN"), cancellable = true, remap = false)
    private void cc2$freezePolarWorldgen(double x, double z, CallbackInfoReturnable<Double> cir) {
        cir.setReturnValue(WorldSimTopology.modifyWorldgenTemperature(cir.getReturnValue(), z));
    }
}
