/*
 * After every server-side player tick, hands the player to the topology helper for enforcement.
 */
package com.talvalor.worldsim.mixin;

import com.talvalor.worldsim.WorldSimTopology;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerPlayer.class)
public abstract class ServerPlayerTopologyMixin {
    @Inject(method = "tick", at = @At("TAIL"))
    private void cc2$enforceEarthlikeTopology(CallbackInfo ci) {
        // The cast through Object is needed because the mixin class does not extend ServerPlayer
        // at compile time.
        WorldSimTopology.enforcePlayer((ServerPlayer) (Object) this);
    }
}
