// Stand-in for Minecraft 1.21.1's ServerLevel: one dimension of the stand-in server, with its day time,
// entities, chunks and saved data. Its host methods post the NeoForge events the game would post.
// Not the real class.
package net.minecraft.server.level;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.MobSpawnEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage;
    private final ServerChunkCache chunkSource;
    private final List<Entity> entities = new ArrayList<>();
    private long dayTime;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, Path dataFolder, ChunkGenerator generator) {
        super(dimension);
        this.server = server;
        this.dataStorage = new DimensionDataStorage(dataFolder, server.registryAccess());
        this.chunkSource = new ServerChunkCache(generator);
    }

    public MinecraftServer getServer() {
        return server;
    }

    public ServerLevel getLevel() {
        return this;
    }

    @Override
    public boolean isClientSide() {
        return false;
    }

    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }

    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    public long getDayTime() {
        return dayTime;
    }

    public void setDayTime(long dayTime) {
        this.dayTime = dayTime;
    }

    public Holder<Biome> getUncachedNoiseBiome(int quartX, int quartY, int quartZ) {
        return chunkSource.getGenerator().getNoiseBiome(server.registryAccess().registryOrThrow(Registries.BIOME), quartX, quartY, quartZ);
    }

    public Iterable<Entity> getAllEntities() {
        return List.copyOf(entities);
    }

    /** Adds an entity unless a listener cancels its EntityJoinLevelEvent. */
    public boolean addFreshEntity(Entity entity) {
        if (NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this)).isCanceled()) {
            return false;
        }
        entities.add(entity);
        return true;
    }

    /**
     * A mob spawn as the game runs it: SpawnPlacementCheck for the type at the position, then PositionCheck for
     * the built mob; a FAIL from either stops it, otherwise the mob joins the level. Returns the mob, or null.
     */
    public LivingEntity spawnMob(EntityType<?> type, BlockPos pos, MobSpawnType spawnType) {
        MobSpawnEvent.SpawnPlacementCheck placement = new MobSpawnEvent.SpawnPlacementCheck(type, this, spawnType, pos);
        if (NeoForge.EVENT_BUS.post(placement).getResult() == MobSpawnEvent.SpawnPlacementCheck.Result.FAIL) {
            return null;
        }
        LivingEntity mob = new LivingEntity(type, this);
        mob.setPos(pos.getX() + 0.5D, pos.getY(), pos.getZ() + 0.5D);
        if (NeoForge.EVENT_BUS.post(new MobSpawnEvent.PositionCheck(mob, this, spawnType)).getResult()
                == MobSpawnEvent.PositionCheck.Result.FAIL) {
            return null;
        }
        return addFreshEntity(mob) ? mob : null;
    }

    public void removeEntity(Entity entity) {
        if (entities.remove(entity)) {
            entity.setRemoved();
            NeoForge.EVENT_BUS.post(new EntityLeaveLevelEvent(entity, this));
        }
    }

    /** A death as the game reports it: LivingDeathEvent with the killer as source, then removal unless cancelled. */
    public boolean kill(LivingEntity entity, Entity killer) {
        if (NeoForge.EVENT_BUS.post(new LivingDeathEvent(entity, new DamageSource(killer))).isCanceled()) {
            return false;
        }
        removeEntity(entity);
        return true;
    }

    public void loadChunk(ChunkPos pos) {
        NeoForge.EVENT_BUS.post(new ChunkEvent.Load(this, new ChunkAccess(pos)));
    }

    public void unloadChunk(ChunkPos pos) {
        NeoForge.EVENT_BUS.post(new ChunkEvent.Unload(this, new ChunkAccess(pos)));
    }
}
