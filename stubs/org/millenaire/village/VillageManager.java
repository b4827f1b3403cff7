// Stand-in for Millénaire's village manager, not the real class.
package org.millenaire.village;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class VillageManager {
    private final List<Village> villages = new ArrayList<>();

    public Collection<Village> getAllVillages() {
        return List.copyOf(villages);
    }

    public Village add(Village village) {
        villages.add(village);
        return village;
    }

    public void remove(Village village) {
        villages.remove(village);
    }
}
