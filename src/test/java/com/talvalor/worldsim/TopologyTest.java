/*
 * Tests the shape of a world that wraps east to west and is walled at the poles. Players past the
 * seam or a pole are placed on the shared server, the server ticks once, and their positions are
 * read back. The worldgen hooks and geometry helpers are static, so they are called directly with
 * chosen grid or block coordinates. Each expected number marks one side of a boundary: the seam
 * zone, the polar wall, the clamped image edge or the physical bounds.
 */
package com.talvalor.worldsim;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

/** World shape at generation, players kept inside the world, geometry for scripts. */
class TopologyTest {
    /**
     * Tolerance for every double comparison here; the float assertions compare exactly.
     */
    private static final double EPS = 1e-9;
    /** Grid Z halfway into the southern polar wall (block Z 19700). */
    private static final double HALF_WALL_GRID_Z = 19_700 / 128.0;

    @Test
    void playersPastASeamOrAPoleAreMovedOnTheNextServerTick() {
        // The server is shared with ZoologyTest, so the players placed here are removed at the
        // end.
        MinecraftServer server = TestWorld.shared();
        // 39500 is past the seam on the east; -39450 is its mirror on the west.
        ServerPlayer east = player(server.overworld(), 39_500, 100);
        ServerPlayer west = player(server.overworld(), -39_450, -100);
        ServerPlayer north = player(server.overworld(), 0, -19_900);
        ServerPlayer south = player(server.overworld(), 39_999, 19_999);
        // 39399 and 19398 lie just inside the points the other players cross, so this player must
        // not move.
        ServerPlayer inside = player(server.overworld(), 39_399, 19_398);
        // Same east and north overshoot as the players above, but in the nether, which is expected
        // to be left alone.
        ServerPlayer nether = player(server.getLevel(Level.NETHER), 39_500, -19_900);
        // A single tick is expected to be enough for every move.
        server.tickServer();

        // East and west swap sides and land 624 blocks from the seam at X ±39376, keeping Z.
        assertPosition(east, -39_376, 100);
        assertPosition(west, 39_376, -100);
        // Pole crossers are pulled back to Z ±19398.5; the south player is past the seam as well,
        // so its X also changes.
        assertPosition(north, 0, -19_398.5);
        assertPosition(south, -39_376, 19_398.5);
        assertPosition(inside, 39_399, 19_398);
        assertPosition(nether, 39_500, -19_900);
        // The move keeps height; the helper placed everyone at Y 70.
        assertEquals(70.0, east.getY());
        for (ServerPlayer player : new ServerPlayer[] {east, west, north, south, inside, nether}) {
            server.getPlayerList().remove(player);
        }
    }

    /**
     * Image centre 500,300, scale 2: grid X 99 gives 500 + 99*2 = 698, and Z 0 gives the centre
     * row 300.
     */
    @Test
    void worldgenHooksWrapTheMapAndShapePolesAndSeam() {
        // Tile radius 100 grid cells: X wraps across the seam, Z is clamped, pixels stay inside the image.
        assertArrayEquals(new double[] {698, 300}, WorldSimTopology.mapGridToCylindricalImage(
                99, 0, 100, 100, 500, 300, 2, 2, 1000, 600), EPS);
        // X 101 wraps to -99, giving 500 - 198 = 302; Z 150 clamps to 100, giving 300 + 200 = 500.
        assertArrayEquals(new double[] {302, 500}, WorldSimTopology.mapGridToCylindricalImage(
                101, 150, 100, 100, 500, 300, 2, 2, 1000, 600), EPS);
        // Scale 6: X -101 wraps to 99, and 500 + 594 = 1094 clamps to 999; Z -400 clamps to -100,
        // and 300 - 600 clamps to 0.
        assertArrayEquals(new double[] {999, 0}, WorldSimTopology.mapGridToCylindricalImage(
                -101, -400, 100, 100, 500, 300, 6, 6, 1000, 600), EPS);
        // A tile radius of 0 is rejected.
        assertThrows(IllegalArgumentException.class, () -> WorldSimTopology.mapGridToCylindricalImage(
                0, 0, 0, 100, 500, 300, 2, 2, 1000, 600));

        // Continent noise: raised toward 10 at the poles, capped at 0 within 600 blocks of the seam, pole first.
        assertEquals(10.0, WorldSimTopology.modifyContinentNoise(2.0, 0, -156.25), EPS);
        // Halfway into the wall, noise 2 is expected to rise to 7.3.
        assertEquals(7.3, WorldSimTopology.modifyContinentNoise(2.0, 0, HALF_WALL_GRID_Z), EPS);
        // Noise already above 10 is not lowered.
        assertEquals(12.0, WorldSimTopology.modifyContinentNoise(12.0, 0, 156.25), EPS);
        // Grid X -312 is block -39936, 64 blocks from the seam, so positive noise drops to 0.
        assertEquals(0.0, WorldSimTopology.modifyContinentNoise(3.0, -312, 0), EPS);
        // 311 is block 39808, 192 blocks from the seam, so it is still inside the 600-block zone.
        assertEquals(0.0, WorldSimTopology.modifyContinentNoise(3.0, 311, 0), EPS);
        // Noise already below 0 is kept.
        assertEquals(-2.0, WorldSimTopology.modifyContinentNoise(-2.0, 312, 0), EPS);
        // 307 is block 39296, 704 blocks from the seam, so it is untouched.
        assertEquals(3.0, WorldSimTopology.modifyContinentNoise(3.0, 307, 0), EPS);
        // Where the pole and the seam zone overlap, the polar 10 is expected, not the seam's 0.
        assertEquals(10.0, WorldSimTopology.modifyContinentNoise(3.0, -312, 156.25), EPS);

        // Land height rises to at least 12 (at most 24) halfway into the wall; ocean depth is gone there.
        assertEquals(12, WorldSimTopology.modifyBaseLandHeight((byte) 5, HALF_WALL_GRID_Z));
        // The upper bound of 24 applies even when the input is higher.
        assertEquals(24, WorldSimTopology.modifyBaseLandHeight((byte) 30, -HALF_WALL_GRID_Z));
        // Grid Z 150 is block 19200, outside the wall, so the height is unchanged.
        assertEquals(30, WorldSimTopology.modifyBaseLandHeight((byte) 30, 150));
        // The ocean-depth cut begins between grid Z 151.5 (block 19392) and 151.6 (block 19404.8).
        assertEquals(0, WorldSimTopology.modifyBaseOceanDepth((byte) 9, 151.6));
        assertEquals(9, WorldSimTopology.modifyBaseOceanDepth((byte) 9, 151.5));

        // Temperature is capped at -27.5 C halfway into the wall, at worldgen (grid Z) and at runtime (block Z).
        assertEquals(-27.5, WorldSimTopology.modifyWorldgenTemperature(5.0, -HALF_WALL_GRID_Z), EPS);
        // The cap only lowers; a colder value stays.
        assertEquals(-40.0, WorldSimTopology.modifyWorldgenTemperature(-40.0, HALF_WALL_GRID_Z), EPS);
        assertEquals(5.0, WorldSimTopology.modifyWorldgenTemperature(5.0, 150), EPS);
        // At runtime, block Z -20000 gives -35, colder than the -27.5 found halfway into the wall.
        assertEquals(-35.0F, WorldSimTopology.modifyRuntimeTemperature(5.0F, -20_000));
        assertEquals(5.0F, WorldSimTopology.modifyRuntimeTemperature(5.0F, 19_400));
    }

    @Test
    void geometryHelpersWrapAndMapTheCylinder() {
        // X runs over [-40000, 40000): 40000 maps to -40000, and -40001 maps to 39999.
        assertEquals(-40_000, WorldSimTopology.wrapBlockX(40_000));
        assertEquals(39_999, WorldSimTopology.wrapBlockX(-40_001));
        assertEquals(-39_999.5, WorldSimTopology.wrapBlockX(40_000.5), EPS);
        // Longitude is offset by 10 degrees, and 40000 blocks span 180 degrees.
        assertEquals(10.0, WorldSimTopology.longitudeFromBlockX(0), EPS);
        assertEquals(-170.0, WorldSimTopology.longitudeFromBlockX(40_000), EPS);
        // Negative Z is north; latitude clamps at -90 beyond Z 20000.
        assertEquals(90.0, WorldSimTopology.latitudeFromBlockZ(-20_000), EPS);
        assertEquals(-90.0, WorldSimTopology.latitudeFromBlockZ(30_000), EPS);
        // Distance to the seam is 40000 minus |X|.
        assertEquals(1.0, WorldSimTopology.distanceToWorldSeamBlocks(39_999), EPS);
        assertEquals(40_000.0, WorldSimTopology.distanceToWorldSeamBlocks(0), EPS);
        // The forced seam ocean ends 600 blocks from the seam: 39400 is inside it, while -39399 is
        // 601 blocks away and outside.
        assertTrue(WorldSimTopology.isInForcedSeamOcean(39_400));
        assertFalse(WorldSimTopology.isInForcedSeamOcean(-39_399));
        // The factor clamps to 1 past the wall.
        assertEquals(0.5, WorldSimTopology.polarWallFactorFromBlockZ(-19_700), EPS);
        assertEquals(1.0, WorldSimTopology.polarWallFactorFromBlockZ(25_000), EPS);
        assertEquals(0.5, WorldSimTopology.polarWallFactorFromGridZ(HALF_WALL_GRID_Z), EPS);
        // Lower bounds are inclusive and upper bounds exclusive: Z 20000 is outside.
        assertTrue(WorldSimTopology.isInsidePhysicalBounds(-40_000, -20_000));
        assertFalse(WorldSimTopology.isInsidePhysicalBounds(0, 20_000));
    }

    /**
     * Places a new player at Y 70 and registers it with the server's player list, so the next tick
     * sees it.
     */
    private static ServerPlayer player(ServerLevel level, double x, double z) {
        ServerPlayer player = new ServerPlayer(level);
        player.setPos(x, 70, z);
        level.getServer().getPlayerList().placeNewPlayer(player);
        return player;
    }

    private static void assertPosition(ServerPlayer player, double x, double z) {
        assertEquals(x, player.getX(), EPS, "x");
        assertEquals(z, player.getZ(), EPS, "z");
    }
}
