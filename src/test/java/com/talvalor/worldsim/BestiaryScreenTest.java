/*
 * Checks the Bestiary screen along the same path: a server-side script call sends a JSON payload,
 * the client opens or updates the screen, and rendered texts, key and mouse input and the commands
 * collected by the connection are asserted. An open payload builds the species list and the
 * selection, and entry payloads fill in the profile only when they name the species selected at
 * that moment. Each test starts with a fresh player and connection, an 854 x 480 window and no
 * screen.
 */
package com.talvalor.worldsim;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.StringJoiner;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.talvalor.worldsim.client.WorldSimBestiaryScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** Fifteen species test:sp00..sp14 named "Species 00".."Species 14"; list rows start at y 58, 16 px apart. */
class BestiaryScreenTest {
    private final Minecraft minecraft = Minecraft.getInstance();
    private ServerPlayer player;
    private ClientPacketListener connection;

    @BeforeEach
    void joinClient() {
        MinecraftServer server = TestWorld.shared();
        player = new ServerPlayer(server.overworld());
        server.getPlayerList().placeNewPlayer(player);
        connection = new ClientPacketListener();
        minecraft.setConnection(connection);
        minecraft.setWindowSize(854, 480);
        minecraft.setScreen(null);
    }

    /**
     * All 15 entries share the same global count and status, so rows are told apart by name;
     * selected picks the species focused when the screen opens.
     */
    private static String open(String selected) {
        StringJoiner entries = new StringJoiner(",");
        for (int i = 0; i < 15; i++) {
            entries.add("{\"id\":\"test:sp%02d\",\"name\":\"Species %02d\",\"global\":\"1200\",\"status\":\"Stable\"}"
                    .formatted(i, i));
        }
        return "{\"kind\":\"open\",\"title\":\"Test Bestiary\",\"selected\":\"" + selected + "\",\"entries\":["
                + entries + "]}";
    }

    private List<String> render() {
        Screen screen = minecraft.screen;
        GuiGraphics graphics = new GuiGraphics(screen.width, screen.height);
        screen.render(graphics, 0, 0, 0.0F);
        return graphics.texts();
    }

    /**
     * The extra 4 px put the point inside the row, not on its top edge: row 2 gives 58 + 32 + 4 =
     * 94.
     */
    private static int rowY(int row) {
        return 58 + row * 16 + 4;
    }

    @Test
    void scriptOpensBestiaryAndEntryFillsTheSelectedSpecies() {
        WorldSimBestiaryScriptApi.send(player, open("test:sp12"));
        assertInstanceOf(WorldSimBestiaryScreen.class, minecraft.screen);
        List<String> texts = render();
        assertTrue(texts.containsAll(List.of("Test Bestiary", "15 SPECIES  |  WORLD ECOLOGY", "Species 00", "Species 14")));
        // At open the selected species shows its id and list values while its full profile is
        // still loading.
        assertTrue(texts.containsAll(List.of("test:sp12", "Loading species profile...", "1200", "Loading exact profile...")));

        // An entry for a species that is not selected is ignored.
        WorldSimBestiaryScriptApi.send(player, "{\"kind\":\"entry\",\"id\":\"test:sp03\",\"description\":\"Wrong one.\"}");
        texts = render();
        assertTrue(texts.contains("Loading species profile..."));
        assertFalse(texts.contains("Wrong one."));

        // Keys under data become labels, reproduction_rate showing as "Reproduction Rate", and an
        // empty predators list gets a sentence of its own.
        WorldSimBestiaryScriptApi.send(player, """
                {"kind":"entry","id":"test:sp12","scientific_name":"Testus animalis","description":"A test animal.",
                 "data":{"category":"grazer","reproduction_rate":0.2,"predators":[]}}""");
        texts = render();
        assertTrue(texts.containsAll(List.of("Scientific name: Testus animalis", "A test animal.",
                "Category: grazer", "Reproduction Rate: 0.2", "PREDATION", "No predators are modeled for this species.",
                "Species profile ready.")));
        assertFalse(texts.contains("Loading exact profile..."));
    }

    @Test
    void keysAndClicksSelectSpeciesAndSendCommands() {
        WorldSimBestiaryScriptApi.send(player, open("test:sp12"));
        Screen screen = minecraft.screen;
        // 264 is Down and 265 is Up: from sp12 they select sp13, sp12 and sp11, each sending an
        // entry command; the click on row 2 then selects sp02 and key 82 (R) refreshes it.
        assertTrue(screen.keyPressed(264, 0, 0));
        assertTrue(screen.keyPressed(265, 0, 0));
        assertTrue(screen.keyPressed(265, 0, 0));
        assertTrue(screen.mouseClicked(20, rowY(2), 0));
        assertTrue(screen.keyPressed(82, 0, 0));
        // With its profile loaded, a click on the selected species sends nothing more.
        WorldSimBestiaryScriptApi.send(player, "{\"kind\":\"entry\",\"id\":\"test:sp02\",\"description\":\"Two.\"}");
        assertTrue(screen.mouseClicked(20, rowY(2), 0));
        assertEquals(List.of("worldsimbestiary entry test:sp13", "worldsimbestiary entry test:sp12",
                "worldsimbestiary entry test:sp11", "worldsimbestiary entry test:sp02",
                "worldsimbestiary refresh test:sp02"), connection.sentCommands());
        // The entry for sp02 arrived while sp02 was selected, so its description is shown.
        assertTrue(render().contains("Two."));

        // An open payload to the open screen replaces its list; with no species, refresh sends nothing.
        WorldSimBestiaryScriptApi.send(player, "{\"kind\":\"open\",\"entries\":[]}");
        assertTrue(screen.keyPressed(82, 0, 0));
        // Still the five commands sent before the empty list arrived.
        assertEquals(5, connection.sentCommands().size());
        assertTrue(render().containsAll(List.of("0 SPECIES  |  WORLD ECOLOGY", "No species selected.")));
    }

    @Test
    void listOpenedFarDownShowsTheSelectionAsItsLastRowOnceLaidOut() {
        // 240 px high: nine visible rows, so species 12 of 15 shows as the last row of rows 4..12.
        minecraft.setWindowSize(854, 240);
        WorldSimBestiaryScriptApi.send(player, open("test:sp12"));
        List<String> texts = render();
        assertTrue(texts.containsAll(List.of("Species 04", "Species 12")));
        assertFalse(texts.contains("Species 03"));
        assertFalse(texts.contains("Species 13"));
        // Row 0 now holds species 04, so the click selects it.
        assertTrue(minecraft.screen.mouseClicked(20, rowY(0), 0));
        assertEquals(List.of("worldsimbestiary entry test:sp04"), connection.sentCommands());

        // One wheel notch up scrolls three rows.
        assertTrue(minecraft.screen.mouseScrolled(20, rowY(0), 0, 1));
        texts = render();
        // Three rows up from rows 4..12 shows rows 1..9.
        assertTrue(texts.containsAll(List.of("Species 01", "Species 09")));
        assertFalse(texts.contains("Species 10"));
    }

    @Test
    void sendChecksItsArgumentsAndSize() {
        String oversize = " ".repeat(WorldSimBestiaryPayload.MAX_JSON_CHARS + 1);
        IllegalArgumentException error = assertThrows(IllegalArgumentException.class,
                () -> WorldSimBestiaryScriptApi.send(player, oversize));
        // The message names both the size and the limit.
        assertEquals("WorldSim Bestiary payload too large: 220001 chars; max=220000", error.getMessage());
        assertThrows(NullPointerException.class, () -> WorldSimBestiaryScriptApi.send(null, open("test:sp00")));
        // Each argument is checked for null before the size is.
        assertThrows(NullPointerException.class, () -> WorldSimBestiaryScriptApi.send(player, null));
        // At the limit the payload goes out; not being an open payload, the client drops it.
        WorldSimBestiaryScriptApi.send(player, " ".repeat(WorldSimBestiaryPayload.MAX_JSON_CHARS));
        assertNull(minecraft.screen);
    }
}
