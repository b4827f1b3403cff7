// Stand-in for Minecraft 1.21.1's DimensionDataStorage: one SavedData per name, loaded from and saved to
// <world>/data/<name>.dat; not the real class.
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;

public final class DimensionDataStorage {
    private final Path folder;
    private final HolderLookup.Provider registries;
    private final Map<String, SavedData> cache = new LinkedHashMap<>();

    public DimensionDataStorage(Path folder, HolderLookup.Provider registries) {
        this.folder = folder;
        this.registries = registries;
    }

    @SuppressWarnings("unchecked")
    public synchronized <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        SavedData existing = cache.get(name);
        if (existing != null) {
            return (T) existing;
        }
        Path file = folder.resolve(name + ".dat");
        T data;
        // A file that cannot be read throws here; the game logs the error and uses a fresh object
        // instead.
        try {
            data = Files.exists(file)
                    ? factory.deserializer().apply(NbtIo.readCompressed(file).getCompound("data"), registries)
                    : factory.constructor().get();
        } catch (IOException error) {
            throw new UncheckedIOException(error);
        }
        cache.put(name, data);
        return data;
    }

    /** Writes every dirty entry to its file. */
    public synchronized void save() {
        cache.forEach((name, data) -> {
            if (data.isDirty()) {
                CompoundTag root = new CompoundTag();
                root.put("data", data.save(new CompoundTag(), registries));
                try {
                    // A failed write throws and stops the loop; the game logs it and goes on to
                    // the next entry.
                    NbtIo.writeCompressed(root, folder.resolve(name + ".dat"));
                } catch (IOException error) {
                    throw new UncheckedIOException(error);
                }
                data.setDirty(false);
            }
        });
    }
}
