// Stand-in for Millénaire's GoalContext: the level and village a villager goal runs in; not the real class.
package org.millenaire.goal;

import net.minecraft.server.level.ServerLevel;
import org.millenaire.village.Village;

public record GoalContext(ServerLevel level, Village village) {
}
