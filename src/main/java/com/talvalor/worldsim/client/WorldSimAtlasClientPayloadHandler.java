/*
 * Routes each atlas payload on the client to an atlas screen that is already open, or opens a new
 * one.
 */
package com.talvalor.worldsim.client;

import com.talvalor.worldsim.WorldSimAtlasPayload;

import net.minecraft.client.Minecraft;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public final class WorldSimAtlasClientPayloadHandler {
    private WorldSimAtlasClientPayloadHandler() {
    }

    public static void handle(WorldSimAtlasPayload payload, IPayloadContext context) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.screen instanceof WorldSimAtlasScreen atlasScreen) {
            atlasScreen.acceptPayload(payload.json());
        } else if (WorldSimAtlasScreen.isOpenPayload(payload.json())) {
            minecraft.setScreen(new WorldSimAtlasScreen(payload.json()));
        }
    }
}
