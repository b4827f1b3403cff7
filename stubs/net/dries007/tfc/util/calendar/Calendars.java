// Stand-in for TerraFirmaCraft's Calendars, not the real class: the server calendar follows the stand-in
// server's overworld day time (24000 ticks a day), so setting the day time back moves it back.
package net.dries007.tfc.util.calendar;

import net.minecraft.server.MinecraftServer;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public final class Calendars {
    public static final ServerCalendar SERVER = new ServerCalendar();

    private Calendars() {
    }

    public static final class ServerCalendar {
        public long getTotalCalendarDays() {
            MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
            return server == null ? 0L : Math.floorDiv(server.overworld().getDayTime(), 24000L);
        }
    }
}
