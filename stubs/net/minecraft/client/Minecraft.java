// Stand-in for Minecraft 1.21.1's client (Minecraft): the open screen and the connection; not the real class.
package net.minecraft.client;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientPacketListener;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    public Screen screen;
    private ClientPacketListener connection;
    private int windowWidth = 854;
    private int windowHeight = 480;

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    /** Opens a screen, laid out at the window's size, or closes the current one with null. */
    public void setScreen(Screen screen) {
        this.screen = screen;
        if (screen != null) {
            screen.init(this, windowWidth, windowHeight);
        }
    }

    public ClientPacketListener getConnection() {
        return connection;
    }

    /** Joins the stand-in client to a server; null disconnects it. */
    public void setConnection(ClientPacketListener connection) {
        this.connection = connection;
    }

    public void setWindowSize(int width, int height) {
        this.windowWidth = width;
        this.windowHeight = height;
    }
}
