// Stand-in for Minecraft 1.21.1's chat Component: plain text only; not the real interface.
package net.minecraft.network.chat;

public record Component(String getString) {
    public static Component literal(String text) {
        return new Component(text);
    }
}
