/*
 * Static entry points for scripts: send atlas JSON to one player, and read the grid's cell bounds
 * and counts.
 */
package com.talvalor.worldsim;

import java.util.Objects;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

public final class WorldSimAtlasScriptApi {
    private WorldSimAtlasScriptApi() {
    }

    public static void send(ServerPlayer player, String atlasJson) {
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(atlasJson, "atlasJson");

        // Checking here makes an oversize string fail at the caller with a clear message rather
        // than later in the codec; length() counts UTF-16 chars.
        if (atlasJson.length() > WorldSimAtlasPayload.MAX_JSON_CHARS) {
            throw new IllegalArgumentException(
                    "WorldSim Atlas payload too large: "
                            + atlasJson.length()
                            + " chars; max="
                            + WorldSimAtlasPayload.MAX_JSON_CHARS
            );
        }

        PacketDistributor.sendToPlayer(player, new WorldSimAtlasPayload(atlasJson));
    }

    /**
     * Same as send; both names lead to one path.
     */
    public static void open(ServerPlayer player, String snapshotJson) {
        send(player, snapshotJson);
    }

    /**
     * The bound accessors below forward Grid constants unchanged.
     */
    public static int minCellX() {
        return Grid.MIN_CELL_X;
    }

    public static int maxCellX() {
        return Grid.MAX_CELL_X;
    }

    public static int minCellZ() {
        return Grid.MIN_CELL_Z;
    }

    public static int maxCellZ() {
        return Grid.MAX_CELL_Z;
    }

    public static int cellCountX() {
        return Grid.CELL_COUNT_X;
    }

    public static int cellCountZ() {
        return Grid.CELL_COUNT_Z;
    }

    public static int totalCellCount() {
        return Grid.EXPECTED_CELL_COUNT;
    }
}
