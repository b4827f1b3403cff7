// Stand-in for Minecraft 1.21.1's DamageSource: only the causing entity; not the real class.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;

public record DamageSource(Entity causingEntity) {
    public Entity getEntity() {
        return causingEntity;
    }
}
