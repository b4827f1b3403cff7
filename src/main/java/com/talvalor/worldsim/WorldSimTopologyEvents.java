/*
 * Runs after each server tick: prints an activation line on the first tick only, then hands every
 * online player to WorldSimTopology.enforcePlayer for seam wrapping and polar clamping.
 */
package com.talvalor.worldsim;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "talvalor_worldsim")
public final class WorldSimTopologyEvents {
    /**
     * Static and never reset here, so the line prints once per process.
     */
    private static boolean announced = false;

    private WorldSimTopologyEvents() {
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (!announced) {
            announced = true;
            System.out.println("[CivCraft 2 WorldSim] Earthlike topology runtime enforcement ACTIVE.");
        }

        for (ServerPlayer player : event.getServer().getPlayerList().getPlayers()) {
            WorldSimTopology.enforcePlayer(player);
        }
    }
}
