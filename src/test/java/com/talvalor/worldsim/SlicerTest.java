/*
 * Checks two parts of Slicer's static state. The first is the set of profiler snapshot requests,
 * where the ones marked for the seed wave are merged into one request. The second is the per-cell
 * biome transform plan on the shared server, which carries a revision number. The merge includes
 * climate when a seed-wave request asks for it and combines aspect defaults per module. The
 * revision rises only when the plan actually changes.
 */
package com.talvalor.worldsim;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.junit.jupiter.api.Test;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;

class SlicerTest {
    private static final ResourceLocation MODULE = ResourceLocation.parse("test:module");

    @Test
    void seedWaveProfilerRequestsAreMergedAndReplaced() {
        ResourceLocation first = ResourceLocation.parse("test:first");
        ResourceLocation second = ResourceLocation.parse("test:second");
        // Before any registration, the merged request matches environmentOnly in whether it
        // includes climate.
        assertEquals(Slicer.SnapshotRequest.environmentOnly().includeClimate(),
                Slicer.mergedSeedProfilerRequest().includeClimate());

        Slicer.registerProfilerRequest(first, Slicer.SnapshotRequest.builder()
                .includeBiomes(false).includeClimate(false).aspect(MODULE, ResourceLocation.parse("test:a"), 1.0).build(), true);
        Slicer.registerProfilerRequest(second, Slicer.SnapshotRequest.builder()
                .includeBiomes(false).includeClimate(true).aspect(MODULE, ResourceLocation.parse("test:b"), 2.0).build(), true);
        Slicer.SnapshotRequest merged = Slicer.mergedSeedProfilerRequest();
        // Only the second request asks for climate, and the merge includes it.
        assertTrue(merged.includeClimate());
        // Both requests' defaults land under the same module, keyed by aspect id.
        assertEquals(Map.of(ResourceLocation.parse("test:a"), 1.0, ResourceLocation.parse("test:b"), 2.0),
                merged.aspectDefaultsByModule().get(MODULE));

        // Registering again outside the seed wave keeps the request but drops it from the wave.
        Slicer.registerProfilerRequest(second, Slicer.SnapshotRequest.aspectOnly(), false);
        assertEquals(Set.of(first, second), Slicer.registeredProfilerIds());
        assertEquals(Set.of(first), Slicer.seedWaveProfilerIds());
        // With the second request out of the wave, only the first, which excludes climate, is
        // merged.
        assertFalse(Slicer.mergedSeedProfilerRequest().includeClimate());

        // Conflicting defaults for one aspect cannot be merged.
        Slicer.registerProfilerRequest(second, Slicer.SnapshotRequest.builder()
                .aspect(MODULE, ResourceLocation.parse("test:a"), 5.0).build(), true);
        // test:a now has 1.0 from the first request and 5.0 from the second, so the merge throws
        // rather than choosing one.
        assertThrows(IllegalArgumentException.class, Slicer::mergedSeedProfilerRequest);
    }

    @Test
    void biomeTransformPlansAreRevisedAndCleared() {
        MinecraftServer server = TestWorld.shared();
        ResourceLocation desert = ResourceLocation.parse("minecraft:desert");
        Slicer.BiomeTransformSnapshot planned = Slicer.planBiomeTransform(server, 10, -150, desert);
        // The first plan on cell (10,-150) gets revision 1.
        assertEquals(1L, planned.revision());
        assertEquals(Optional.of(desert), planned.desiredBiomeId());
        // Planning the active biome again changes nothing; captures now see the override.
        assertEquals(planned, Slicer.planBiomeTransform(server, 10, -150, desert));
        Slicer.CellSnapshot snapshot = Slicer.captureCell(server, 10, -150, Slicer.SnapshotRequest.environmentOnly());
        assertEquals(desert, snapshot.effectiveBiomeId());
        // The plan records the dominant generator biome it was made over, which a capture still
        // reports.
        assertEquals(planned.plannedFromGeneratorBiomeId(), Optional.of(snapshot.generatorBiomes().dominantBiomeId()));

        Slicer.BiomeTransformSnapshot cleared = Slicer.clearBiomeTransform(server, snapshot);
        assertEquals(2L, cleared.revision());
        assertFalse(cleared.overridePresent());
        // A second clear leaves the revision at 2, and reading the state back returns the same
        // snapshot.
        assertEquals(cleared, Slicer.clearBiomeTransform(server, snapshot));
        assertEquals(cleared, Slicer.biomeTransformState(server, 10, -150));

        // An unknown biome is refused and leaves the stored plan as it was.
        assertThrows(IllegalArgumentException.class,
                () -> Slicer.planBiomeTransform(server, 10, -150, ResourceLocation.parse("test:nowhere")));
        assertEquals(2L, Slicer.biomeTransformState(server, 10, -150).revision());
    }
}
