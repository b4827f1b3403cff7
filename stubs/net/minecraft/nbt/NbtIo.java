// Stand-in for Minecraft 1.21.1's NbtIo: gzip-compressed compound files; not the real class.
package net.minecraft.nbt;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class NbtIo {
    private NbtIo() {
    }

    /**
     * Writes the compound body alone, without the root type byte and empty name that the game's
     * NBT files start with.
     */
    public static void writeCompressed(CompoundTag tag, Path file) throws IOException {
        Files.createDirectories(file.getParent());
        try (DataOutputStream output = new DataOutputStream(new GZIPOutputStream(
                new java.io.BufferedOutputStream(Files.newOutputStream(file))))) {
            tag.write(output);
        }
    }

    public static CompoundTag readCompressed(Path file) throws IOException {
        try (DataInputStream input = new DataInputStream(new java.io.BufferedInputStream(
                new GZIPInputStream(Files.newInputStream(file))))) {
            return CompoundTag.readBody(input);
        }
    }
}
