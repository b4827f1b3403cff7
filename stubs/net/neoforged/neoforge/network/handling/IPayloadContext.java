// Stand-in for NeoForge 21.1's IPayloadContext; not the real interface.
package net.neoforged.neoforge.network.handling;

import net.minecraft.server.level.ServerPlayer;

public interface IPayloadContext {
    /** The player the payload was sent to. */
    ServerPlayer player();
}
