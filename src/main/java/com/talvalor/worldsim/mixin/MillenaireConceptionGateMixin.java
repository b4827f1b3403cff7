/*
 * Gates a villager conception attempt on a civilization-script check. @Pseudo lets the mixin name
 * a target class that is not on the compile classpath.
 */
package com.talvalor.worldsim.mixin;

import com.talvalor.worldsim.WorldSimCivilizationScriptApi;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "org.millenaire.village.NightActionHelper", remap = false)
public abstract class MillenaireConceptionGateMixin {
    @Inject(method = "attemptConception(Lorg/millenaire/goal/GoalContext;Lorg/millenaire/entity/MillVillager;Lorg/millenaire/culture/VillagerType;)Z",
        at = @At("HEAD"), cancellable = true, remap = false, require = 1)
    private static void cc2$gateConceptionByFood(
        @Coerce Object goalContext,
        @Coerce Object villager,
        @Coerce Object villagerType,
        CallbackInfoReturnable<Boolean> cir
    ) {
        // When the check denies conception, the method returns true without running its body; when
        // the check allows it, the original method runs unchanged.
        if (!WorldSimCivilizationScriptApi.allowMillenaireConception(goalContext)) {
            cir.setReturnValue(true);
        }
    }
}
