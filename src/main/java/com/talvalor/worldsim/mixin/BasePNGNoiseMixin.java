/*
 * Hooks a PNG-backed noise base class in two ways: its grid-to-image lookup is replaced by a
 * cylindrical mapping, and the continent subclass's noise values are reshaped after they are
 * computed. The shadowed final fields carry the image size, center, scale and tile radius that the
 * mapping helper needs.
 */
package com.talvalor.worldsim.mixin;

import com.talvalor.worldsim.WorldSimTopology;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "net.yazloysasha.tfcrealworld.world.noise.png.BasePNGNoise", remap = false)
public abstract class BasePNGNoiseMixin {
    @Shadow @Final protected int width;
    @Shadow @Final protected int height;
    @Shadow @Final protected double centerX;
    @Shadow @Final protected double centerZ;
    @Shadow @Final protected double scaleX;
    @Shadow @Final protected double scaleZ;
    @Shadow @Final protected double tileRadiusGridX;
    @Shadow @Final protected double tileRadiusGridZ;

    /**
     * Cancels at HEAD, so the target's own tileToImage body never runs, and every subclass that
     * inherits it samples through the cylindrical mapping.
     */
    @Inject(method = "tileToImage", at = @At("HEAD"), cancellable = true, remap = false)
    private void cc2$cylindricalMapSampling(double x, double z, CallbackInfoReturnable<double[]> cir) {
        cir.setReturnValue(WorldSimTopology.mapGridToCylindricalImage(x, z, this.tileRadiusGridX, this.tileRadiusGridZ, this.centerX,
            this.centerZ, this.scaleX, this.scaleZ, this.width, this.height));
    }

    /**
     * Runs at RETURN so the original noise value is available to reshape. The exact class-name
     * match also excludes any further subclass of the continent noise.
     */
    @Inject(method = "noise", at = @At("RETURN"), cancellable = true, remap = false)
    private void cc2$modifyContinentTopology(double x, double z, CallbackInfoReturnable<Double> cir) {
        // Only the continent noise subclass gets its topology reshaped
        if (this.getClass().getName().equals("net.yazloysasha.tfcrealworld.world.noise.png.PNGContinentNoise")) {
            cir.setReturnValue(WorldSimTopology.modifyContinentNoise(cir.getReturnValue(), x, z));
        }
    }
}
