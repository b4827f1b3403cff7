// Stand-in for TerraFirmaCraft's RegionGenerator, not the real class: grid points (128 blocks) with plain
// climate values computed from the position, and a north-south river every 8 grid columns.
package net.dries007.tfc.world.region;

import java.util.ArrayList;
import java.util.List;

public final class RegionGenerator {
    /** Temperature falls from 30 at the equator to -25 at the poles (z = +-20000 blocks). */
    public static float temperature(double blockX, double blockZ) {
        return (float) (30.0 - 55.0 * Math.min(1.0, Math.abs(blockZ) / 20000.0));
    }

    public static float rainfall(double blockX, double blockZ) {
        double wet = 0.5 + 0.5 * Math.sin(blockX / 3000.0);
        return (float) Math.max(0.0, Math.min(500.0, 50.0 + 400.0 * wet * (1.0 - 0.5 * Math.abs(blockZ) / 20000.0)));
    }

    public static float rainfallVariance(double blockX, double blockZ) {
        return (float) Math.sin(blockZ / 5000.0);
    }

    /**
     * In TerraFirmaCraft, region points come from generated regions; this stub derives each point
     * straight from the grid position with the formulas above.
     */
    public Point getOrCreateRegionPoint(int gridX, int gridZ) {
        double blockX = gridX * (double) Units.GRID_WIDTH_IN_BLOCK;
        double blockZ = gridZ * (double) Units.GRID_WIDTH_IN_BLOCK;
        return new Point(temperature(blockX, blockZ), rainfall(blockX, blockZ), rainfallVariance(blockX, blockZ));
    }

    public PartitionPoint getOrCreatePartitionPoint(int gridX, int gridZ) {
        List<RiverEdge> rivers = new ArrayList<>();
        for (int riverX = Math.floorDiv(gridX - 1, 8) * 8; riverX <= gridX + 2; riverX += 8) {
            if (riverX >= gridX - 1) {
                int width = 8 + Math.floorMod(riverX / 8, 17);
                rivers.add(new RiverEdge(width, new RiverEdge.MidpointFractal(riverX, gridZ - 1, riverX, gridZ + 2)));
            }
        }
        return new PartitionPoint(rivers);
    }

    public static final class Point {
        public final float temperature;
        public final float rainfall;
        public final float rainfallVariance;

        public Point(float temperature, float rainfall, float rainfallVariance) {
            this.temperature = temperature;
            this.rainfall = rainfall;
            this.rainfallVariance = rainfallVariance;
        }
    }

    public record PartitionPoint(List<RiverEdge> rivers) {
    }
}
