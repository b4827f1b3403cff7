// Stand-in for Millénaire's Building (here the town hall), not the real class.
package org.millenaire.village;

public class Building {
    private final BuildingInventory inventory;
    private boolean operational = true;

    public Building(BuildingInventory inventory) {
        this.inventory = inventory;
    }

    public boolean isOperational() {
        return operational;
    }

    public void setOperational(boolean operational) {
        this.operational = operational;
    }

    public BuildingInventory getInventory() {
        return inventory;
    }
}
