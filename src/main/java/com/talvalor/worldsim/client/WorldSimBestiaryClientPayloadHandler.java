/*
 * Routes each bestiary payload on the client into the bestiary screen already showing, or into a
 * new one.
 */
package com.talvalor.worldsim.client;

import com.talvalor.worldsim.WorldSimBestiaryPayload;

import net.minecraft.client.Minecraft;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public final class WorldSimBestiaryClientPayloadHandler {
    private WorldSimBestiaryClientPayloadHandler() {
    }

    public static void handle(WorldSimBestiaryPayload payload, IPayloadContext context) {
        Minecraft minecraft = Minecraft.getInstance();
        // An open bestiary screen takes every payload, whether or not it is an open request;
        // otherwise only open requests create a screen.
        if (minecraft.screen instanceof WorldSimBestiaryScreen bestiaryScreen) {
            bestiaryScreen.acceptPayload(payload.json());
        } else if (WorldSimBestiaryScreen.isOpenPayload(payload.json())) {
            minecraft.setScreen(new WorldSimBestiaryScreen(payload.json()));
        }
    }
}
