// Stand-in for NeoForge 21.1's PacketDistributor, not the real class. Loopback as in a single-player game:
// the payload is encoded with its registered codec into a netty buffer, decoded, and handed to the
// registered handler for the stand-in client.
package net.neoforged.neoforge.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class PacketDistributor {
    private PacketDistributor() {
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        PayloadRegistrar.Registration<?> registration = PayloadRegistrar.clientbound(payload.type().id());
        if (registration == null) {
            throw new IllegalStateException("Unregistered clientbound payload: " + payload.type().id());
        }
        deliver(registration, player, payload);
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void deliver(
            PayloadRegistrar.Registration<T> registration, ServerPlayer player, CustomPacketPayload payload) {
        ByteBuf buffer = Unpooled.buffer();
        try {
            registration.codec().encode(buffer, (T) payload);
            T received = registration.codec().decode(buffer);
            registration.handler().handle(received, () -> player);
        } finally {
            buffer.release();
        }
    }
}
