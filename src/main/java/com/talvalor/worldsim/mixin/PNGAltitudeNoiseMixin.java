/*
 * Reshapes the base land height and base ocean depth of an image-driven altitude noise after they
 * are read. Each byte value is passed, with only the z coordinate, to the topology helper.
 */
package com.talvalor.worldsim.mixin;

import com.talvalor.worldsim.WorldSimTopology;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "net.yazloysasha.tfcrealworld.world.noise.png.PNGAltitudeNoise", remap = false)
public abstract class PNGAltitudeNoiseMixin {
    /**
     * Both hooks ignore x, so any change depends on the original value and z alone.
     */
    @Inject(method = "getBaseLandHeight", at = @At("RETURN"), cancellable = true, remap = false)
    private void cc2$raisePolarLand(double x, double z, CallbackInfoReturnable<Byte> cir) {
        cir.setReturnValue(WorldSimTopology.modifyBaseLandHeight(cir.getReturnValue(), z));
    }

    @Inject(method = "getBaseOceanDepth", at = @At("RETURN"), cancellable = true, remap = false)
    private void cc2$removePolarOceanDepth(double x, double z, CallbackInfoReturnable<Byte> cir) {
        cir.setReturnValue(WorldSimTopology.modifyBaseOceanDepth(cir.getReturnValue(), z));
    }
}
