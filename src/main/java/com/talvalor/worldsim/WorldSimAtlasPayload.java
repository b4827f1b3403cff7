/*
 * Wire format for the atlas packet: one JSON string under a fixed namespaced id, encoded as
 * length-limited UTF-8.
 */
package com.talvalor.worldsim;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record WorldSimAtlasPayload(String json) implements CustomPacketPayload {
    /**
     * Shared limit: the sender validates against it and the codec enforces it on both encode and
     * decode.
     */
    public static final int MAX_JSON_CHARS = 220_000;

    public static final CustomPacketPayload.Type<WorldSimAtlasPayload> TYPE =
            new CustomPacketPayload.Type<>(
                    ResourceLocation.fromNamespaceAndPath(
                            "talvalor_worldsim",
                            "worldsim_atlas"
                    )
            );

    /**
     * Encoding or decoding a string longer than MAX_JSON_CHARS fails inside the codec.
     */
    public static final StreamCodec<ByteBuf, WorldSimAtlasPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.stringUtf8(MAX_JSON_CHARS),
                    WorldSimAtlasPayload::json,
                    WorldSimAtlasPayload::new
            );

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
