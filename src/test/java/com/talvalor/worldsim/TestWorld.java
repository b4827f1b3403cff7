package com.talvalor.worldsim;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;
import net.neoforged.fml.ModLoader;

/** The mod loaded into the stand-in host, and one started server that test classes share. */
final class TestWorld {
    private static MinecraftServer shared;

    private TestWorld() {
    }

    static synchronized MinecraftServer shared() {
        if (shared == null) {
            shared = start(newFolder());
        }
        return shared;
    }

    /** Loads the mod (once per JVM) and starts a server on the folder. */
    static MinecraftServer start(Path folder) {
        ModLoader.load(CivCraft2WorldSim.class);
        MinecraftServer server = new MinecraftServer(folder);
        server.start();
        return server;
    }

    static Path newFolder() {
        try {
            return Files.createTempDirectory("worldsim-test");
        } catch (IOException error) {
            throw new UncheckedIOException(error);
        }
    }
}
