/*
 * Before a village runs its nightly actions, hands the server level and the village instance to
 * the civilization-script API so it can absorb townhall food.
 */
package com.talvalor.worldsim.mixin;

import com.talvalor.worldsim.WorldSimCivilizationScriptApi;

import net.minecraft.server.level.ServerLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "org.millenaire.village.Village", remap = false)
public abstract class MillenaireTownhallFoodMixin {
    /**
     * Not cancellable, so the original nightly actions always run after this hook. require = 1
     * makes a failed injection an error.
     */
    @Inject(method = "performNightlyActions(Lnet/minecraft/server/level/ServerLevel;)V", at = @At("HEAD"), remap = false, require = 1)
    private void cc2$absorbTownhallFood(ServerLevel level, CallbackInfo ci) {
        WorldSimCivilizationScriptApi.absorbMillenaireTownhallFood(level, this);
    }
}
