package com.talvalor.worldsim;

import java.util.Set;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

/**
 * TFC-aware Earthlike manifold for the 80,000 x 40,000 Real World.
 *
 * <h3>Physical contract</h3>
 *
 * <ul>
 *   <li>Longitude is the global X-block coordinate on a cylindrical manifold: {@code -40000..39999}.</li>
 *   <li>Latitude is the global Z-block coordinate, not TFC biome-grid Z: {@code -20000..19999}.</li>
 *   <li>TFC biome-grid Z = {@code globalBlockZ / 128}; therefore global latitude must be converted
 *       to grid Z before applying polar biome parameters.</li>
 *   <li>X wraps across the map edges; Z maps linearly to latitude from 90 (north) to -90 (south).</li>
 * </ul>
 *
 * <h3>Polar model</h3>
 *
 * <p>The final 600 blocks of each global-Z pole form a polar wall. Its inner edge begins at global
 * Z {@code ±19400}, corresponding to grid Z {@code ±151.5625}. Inside the wall the continent noise
 * is raised from {@code 4.6} toward {@code 10}, the base land height toward 24, ocean depth is
 * removed, and the temperature is lowered from {@code -20C} toward {@code -35C}, all smoothstepped
 * by the depth into the wall.</p>
 *
 * <h3>Seam model</h3>
 *
 * <p>Columns within 600 blocks of the X seam on either side have their continent noise capped at
 * 0, forcing ocean. A player in the overworld who comes within 600 blocks of a seam is moved to 624
 * blocks inside the opposite edge.</p>
 *
 * <h3>Polar player model</h3>
 *
 * <p>The TFC terrain wall begins at ±19400 and players are held at Z ±19398.5; horizontal movement
 * along X stays unrestricted.</p>
 */
public final class WorldSimTopology {
    // -------------------------------------------------------------------------
    // Global Real World bounds
    // -------------------------------------------------------------------------

    /** Global X edge on the western seam. */
    public static final int WEST_X = -40_000;

    /** One past the eastern seam. X 39999 is directly adjacent to X -40000. */
    public static final int EAST_X_EXCLUSIVE = 40_000;

    /**
     * 80,000 blocks. Both the int and the double wrap use this as the period.
     */
    public static final int WORLD_WIDTH_BLOCKS = EAST_X_EXCLUSIVE - WEST_X;

    /** Global Z latitude north bound. This is not the TFC grid-Z coordinate. */
    public static final int NORTH_Z = -20_000;

    /** One past the south latitude bound. */
    public static final int SOUTH_Z_EXCLUSIVE = 20_000;

    /**
     * 40,000 blocks, the span that latitudeFromBlockZ spreads over 180 degrees.
     */
    public static final int WORLD_HEIGHT_BLOCKS = SOUTH_Z_EXCLUSIVE - NORTH_Z;

    /**
     * Block size of one TFC grid cell: grid Z 151.5625 * 128 = block Z 19400.
     */
    public static final double TFC_GRID_BLOCKS = 128.0D;

    // -------------------------------------------------------------------------
    // Polar wall
    // -------------------------------------------------------------------------

    public static final int POLAR_WALL_THICKNESS_BLOCKS = 600;

    /** 20000 - 600. */
    public static final int POLAR_WALL_START_ABS_Z = 19_400;

    /** 600 blocks = 4.6875 TFC grid cells. */
    public static final int SEAM_OCEAN_HALF_WIDTH_BLOCKS = 600;

    /** The wall begins at grid-Z 151.5625 and reaches the pole at grid-Z 156.25. */
    public static final double POLAR_TEMP_START_C = -20.0D;
    public static final double POLAR_TEMP_EDGE_C = -35.0D;
    public static final double POLAR_CONTINENT_START = 4.6D;
    public static final double POLAR_CONTINENT_EDGE = 10.0D;

    /** Upper bound for the base land height inside the polar wall. */
    public static final int POLAR_MAX_BASE_LAND_HEIGHT = 24;

    // -------------------------------------------------------------------------
    // Geographic calibration
    // -------------------------------------------------------------------------

    public static final double WEST_LONGITUDE = -170.0D;

    /** West longitude plus 360 degrees. */
    public static final double EAST_LONGITUDE = 190.0D;

    public static final double NORTH_LATITUDE = 90.0D;
    public static final double SOUTH_LATITUDE = -90.0D;

    // -------------------------------------------------------------------------
    // Player safety limits
    // -------------------------------------------------------------------------

    public static final int PLAYER_SEAM_CUSHION_BLOCKS = SEAM_OCEAN_HALF_WIDTH_BLOCKS;
    /**
     * Triggers sit at X -39400 and 39400. A player at or beyond either one is wrapped.
     */
    public static final double WEST_SEAM_TRIGGER_X = WEST_X + PLAYER_SEAM_CUSHION_BLOCKS;
    public static final double EAST_SEAM_TRIGGER_X = EAST_X_EXCLUSIVE - PLAYER_SEAM_CUSHION_BLOCKS;

    /** How far past the opposite trigger a wrapped player lands. */
    private static final double PLAYER_SEAM_LANDING_INSET = 24.0D;
    /**
     * Landing at X -39376 or 39376 puts a wrapped player 24 blocks inside the opposite trigger, so
     * the next tick does not send them straight back.
     */
    public static final double WEST_SEAM_LANDING_X = WEST_X + PLAYER_SEAM_CUSHION_BLOCKS + PLAYER_SEAM_LANDING_INSET;
    public static final double EAST_SEAM_LANDING_X = EAST_X_EXCLUSIVE - PLAYER_SEAM_CUSHION_BLOCKS - PLAYER_SEAM_LANDING_INSET;

    /** Player Z limit sits this far inside the start of the polar wall. */
    private static final double PLAYER_POLE_INSET = 1.5D;
    /**
     * Player limits are Z -19398.5 and 19398.5, just short of the wall's inner edge at ±19400.
     */
    public static final double NORTH_PLAYER_LIMIT_Z = -POLAR_WALL_START_ABS_Z + PLAYER_POLE_INSET;
    public static final double SOUTH_PLAYER_LIMIT_Z =
        POLAR_WALL_START_ABS_Z - PLAYER_POLE_INSET;

    /**
     * Moves smaller than this are ignored, so a player already on a limit is not teleported again
     * every tick.
     */
    private static final double EPSILON = 0.0000001D;

    private WorldSimTopology() {
    }

    /**
     * The long cast keeps x - WEST_X from overflowing near Integer.MAX_VALUE. floorMod keeps
     * negatives in range, e.g. 40000 -> -40000 and -40001 -> 39999.
     */
    public static int wrapBlockX(int x) {
        long offset = (long) x - WEST_X;
        return WEST_X + (int) Math.floorMod(offset, (long) WORLD_WIDTH_BLOCKS);
    }

    public static double wrapBlockX(double x) {
        return wrap(x, WEST_X, EAST_X_EXCLUSIVE);
    }

    /**
     * Half-open: Z -20000 is inside, Z 20000 is not.
     */
    public static boolean isInsidePlayableZ(double z) {
        return z >= NORTH_Z && z < SOUTH_Z_EXCLUSIVE;
    }

    public static boolean isInsidePhysicalBounds(double x, double z) {
        return x >= WEST_X && x < EAST_X_EXCLUSIVE && isInsidePlayableZ(z);
    }

    /**
     * Clamps into [-20000, 20000]. The upper bound itself is allowed, so latitudes stay within
     * [-90, 90].
     */
    public static double clampBlockZ(double z) {
        return clamp(z, NORTH_Z, SOUTH_Z_EXCLUSIVE);
    }

    /**
     * X is wrapped first, so any X yields a longitude in [-170, 190). E.g. X 0 gives t 0.5 and 10
     * degrees.
     */
    public static double longitudeFromBlockX(double x) {
        double canonicalX = wrapBlockX(x);
        double t = (canonicalX - WEST_X) / WORLD_WIDTH_BLOCKS;
        return WEST_LONGITUDE + t * (EAST_LONGITUDE - WEST_LONGITUDE);
    }

    /**
     * Z is clamped, not wrapped. E.g. Z 19400 gives t 0.985 and latitude -87.3.
     */
    public static double latitudeFromBlockZ(double z) {
        double clampedZ = clampBlockZ(z);
        double t = (clampedZ - NORTH_Z) / WORLD_HEIGHT_BLOCKS;
        return NORTH_LATITUDE + t * (SOUTH_LATITUDE - NORTH_LATITUDE);
    }

    /**
     * Maps a grid coordinate into image pixel coordinates, wrapping X and clamping Z within the
     * supplied tile radii.
     */
    public static double[] mapGridToCylindricalImage(double x, double z, double tileRadiusGridX,
                                                     double tileRadiusGridZ, double centerX,
                                                     double centerZ, double scaleX, double scaleZ,
                                                     int imageWidth, int imageHeight) {
        // Checked up front so wrap never sees a zero-width range and the pixel clamp has a valid
        // upper bound.
        if (tileRadiusGridX <= 0.0D || tileRadiusGridZ <= 0.0D) {
            throw new IllegalArgumentException("TFC Real World tile radii must be positive.");
        }
        if (imageWidth <= 0 || imageHeight <= 0) {
            throw new IllegalArgumentException("TFC Real World map dimensions must be positive.");
        }

        // X wraps within [-r, r) like the cylinder. Z only clamps because the poles do not join.
        double localX = wrap(x, -tileRadiusGridX, tileRadiusGridX);
        double localZ = clamp(z, -tileRadiusGridZ, tileRadiusGridZ);
        // Pixels are clamped to [0, size - 1], so no centre or scale can yield a position outside
        // the image.
        double imageX = clamp(centerX + localX * scaleX, 0.0D, imageWidth - 1.0D);
        double imageZ = clamp(centerZ + localZ * scaleZ, 0.0D, imageHeight - 1.0D);
        return new double[] {imageX, imageZ};
    }

    /** Distance to the nearer dateline, measured in blocks around the cylinder. */
    public static double distanceToWorldSeamBlocks(double blockX) {
        // Example: X 39999 is 79999 from the west edge but 1 from the east, so its distance is 1.
        double x = wrapBlockX(blockX);
        double fromWest = x - WEST_X;
        double fromEast = EAST_X_EXCLUSIVE - x;
        return Math.min(fromWest, fromEast);
    }

    public static boolean isInForcedSeamOcean(double blockX) {
        // Inclusive: distances up to and including 600 blocks (4.6875 grid cells) count as seam
        // ocean.
        return distanceToWorldSeamBlocks(blockX) <= SEAM_OCEAN_HALF_WIDTH_BLOCKS;
    }

    /**
     * Returns 0 up to |Z| 19400, then rises linearly to 1 at |Z| 20000 and is clamped beyond that.
     * E.g. |Z| 19700 gives 0.5. Both poles share the curve through abs.
     */
    public static double polarWallFactorFromBlockZ(double blockZ) {
        double absZ = Math.abs(blockZ);
        if (absZ <= POLAR_WALL_START_ABS_Z) {
            return 0.0D;
        }
        double raw = (absZ - POLAR_WALL_START_ABS_Z) / POLAR_WALL_THICKNESS_BLOCKS;
        return clamp(raw, 0.0D, 1.0D);
    }

    public static double polarWallFactorFromGridZ(double gridZ) {
        // Expects TFC grid Z. Block Z passed here would be scaled by 128 a second time.
        return polarWallFactorFromBlockZ(gridZ * TFC_GRID_BLOCKS);
    }

    // -------------------------------------------------------------------------
    // Worldgen hooks
    // -------------------------------------------------------------------------

    public static double modifyContinentNoise(double original, double gridX, double gridZ) {
        // The polar check runs first, so a column near both a pole and the seam keeps polar land
        // instead of the ocean cap.
        double polar = polarWallFactorFromGridZ(gridZ);
        if (polar > 0.0D) {
            double smooth = smoothstep(polar);
            double forced = lerp(POLAR_CONTINENT_START, POLAR_CONTINENT_EDGE, smooth);
            // max only raises the noise. At factor 0.5, smoothstep is 0.5 and the floor is 7.3.
            return Math.max(original, forced);
        }

        double blockX = gridX * TFC_GRID_BLOCKS;
        if (isInForcedSeamOcean(blockX)) {
            // min caps the noise at 0 but leaves already-negative ocean noise unchanged.
            return Math.min(original, 0.0D);
        }
        return original;
    }

    public static byte modifyBaseLandHeight(byte original, double gridZ) {
        double polar = polarWallFactorFromGridZ(gridZ);
        if (polar <= 0.0D) {
            return original;
        }

        // The floor grows to 24 at the pole and is 12 at factor 0.5. The clamp also lowers
        // originals above 24 inside the wall, and it keeps the byte cast in range.
        int minimum = (int) Math.round(POLAR_MAX_BASE_LAND_HEIGHT * smoothstep(polar));
        int result = Math.max(original, minimum);
        return (byte) clamp(result, 0, POLAR_MAX_BASE_LAND_HEIGHT);
    }

    public static byte modifyBaseOceanDepth(byte original, double gridZ) {
        // Any depth into the wall, however small, removes ocean depth entirely rather than
        // smoothstepping it.
        if (polarWallFactorFromGridZ(gridZ) > 0.0D) {
            return 0;
        }
        return original;
    }

    public static double modifyWorldgenTemperature(double original, double gridZ) {
        double polar = polarWallFactorFromGridZ(gridZ);
        if (polar <= 0.0D) {
            return original;
        }
        double forced = lerp(POLAR_TEMP_START_C, POLAR_TEMP_EDGE_C, smoothstep(polar));
        // min only cools. At factor 0.5 the ceiling is -27.5C.
        return Math.min(original, forced);
    }

    public static float modifyRuntimeTemperature(float original, int blockZ) {
        // Runtime callers pass block Z, so no grid conversion is applied here.
        double polar = polarWallFactorFromBlockZ(blockZ);
        if (polar <= 0.0D) {
            return original;
        }
        double forced = lerp(POLAR_TEMP_START_C, POLAR_TEMP_EDGE_C, smoothstep(polar));
        return (float) Math.min(original, forced);
    }

    // -------------------------------------------------------------------------
    // Entity/player enforcement
    // -------------------------------------------------------------------------

    public static void enforcePlayer(ServerPlayer player) {
        if (player == null) {
            return;
        }
        // Only the overworld uses this topology. Other dimensions are left alone.
        if (!player.level().dimension().equals(Level.OVERWORLD)) {
            return;
        }

        double oldX = player.getX();
        double oldZ = player.getZ();
        double newX = oldX;
        double newZ = oldZ;

        // Landing X is fixed rather than offset by how far past the trigger the player went.
        if (oldX >= EAST_SEAM_TRIGGER_X) {
            newX = WEST_SEAM_LANDING_X;
        } else if (oldX <= WEST_SEAM_TRIGGER_X) {
            newX = EAST_SEAM_LANDING_X;
        }

        // Z is clamped, not wrapped. A player past a limit is pulled back onto it.
        if (oldZ <= NORTH_PLAYER_LIMIT_Z) {
            newZ = NORTH_PLAYER_LIMIT_Z;
        } else if (oldZ >= SOUTH_PLAYER_LIMIT_Z) {
            newZ = SOUTH_PLAYER_LIMIT_Z;
        }

        boolean movedX = Math.abs(newX - oldX) > EPSILON;
        boolean movedZ = Math.abs(newZ - oldZ) > EPSILON;
        if (!movedX && !movedZ) {
            return;
        }

        ServerLevel level = (ServerLevel) player.level();
        // The empty relative set makes the coordinates absolute. Y and rotation are kept.
        player.teleportTo(level, newX, player.getY(), newZ, Set.of(), player.getYRot(), player.getXRot());
    }

    // -------------------------------------------------------------------------
    // Small math helpers
    // -------------------------------------------------------------------------

    private static double wrap(double value, double minInclusive, double maxExclusive) {
        // Floor-based, so negative offsets wrap too. E.g. -40001 in [-40000, 40000) becomes 39999.
        double width = maxExclusive - minInclusive;
        if (width <= 0.0D) {
            throw new IllegalArgumentException("Wrap range must have positive width.");
        }
        double offset = value - minInclusive;
        double wrappedOffset = offset - Math.floor(offset / width) * width;
        return minInclusive + wrappedOffset;
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    private static double lerp(double a, double b, double t) {
        return a + (b - a) * t;
    }

    /**
     * 3t^2 - 2t^3 on t clamped to [0, 1]: 0 -> 0, 0.5 -> 0.5, 1 -> 1. Zero slope at both ends
     * means wall effects start and finish without a kink.
     */
    private static double smoothstep(double t) {
        double x = clamp(t, 0.0D, 1.0D);
        return x * x * (3.0D - 2.0D * x);
    }
}
