/*
 * Sends a bestiary JSON string from the server to one player's client as a
 * WorldSimBestiaryPayload, but only after checking that neither argument is null and that the
 * string fits the payload's size limit.
 */
package com.talvalor.worldsim;

import java.util.Objects;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

public final class WorldSimBestiaryScriptApi {
    private WorldSimBestiaryScriptApi() {
    }

    public static void send(ServerPlayer player, String bestiaryJson) {
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(bestiaryJson, "bestiaryJson");

        // Length is counted in UTF-16 chars, not bytes: a string exactly MAX_JSON_CHARS long
        // passes, and one char longer throws before anything is sent.
        if (bestiaryJson.length() > WorldSimBestiaryPayload.MAX_JSON_CHARS) {
            throw new IllegalArgumentException(
                    "WorldSim Bestiary payload too large: "
                            + bestiaryJson.length()
                            + " chars; max="
                            + WorldSimBestiaryPayload.MAX_JSON_CHARS
            );
        }

        // Reached only after all checks pass, so a failed check sends nothing to the player.
        PacketDistributor.sendToPlayer(player, new WorldSimBestiaryPayload(bestiaryJson));
    }
}
