package host;

import java.nio.file.Path;

import com.talvalor.worldsim.CivCraft2WorldSim;
import com.talvalor.worldsim.SeederManager;
import com.talvalor.worldsim.WorldSimZoologyScriptApi;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.neoforged.fml.ModLoader;

/**
 * Example run in the stand-in host: loads the mod, starts a server on the world folder given first on
 * the command line, runs it for the given number of game days (default 1) and stops it.
 */
public final class WorldSimExample {
    private static final long TICKS_PER_DAY = 24000L;

    private WorldSimExample() {
    }

    public static void main(String[] args) {
        Path world = Path.of(args.length > 0 ? args[0] : "run/world");
        int days = args.length > 1 ? Integer.parseInt(args[1]) : 1;
        ModLoader.load(CivCraft2WorldSim.class);
        // A modpack script's part: species configured before the start; the mod seeds and censuses them.
        WorldSimZoologyScriptApi.configureSpeciesV2("talvalor_worldsim:deer", 10, 0.8, 20, 0.05, 0.1, 0.2, 0.05, 0.01, true, 5);
        MinecraftServer server = new MinecraftServer(world);
        server.start();
        for (long tick = 0; tick < days * TICKS_PER_DAY; tick++) {
            server.tickServer();
        }
        System.out.println("[example] Ecology pipeline " + SeederManager.status(server,
                ResourceLocation.parse("talvalor_worldsim:zoology_ecology_seed")).stage() + ".");
        server.stop();
        System.out.println("[example] Ran " + days + " game day(s) on " + world.toAbsolutePath() + ".");
    }
}
