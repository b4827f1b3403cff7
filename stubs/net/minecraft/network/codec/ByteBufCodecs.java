// Stand-in for Minecraft 1.21.1's ByteBufCodecs; not the real class.
package net.minecraft.network.codec;

import java.nio.charset.StandardCharsets;

import io.netty.buffer.ByteBuf;

public final class ByteBufCodecs {
    private ByteBufCodecs() {
    }

    /** A UTF-8 string of at most maxLength chars, written as its byte length and bytes; longer ones are refused. */
    public static StreamCodec<ByteBuf, String> stringUtf8(int maxLength) {
        return new StreamCodec<>() {
            @Override
            public String decode(ByteBuf buffer) {
                int bytes = buffer.readInt();
                if (bytes < 0 || bytes > maxLength * 3) {
                    throw new IllegalArgumentException("String too long: " + bytes + " bytes; max chars=" + maxLength);
                }
                String value = buffer.readCharSequence(bytes, StandardCharsets.UTF_8).toString();
                if (value.length() > maxLength) {
                    throw new IllegalArgumentException("String too long: " + value.length() + " > " + maxLength);
                }
                return value;
            }

            @Override
            public void encode(ByteBuf buffer, String value) {
                if (value.length() > maxLength) {
                    throw new IllegalArgumentException("String too long: " + value.length() + " > " + maxLength);
                }
                byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
                // The length goes out as a four-byte int, where the game writes a VarInt, so these
                // bytes don't match the game's packets.
                buffer.writeInt(bytes.length);
                buffer.writeBytes(bytes);
            }
        };
    }
}
