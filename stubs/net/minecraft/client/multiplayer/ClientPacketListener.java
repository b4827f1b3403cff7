// Stand-in for Minecraft 1.21.1's ClientPacketListener: records the commands the client sends; not the real class.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

public class ClientPacketListener {
    private final List<String> sentCommands = new ArrayList<>();

    public void sendCommand(String command) {
        sentCommands.add(command);
    }

    public List<String> sentCommands() {
        return sentCommands;
    }
}
