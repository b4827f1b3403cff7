/*
 * Drives the Atlas screen end to end: a script call on the server sends JSON payloads to the
 * player, the client opens or updates the screen, and each test renders it into an off-screen
 * GuiGraphics to read its texts and pixels or feeds it clicks, keys, drags and wheel notches.
 * Commands that the screen sends back are collected by the test's ClientPacketListener, so a test
 * can assert their exact order. The server comes from TestWorld.shared(), while the player,
 * connection, window size and open screen are set again before each test.
 */
package com.talvalor.worldsim;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.talvalor.worldsim.client.WorldSimAtlasScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Atlas of 40 x 20 cells (x -20..19, z -10..9) in a 1165 x 480 window: the map spans x 148..960 and
 * y 28..460, its centre (554, 244) shows cell (0, 0) and the fitted zoom is 20 px per cell.
 */
class AtlasScreenTest {
    /**
     * The worked values in this file fit cell c covering world x from c − 0.5 to c + 0.5: the
     * fitted view centres the planet's middle, world x −0.5, which lies in cell 0, and the same
     * holds in z.
     */
    private static final int CENTRE_X = 554;
    private static final int CENTRE_Y = 244;

    private final Minecraft minecraft = Minecraft.getInstance();
    private ServerPlayer player;
    private ClientPacketListener connection;

    @BeforeEach
    void joinClient() {
        MinecraftServer server = TestWorld.shared();
        player = new ServerPlayer(server.overworld());
        server.getPlayerList().placeNewPlayer(player);
        // A fresh listener per test makes sentCommands start empty, so each command list asserted
        // below holds only that test's commands.
        connection = new ClientPacketListener();
        minecraft.setConnection(connection);
        minecraft.setWindowSize(1165, 480);
        // Closing any screen left by an earlier test means each test's first send has to open its
        // own screen.
        minecraft.setScreen(null);
    }

    /**
     * Builds the open payload for the 40 x 20 planet with the player in cell (3, 2); the doubled
     * percent sign survives formatted, so the temperature format reaches the client as "%.1f C",
     * and the rain overlay gives no colours or format.
     */
    private static String open(String defaultOverlay) {
        return """
                {"kind":"open","title":"Test Atlas","min_cell_x":-20,"max_cell_x":19,"min_cell_z":-10,"max_cell_z":9,
                 "player_cell_x":3,"player_cell_z":2,"default_overlay":"%s","overlays":[
                  {"id":"temp","label":"Temperature","min":-30,"max":40,"low_color":"#0000FF","high_color":"#FF0000","format":"%%.1f C"},
                  {"id":"rain","label":"Rainfall","min":0,"max":4000}]}""".formatted(defaultOverlay);
    }

    /**
     * data must hold one code per cell, 800 here, or the client reports a size mismatch.
     */
    private static String layer(String overlay, String data) {
        return "{\"kind\":\"layer\",\"overlay\":\"" + overlay + "\",\"encoding\":\"cc2q64-v1\",\"data\":\"" + data + "\"}";
    }

    /**
     * Renders with the mouse at (0, 0) and returns the graphics itself, so tests can read both the
     * drawn texts and the image pixels.
     */
    private GuiGraphics render() {
        Screen screen = minecraft.screen;
        GuiGraphics graphics = new GuiGraphics(screen.width, screen.height);
        screen.render(graphics, 0, 0, 0.0F);
        return graphics;
    }

    @Test
    void scriptOpensAtlasAndLayersArriveThroughThePayload() {
        WorldSimAtlasScriptApi.send(player, open("temp"));
        assertInstanceOf(WorldSimAtlasScreen.class, minecraft.screen);
        List<String> texts = render().texts();
        assertTrue(texts.contains("Test Atlas"));
        // 40 x 20 cells gives the 800 in the header line.
        assertTrue(texts.contains("minecraft:overworld  |  PLANET 40x20  |  800 cells"));
        // The " ..." suffix marks the default overlay whose layer has been asked for and has not
        // arrived yet.
        assertTrue(texts.containsAll(List.of("Temperature ...", "Rainfall", "Loading whole-planet Temperature...")));

        // Row-major q64: cell (0, 0) is index 10 * 40 + 20 and gets code 63 ('_'), the rest code 1 ('B').
        WorldSimAtlasScriptApi.send(player, layer("temp", "B".repeat(420) + "_" + "B".repeat(379)));
        GuiGraphics graphics = render();
        // Once its layer is held, the overlay row is marked with " *".
        assertTrue(graphics.texts().containsAll(List.of("Temperature *", "Planet layer ready.")));
        // CENTRE_X + 10 is world x 0.0, inside cell 0, which holds the top code and is drawn in
        // the high colour; CENTRE_X + 30 is world x 1.0, cell 1, drawn in the low colour.
        assertEquals(0xFFFF0000, graphics.image().getRGB(CENTRE_X + 10, CENTRE_Y + 10));
        assertEquals(0xFF0000FF, graphics.image().getRGB(CENTRE_X + 30, CENTRE_Y + 10));

        // Five codes against 800 cells: the layer is refused, the error text is shown and the
        // Rainfall row keeps its plain label.
        WorldSimAtlasScriptApi.send(player, layer("rain", "BBBBB"));
        texts = render().texts();
        assertTrue(texts.contains("Atlas payload error: Atlas layer size mismatch for rain: got=5 expected=800"));
        assertTrue(texts.contains("Rainfall"));
        // An unknown encoding is refused by name even when its data is empty.
        WorldSimAtlasScriptApi.send(player, "{\"kind\":\"layer\",\"overlay\":\"rain\",\"encoding\":\"png\",\"data\":\"\"}");
        assertTrue(render().texts().contains("Atlas payload error: Unsupported Atlas encoding: png"));
        WorldSimAtlasScriptApi.send(player, "{\"kind\":\"error\",\"overlay\":\"temp\",\"message\":\"No such overlay\"}");
        assertTrue(render().texts().contains("No such overlay"));
    }

    @Test
    void cellReplyIsShownForTheSelectedCellOnly() {
        WorldSimAtlasScriptApi.send(player, open("temp"));
        // The reply is for cell (4, 2) while the player cell (3, 2) is selected at open, so its
        // value must not be shown.
        WorldSimAtlasScriptApi.send(player, "{\"kind\":\"cell\",\"x\":4,\"z\":2,\"values\":{\"temp\":30.0}}");
        List<String> texts = render().texts();
        assertTrue(texts.containsAll(List.of("Cell 3, 2", "◆ Player cell", "Loading exact values...")));
        assertFalse(texts.contains("Temperature: 30.0 C"));

        WorldSimAtlasScriptApi.send(player, "{\"kind\":\"cell\",\"x\":3,\"z\":2,\"values\":{\"temp\":12.5,\"rain\":null}}");
        texts = render().texts();
        // A null value in a reply is shown as a dash.
        assertTrue(texts.containsAll(List.of("Temperature: 12.5 C", "Rainfall: —")));
        assertFalse(texts.contains("Loading exact values..."));
    }

    @Test
    void overlayRowsCellsAndRefreshSendTheirCommands() {
        // Rain is the default overlay here, so the Temperature row is the one clicked below and
        // its layer is the one requested.
        WorldSimAtlasScriptApi.send(player, open("rain"));
        Screen screen = minecraft.screen;
        // The OVERLAYS heading lies above the first row band (which starts at y 53): no overlay.
        assertFalse(screen.mouseClicked(20, 40, 0));
        assertTrue(render().texts().contains("Loading whole-planet Rainfall..."));
        // (20, 60) lies inside the first row band, Temperature, and sends its layer command.
        assertTrue(screen.mouseClicked(20, 60, 0));
        // Already pending: a second click sends nothing; R refreshes anyway.
        assertTrue(screen.mouseClicked(20, 60, 0));
        // Key 82 is R.
        assertTrue(screen.keyPressed(82, 0, 0));
        assertTrue(screen.mouseClicked(CENTRE_X + 10, CENTRE_Y + 10, 0));
        // Opening sent no command, so the list starts with the first row click and holds nothing
        // from the second.
        assertEquals(List.of("worldsimatlas layer temp", "worldsimatlas refresh temp", "worldsimatlas cell 0 0"),
                connection.sentCommands());
        List<String> texts = render().texts();
        // The map click selected cell (0, 0), and the requested Temperature layer is now the one
        // shown as loading.
        assertTrue(texts.containsAll(List.of("Cell 0, 0", "Loading whole-planet Temperature...")));
    }

    @Test
    void dragZoomAndFitMoveTheCellUnderTheCursor() {
        WorldSimAtlasScriptApi.send(player, open("temp"));
        Screen screen = minecraft.screen;
        // Dragged 30 px right: world x -2.0 lies under the centre.
        assertTrue(screen.mouseDragged(CENTRE_X, CENTRE_Y, 0, 30, 0));
        // The click at the centre sends the first "cell -2 0".
        screen.mouseClicked(CENTRE_X, CENTRE_Y, 0);
        // Zooming out stops at the fit; four notches in keep x -2.0 under the centre, so 15 px to the
        // right is still cell -2 (at 20 px per cell it would be -1).
        assertTrue(screen.mouseScrolled(CENTRE_X, CENTRE_Y, 0, -1));
        assertTrue(screen.mouseScrolled(CENTRE_X, CENTRE_Y, 0, 4));
        // 15 px right of world x −2.0 still falls in cell −2 only if the zoom is above 30 px per
        // cell, which four notches in have reached.
        screen.mouseClicked(CENTRE_X + 15, CENTRE_Y, 0);
        // F fits the planet again: world x 0.25 there, cell 0.
        assertTrue(screen.keyPressed(70, 0, 0));
        // With the fit restored the centre is world x −0.5 again, and 15 px at 20 px per cell adds
        // 0.75.
        screen.mouseClicked(CENTRE_X + 15, CENTRE_Y, 0);
        assertEquals(List.of("worldsimatlas cell -2 0", "worldsimatlas cell -2 0", "worldsimatlas cell 0 0"),
                connection.sentCommands());
    }

    @Test
    void oversizeJsonIsRefusedBeforeSending() {
        IllegalArgumentException error = assertThrows(IllegalArgumentException.class,
                () -> WorldSimAtlasScriptApi.send(player, " ".repeat(WorldSimAtlasPayload.MAX_JSON_CHARS + 1)));
        // 220001 is the limit plus one, so the limit is 220000 chars.
        assertTrue(error.getMessage().startsWith("WorldSim Atlas payload too large: 220001 chars"));
        // The size check throws before anything is sent, so no screen opens.
        assertNull(minecraft.screen);
    }
}
