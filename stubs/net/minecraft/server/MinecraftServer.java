// Stand-in for Minecraft 1.21.1's MinecraftServer: the host of a world folder with three dimensions. It
// starts, ticks and stops as the game does, posting NeoForge's server events, and saves its levels' data
// and day time on stop, reading them again when started on the same folder. Not the real class.
package net.minecraft.server;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import net.dries007.tfc.world.TFCChunkGenerator;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public class MinecraftServer {
    private final Path worldFolder;
    private final RegistryAccess registryAccess = new RegistryAccess();
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList();

    /** A server on a world folder whose overworld has the (stand-in) TerraFirmaCraft generator. */
    public MinecraftServer(Path worldFolder) {
        this(worldFolder, new TFCChunkGenerator());
    }

    /** A server on a world folder; the overworld uses the given generator. */
    public MinecraftServer(Path worldFolder, ChunkGenerator overworldGenerator) {
        this.worldFolder = worldFolder;
        Registry<Biome> biomes = new Registry<>(Registries.BIOME);
        biomes.register(ResourceLocation.parse("plains"), new Biome(0.8F), "minecraft:is_overworld");
        biomes.register(ResourceLocation.parse("forest"), new Biome(0.7F), "minecraft:is_overworld", "minecraft:is_forest");
        biomes.register(ResourceLocation.parse("taiga"), new Biome(0.25F), "minecraft:is_overworld", "minecraft:is_taiga");
        biomes.register(ResourceLocation.parse("snowy_plains"), new Biome(0.0F), "minecraft:is_overworld", "c:is_snowy");
        biomes.register(ResourceLocation.parse("desert"), new Biome(2.0F), "minecraft:is_overworld", "c:is_dry");
        biomes.register(ResourceLocation.parse("jungle"), new Biome(0.95F), "minecraft:is_overworld", "minecraft:is_jungle");
        biomes.register(ResourceLocation.parse("ocean"), new Biome(0.5F), "minecraft:is_overworld", "minecraft:is_ocean");
        registryAccess.add(Registries.BIOME, biomes);
        levels.put(Level.OVERWORLD, new ServerLevel(this, Level.OVERWORLD, worldFolder.resolve("data"), overworldGenerator));
        levels.put(Level.NETHER, new ServerLevel(this, Level.NETHER, worldFolder.resolve("DIM-1/data"), new ChunkGenerator()));
        levels.put(Level.END, new ServerLevel(this, Level.END, worldFolder.resolve("DIM1/data"), new ChunkGenerator()));
        try {
            long dayTime = Files.exists(levelFile()) ? NbtIo.readCompressed(levelFile()).getLong("DayTime") : 0L;
            levels.values().forEach(level -> level.setDayTime(dayTime));
        } catch (IOException error) {
            throw new UncheckedIOException(error);
        }
    }

    private Path levelFile() {
        return worldFolder.resolve("level.dat");
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public Iterable<ServerLevel> getAllLevels() {
        return levels.values();
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    /** Starts the server: it becomes the current server and ServerStartedEvent is posted. */
    public void start() {
        ServerLifecycleHooks.setCurrentServer(this);
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(this));
    }

    /** One game tick: the day time advances, players tick, then ServerTickEvent.Post is posted. */
    public void tickServer() {
        for (ServerLevel level : levels.values()) {
            level.setDayTime(level.getDayTime() + 1);
        }
        playerList.getPlayers().forEach(player -> player.tick());
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
    }

    /** Stops the server: ServerStoppedEvent, then every level's saved data is written. */
    public void stop() {
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(this));
        saveAllChunks();
        ServerLifecycleHooks.setCurrentServer(null);
    }

    /** Writes every level's saved data, and the day time to level.dat. */
    public void saveAllChunks() {
        levels.values().forEach(level -> level.getDataStorage().save());
        CompoundTag levelData = new CompoundTag();
        levelData.putLong("DayTime", overworld().getDayTime());
        try {
            NbtIo.writeCompressed(levelData, levelFile());
        } catch (IOException error) {
            throw new UncheckedIOException(error);
        }
    }
}
