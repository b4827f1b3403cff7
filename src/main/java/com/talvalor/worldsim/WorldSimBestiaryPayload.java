/*
 * Wire format for the bestiary packet: a single JSON string, written as UTF-8 and limited to
 * MAX_JSON_CHARS on both encode and decode, under its own namespaced id.
 */
package com.talvalor.worldsim;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record WorldSimBestiaryPayload(String json) implements CustomPacketPayload {
    /**
     * Codec limit; a longer string makes encoding or decoding throw.
     */
    public static final int MAX_JSON_CHARS = 220_000;

    public static final CustomPacketPayload.Type<WorldSimBestiaryPayload> TYPE =
            new CustomPacketPayload.Type<>(
                    ResourceLocation.fromNamespaceAndPath(
                            "talvalor_worldsim",
                            "worldsim_bestiary"
                    )
            );

    /**
     * Composite codec with one field: the json accessor writes it and the constructor rebuilds the
     * record.
     */
    public static final StreamCodec<ByteBuf, WorldSimBestiaryPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.stringUtf8(MAX_JSON_CHARS),
                    WorldSimBestiaryPayload::json,
                    WorldSimBestiaryPayload::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
