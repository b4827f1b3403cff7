// Stand-in for Minecraft 1.21.1's ServerPlayer; not the real class.
package net.minecraft.server.level;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.LivingEntity;

public class ServerPlayer extends LivingEntity {
    public ServerPlayer(ServerLevel level) {
        super(BuiltInRegistries.ENTITY_TYPE.getOptional(ResourceLocation.parse("player")).orElseThrow(), level);
    }

    public ServerLevel serverLevel() {
        return (ServerLevel) level();
    }

    public MinecraftServer getServer() {
        return serverLevel().getServer();
    }

    /** The player's own tick; the game runs it once per server tick. */
    public void tick() {
    }
}
