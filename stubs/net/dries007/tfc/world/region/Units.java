// Stand-in for TerraFirmaCraft's region Units; not the real class.
package net.dries007.tfc.world.region;

public final class Units {
    public static final int GRID_WIDTH_IN_BLOCK = 128;

    private Units() {
    }
}
