// Stand-in for NeoForge 21.1's MobSpawnEvent checks; not the real class.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.neoforged.bus.api.Event;

public abstract class MobSpawnEvent extends Event {
    private final ServerLevel level;
    private final MobSpawnType spawnType;

    protected MobSpawnEvent(ServerLevel level, MobSpawnType spawnType) {
        this.level = level;
        this.spawnType = spawnType;
    }

    public ServerLevel getLevel() {
        return level;
    }

    public MobSpawnType getSpawnType() {
        return spawnType;
    }

    /** Asked before a mob type is placed at a position; DEFAULT leaves it to the vanilla rules. */
    public static class SpawnPlacementCheck extends MobSpawnEvent {
        private final EntityType<?> entityType;
        private final BlockPos pos;
        private Result result = Result.DEFAULT;

        public SpawnPlacementCheck(EntityType<?> entityType, ServerLevel level, MobSpawnType spawnType, BlockPos pos) {
            super(level, spawnType);
            this.entityType = entityType;
            this.pos = pos;
        }

        public EntityType<?> getEntityType() {
            return entityType;
        }

        public BlockPos getPos() {
            return pos;
        }

        /**
         * Carries no vanilla outcome, so DEFAULT cannot be turned into a yes or no here;
         * NeoForge's event also holds the vanilla result.
         */
        public Result getResult() {
            return result;
        }

        public void setResult(Result result) {
            this.result = result;
        }

        public enum Result {
            SUCCEED, DEFAULT, FAIL
        }
    }

    /** Asked for an already built mob at its position. */
    public static class PositionCheck extends MobSpawnEvent {
        private final Entity entity;
        private Result result = Result.DEFAULT;

        public PositionCheck(Entity entity, ServerLevel level, MobSpawnType spawnType) {
            super(level, spawnType);
            this.entity = entity;
        }

        public Entity getEntity() {
            return entity;
        }

        public Result getResult() {
            return result;
        }

        public void setResult(Result result) {
            this.result = result;
        }

        public enum Result {
            SUCCEED, DEFAULT, FAIL
        }
    }
}
