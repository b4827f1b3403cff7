// Stand-in for FML's mod loading (NeoForge 21.1), not the real loader. It does NeoForge's part for one mod:
// builds the mod bus, constructs the @Mod class with the bus and its container, registers every
// @EventBusSubscriber class found beside it on the bus its annotation names, and posts the mod-bus
// registration events. A mod is loaded once per JVM.
package net.neoforged.fml;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

public final class ModLoader {
    private static final Map<Class<?>, ModContainer> LOADED = new HashMap<>();

    private ModLoader() {
    }

    public static synchronized ModContainer load(Class<?> modClass) {
        ModContainer loaded = LOADED.get(modClass);
        if (loaded != null) {
            return loaded;
        }
        String modId = modClass.getAnnotation(Mod.class).value();
        IEventBus modBus = BusBuilder.builder().build();
        ModContainer container = new ModContainer();
        try {
            container.setInstance(modClass.getConstructor(IEventBus.class, ModContainer.class).newInstance(modBus, container));
            for (Class<?> type : classesBeside(modClass)) {
                EventBusSubscriber subscriber = type.getAnnotation(EventBusSubscriber.class);
                if (subscriber != null && (subscriber.modid().isEmpty() || subscriber.modid().equals(modId))) {
                    (subscriber.bus() == EventBusSubscriber.Bus.MOD ? modBus : NeoForge.EVENT_BUS).register(type);
                }
            }
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException("Could not load mod " + modId, error);
        }
        modBus.post(new RegisterPayloadHandlersEvent());
        LOADED.put(modClass, container);
        return container;
    }

    /** Every class in the mod class's package and below, from its classes folder or jar. */
    private static List<Class<?>> classesBeside(Class<?> modClass) throws ClassNotFoundException {
        String packagePath = modClass.getPackageName().replace('.', '/');
        List<Class<?>> classes = new ArrayList<>();
        try {
            Path root = Path.of(modClass.getProtectionDomain().getCodeSource().getLocation().toURI());
            FileSystem jar = Files.isDirectory(root) ? null : FileSystems.newFileSystem(root);
            Path base = jar == null ? root : jar.getPath("/");
            try (Stream<Path> files = Files.walk(base.resolve(packagePath))) {
                for (Path file : files.filter(path -> path.toString().endsWith(".class")).sorted().toList()) {
                    String name = base.relativize(file).toString().replace('/', '.').replace('\\', '.');
                    classes.add(Class.forName(name.substring(0, name.length() - ".class".length()), false, modClass.getClassLoader()));
                }
            } finally {
                if (jar != null) {
                    jar.close();
                }
            }
        } catch (IOException error) {
            throw new UncheckedIOException(error);
        } catch (URISyntaxException error) {
            throw new IllegalStateException(error);
        }
        return classes;
    }
}
