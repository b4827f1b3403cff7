/*
 * Replaces the grid-to-image lookup of the Köppen image noise with a cylindrical mapping. It uses
 * the same helper that the base image noise hook calls.
 */
package com.talvalor.worldsim.mixin;

import com.talvalor.worldsim.WorldSimTopology;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "net.yazloysasha.tfcrealworld.world.noise.png.PNGKoppenNoise", remap = false)
public abstract class PNGKoppenNoiseMixin {
    /**
     * These fields are private in the target, so they are shadowed here separately. Their names
     * must match the target's fields.
     */
    @Shadow @Final private int width;
    @Shadow @Final private int height;
    @Shadow @Final private double centerX;
    @Shadow @Final private double centerZ;
    @Shadow @Final private double scaleX;
    @Shadow @Final private double scaleZ;
    @Shadow @Final private double tileRadiusGridX;
    @Shadow @Final private double tileRadiusGridZ;

    @Inject(method = "tileToImage", at = @At("HEAD"), cancellable = true, remap = false)
    private void cc2$cylindricalKoppenSampling(double x, double z, CallbackInfoReturnable<double[]> cir) {
        cir.setReturnValue(WorldSimTopology.mapGridToCylindricalImage(x, z, this.tileRadiusGridX, this.tileRadiusGridZ, this.centerX,
            this.centerZ, this.scaleX, this.scaleZ, this.width, this.height));
    }
}
