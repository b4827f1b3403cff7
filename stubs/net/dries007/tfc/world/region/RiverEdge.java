// Stand-in for TerraFirmaCraft's RiverEdge: a river segment with a width; not the real class.
package net.dries007.tfc.world.region;

public final class RiverEdge {
    public static final int MAX_WIDTH = 24;

    public final int width;
    private final MidpointFractal fractal;

    public RiverEdge(int width, MidpointFractal fractal) {
        this.width = width;
        this.fractal = fractal;
    }

    public MidpointFractal fractal() {
        return fractal;
    }

    /** A straight segment in grid units; distances are measured to it. */
    public record MidpointFractal(double x1, double z1, double x2, double z2) {
        public boolean maybeIntersect(double x, double z, double distance) {
            return x >= Math.min(x1, x2) - distance && x <= Math.max(x1, x2) + distance
                    && z >= Math.min(z1, z2) - distance && z <= Math.max(z1, z2) + distance;
        }

        /** Squared distance from the point to the segment. */
        public double intersectDistance(double x, double z) {
            double dx = x2 - x1;
            double dz = z2 - z1;
            double lengthSq = dx * dx + dz * dz;
            double t = lengthSq == 0 ? 0 : Math.max(0, Math.min(1, ((x - x1) * dx + (z - z1) * dz) / lengthSq));
            double px = x1 + t * dx - x;
            double pz = z1 + t * dz - z;
            return px * px + pz * pz;
        }
    }
}
